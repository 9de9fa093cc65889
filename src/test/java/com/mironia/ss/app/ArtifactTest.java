/*
 * Robolectric tests that run the real activity against an in-process SpaceServer through Host.
 * Each test starts the server, launches the app as a fresh unique user, and uses the artifact
 * list, earn dialogs or artifact buttons. It then checks both the UI and the per-user artifact
 * counts in the server's status JSON. Artifacts are granted directly through the server's
 * add_artifact answer, while earning goes through ad dialogs. Waiting is done with host.until
 * polls and host.turn steps. The After hook closes whichever host the test launched.
 */
package com.mironia.ss.app;

import static com.mironia.ss.app.ModerationTest.statusOf;
import static com.mironia.ss.app.ReplyTest.latest;
import static com.mironia.ss.app.ReplyTest.unique;
import static com.mironia.ss.app.SpaceTest.json;
import static com.mironia.ss.app.SpaceTest.shoutAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.mironia.ss.app.domain.Artifact;
import com.mironia.ss.app.host.Host;
import com.mironia.ss.app.view.ShoutEditText;
import com.mironia.ss.server.SpaceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

/** Earning artifacts and the controls they turn on. */
@RunWith(RobolectricTestRunner.class)
public class ArtifactTest {

    /**
     * Set by each test so that close can shut it down; it is null when a test fails before
     * launching.
     */
    Host host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Calls the server's add_artifact handler directly, bypassing the app, so a test starts with
     * artifacts already owned; the type goes in as its number.
     */
    static void give(SpaceServer server, String user, Artifact artifact, int count) throws Exception {
        server.answer("add_artifact", json("{'userId':'" + user + "','artifactType':" + artifact.getType() + ",'count':" + count + "}"),
                System.currentTimeMillis());
    }

    /**
     * Reads the user's status from the server once and applies the predicate; callers wrap it in
     * host.until to poll.
     */
    boolean serverSays(SpaceServer server, String user, Predicate<JsonNode> status) throws Exception {
        return status.test(statusOf(server, user));
    }

    /**
     * Waits up to 20 s for the connection first, because the list dialog comes from the jedi
     * button. The 100 ms turn lets the dialog settle before callers read its rows.
     */
    ListView openArtifacts() throws Exception {
        assertTrue(host.until(() -> SpaceTest.connected(host), 20000));
        host.activity().findViewById(R.id.jediButton).performClick();
        ListView list = (ListView) shadowOf(latest()).getView().findViewById(R.id.artifactListView);
        host.turn(100);
        return list;
    }

    void tap(ListView list, int position) {
        // Passes the row's own id, which the adapter sets to the artifact type, just as a real tap
        // would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        host.turn(100);
    }

    /** The ad stand-in's dialog, once the ad has loaded and shows. */
    AlertDialog ad() throws Exception {
        // Polls for up to 5 s because the ad appears only after it loads, and requires a dialog
        // that is both titled Ad and showing.
        assertTrue(host.until(() -> "Ad".equals(String.valueOf(shadowOf(latest()).getTitle())) && latest().isShowing(), 5000));
        return latest();
    }

    @Test
    public void artifactListShowsSixWithNamesAndDescriptions() throws Exception {
        Host.server();
        host = Host.launch(unique("user"));
        ListView list = openArtifacts();
        // Positions match artifact types: index 2 carries the TARDIS type as its id. The other
        // tests rely on this when they pass a type to tap as the position.
        assertEquals(6, list.getCount());
        assertEquals("Rangefinder", ((TextView) list.getChildAt(5).findViewById(R.id.textView)).getText().toString());
        assertEquals(Artifact.TARDIS.getType(), list.getItemIdAtPosition(2));
        // The long click is sent through the listener directly, and the toast must be the orbital
        // echo's description for row 4.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(4), 4, list.getItemIdAtPosition(4));
        assertEquals(host.activity().getString(R.string.artifact_orbital_echo_description), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachEarnDialogAsksForItsNumberOfAds() throws Exception {
        Host.server();
        host = Host.launch(unique("user"));
        ListView list = openArtifacts();
        // Ads needed at each position. Index 0 is never tapped because the loop starts at 1. Each
        // text must contain its number with spaces around it, for example " 25 " at position 3.
        int[] ads = {0, 5, 10, 25, 1, 5};
        for (int type = 1; type < ads.length; type++) {
            tap(list, type);
            View earn = shadowOf(latest()).getView();
            assertEquals(ads[type], ((ProgressBar) earn.findViewById(R.id.artifactEarningProgressBar)).getMax());
            assertTrue(((TextView) earn.findViewById(R.id.earnNumArtifactText)).getText().toString().contains(" " + ads[type] + " "));
            latest().dismiss();
        }
    }

    @Test
    public void tenAdsEarnATardisAndShowItsButton() throws Exception {
        SpaceServer server = Host.server();
        host = Host.launch(unique("user"));
        ListView list = openArtifacts();
        tap(list, Artifact.TARDIS.getType());
        AlertDialog earn = latest();
        ProgressBar progress = (ProgressBar) shadowOf(earn).getView().findViewById(R.id.artifactEarningProgressBar);
        Button watch = (Button) shadowOf(earn).getView().findViewById(R.id.adWatchButton);
        assertEquals(10, progress.getMax());
        // Nine ads are watched and dismissed one at a time, and the bar must advance by one after
        // each; the tenth below earns the artifact.
        for (int ad = 1; ad < 10; ad++) {
            watch.performClick();
            ad().dismiss();
            host.turn(50);
            assertEquals(ad, progress.getProgress());
        }
        watch.performClick();
        ad().dismiss();
        String earned = host.activity().getString(R.string.artifact_earned) + ": Tardis";
        assertTrue(host.until(() -> earned.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // After the tenth ad the server holds one artifact under key 2, the TARDIS type.
        assertTrue(serverSays(server, host.userId(), s -> s.path("userArtefacts").path("2").asLong() == 1));
        assertTrue(host.until(() -> host.activity().findViewById(R.id.tardisButton).getVisibility() == View.VISIBLE, 20000));
    }

    @Test
    public void orbitalEchoIsEarnedOnlyByVisitingTheAd() throws Exception {
        SpaceServer server = Host.server();
        host = Host.launch(unique("user"));
        ListView list = openArtifacts();
        tap(list, Artifact.ORBITAL_ECHO.getType());
        Button watch = (Button) shadowOf(latest()).getView().findViewById(R.id.adWatchButton);
        watch.performClick();
        ad().dismiss();
        host.turn(100);
        // Dismissing the ad without clicking it earns nothing and toasts ad_closed_not_earned. The
        // second try clicks the ad's root view, which is a Button, before dismissing.
        assertEquals(host.activity().getString(R.string.ad_closed_not_earned), ShadowToast.getTextOfLatestToast());
        watch.performClick();
        AlertDialog ad = ad();
        ((Button) shadowOf(ad).getView()).performClick();
        ad.dismiss();
        // One orbital echo is then stored under key 4, and its button becomes visible.
        assertTrue(host.until(() -> serverSays(server, host.userId(), s -> s.path("userArtefacts").path("4").asLong() == 1), 20000));
        assertTrue(host.until(() -> host.activity().findViewById(R.id.echoButton).getVisibility() == View.VISIBLE, 20000));
    }

    @Test
    public void extraShoutIsEarnedByOneAd() throws Exception {
        SpaceServer server = Host.server();
        host = Host.launch(unique("user"));
        ListView list = openArtifacts();
        tap(list, Artifact.EXTRA_SHOUT.getType());
        // Tapping the extra shout opens an ad at once, with no earn dialog to pass through; the
        // count lands under key 0.
        ad().dismiss();
        assertTrue(host.until(() -> serverSays(server, host.userId(), s -> s.path("userArtefacts").path("0").asLong() == 1), 20000));
    }

    @Test
    public void tardisSendsDelayedCopiesAndUsesTardisAndScrewdriver() throws Exception {
        SpaceServer server = Host.server();
        String user = unique("user");
        // Both artifacts are granted before launch, so the TARDIS button can appear once the app
        // knows the user.
        give(server, user, Artifact.TARDIS, 1);
        give(server, user, Artifact.ULTRASONIC_SCREWDRIVER, 1);
        host = Host.launch(user);
        host.fix(30.0, 100);
        assertTrue(host.until(() -> host.activity().findViewById(R.id.tardisButton).getVisibility() == View.VISIBLE, 20000));
        host.activity().findViewById(R.id.tardisButton).performClick();
        View tardis = shadowOf(latest()).getView();
        SeekBar seconds = (SeekBar) tardis.findViewById(R.id.seekBarSeconds);
        SeekBar count = (SeekBar) tardis.findViewById(R.id.seekBarCount);
        assertEquals(View.VISIBLE, count.getVisibility());
        seconds.setProgress(2);
        count.setProgress(2);
        ((ShoutEditText) tardis.findViewById(R.id.tardisShoutText)).setText("From the past");
        long sent = System.currentTimeMillis();
        tardis.findViewById(R.id.tardisShoutButton).performClick();
        // The seconds bar reads 5 after the click although 2 was set, and the last assertion
        // checks that at least 5000 ms passed before both copies arrived.
        assertEquals(5, seconds.getProgress());
        // Sending uses up both the TARDIS and the screwdriver, leaving no artifact entries for the
        // user.
        assertTrue(host.until(() -> serverSays(server, user, s -> s.path("userArtefacts").size() == 0), 20000));
        // Count progress 2 must give exactly two sprites with the text; this is polled for up to
        // 30 s.
        assertTrue(host.until(() -> host.sprites().stream().filter(s -> s.getShoutItem().getShouttext().equals("From the past")).count() == 2, 30000));
        assertTrue(System.currentTimeMillis() - sent >= 5000);
    }

    @Test
    public void rangefinderTellsTheDistanceAndUsesOne() throws Exception {
        SpaceServer server = Host.server();
        String user = unique("user");
        give(server, user, Artifact.RANGEFINDER, 2);
        host = Host.launch(user);
        host.fix(40.0, 100);
        // The shout sits 0.05 of a degree from the user in the second coordinate at 40.0. That is
        // about 111.3 × cos 40° × 0.05 ≈ 4.26 km, which fits the "Distance: 4.2" prefix checked
        // below.
        shoutAs(server, unique("author"), "How far?", 40.0, 100.05, System.currentTimeMillis());
        assertTrue(host.until(() -> host.sprite("How far?") != null, 20000));
        host.sprite("How far?").performClick();
        Button rangefinder = (Button) shadowOf(latest()).getView().findViewById(R.id.rangefinderButton);
        assertEquals(View.VISIBLE, rangefinder.getVisibility());
        assertTrue(rangefinder.isEnabled());
        rangefinder.performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Distance: 4.2"));
        // Two rangefinders were granted, so one use leaves a count of 1 under key 5.
        assertTrue(host.until(() -> serverSays(server, user, s -> s.path("userArtefacts").path("5").asLong() == 1), 20000));
    }

    @Test
    public void rangefinderIsDisabledWithoutMyLocation() throws Exception {
        SpaceServer server = Host.server();
        String user = unique("user");
        give(server, user, Artifact.RANGEFINDER, 1);
        host = Host.launch(user);
        shoutAs(server, unique("author"), "Where am I?", 0.001, 0.001, System.currentTimeMillis());
        // No host.fix is made in this test, so the button must be disabled and show the
        // user_location_inaccurate text.
        assertTrue(host.until(() -> host.sprite("Where am I?") != null && SpaceTest.connected(host), 20000));
        host.sprite("Where am I?").performClick();
        Button rangefinder = (Button) shadowOf(latest()).getView().findViewById(R.id.rangefinderButton);
        assertFalse(rangefinder.isEnabled());
        assertEquals(host.activity().getString(R.string.user_location_inaccurate), rangefinder.getText().toString());
    }
}
