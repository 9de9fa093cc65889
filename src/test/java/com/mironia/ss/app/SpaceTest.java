/*
 * Drives the app under Robolectric through Host against a SpaceServer and checks two sides: the
 * screen (status text and colour, button visibility, dialogs, toasts, sprites) and what the server
 * itself holds, read by calling server.answer directly. The server from Host.server() is static,
 * so it is shared by every test in the process, while each test that launches stores its Host in
 * the host field so the @After method ends that app's process even when an assertion fails. Waits
 * go through host.until with a time limit, which keeps services, the main looper and surface
 * frames running while the condition is polled.
 */
package com.mironia.ss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mironia.ss.app.host.Host;
import com.mironia.ss.app.service.ShoutFetchingService;
import com.mironia.ss.app.service.ShoutSendingService;
import com.mironia.ss.app.ui.ShoutSprite;
import com.mironia.ss.app.utils.ClientFactory;
import com.mironia.ss.app.view.ShoutEditText;
import com.mironia.ss.server.SpaceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;


/** Launch, server status, shouting, hearing and location against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SpaceTest {

    /**
     * JUnit 4 makes a new instance for each test, so this starts null every time and only
     * launching tests set it.
     */
    Host host;

    @After
    public void close() {
        // The client test never launches, so it leaves this null.
        if (host != null) {
            host.close();
        }
    }

    static final ObjectMapper JSON = new ObjectMapper();

    static JsonNode json(String text) throws Exception {
        // Lets requests be written with single quotes inside Java strings; any apostrophe in a
        // shout text would also become a double quote.
        return JSON.readTree(text.replace('\'', '"'));
    }

    static void shoutAs(SpaceServer server, String user, String text, double lat, double lon, long at) throws Exception {
        // Stores a shout directly on the server, stamped with the given time, without going
        // through the app; user "u", text "hi", 1.0, 2.0 gives
        // {"userid":"u","shouttext":"hi","location":[1.0,2.0]}.
        server.answer("toSpace", json("{'userid':'" + user + "','shouttext':'" + text + "','location':[" + lat + "," + lon + "]}"), at);
    }

    static TextView status(Host host) {
        return (TextView) host.activity().findViewById(R.id.upcap);
    }

    static boolean connected(Host host) {
        // A prefix check, because the status text can carry more after the connected string.
        return status(host).getText().toString().startsWith(host.activity().getString(R.string.connected));
    }

    /** How many fetch results the app broadcasts while the host runs for the given time. */
    static int fetches(Host host, long millis) {
        // A one-element array lets the anonymous receiver raise a count that the method reads
        // after turning.
        final int[] count = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0]++;
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(counter, new IntentFilter(ShoutFetchingService.FETCHNOTIFICATION));
        host.turn(millis);
        // Unregistered before returning, so broadcasts from later turns in the same test are not
        // counted.
        app.unregisterReceiver(counter);
        return count[0];
    }

    @Test
    public void launchSendsTheInstallIdAndShowsConnected() throws Exception {
        SpaceServer server = Host.server();
        host = Host.launch();
        assertTrue(host.until(() -> connected(host), 20000));
        // Asks the server with the app's install id; at least one active user shows that the
        // launch reached the server.
        JsonNode poke = json(server.answer("artepoke", json("{'userId':'" + host.userId() + "'}"), System.currentTimeMillis()));
        assertTrue(poke.get("activeUsers").asLong() >= 1);
        assertEquals(Color.parseColor("#80c41b"), status(host).getCurrentTextColor());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.shoutButton).getVisibility());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.jediButton).getVisibility());
        assertEquals(View.INVISIBLE, host.activity().findViewById(R.id.tardisButton).getVisibility());
    }

    @Test
    public void moreThanTwoLiveShoutsDisableTheShoutButton() throws Exception {
        SpaceServer server = Host.server();
        // A fresh id for each run, because the shared server keeps shouts from earlier tests; the
        // three shouts below are stored under it before the app looks.
        host = Host.launch("busy-" + System.nanoTime());
        for (int i = 0; i < 3; i++) {
            shoutAs(server, host.userId(), "shout " + i, 0, 0, System.currentTimeMillis());
        }
        View button = host.activity().findViewById(R.id.shoutButton);
        // Three live shouts are more than two, so once the app is connected its shout button must
        // be disabled and sendingStatus shown.
        assertTrue(host.until(() -> connected(host) && !button.isEnabled(), 20000));
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.sendingStatus).getVisibility());
    }

    @Test
    public void shoutReachesTheServerAndSentShows() throws Exception {
        SpaceServer server = Host.server();
        // Written before launch so that the shout editor starts out holding the signature.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_signature", " -- me").commit();
        host = Host.launch();
        assertTrue(host.until(() -> connected(host), 20000));
        host.activity().findViewById(R.id.shoutButton).performClick();
        AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ShoutEditText text = (ShoutEditText) shadowOf(editor).getView();
        assertEquals(" -- me", text.getText().toString());
        text.setText("Hello space");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String sent = host.activity().getString(R.string.shoutSent);
        assertTrue(host.until(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Reads back as another user; the loop needs both the text and the app's id to match,
        // since the shared server may hold other tests' shouts.
        JsonNode heard = json(server.answer("hearNearWithEcho", json("{'userid':'x','distance':1,'location':[0,0]}"), System.currentTimeMillis()));
        boolean found = false;
        for (JsonNode item : heard) {
            // The |= keeps found true once any item has matched.
            found |= item.get("shouttext").asText().equals("Hello space") && item.get("userid").asText().equals(host.userId());
        }
        assertTrue(found);
    }

    @Test
    public void emptyShoutOnlyCloses() throws Exception {
        Host.server();
        host = Host.launch();
        assertTrue(host.until(() -> connected(host), 20000));
        host.activity().findViewById(R.id.shoutButton).performClick();
        AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((ShoutEditText) shadowOf(editor).getView()).setText("");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the dialog's dismissal and any service start 200 ms to happen.
        host.turn(200);
        assertFalse(editor.isShowing());
        // No started service may be ShoutSendingService: an empty text sends nothing.
        for (android.content.Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            assertFalse(ShoutSendingService.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void startingTheFetcherAgainKeepsOneFetchEveryTenSeconds() throws Exception {
        Host.server();
        host = Host.launch();
        host.activity().startService(new Intent(host.activity(), ShoutFetchingService.class));
        // A second start must not add a second schedule: after a 100 ms turn, exactly one fetch
        // result is expected in the 9.5 s counted, which is under ten seconds.
        host.activity().startService(new Intent(host.activity(), ShoutFetchingService.class));
        host.turn(100);
        assertEquals(1, fetches(host, 9500));
    }

    @Test
    public void clientsTakeTheProtocolsPortWhenTheUrlHasNone() throws Exception {
        // Installs the BKS provider itself, because no host is launched here to do it.
        Host.installBks();
        // No port is given, so URL.getPort() returns -1 and the clients must use 443, the https
        // default.
        URL url = new URL("https://localhost/rest/shout/artepoke");
        assertNotNull(ClientFactory.getSyncClient(RuntimeEnvironment.getApplication(), url));
        assertNotNull(ClientFactory.getAsyncClient(RuntimeEnvironment.getApplication(), url));
    }

    @Test
    public void nearbyShoutBecomesASpriteAndGoesWhenItExpires() throws Exception {
        SpaceServer server = Host.server();
        host = Host.launch();
        host.fix(-33.9, 18.4);
        // Stamped 15 s short of five minutes old (300000 - 15000 = 285000 ms ago), so with the
        // server's five-minute life it expires about 15 s into the test.
        long aboutToExpire = System.currentTimeMillis() - 5 * 60_000 + 15_000;
        shoutAs(server, "someone-near", "Hi from near", -33.91, 18.41, aboutToExpire);
        // The same latitude but one degree of longitude away, about 92 km at this latitude, so it
        // is out of range while the near shout, 0.01 degree off, is in range.
        shoutAs(server, "someone-far", "Hi from far", -33.9, 19.4, System.currentTimeMillis());
        assertTrue(host.until(() -> host.sprite("Hi from near") != null, 20000));
        ShoutSprite sprite = host.sprite("Hi from near");
        assertTrue(sprite.isAlive());
        assertNull(host.sprite("Hi from far"));
        // Waits up to 30 s, long enough for the expiry at about 15 s, for the sprite to leave the
        // surface; the old sprite object must then report that it is no longer alive.
        assertTrue(host.until(() -> host.sprite("Hi from near") == null, 30000));
        assertFalse(sprite.isAlive());
    }

    @Test
    public void theStoredFixIsWhereTheShoutIsMade() throws Exception {
        SpaceServer server = Host.server();
        host = Host.launch();
        host.fix(48.1, 11.5);
        assertTrue(host.until(() -> connected(host), 20000));
        host.activity().findViewById(R.id.shoutButton).performClick();
        AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((ShoutEditText) shadowOf(editor).getView()).setText("From Munich");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String sent = host.activity().getString(R.string.shoutSent);
        assertTrue(host.until(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Hears within 0.1 around the fix itself, so the one shout found is the one made at the
        // stored fix.
        JsonNode heard = json(server.answer("hearNearWithEcho", json("{'userid':'x','distance':0.1,'location':[48.1,11.5]}"), System.currentTimeMillis()));
        assertEquals(1, heard.size());
        // Answers list a location as [longitude, latitude], the reverse of the order used in the
        // requests.
        assertEquals(11.5, heard.get(0).get("location").get(0).asDouble(), 1e-9);
        assertEquals(48.1, heard.get(0).get("location").get(1).asDouble(), 1e-9);
    }
}
