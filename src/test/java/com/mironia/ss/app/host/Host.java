package com.mironia.ss.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.mironia.ss.app.R;
import com.mironia.ss.app.service.ShoutFetchingService;
import com.mironia.ss.app.ShoutActivity;
import com.mironia.ss.app.ui.ShoutSprite;
import com.mironia.ss.app.view.MainBackgroundSurface;
import com.mironia.ss.server.SpaceServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The part of Android that the app leaves to its host, done for Robolectric: launch ShoutActivity
 * through its launch intent, run the services it starts as Android would (one instance of a plain
 * service, a worker for each IntentService start), keep the main looper turning, hand
 * MainBackgroundSurface its surface, and report the task in front.
 */
public class Host {

    public final ActivityController<ShoutActivity> controller;
    private final Application app;
    private final Map<ComponentName, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;
    private Bitmap frame;

    private Host(ActivityController<ShoutActivity> controller) {
        this.controller = controller;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** Android's platform carries a BKS key store provider; the JVM under Robolectric does not. */
    public static void installBks() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** The user ids the tests' server takes for a moderator and a permanently banned user. */
    public static final String MODERATOR = "moderator-1";
    public static final String BANNED = "banned-1";

    public static final int ECHO_MILLIS = 4000;

    private static SpaceServer server;

    /** The server replacement, started in this process unless one already listens. */
    public static SpaceServer server() throws Exception {
        if (server == null) {
            server = new SpaceServer(Collections.singleton(MODERATOR), Collections.singleton(BANNED)).startUnlessListening();
        }
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Launches the app as a new install, or as the given user when the id is not null. */
    public static Host launch(String userId) {
        if (userId != null) {
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences(context.getString(R.string.prefs_key), Context.MODE_PRIVATE).edit()
                    .putString("com.mironia.ss.app.uuid.key", userId).commit();
        }
        return launch();
    }

    public static Host launch() {
        installBks();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Frames come one display refresh apart, as on a device, rather than at once on each idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The host's media framework cannot decode the clips; it takes each one for ECHO_MILLIS long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ECHO_MILLIS, 0));
        // The device has an accelerometer.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Host host = new Host(Robolectric.buildActivity(ShoutActivity.class, launch));
        host.controller.setup();
        host.front(true);
        host.turn(100);
        host.surface().surfaceCreated(host.surface().getHolder());
        host.surface().surfaceChanged(host.surface().getHolder(), 0, host.surface().getWidth(), host.surface().getHeight());
        host.frame = Bitmap.createBitmap(host.surface().getWidth(), host.surface().getHeight(), Bitmap.Config.ARGB_8888);
        return host;
    }

    public ShoutActivity activity() {
        return controller.get();
    }

    public MainBackgroundSurface surface() {
        return (MainBackgroundSurface) activity().findViewById(R.id.backgroindSurface);
    }

    /**
     * The app in front or behind, as ActivityManager tells it since Android 5: getRunningTasks
     * lists the app's own task either way, and the process's importance tells where it is.
     */
    public void front(boolean app) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(this.app, ShoutActivity.class);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                this.app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = app ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        ShadowActivityManager manager = shadowOf((ActivityManager) this.app.getSystemService(Context.ACTIVITY_SERVICE));
        manager.setTasks(Collections.singletonList(task));
        manager.setProcesses(Collections.singletonList(process));
    }

    /** Moves the app to the back (pause, stop) or brings it to the front again (restart, resume). */
    public void background() {
        front(false);
        controller.pause().stop();
        turn(50);
    }

    public void foreground() {
        front(true);
        controller.restart().resume();
        turn(50);
    }

    /** Runs the host for the given time. */
    public void turn(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the host until the condition holds; false when it did not within the time. */
    public boolean until(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                ServiceController<? extends Service> service = running.get(name);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    if (!IntentService.class.isAssignableFrom(type)) {
                        running.put(name, service);
                    }
                }
                service.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stop(intent.getComponent());
        }
        for (ComponentName name : running.keySet().toArray(new ComponentName[0])) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                stop(name);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // Robolectric's surface hands ShoutsToSpaceThread no canvas, so the host draws its frames.
        if (frame != null && !activity().isDestroyed()) {
            surface().onDraw(new Canvas(frame));
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void stop(ComponentName name) {
        ServiceController<? extends Service> service = running.remove(name);
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Ends the app's process, as Android does once the app is gone: the activity and the running
     * services are destroyed, and the timers that services leave behind stop with the process.
     */
    public void close() {
        for (ComponentName name : running.keySet().toArray(new ComponentName[0])) {
            stop(name);
        }
        ShoutFetchingService.stopRepeatingTask();
        // Broadcasts already on their way reach the receivers while they are still registered.
        turn(300);
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** A location fix from the GPS provider, as the device would report it. */
    public void fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        turn(100);
    }

    /** The install id the app made or was given. */
    public String userId() {
        return app.getSharedPreferences(app.getString(R.string.prefs_key), Context.MODE_PRIVATE)
                .getString("com.mironia.ss.app.uuid.key", null);
    }

    /** The sprites on the surface, as the surface holds them. */
    @SuppressWarnings("unchecked")
    public List<ShoutSprite> sprites() {
        try {
            Field list = MainBackgroundSurface.class.getDeclaredField("shoutSpriteList");
            list.setAccessible(true);
            return new ArrayList<>((List<ShoutSprite>) list.get(surface()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sprite showing the given text, or null. */
    public ShoutSprite sprite(String text) {
        for (ShoutSprite sprite : sprites()) {
            if (text.equals(sprite.getShoutItem().getShouttext())) {
                return sprite;
            }
        }
        return null;
    }

    /** One frame of the surface, as ShoutsToSpaceThread draws it, on a bitmap of its size. */
    public Bitmap drawSurface() {
        Bitmap frame = Bitmap.createBitmap(surface().getWidth(), surface().getHeight(), Bitmap.Config.ARGB_8888);
        surface().onDraw(new Canvas(frame));
        return frame;
    }

    public boolean isRunning(Class<? extends Service> type) {
        return running.containsKey(new ComponentName(app, type));
    }
}
