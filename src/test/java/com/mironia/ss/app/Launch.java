/*
 * A JUnit entry point that prints the app's state instead of asserting it. It starts the server
 * unless something already listens, launches the app, and advances it for launch.seconds. It then
 * draws the surface and prints the status line, the button states and each sprite's remaining
 * time. Under native Robolectric graphics it also writes target/screen.png. Finally it closes the
 * host and stops the server only when a non-null server came back at start.
 */
package com.mironia.ss.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.mironia.ss.app.host.Host;
import com.mironia.ss.app.ui.ShoutSprite;
import com.mironia.ss.server.SpaceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: the host (Robolectric) launches ShoutActivity, with the server replacement in
 * this process unless one already listens, runs it for launch.seconds and prints what the main
 * screen shows. Run it with: mvn test -Dtest=Launch -Dlaunch.seconds=20
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        SpaceServer server = SpaceServer.fromSettings().startUnlessListening();
        Host host = Host.launch();
        // Long.getLong reads the system property, so -Dlaunch.seconds=20, or no property at all,
        // gives host.turn 20000 ms.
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
            // Remaining time assumes a five-minute life from creation: a shout made four minutes
            // ago prints 60 s, and an expired one prints 0 instead of a negative number.
            long left = sprite.getShoutItem().getCreated().getTime() + 5 * 60_000 - System.currentTimeMillis();
            System.out.println("  " + sprite.getClass().getSimpleName() + " \"" + sprite.getShoutItem().getShouttext()
                    + "\" " + Math.max(0, left / 1000) + " s left");
        }
        // The screenshot is taken only under NATIVE graphics mode, where Robolectric draws real
        // pixels.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            screenshot(host, new File("target/screen.png"));
        }
        host.close();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The window's views, with the surface drawn where it sits (it is a window of its own) and the
     * controls that sit over it drawn again on top.
     */
    static void screenshot(Host host, File file) throws Exception {
        View root = host.activity().getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        // The order matters: the surface is drawn first, so the status line, buttons and ad holder
        // end up on top of it.
        int[] over = {R.id.backgroindSurface, R.id.upcap, R.id.shoutButton, R.id.jediButton, R.id.tardisButton, R.id.echoButton, R.id.adHolder};
        for (int id : over) {
            View view = host.activity().findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                canvas.save();
                // The canvas is shifted to each view's window position, and save and restore keep
                // these shifts from adding up.
                canvas.translate(at[0], at[1]);
                if (id == R.id.backgroindSurface) {
                    host.surface().onDraw(canvas);
                } else {
                    view.draw(canvas);
                }
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
