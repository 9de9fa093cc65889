/*
 * Draws a bitmap scaled to a square whose side is the square root of two times the longer edge of
 * the bounds, centred so that it overflows them.
 */
package com.mironia.ss.app.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SpaceDrawable extends Drawable {
    
    private Paint paint = new Paint();
    private Bitmap background;
    
    public SpaceDrawable(final Bitmap bitmap) {
        background = bitmap;
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Bounds of 300 by 200 give 424.26, which rounds to 424, and offsets of -62 and -112.
        double diag = Math.sqrt(2) * (getBounds().width() > getBounds().height() ? getBounds().width() : getBounds().height());
        int scale = (int) Math.round(diag);
        // The field is replaced by the scaled copy, so each draw rescales the previous result.
        background = Bitmap.createScaledBitmap(background, scale, scale, true);
        // Offsets use the bitmap's size after rescaling, and int division drops the half pixel.
        float centreX = (getBounds().width() - background.getWidth()) / 2;
        float centreY = (getBounds().height() - background.getHeight()) / 2;
        canvas.drawBitmap(background, centreX, centreY, paint);
    }
    
    /**
     * Alpha and colour filters are ignored, and the opacity is reported as unknown.
     */
    @Override
    public void setAlpha(int alpha) {
    }
    
    @Override
    public void setColorFilter(ColorFilter cf) {
    }
    
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
    
}
