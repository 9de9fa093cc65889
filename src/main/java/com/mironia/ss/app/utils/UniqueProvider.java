package com.mironia.ss.app.utils;

import android.os.Build;

import java.util.UUID;

/**
 * Makes the install id from the device's build fields and its Android id.
 */
public class UniqueProvider {

    private UniqueProvider() {
    }

    /**
     * Without an Android id, a random one stands in, so two installs still differ.
     */
    public static String getUniquePsuedoID(String androidId) {
        String seed = androidId != null ? androidId : UUID.randomUUID().toString();
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes((device + seed).getBytes()).toString();
    }
}
