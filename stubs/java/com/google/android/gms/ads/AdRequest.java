package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' ad request (an ad service, not rebuilt): it carries nothing.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
