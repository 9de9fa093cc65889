package com.mironia.ss.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mironia.ss.app.service.SilenceCheckingService;
import com.mironia.ss.app.utils.Tardis;

/**
 * Hands the time until shouting is possible again to the shout button's shade.
 */
public class SilenceCheckerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getIntExtra(SilenceCheckingService.RESULT, SilenceCheckingService.FAIL) == SilenceCheckingService.OK) {
			Tardis.setRestTime(intent.getLongExtra(SilenceCheckingService.RESET_TIME, -1));
		}
	}
}
