/*
 * A Preference subclass with no behaviour of its own: its three constructors only pass their
 * arguments through, and the two taking an AttributeSet let it be declared in XML.
 */
package com.mironia.ss.app.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class PleaseClickPreference extends Preference {
    public PleaseClickPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public PleaseClickPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public PleaseClickPreference(Context context) {
        super(context);
    }
}
