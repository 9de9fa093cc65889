/*
 * Shows the distance in kilometres between the user's last saved location and a shout's location.
 * Each click also starts ArtifactUsageService to record one rangefinder use before the dialog
 * opens.
 */
package com.mironia.ss.app.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;

import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.Artifact;
import com.mironia.ss.app.domain.ShoutItem;
import com.mironia.ss.app.service.ArtifactUsageService;
import com.mironia.ss.app.ui.ShoutSprite;
import com.mironia.ss.app.view.EmptyOnClickListener;

public class RangeOnClickListener implements View.OnClickListener {

    private ShoutItem shoutItem;

    public RangeOnClickListener(ShoutSprite shoutSprite) {
        shoutItem = shoutSprite.getShoutItem();
    }


    @Override
    public void onClick(View view) {
        SharedPreferences sharedPref = view.getContext()
                .getSharedPreferences(view.getContext().getString(R.string.prefs_key),
                        Context.MODE_PRIVATE);
        // The location is kept as strings under these exact keys; if none is saved, the "0"
        // defaults give 0,0.
        Double lat = Double.parseDouble(sharedPref.getString("com.mironia.ss.app.location.latitude", "0"));
        Double lon = Double.parseDouble(sharedPref.getString("com.mironia.ss.app.location.longtitude", "0"));
        float[] locationResults = new float[1];
        // The shout location holds longitude at index 0 and latitude at index 1, so they are
        // swapped here into distanceBetween's latitude-first order; the result in metres goes into
        // locationResults[0].
        Location.distanceBetween(lat, lon, shoutItem.getLocation()[1], shoutItem.getLocation()[0], locationResults);
        // Metres to kilometres for the "#" placeholder: 2500 m gives "2.5".
        String dist = view.getContext().getString(R.string.distance)
                .replace("#", String.valueOf(locationResults[0] / 1000f));

        Intent artifactUsageIntent = new Intent(view.getContext(), ArtifactUsageService.class);
        artifactUsageIntent.putExtra("com.mironia.ss.app.service.ArtifactUsage.type", Artifact.RANGEFINDER.getType());
        artifactUsageIntent.putExtra("com.mironia.ss.app.service.ArtifactUsage.count", 1l);
        view.getContext().startService(artifactUsageIntent);

        AlertDialog alertDialog = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.artifact_rangefinder)
                .setNegativeButton(R.string.close, new EmptyOnClickListener())
                .setMessage(dist)
                .create();
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }
}
