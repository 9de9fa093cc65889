package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Play services' ad size: only the 320 x 50 dp banner the app asks for.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
