package com.mironia.ss.app;

import android.view.View;
import android.widget.TextView;

import com.mironia.ss.app.host.Host;
import com.mironia.ss.app.ui.ShoutSprite;
import com.mironia.ss.server.SpaceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the host (Robolectric) launches ShoutActivity, with the server replacement in
 * this process unless one already listens, runs it for launch.seconds and prints what the main
 * screen shows. Run it with: mvn test -Dtest=Launch -Dlaunch.seconds=20
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        SpaceServer server = SpaceServer.startUnlessListening();
        Host host = Host.launch();
        host.turn(Long.getLong("launch.seconds", 20) * 1000);
        host.drawSurface();
        ShoutActivity activity = host.activity();
        System.out.println("== Main screen");
        System.out.println("status line: " + ((TextView) activity.findViewById(R.id.upcap)).getText());
        int[] buttons = {R.id.shoutButton, R.id.jediButton, R.id.tardisButton, R.id.echoButton};
        for (int id : buttons) {
            View button = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden") + (button.isEnabled() ? "" : ", disabled"));
        }
        System.out.println("sprites on the surface: " + host.sprites().size());
        for (ShoutSprite sprite : host.sprites()) {
            long left = sprite.getShoutItem().getCreated().getTime() + 5 * 60_000 - System.currentTimeMillis();
            System.out.println("  " + sprite.getClass().getSimpleName() + " \"" + sprite.getShoutItem().getShouttext()
                    + "\" " + Math.max(0, left / 1000) + " s left");
        }
        host.close();
        if (server != null) {
            server.stop();
        }
    }
}
