/*
 * Robolectric check of a launch with no server. It stops the server, launches the app and verifies
 * that a non-empty install id is stored in the app's preferences and that three services run. It
 * then checks that the status line turns to the disconnected text, the shout button stays
 * invisible and the ad holder is visible.
 */
package com.mironia.ss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mironia.ss.app.host.Host;
import com.mironia.ss.app.service.LocationService;
import com.mironia.ss.app.service.NotificationService;
import com.mironia.ss.app.service.RestInteractionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    Host host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void launchWithoutServerShowsDisconnected() throws Exception {
        Host.stopServer();
        host = Host.launch();
        ShoutActivity activity = host.activity();
        String id = activity.getSharedPreferences(activity.getString(R.string.prefs_key), Context.MODE_PRIVATE)
                .getString("com.mironia.ss.app.uuid.key", null);
        // The id must be present even with the server stopped, so it is made on the device at
        // launch.
        assertTrue(id != null && !id.isEmpty());
        assertTrue(host.isRunning(LocationService.class));
        assertTrue(host.isRunning(RestInteractionService.class));
        assertTrue(host.isRunning(NotificationService.class));
        TextView status = (TextView) activity.findViewById(R.id.upcap);
        // Waits up to 20 s for any status text before comparing it, since the line starts out
        // empty.
        assertTrue(host.until(() -> status.getText().length() > 0, 20000));
        assertEquals(activity.getString(R.string.disconnected), status.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.shoutButton).getVisibility());
        // The negated inequality passes only when the ad holder is VISIBLE.
        assertFalse(activity.findViewById(R.id.adHolder).getVisibility() != View.VISIBLE);
    }
}
