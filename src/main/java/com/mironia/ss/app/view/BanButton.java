/*
 * A radio button that carries a BanType, so a dialog listener can read which kind of action the
 * checked button stands for; the type stays null until setBanType is called.
 */
package com.mironia.ss.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.mironia.ss.app.domain.BanType;

public class BanButton extends RadioButton {
    private BanType banType;

    public BanButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BanButton(Context context) {
        super(context);
    }

    public BanType getBanType() {
        return banType;
    }

    public void setBanType(BanType banType) {
        this.banType = banType;
    }
}
