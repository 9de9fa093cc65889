/*
 * Gives an ImageButton pressed feedback by laying a grey filter over it on touch down and a fully
 * transparent one on touch up. Returning false leaves the event to the button's own handling, such
 * as its click listener.
 */
package com.mironia.ss.app.view;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ButtonHighlighterOnTouchListener implements View.OnTouchListener {
    final ImageButton imageButton;

    public ButtonHighlighterOnTouchListener(ImageButton imageButton) {
        this.imageButton = imageButton;
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Alpha 155 of 255 makes the grey cover about 60 percent of the image; alpha 0 on
                // release makes the filter invisible.
                imageButton.setColorFilter(Color.argb(155, 185, 185, 185));
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                imageButton.setColorFilter(Color.argb(0, 185, 185, 185));
            }
        } catch (NoSuchMethodError e) {
            // NoSuchMethodError is an Error rather than an Exception, so it has to be caught by
            // name; it is logged and the touch still passes on.
            Log.e("Highlighter", e.getMessage(), e);
        }
        return false;
    }
}
