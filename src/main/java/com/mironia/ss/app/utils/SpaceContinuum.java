/*
 * Gathers shared constants: pref_-prefixed setting names, dotted package-style storage keys, a few
 * marker strings, and integer limits and counts. Only the private constructor has code, and
 * nothing here is computed at runtime.
 */
package com.mironia.ss.app.utils;

public class SpaceContinuum {

    /**
     * Private, so the class cannot be instantiated outside itself; callers use only the static
     * fields.
     */
    private SpaceContinuum() {
    }

    public static final String ANIMATION_KEY = "pref_enableAnimation";
    public static final String ACCEL_KEY = "pref_enableAccelerometer";
    public static final String ZOOM_KEY = "pref_enableZoom";
    public static final String CUSTOM_BGR_KEY = "pref_customBackground";
    public static final String CLOSE_DELAY_KEY = "pref_closeDelay";
    public static final String NOTIFICATIONS_KEY = "pref_notificationScheme";
    public static final String SIGNATURE_KEY = "pref_signature";
    public static final String RANGE_KEY = "pref_shoutScanRange";
    public static final String UUID_KEY = "com.mironia.ss.app.uuid.key";
    public static final String LOCATION_LAT_KEY = "com.mironia.ss.app.location.latitude";
    public static final String LOCATION_LON_KEY = "com.mironia.ss.app.location.longtitude";
    public static final String MODERATION = "com.mironia.ss.app.location.moderation";
    public static final String NOTIFICATION_PENDING = "unread.notification";
    public static final String SCREAM = "scream";
    /**
     * Tardis's custom background URL starts as this same text.
     */
    public static final String NONE = "none";
    public static final String SERVER_DELTA = "com.mironia.ss.app.location.serverdelta";
    /**
     * The underscore is only a digit separator, so the value is 13000; this literal form needs
     * Java 7 or later.
     */
    public static final int ECHO_MAX_LENGTH = 13_000;
    /**
     * Click keys exist for five of ArtifactUtil's six artifact checks; extra shout has none.
     */
    public static final String TARDIS_CLICKS = "com.mironia.ss.app.tardis.clicks";
    public static final String ULTIMATE_REPLY_CLICKS = "com.mironia.ss.app.ultimate.reply.clicks";
    public static final String ORBITAL_ECHO_CLICKS = "com.mironia.ss.app.orbital.echo.clicks";
    public static final String USS_CLICKS = "com.mironia.ss.app.uss.clicks";
    public static final String RANGEFINDER_CLICKS = "com.mironia.ss.app.rangefinder.clicks";
    
    /**
     * Each of these counts shares its artifact name with one of the click keys above.
     */
    public static final int TARDIS_COUNT = 10;

    public static final int ULTIMATE_REPLY_COUNT = 5;
    
    public static final int ORBITAL_ECHO_COUNT = 1;
    
    public static final int RANGEFINDER_COUNT = 5;
    
    public static final int USS_COUNT = 25;
    
    public static final String REPLY_HISTORY_PREFERENCES_FULL = "reply.history.preferences.full";
}
