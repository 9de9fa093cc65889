/*
 * Loads the preferences from the settings resource. When a picking activity returns successfully,
 * it copies the chosen content into one file in the app's private files directory. It then passes
 * that file's absolute path to the background preference registered under CUSTOM_BGR_KEY.
 */
package com.mironia.ss.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.mironia.ss.app.utils.SpaceContinuum;
import com.mironia.ss.app.view.BackgroundPreference;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The settings screen. An image picked for the background is copied into the app's files and its
 * path handed to the background preference.
 */
public class SettingsActivitySettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for request codes 19 or 1 that carry a content Uri are handled;
        // a cancelled pick or an empty result leaves the current background as it is.
        if ((requestCode == 19 || requestCode == 1) && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The fixed name means each new pick overwrites the previous copy, so one custom
            // background file is kept.
            File background = new File(getFilesDir(), "custom_background");
            try {
                InputStream picked = getContentResolver().openInputStream(data.getData());
                FileUtils.copyInputStreamToFile(picked, background);
                ((BackgroundPreference) findPreference(SpaceContinuum.CUSTOM_BGR_KEY)).updateSelection(background.getAbsolutePath());
            } catch (IOException e) {
                // A failed open or copy is only logged, and the preference is not updated, so the
                // previous selection stays.
                Log.e("Settings", e.getMessage(), e);
            }
        }
    }
}
