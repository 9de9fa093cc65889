/*
 * Keeps process-wide settings and session state in static fields with static accessors, so every
 * caller reads and changes one shared copy. Values live only in memory and start from the defaults
 * below in each new process. UpdateAccelTask reads the two offsets, adjusts them from
 * accelerometer events and writes them back through the setters. No setter checks or derives
 * anything from its argument.
 */
package com.mironia.ss.app.utils;

import com.mironia.ss.app.domain.NotificationScheme;

public class Tardis {

    /**
     * Offsets built up by UpdateAccelTask, where each event subtracts the linear acceleration. For
     * example, offset 0 and linear 9 give -9, but a step is skipped once |offset - linear| reaches
     * 30.
     */
    private static float offsetx = 0;
    private static float offsety = 0;

    /**
     * These switches all start enabled; enableHWAccel is the only one without a matching pref_ key
     * in SpaceContinuum.
     */
    private static boolean enableAnimation = true;
    private static boolean enableAccelerometer = true;
    private static boolean enableZoom = true;
    private static boolean enableHWAccel = true;
    private static boolean enableCloseDelay = true;

    /**
     * Starts as the same text as SpaceContinuum.NONE, so comparing with that constant finds the
     * default unchanged.
     */
    private static String customBackgroundUrl = "none";

    /**
     * Stays -1 until setRestTime is called; no other value is treated specially here.
     */
    private static long restTime = -1;

    /**
     * Starts as a fresh NotificationScheme, so the getter returns non-null until a caller passes
     * null to the setter.
     */
    private static NotificationScheme notificationScheme = new NotificationScheme();

    private static long activeMessages = 0;

    private static long activeArtifacts = 0;

    private static long moderation = 0;

    /**
     * Per-artifact switches, all off by default, one for each check ArtifactUtil offers.
     */
    private static boolean enableExtraShout = false;

    private static boolean enableQuantumReply = false;

    private static boolean enableTardis = false;

    private static boolean ussEnabled = false;
    
    private static boolean orbitalEchoEnabled = false;
    
    private static boolean rangefinderEnabled = false;

    public static float getOffsetx() {
        return offsetx;
    }

    /**
     * UpdateAccelTask calls this and setOffsety once per accelerometer event, each time with its
     * adjusted copy.
     */
    public static void setOffsetx(final float offsetx) {
        Tardis.offsetx = offsetx;
    }

    public static float getOffsety() {
        return offsety;
    }

    public static void setOffsety(final float offsety) {
        Tardis.offsety = offsety;
    }

    public static boolean isEnableAnimation() {
        return enableAnimation;
    }

    public static void setEnableAnimation(final boolean enableAnimation) {
        Tardis.enableAnimation = enableAnimation;
    }

    public static boolean isEnableAccelerometer() {
        return enableAccelerometer;
    }

    public static void setEnableAccelerometer(final boolean enableAccelerometer) {
        Tardis.enableAccelerometer = enableAccelerometer;
    }

    public static boolean isEnableZoom() {
        return enableZoom;
    }

    public static void setEnableZoom(final boolean enableZoom) {
        Tardis.enableZoom = enableZoom;
    }

    public static boolean isEnableHWAccel() {
        return enableHWAccel;
    }

    public static void setEnableHWAccel(final boolean enableHWAccel) {
        Tardis.enableHWAccel = enableHWAccel;
    }

    public static String getCustomBackgroundUrl() {
        return customBackgroundUrl;
    }

    public static void setCustomBackgroundUrl(final String customBackgroundUrl) {
        Tardis.customBackgroundUrl = customBackgroundUrl;

    }

    public static boolean isEnableCloseDelay() {
        return enableCloseDelay;
    }

    public static void setEnableCloseDelay(final boolean enableCloseDelay) {
        Tardis.enableCloseDelay = enableCloseDelay;
    }

    public static long getRestTime() {
        return restTime;
    }

    public static void setRestTime(final long restTime) {
        Tardis.restTime = restTime;
    }

    /**
     * Returns the shared instance itself, so changes made through the result are seen by every
     * later caller.
     */
    public static NotificationScheme getNotificationScheme() {
        return notificationScheme;
    }

    public static void setNotificationScheme(final NotificationScheme notificationScheme) {
        Tardis.notificationScheme = notificationScheme;
    }

    public static long getActiveMessages() {
        return activeMessages;
    }

    public static void setActiveMessages(final long activeMessages) {
        Tardis.activeMessages = activeMessages;
    }

    public static long getActiveArtifacts() {
        return activeArtifacts;
    }

    /**
     * Stores only the code; the six per-artifact booleans keep their values until their own
     * setters run. ArtifactUtil can compute each flag from a code, but nothing here calls it.
     */
    public static void setActiveArtifacts(final long activeArtifacts) {
        Tardis.activeArtifacts = activeArtifacts;
    }

    public static boolean isEnableExtraShout() {
        return enableExtraShout;
    }

    public static void setEnableExtraShout(final boolean enableExtraShout) {
        Tardis.enableExtraShout = enableExtraShout;
    }

    public static long getModeration() {
        return moderation;
    }

    public static void setModeration(final long moderation) {
        Tardis.moderation = moderation;
    }

    public static boolean isEnableQuantumReply() {
        return enableQuantumReply;
    }

    public static void setEnableQuantumReply(final boolean enableQuantumReply) {
        Tardis.enableQuantumReply = enableQuantumReply;
    }

    public static boolean isEnableTardis() {
        return enableTardis;
    }

    public static void setEnableTardis(final boolean enableTardis) {
        Tardis.enableTardis = enableTardis;
    }

	public static void setUssEnabled(final boolean ussEnabled) {
		Tardis.ussEnabled = ussEnabled;
	}
	
	public static boolean isUssEnabled() {
		return ussEnabled;
	}

	public static boolean isOrbitalEchoEnabled() {
		return orbitalEchoEnabled;
	}

	public static void setOrbitalEchoEnabled(final boolean orbitalEchoEnabled) {
		Tardis.orbitalEchoEnabled = orbitalEchoEnabled;
	}
	
	public static boolean isRangefinderEnabled() {
		return rangefinderEnabled;
	}

	/**
	 * Like the other artifact setters, this changes only its own flag and leaves the stored
	 * artifact code as it was.
	 */
	public static void setRangefinderEnabled(final boolean rangefinderEnabled) {
		Tardis.rangefinderEnabled = rangefinderEnabled;
	}
	
}
