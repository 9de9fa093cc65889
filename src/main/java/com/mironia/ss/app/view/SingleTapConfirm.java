/*
 * Reports every confirmed single tap as handled by returning true, and keeps the default handling
 * for other gestures.
 */
package com.mironia.ss.app.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event) {
        return true;
    }
    
}
