package com.mironia.ss.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.Random;

/**
 * Sprite placement and background bitmaps for the space surface.
 */
public class ImageCropUtil {

    private static final Random RANDOM = new Random();

    private ImageCropUtil() {
    }

    /**
     * A random position along a bound that keeps an item of the given size one size away from
     * either end; the middle when the bound is too small for that.
     */
    public static int getValid(int bound, int size) {
        if (bound <= 2 * size) {
            return bound / 2;
        }
        return size + RANDOM.nextInt(bound - 2 * size);
    }

    /**
     * A new bitmap of the given size, filled by the source scaled up or down and centred; the
     * source is left as it is.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        newHeight = Math.max(1, newHeight);
        newWidth = Math.max(1, newWidth);
        float scale = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), null);
        return dest;
    }

    /**
     * The picked background image, or null when it cannot be read.
     */
    public static Bitmap getCustomBackground(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
