package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

/**
 * Stand-in for Google Play services' full-screen ad (an ad service, not rebuilt). loadAd reports
 * onAdLoaded on the main thread; show() opens a plain dialog standing for the ad (onAdOpened), whose
 * "Visit" button reports onAdLeftApplication and whose closing reports onAdClosed.
 */
public class InterstitialAd {

    private final Context context;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        Button visit = new Button(context);
        visit.setText("Visit");
        AlertDialog ad = new AlertDialog.Builder(context)
                .setTitle("Ad")
                .setView(visit)
                .setNegativeButton("Close", null)
                .create();
        visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adListener.onAdLeftApplication();
            }
        });
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                adListener.onAdClosed();
            }
        });
        ad.show();
        adListener.onAdOpened();
    }
}
