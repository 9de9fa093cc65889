package com.mironia.ss.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the shout, reply and tardis editors.
 */
public class ShoutEditText extends EditText {

    public ShoutEditText(Context context) {
        super(context);
    }

    public ShoutEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
