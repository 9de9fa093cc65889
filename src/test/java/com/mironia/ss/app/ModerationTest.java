/*
 * Drives the app under Robolectric as a moderator or as an ordinary user, and checks moderation
 * results against the server: bans of a shout's author, complaints about a reply's sender, the
 * local reply history and the status dialog. Each test stores its launched host in the field so
 * the @After method closes it even when an assertion fails. Server-side state is built with
 * SpaceServer.answer calls and read back through statusOf. Every dialog step goes through
 * ReplyTest.latest, so it acts on whichever alert dialog was shown last.
 */
package com.mironia.ss.app;

import static com.mironia.ss.app.ReplyTest.latest;
import static com.mironia.ss.app.ReplyTest.popupShows;
import static com.mironia.ss.app.ReplyTest.replyAs;
import static com.mironia.ss.app.ReplyTest.unique;
import static com.mironia.ss.app.SpaceTest.json;
import static com.mironia.ss.app.SpaceTest.shoutAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.mironia.ss.app.host.Host;
import com.mironia.ss.server.SpaceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Bans, the reply history and the user's status. */
@RunWith(RobolectricTestRunner.class)
public class ModerationTest {

    /**
     * Set by each test that launches the app; it stays null when a test fails before launching,
     * which is why close checks it first.
     */
    Host host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Asks the server for a user's status with the artewho command and parses the JSON answer; the
     * tests read temporalBan15, temporalBan60 and complaints from it.
     */
    static JsonNode statusOf(SpaceServer server, String userId) throws Exception {
        return json(server.answer("artewho", json("{'userId':'" + userId + "'}"), System.currentTimeMillis()));
    }

    /**
     * True once the app has stored a positive moderation value in the prefs_key preferences; 0 is
     * the default, so a missing entry reads as not moderating. Moderator tests wait on this before
     * acting.
     */
    boolean moderating() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.prefs_key), Context.MODE_PRIVATE)
                .getLong("com.mironia.ss.app.location.moderation", 0) > 0;
    }

    /** Picks the ban choice at the given place in the ban dialog and confirms it. */
    void ban(int choice) {
        AlertDialog banDialog = latest();
        // The confirm button must stay disabled until a choice is checked, and the check in
        // between must enable it.
        assertFalse(banDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        RadioGroup choices = (RadioGroup) shadowOf(banDialog).getView();
        // choice is a child index in the RadioGroup: in these tests 1 leads to a 15 minute ban and
        // 0 to a complaint.
        choices.check(choices.getChildAt(choice).getId());
        assertTrue(banDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        banDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.turn(100);
    }

    @Test
    public void moderatorSilencesAShoutsAuthorForFifteenMinutes() throws Exception {
        SpaceServer server = Host.server();
        String author = unique("loud");
        host = Host.launch(Host.MODERATOR);
        // The shout is placed at the same spot the host is fixed to, so its sprite can appear on
        // screen.
        host.fix(20.0, 100);
        shoutAs(server, author, "BUY NOW", 20.0, 100, System.currentTimeMillis());
        assertTrue(host.until(() -> host.sprite("BUY NOW") != null && moderating(), 20000));
        host.sprite("BUY NOW").performClick();
        // The neutral button of the shout dialog opens the ban dialog that ban then works on.
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.turn(100);
        ban(1);
        assertTrue(host.until(() -> statusOf(server, author).get("temporalBan15").asLong() > 0, 20000));
        // Choice 1 must set only the 15 minute ban; the 60 minute ban stays 0.
        assertEquals(0, statusOf(server, author).get("temporalBan60").asLong());
    }

    @Test
    public void moderatorComplainsAboutAReplysSender() throws Exception {
        SpaceServer server = Host.server();
        // A fresh sender id means the server has no complaints for it yet, so exactly one is
        // expected after the ban step.
        String sender = unique("rude");
        host = Host.launch(Host.MODERATOR);
        assertTrue(host.until(this::moderating, 20000));
        replyAs(server, sender, Host.MODERATOR, "1", "Nasty words");
        assertTrue(host.until(() -> popupShows(host), 20000));
        // On the reply popup a moderator sees the positive button, and clicking it opens the ban
        // dialog.
        assertEquals(View.VISIBLE, latest().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.turn(100);
        ban(0);
        assertTrue(host.until(() -> statusOf(server, sender).get("complaints").asLong() == 1, 20000));
    }

    @Test
    public void replyHistoryListsNewestFirstRemovesAndClears() throws Exception {
        host = Host.launch(unique("user"));
        // History entries are keyed by a timestamp string, and each value is JSON holding
        // replyText and senderId.
        SharedPreferences history = host.activity().getSharedPreferences("reply.history.preferences.full", Context.MODE_PRIVATE);
        host.activity().onOptionsItemSelected(new RoboMenuItem(R.id.action_reply_history));
        // With no entries, the menu item shows a toast instead of a list.
        assertEquals(host.activity().getString(R.string.empty_history), ShadowToast.getTextOfLatestToast());
        history.edit().putString("1000", "{\"replyText\":\"older\",\"senderId\":\"a\"}")
                .putString("2000", "{\"replyText\":\"newer\",\"senderId\":\"b\"}")
                .putString("3000", "{\"replyText\":\"newest\",\"senderId\":\"c\"}").commit();
        host.activity().onOptionsItemSelected(new RoboMenuItem(R.id.action_reply_history));
        AlertDialog list = latest();
        ListView items = (ListView) shadowOf(list).getView().findViewById(R.id.historyListView);
        host.turn(100);
        // Newest first: key 3000 ("newest") is row 0 and key 1000 ("older") is row 2.
        assertEquals("newest", ((TextView) items.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("older", ((TextView) items.getChildAt(2).findViewById(R.id.textView)).getText().toString());
        for (int removed = 1; removed <= 2; removed++) {
            // Each pass long-clicks row 0, the newest remaining entry, and removes it with the
            // entry dialog's neutral button, whose positive button is hidden. The size goes from 3
            // to 2, then to 1.
            items.getOnItemLongClickListener().onItemLongClick(items, items.getChildAt(0), 0, items.getItemIdAtPosition(0));
            AlertDialog entry = latest();
            assertEquals(View.GONE, entry.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
            entry.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            host.turn(100);
            assertEquals(3 - removed, history.getAll().size());
        }
        // The two newest entries were removed, so only key 1000 is left.
        assertTrue(history.contains("1000"));
        // The list dialog's positive button clears every remaining entry.
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.turn(100);
        assertTrue(history.getAll().isEmpty());
    }

    @Test
    public void statusDialogShowsTheServersAnswer() throws Exception {
        SpaceServer server = Host.server();
        String user = unique("user");
        // Gives the user two artifacts of type 2 and one complaint before launch, so the status
        // dialog has values to show.
        server.answer("add_artifact", json("{'userId':'" + user + "','artifactType':2,'count':2}"), System.currentTimeMillis());
        server.answer("complaint", json("{'userId':'" + user + "'}"), System.currentTimeMillis());
        host = Host.launch(user);
        host.activity().onOptionsItemSelected(new RoboMenuItem(R.id.action_status));
        // The dialog is filled from the server's answer, so the test waits until the latest dialog
        // has a statusText view.
        assertTrue(host.until(() -> latest() != null && shadowOf(latest()).getView() != null
                && shadowOf(latest()).getView().findViewById(R.id.statusText) != null, 20000));
        View view = shadowOf(latest()).getView();
        // One complaint is under the ban rule checked in RulesTest (more than ten), so the status
        // reads not banned.
        assertEquals("Status: " + host.activity().getString(R.string.not_banned), text(view, R.id.statusText));
        assertEquals("Complaints: 1", text(view, R.id.complaints));
        assertEquals(View.GONE, view.findViewById(R.id.moderator).getVisibility());
        assertEquals("15 minute ban: no", text(view, R.id.tempBan15));
        assertEquals("Permanent ban: no", text(view, R.id.pernamentBan));
        // Artifact type 2 with count 2 is expected to show as "Tardis: 2" at the end of the
        // artifact text.
        assertTrue(text(view, R.id.artifactTextView).endsWith("Tardis: 2"));
        assertEquals("v.1.0", text(view, R.id.versionView));
    }

    /**
     * Reads a TextView's text by id. A missing id makes findViewById return null, and the getText
     * call then throws NullPointerException.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
