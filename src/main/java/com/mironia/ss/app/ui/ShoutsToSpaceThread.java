/*
 * Loops while running is true. Each pass locks the surface's canvas, lets the surface draw into it
 * under the holder's monitor, posts it, then sleeps for the rest of a 40 ms frame, which is about
 * 25 frames a second. Another thread stops the loop with setRunning(false), and the volatile flag
 * makes that write visible to the loop.
 */
package com.mironia.ss.app.ui;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.mironia.ss.app.view.MainBackgroundSurface;

/**
 * Draws the space surface at a steady frame rate while running.
 */
public class ShoutsToSpaceThread extends Thread {

    private static final long FRAME_MILLIS = 40;

    private final MainBackgroundSurface surface;
    private volatile boolean running = false;

    public ShoutsToSpaceThread(MainBackgroundSurface surface) {
        this.surface = surface;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        SurfaceHolder holder = surface.getHolder();
        while (running) {
            long started = System.currentTimeMillis();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                synchronized (holder) {
                    surface.onDraw(canvas);
                }
            } finally {
                // lockCanvas returns null when the surface is not available, so only a canvas that
                // was actually locked is posted.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // For example, a frame that took 15 ms sleeps 25 ms, and one that took 40 ms or more
            // does not sleep at all.
            long left = FRAME_MILLIS - (System.currentTimeMillis() - started);
            if (left > 0) {
                try {
                    sleep(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread even while running is still true.
                    return;
                }
            }
        }
    }
}
