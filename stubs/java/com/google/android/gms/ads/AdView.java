package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for Google Play services' banner (an ad service, not rebuilt): a plain "Ad" strip of the
 * banner's height. It loads and shows nothing else.
 */
public class AdView extends TextView {


    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        setHeight(adSize.getHeightInPixels(getContext()));
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
