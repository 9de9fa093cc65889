/*
 * Checks how preferences and other controls feed into the running app. Settings changes reach
 * static values read through Tardis when the main screen resumes, a picked image becomes the
 * background, tilt shifts sprites, and dragging moves one. The tests also cover a cooldown fetched
 * at launch, the info menus and exit stopping the services. Settings are changed by building
 * SettingsActivitySettings from the intent the main menu starts, then tapping preferences or
 * writing shared preferences. The test then destroys that activity and foregrounds the host.
 * Because Tardis values are static, tests reset offsets or rest time before acting.
 */
package com.mironia.ss.app;

import static com.mironia.ss.app.ReplyTest.latest;
import static com.mironia.ss.app.ReplyTest.unique;
import static com.mironia.ss.app.SpaceTest.shoutAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mironia.ss.app.host.Host;
import com.mironia.ss.app.service.AccelerometerService;
import com.mironia.ss.app.service.LocationService;
import com.mironia.ss.app.service.NotificationService;
import com.mironia.ss.app.service.RestInteractionService;
import com.mironia.ss.app.ui.ShoutSprite;
import com.mironia.ss.app.utils.ImageCropUtil;
import com.mironia.ss.app.utils.Tardis;
import com.mironia.ss.server.SpaceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Settings, parallax, dragging, the shout cooldown and the menus. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Host host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /** Opens the settings screen from the menu, as the app starts it. */
    ActivityController<SettingsActivitySettings> openSettings() {
        host.activity().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Takes the intent the menu item started, so the settings screen is built with exactly
        // that intent.
        Intent started = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(SettingsActivitySettings.class.getName(), started.getComponent().getClassName());
        // Backgrounding the main screen first lets the later host.foreground run its resume, where
        // the tests expect settings to apply.
        host.background();
        ActivityController<SettingsActivitySettings> settings = Robolectric.buildActivity(SettingsActivitySettings.class, started).setup();
        host.turn(50);
        return settings;
    }

    /** Taps the preference with the given key on the settings screen and returns its dialog. */
    AlertDialog openPreference(ActivityController<SettingsActivitySettings> settings, String key) {
        ListView list = settings.get().getListView();
        Preference preference = settings.get().findPreference(key);
        // Finds the preference's row by identity in the adapter and clicks it. If the key matches
        // no row, nothing is clicked and latest returns whichever dialog was shown last.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (list.getAdapter().getItem(position) == preference) {
                list.performItemClick(null, position, position);
            }
        }
        host.turn(50);
        return latest();
    }

    @Test
    public void settingsApplyWhenTheMainScreenResumes() throws Exception {
        SpaceServer server = Host.server();
        host = Host.launch(unique("user"));
        host.fix(60.0, 100);
        // At latitude 60, 0.55 degrees of longitude is about 30 km (0.55 × 111 km × cos 60° ≈ 30.5
        // km), so the shout starts out of range.
        shoutAs(server, unique("author"), "Thirty km away", 60.0, 100.55, System.currentTimeMillis());
        host.turn(4000);
        // After 4000 of turning, the sprite is still absent under the starting scan range.
        assertNull(host.sprite("Thirty km away"));
        ActivityController<SettingsActivitySettings> settings = openSettings();
        // Writes the preferences directly rather than through the screen. pref_shoutScanRange is
        // stored as the string "50", which is expected to bring the shout into range.
        PreferenceManager.getDefaultSharedPreferences(settings.get()).edit()
                .putBoolean("pref_enableAnimation", false).putBoolean("pref_enableZoom", false)
                .putBoolean("pref_closeDelay", false).putString("pref_shoutScanRange", "50").commit();
        // The notification scheme preference opens a dialog with checkboxes, and its positive
        // button stores the choice.
        AlertDialog scheme = openPreference(settings, "pref_notificationScheme");
        ((CheckBox) shadowOf(scheme).getView().findViewById(R.id.checkVibra)).setChecked(false);
        ((CheckBox) shadowOf(scheme).getView().findViewById(R.id.checkNewShouts)).setChecked(true);
        scheme.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.turn(50);
        // Destroying the settings screen and foregrounding the host is the step that applies the
        // values checked below.
        settings.pause().stop().destroy();
        host.foreground();
        assertFalse(Tardis.isEnableAnimation());
        assertFalse(Tardis.isEnableZoom());
        assertFalse(Tardis.isEnableCloseDelay());
        assertFalse(Tardis.getNotificationScheme().isVibration());
        assertTrue(Tardis.getNotificationScheme().isOnNewShouts());
        // isOnResponces is not touched here and is expected to stay true.
        assertTrue(Tardis.getNotificationScheme().isOnResponces());
        assertTrue(host.until(() -> host.sprite("Thirty km away") != null, 20000));
    }

    @Test
    public void pickedImageBecomesTheBackgroundAndDefaultRestoresIt() throws Exception {
        host = Host.launch(unique("user"));
        ActivityController<SettingsActivitySettings> settings = openSettings();
        AlertDialog background = openPreference(settings, "pref_customBackground");
        View view = shadowOf(background).getView();
        ((CheckBox) view.findViewById(R.id.checkDefault)).setChecked(false);
        // Choosing a file must start an ACTION_GET_CONTENT pick for a result.
        view.findViewById(R.id.chooseBgrButton).performClick();
        Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // Robolectric returns the bundled shout icon's bytes for the picked content URI.
        shadowOf(settings.get().getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(Files.readAllBytes(Paths.get("src/main/res/drawable/shout_icon.png"))));
        // Delivering RESULT_OK with the URI fills textSelectedName with the stored path, which the
        // test later expects from Tardis.
        shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        String path = ((TextView) view.findViewById(R.id.textSelectedName)).getText().toString();
        background.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.turn(50);
        settings.pause().stop().destroy();
        host.foreground();
        assertEquals(path, Tardis.getCustomBackgroundUrl());
        // The image loaded back from that path is expected to be 64 pixels wide.
        assertEquals(64, ImageCropUtil.getCustomBackground(path).getWidth());
        // Calls surfaceChanged with the surface's current size while the new background is set,
        // without asserting on the result.
        host.surface().surfaceChanged(host.surface().getHolder(), 0, host.surface().getWidth(), host.surface().getHeight());

        settings = openSettings();
        background = openPreference(settings, "pref_customBackground");
        ((CheckBox) shadowOf(background).getView().findViewById(R.id.checkDefault)).setChecked(true);
        // With the default box checked, confirming resets the background to the string "none".
        background.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.turn(50);
        settings.pause().stop().destroy();
        host.foreground();
        assertEquals("none", Tardis.getCustomBackgroundUrl());
    }

    @Test
    public void tiltingShiftsTheSpritesAndTurningItOffResetsAndStops() throws Exception {
        host = Host.launch(unique("user"));
        // Offsets are static, so they are zeroed before the single reading is sent.
        Tardis.setOffsetx(0);
        Tardis.setOffsety(0);
        assertTrue(host.isRunning(AccelerometerService.class));
        SensorManager sensors = (SensorManager) host.activity().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {10, -5, 0}).build());
        // The expected offsets equal each reading times -0.9: 10 gives -9 and -5 gives 4.5.
        assertTrue(host.until(() -> Tardis.getOffsetx() == -9f && Tardis.getOffsety() == 4.5f, 5000));
        host.background();
        // Turning the accelerometer off takes effect on foreground, which must zero both offsets
        // and stop the service.
        PreferenceManager.getDefaultSharedPreferences(host.activity()).edit().putBoolean("pref_enableAccelerometer", false).commit();
        host.foreground();
        assertEquals(0f, Tardis.getOffsetx(), 0);
        assertEquals(0f, Tardis.getOffsety(), 0);
        assertFalse(host.isRunning(AccelerometerService.class));
    }

    @Test
    public void theTopSpriteFollowsTheFingerWithinTheSurface() throws Exception {
        SpaceServer server = Host.server();
        host = Host.launch(unique("user"));
        host.fix(70.0, 100);
        shoutAs(server, unique("author"), "Drag me", 70.0, 100, System.currentTimeMillis());
        assertTrue(host.until(() -> host.sprite("Drag me") != null, 20000));
        ShoutSprite sprite = host.sprite("Drag me");
        // Offsets are zeroed so the drawn position is not shifted by tilt.
        Tardis.setOffsetx(0);
        Tardis.setOffsety(0);
        // Drawing once sets the sprite's x and y, which the touch-down then hits.
        host.drawSurface();
        float x = sprite.getX();
        float y = sprite.getY();
        long now = SystemClock.uptimeMillis();
        host.surface().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(sprite.isMoving());
        float middleX = host.surface().getWidth() / 2f;
        float middleY = host.surface().getHeight() / 2f;
        // A move to the surface's middle must put the sprite exactly there, within 0.01.
        host.surface().dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, middleX, middleY, 0));
        assertEquals(middleX, sprite.getX(), 0.01);
        assertEquals(middleY, sprite.getY(), 0.01);
        // -500,-500 lies outside the surface, so the sprite must keep its x at the middle.
        host.surface().dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, -500, -500, 0));
        assertEquals(middleX, sprite.getX(), 0.01);
        host.surface().dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, middleX, middleY, 0));
        // Lifting the finger ends the drag.
        assertFalse(sprite.isMoving());
    }

    @Test
    public void cooldownIsFetchedWhenThreeShoutsLive() throws Exception {
        SpaceServer server = Host.server();
        String user = unique("user");
        // Three shouts from this user at one-second steps, the first one a minute ago.
        long started = System.currentTimeMillis() - 60_000;
        for (int i = 0; i < 3; i++) {
            shoutAs(server, user, "shout " + i, 80.0, 100, started + i * 1000);
        }
        // -1 marks no rest time, so a positive value can only come from the app after launch.
        Tardis.setRestTime(-1);
        host = Host.launch(user);
        assertTrue(host.until(() -> Tardis.getRestTime() > 0, 20000));
        // The cooldown is expected to end five minutes after the first shout. Starting 60000 ago
        // leaves about 240000, and the check allows 15000 either way.
        long expected = started + 5 * 60_000 - System.currentTimeMillis();
        assertTrue(Math.abs(Tardis.getRestTime() - expected) < 15_000);
        // While the cooldown lasts, the shout button is disabled.
        assertFalse(host.activity().findViewById(R.id.shoutButton).isEnabled());
    }

    @Test
    public void aboutRulesAndDonate() throws Exception {
        host = Host.launch(unique("user"));
        host.activity().onOptionsItemSelected(new RoboMenuItem(R.id.action_thanks));
        assertEquals("v.1.0", ((TextView) shadowOf(latest()).getView().findViewById(R.id.aboutVersion)).getText().toString());
        // Only the link's scheme is checked, not its address.
        assertTrue(((TextView) shadowOf(latest()).getView().findViewById(R.id.textView_social)).getText().toString().startsWith("https://"));
        host.activity().onOptionsItemSelected(new RoboMenuItem(R.id.action_rules));
        assertEquals(host.activity().getString(R.string.action_rules), shadowOf(latest()).getTitle().toString());
        host.activity().onOptionsItemSelected(new RoboMenuItem(R.id.action_donate));
        View donate = shadowOf(latest()).getView();
        donate.findViewById(R.id.donations__paypal_donate_button).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("www.paypal.com", browser.getData().getHost());
        // checkActivities(true) makes Robolectric's startActivity fail when no activity resolves
        // the intent. The second tap therefore cannot open a browser and must show the donations
        // alert dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        donate.findViewById(R.id.donations__paypal_donate_button).performClick();
        assertEquals(host.activity().getString(R.string.donations__alert_dialog_title), shadowOf(latest()).getTitle().toString());
    }

    @Test
    public void exitStopsTheServicesAndCloses() throws Exception {
        host = Host.launch(unique("user"));
        assertTrue(host.isRunning(LocationService.class));
        host.activity().onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        host.turn(100);
        // Exit must finish the activity and stop all four services listed below.
        assertTrue(host.activity().isFinishing());
        assertFalse(host.isRunning(LocationService.class));
        assertFalse(host.isRunning(RestInteractionService.class));
        assertFalse(host.isRunning(NotificationService.class));
        assertFalse(host.isRunning(AccelerometerService.class));
        // After exit, SpaceTest.fetches is expected to count no server fetches over 10500.
        assertEquals(0, SpaceTest.fetches(host, 10500));
    }
}
