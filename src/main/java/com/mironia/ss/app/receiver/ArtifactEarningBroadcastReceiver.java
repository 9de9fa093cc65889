/*
 * Shows a long toast naming the artifact carried by an ArtifactEarningService broadcast.
 */
package com.mironia.ss.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.Artifact;
import com.mironia.ss.app.domain.ArtifactResponse;
import com.mironia.ss.app.service.ArtifactEarningService;

public class ArtifactEarningBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		ArtifactResponse artifactResponse = (ArtifactResponse) intent
				.getSerializableExtra(ArtifactEarningService.ARTIFACT_RESPONSE);

		// The service sends a null response with FAIL, so a failed earning shows no toast.
		if (artifactResponse != null) {

			StringBuilder toastMessage = new StringBuilder(
					context.getString(R.string.artifact_earned));

			toastMessage.append(": ");

			// The artifact's name is looked up as a string resource name; if no such resource
			// exists, getIdentifier returns 0 and getString throws Resources.NotFoundException.
			toastMessage.append(context.getString(context.getResources().getIdentifier(
					Artifact.byType(artifactResponse.getArtifactType())
							.getName(), "string", context.getPackageName())));

			Toast.makeText(context, toastMessage.toString(),
					Toast.LENGTH_LONG).show();

		}
		
	}

}
