/*
 * Schedules a shout: a click reads the shout text and four seek bars (hours, minutes, seconds,
 * count) and hands them to TardisShoutService. It then reports artifact usage to
 * ArtifactUsageService and closes the dialog. One TARDIS usage is reported on every click, plus
 * one ULTRASONIC_SCREWDRIVER usage when count is above one.
 */
package com.mironia.ss.app.listener;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.mironia.ss.app.domain.Artifact;
import com.mironia.ss.app.service.ArtifactUsageService;
import com.mironia.ss.app.service.TardisShoutService;
import com.mironia.ss.app.view.ShoutEditText;

public class TardisButtonOnClickListener implements View.OnClickListener {

	private final SeekBar hoursBarProgress;

	private final SeekBar minutesBarProgress;

	private final SeekBar secondsBarProgress;

	private final SeekBar countBarProgress;

	private final ShoutEditText shoutText;

	private final AlertDialog alertDialog;

	public TardisButtonOnClickListener(SeekBar hoursBarProgress,
			SeekBar minutesBarProgress, SeekBar secondsBarProgress,
			SeekBar countBarProgress, ShoutEditText shoutText,
			AlertDialog alertDialog) {

		this.hoursBarProgress = hoursBarProgress;

		this.minutesBarProgress = minutesBarProgress;

		this.secondsBarProgress = secondsBarProgress;

		this.countBarProgress = countBarProgress;

		this.shoutText = shoutText;

		this.alertDialog = alertDialog;

	}

	@Override
	public void onClick(View v) {

		// enforce a delay of at least five seconds

		if (this.hoursBarProgress.getProgress() == 0
				&& this.minutesBarProgress.getProgress() == 0
				&& this.secondsBarProgress.getProgress() < 5) {

			// Example: 0 h, 0 min, 3 s becomes 5 s, and the bar itself is moved, so the new value
			// is both shown and sent; 0 h, 1 min, 0 s passes unchanged. setProgress is capped by
			// the bar's max.
			this.secondsBarProgress.setProgress(5);

		}

		Intent tardisUploadService = new Intent(v.getContext(),
				TardisShoutService.class);

		// Extras are read after the clamp above, so seconds is at least 5 whenever hours and
		// minutes are both 0.
		tardisUploadService.putExtra("com.mironia.ss.app.service.TardisShoutService.text",
				shoutText.getText().toString());

		tardisUploadService.putExtra("com.mironia.ss.app.service.TardisShoutService.hours",
				this.hoursBarProgress.getProgress());

		tardisUploadService.putExtra("com.mironia.ss.app.service.TardisShoutService.minutes",
				this.minutesBarProgress.getProgress());

		tardisUploadService.putExtra("com.mironia.ss.app.service.TardisShoutService.seconds",
				this.secondsBarProgress.getProgress());

		tardisUploadService.putExtra("com.mironia.ss.app.service.TardisShoutService.count",
				this.countBarProgress.getProgress());

		v.getContext().startService(tardisUploadService);

		Intent artUsageService = new Intent(v.getContext(),
				ArtifactUsageService.class);

		artUsageService.putExtra(ArtifactUsageService.ARTIFACT_TYPE,
				Artifact.TARDIS.getType());

		// Sent as a long because ArtifactUsageService reads the count with getLong; the count bar
		// does not change this value.
		artUsageService.putExtra(ArtifactUsageService.ARTIFACT_COUNT, 1L);

		v.getContext().startService(artUsageService);
		
		// With count 3: one TARDIS usage and one screwdriver usage are reported, each with count
		// 1.
		if (this.countBarProgress.getProgress() > 1) {
		
			artUsageService = new Intent(v.getContext(),
					ArtifactUsageService.class);

			artUsageService.putExtra(ArtifactUsageService.ARTIFACT_TYPE,
					Artifact.ULTRASONIC_SCREWDRIVER.getType());

			artUsageService.putExtra(ArtifactUsageService.ARTIFACT_COUNT, 1L);

			v.getContext().startService(artUsageService);
			
		}

		// Dismisses only when a dialog was given and is still on screen.
		if (this.alertDialog != null && this.alertDialog.isShowing())
			this.alertDialog.dismiss();

	}

}
