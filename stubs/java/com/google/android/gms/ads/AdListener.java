package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' ad listener: the five callbacks the app overrides.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
