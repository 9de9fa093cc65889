/*
 * Vibrates the device once for each intent queued to this IntentService, on its worker thread,
 * taking the length in milliseconds from the VIBRATE_LENGTH int extra.
 */
package com.mironia.ss.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

public class VibrationService extends IntentService {

    /**
     * Extra key under which callers pass the vibration length as an int, in milliseconds.
     */
    public final static String VIBRATE_LENGTH = "VIBRATE_LENGTH";

    public VibrationService() {
        super("Vibration Service");
    }

    public VibrationService(final String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Falls back to 200 ms when the intent is null or has no such extra.
        int vibraLength = 200;
        if (intent != null) {
            vibraLength = intent.getIntExtra(VIBRATE_LENGTH, 200);
        }
        if (vibrator != null) {
            vibrator.vibrate(vibraLength);
        }
    }

}
