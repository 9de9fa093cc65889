/*
 * Exercises the reply flow end to end. A shout from one user reaches another user's screen, and
 * the reply dialog changes with whether the shout was already answered and who is looking. A sent
 * reply lands on the server for the shout's author, and an incoming reply brings a popup, a
 * notification, a history entry and the help path. Server state is set up with SpaceServer.answer,
 * the app is driven through its dialogs' buttons, and results are read back from the server or the
 * app's preferences. Some static helpers here are imported by ModerationTest and SettingsTest.
 */
package com.mironia.ss.app;

import static com.mironia.ss.app.SpaceTest.json;
import static com.mironia.ss.app.SpaceTest.shoutAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.mironia.ss.app.host.Host;
import com.mironia.ss.app.ui.ShoutSprite;
import com.mironia.ss.app.view.ShoutEditText;
import com.mironia.ss.server.SpaceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening, answering and receiving replies, help and quantum replies against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest {

    Host host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Appends System.nanoTime to the prefix, so ids differ between calls, e.g. "user-" followed by
     * the current nanosecond count. Fresh ids let server-side counts and reply lists start empty
     * for each test's users.
     */
    static String unique(String prefix) {
        return prefix + "-" + System.nanoTime();
    }

    /** Launches as the given user at a place of its own, with one shout of another user nearby. */
    ShoutSprite shoutNearby(SpaceServer server, String userId, double lat, String author, String text) throws Exception {
        // Assigns the field, so the @After method closes this host.
        host = Host.launch(userId);
        host.fix(lat, 100);
        shoutAs(server, author, text, lat, 100, System.currentTimeMillis());
        // Waits for both the sprite and SpaceTest.connected, so the sprite returned below is not
        // null.
        assertTrue(host.until(() -> host.sprite(text) != null && SpaceTest.connected(host), 20000));
        return host.sprite(text);
    }

    /**
     * Sends a reply from sender to the user to about item itemId through the weHearYou command, as
     * if another client had replied. The values are pasted into the JSON text as given.
     */
    static void replyAs(SpaceServer server, String sender, String to, String itemId, String text) throws Exception {
        server.answer("weHearYou", json("{'replyText':'" + text + "','userId':'" + to + "','itemId':'" + itemId
                + "','senderId':'" + sender + "'}"), System.currentTimeMillis());
    }

    /**
     * Reads a user's unread replies with the waaaat command. The answer is a JSON array, which the
     * tests read by index.
     */
    static JsonNode unread(SpaceServer server, String userId) throws Exception {
        return json(server.answer("waaaat", json("{'userid':'" + userId + "'}"), System.currentTimeMillis()));
    }

    /**
     * True when the artepoke answer reports a positive activeReplies count.
     */
    static boolean hasUnread(SpaceServer server, String userId) throws Exception {
        return json(server.answer("artepoke", json("{'userId':'" + userId + "'}"), System.currentTimeMillis())).get("activeReplies").asLong() > 0;
    }

    /** The "Universe replies" popup is on screen. */
    static boolean popupShows(Host host) {
        // All three must hold: a dialog exists, it is showing, and its title is the
        // universeReplies string, so an unrelated dialog does not count.
        return latest() != null && latest().isShowing()
                && host.activity().getString(R.string.universeReplies).equals(shadowOf(latest()).getTitle().toString());
    }

    static AlertDialog latest() {
        // Returns Robolectric's most recently created alert dialog, or null before any exists.
        // Every dialog step acts on it, so a step must run after the dialog it wants has been
        // shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void answeredShoutCannotBeRepliedByOrdinaryUsers() throws Exception {
        SpaceServer server = Host.server();
        String author = unique("author");
        ShoutSprite sprite = shoutNearby(server, unique("user"), 10.0, author, "Anyone there?");
        // Another user answers the author's shout, which is expected to raise the shout item's
        // replied count above 0.
        replyAs(server, unique("other"), author, sprite.getShoutItem().getId(), "Yes");
        assertTrue(host.until(() -> host.sprite("Anyone there?").getShoutItem().getReplied() > 0, 20000));
        host.sprite("Anyone there?").performClick();
        AlertDialog dialog = latest();
        assertEquals("Anyone there?", ((TextView) shadowOf(dialog).getView().findViewById(R.id.shoutTextView)).getText().toString());
        Button reply = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // For an ordinary user, an answered shout disables the reply button, labels it
        // alreadyReplied and hides the neutral button that moderators use to ban.
        assertFalse(reply.isEnabled());
        assertEquals(host.activity().getString(R.string.alreadyReplied), reply.getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void moderatorSeesBanAndTheReplyCount() throws Exception {
        SpaceServer server = Host.server();
        String author = unique("author");
        ShoutSprite sprite = shoutNearby(server, Host.MODERATOR, 11.0, author, "Spam spam");
        replyAs(server, unique("other"), author, sprite.getShoutItem().getId(), "Stop it");
        Context app = RuntimeEnvironment.getApplication();
        // Waits both for the reply count and for the stored moderation flag, because the moderator
        // layout is checked next.
        assertTrue(host.until(() -> host.sprite("Spam spam").getShoutItem().getReplied() > 0
                && app.getSharedPreferences(app.getString(R.string.prefs_key), Context.MODE_PRIVATE)
                .getLong("com.mironia.ss.app.location.moderation", 0) > 0, 20000));
        host.sprite("Spam spam").performClick();
        AlertDialog dialog = latest();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // A moderator can still reply, and the label carries the reply count in brackets: one
        // reply gives " [1]".
        assertEquals(host.activity().getString(R.string.reply) + " [1]", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void replyReachesTheShoutsAuthor() throws Exception {
        SpaceServer server = Host.server();
        String author = unique("author");
        ShoutSprite sprite = shoutNearby(server, unique("user"), 12.0, author, "Hello?");
        sprite.performClick();
        // The positive button of the shout dialog opens the reply editor, whose view is a
        // ShoutEditText.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.turn(100);
        AlertDialog editor = latest();
        ((ShoutEditText) shadowOf(editor).getView()).setText("Hello back");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.turn(100);
        assertTrue(host.until(() -> hasUnread(server, author), 20000));
        JsonNode replies = unread(server, author);
        assertEquals("Hello back", replies.get(0).get("replyText").asText());
        // The reply must carry the app user's id as senderId and the shout's item id as itemId.
        assertEquals(host.userId(), replies.get(0).get("senderId").asText());
        assertEquals(sprite.getShoutItem().getId(), replies.get(0).get("itemId").asText());
    }

    @Test
    public void replyShowsAPopupANotificationAndAHistoryEntry() throws Exception {
        SpaceServer server = Host.server();
        host = Host.launch(unique("user"));
        replyAs(server, unique("sender"), host.userId(), "1", "Greetings from afar");
        assertTrue(host.until(() -> popupShows(host), 20000));
        AlertDialog popup = latest();
        assertEquals("Greetings from afar", ((TextView) shadowOf(popup).getView().findViewById(R.id.shoutTextView)).getText().toString());
        // The popup's negative button starts disabled and is expected to become enabled within
        // 6000.
        assertFalse(popup.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        assertTrue(host.until(() -> popup.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled(), 6000));
        NotificationManager notifications = (NotificationManager) host.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.until(() -> shadowOf(notifications).size() == 1, 5000));
        // One reply gives exactly one entry in the reply history preferences.
        assertEquals(1, host.activity().getSharedPreferences("reply.history.preferences.full", Context.MODE_PRIVATE).getAll().size());
    }

    @Test
    public void replyWhileInTheBackgroundIsShownOnResume() throws Exception {
        SpaceServer server = Host.server();
        host = Host.launch(unique("user"));
        assertTrue(host.until(() -> SpaceTest.connected(host), 20000));
        // The reply arrives while the main screen is in the background, and the app is expected to
        // keep it in the unread.notification preference.
        host.background();
        replyAs(server, unique("sender"), host.userId(), "1", "While you were away");
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(host.until(() -> app.getSharedPreferences(app.getString(R.string.prefs_key), Context.MODE_PRIVATE)
                .getString("unread.notification", "").contains("While you were away"), 20000));
        // Bringing the screen back must show the stored reply in a popup at once, without waiting.
        host.foreground();
        AlertDialog popup = latest();
        assertTrue(popup.isShowing());
        assertEquals("While you were away", ((TextView) shadowOf(popup).getView().findViewById(R.id.shoutTextView)).getText().toString());
    }

    @Test
    public void helpOnAReplyReachesTheModerators() throws Exception {
        SpaceServer server = Host.server();
        // Reads the moderator's unread list before this test's help is sent, so index 0 of the
        // later read is expected to hold this help.
        unread(server, Host.MODERATOR);
        host = Host.launch(unique("user"));
        String sender = unique("rude");
        replyAs(server, sender, host.userId(), "1", "You are dumb");
        assertTrue(host.until(() -> popupShows(host), 20000));
        // The neutral button on the popup opens the help confirmation, and its positive button
        // sends the help request.
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.turn(100);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.turn(100);
        String sent = host.activity().getString(R.string.help_sent);
        assertTrue(host.until(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 20000));
        JsonNode help = unread(server, Host.MODERATOR);
        assertEquals(sender, help.get(0).get("senderId").asText());
        // Only the ending is checked, because the help text may carry something before the quoted
        // reply.
        assertTrue(help.get(0).get("replyText").asText().endsWith("You are dumb"));
    }

    @Test
    public void helpFailsWhenTheServerCannotBeReached() throws Exception {
        SpaceServer server = Host.server();
        host = Host.launch(unique("user"));
        replyAs(server, unique("rude"), host.userId(), "1", "Go away");
        assertTrue(host.until(() -> popupShows(host), 20000));
        // Stopping the server after the popup is up makes the help request fail, which must
        // produce the help_failed toast.
        Host.stopServer();
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.turn(100);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String failed = host.activity().getString(R.string.help_failed);
        assertTrue(host.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void quantumReplyAnswersAnAnsweredShoutAndUsesTheArtifact() throws Exception {
        SpaceServer server = Host.server();
        String user = unique("user");
        // Two artifacts of type 1 make the quantum reply button visible in the shout dialog.
        server.answer("add_artifact", json("{'userId':'" + user + "','artifactType':1,'count':2}"), System.currentTimeMillis());
        String author = unique("author");
        ShoutSprite sprite = shoutNearby(server, user, 13.0, author, "Answer me");
        sprite.performClick();
        Button quantum = (Button) shadowOf(latest()).getView().findViewById(R.id.quantumReplyButton);
        assertEquals(View.VISIBLE, quantum.getVisibility());
        quantum.performClick();
        host.turn(100);
        AlertDialog editor = latest();
        ((ShoutEditText) shadowOf(editor).getView()).setText("Quantum hello");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.turn(100);
        // The count for artifact type 1 must drop from 2 to 1, which shows as "1":1 in the raw
        // artewho answer.
        assertTrue(host.until(() -> server.answer("artewho", json("{'userId':'" + user + "'}"), System.currentTimeMillis()).contains("\"1\":1"), 20000));
        assertNotNull(sprite);
        assertTrue(host.until(() -> hasUnread(server, author), 20000));
        assertEquals("Quantum hello", unread(server, author).get(0).get("replyText").asText());
    }
}
