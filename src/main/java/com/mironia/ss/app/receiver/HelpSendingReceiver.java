/*
 * Shows the text carried under HelpSendingService.HELPTEXT as a long toast whenever the broadcast
 * arrives.
 */
package com.mironia.ss.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mironia.ss.app.service.HelpSendingService;

/**
 * Tells whether the help request reached the server.
 */
public class HelpSendingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, intent.getStringExtra(HelpSendingService.HELPTEXT), Toast.LENGTH_LONG).show();
	}
}
