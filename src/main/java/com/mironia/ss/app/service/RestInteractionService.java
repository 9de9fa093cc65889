/*
 * Polls the server for live counts while started: onStartCommand schedules ServerStatusRunnable on
 * a single-thread scheduler, and each run posts the stored user id as a ServerStatus JSON body to
 * server_url plus rest/shout/artepoke. The response handler broadcasts active users, messages and
 * artifacts on RESTNOTIFICATION, sends a separate ACTIVEREPLY broadcast when replies are pending,
 * and stores the server clock offset and moderation count in private preferences. A broadcast with
 * action location.service.location.stop makes the service stop itself, and onDestroy then shuts
 * the scheduler and unregisters that receiver. Binding is not supported.
 */
package com.mironia.ss.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.ServerStatus;
import com.mironia.ss.app.utils.ClientFactory;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link Service} subclass for bi-directional rest interchange.
 */
public class RestInteractionService extends Service {

    /**
     * Extra keys on RESTNOTIFICATION: RESULT holds OK or FAIL, the other three hold long counts.
     */
    public static final String RESULT = "com.mironia.ss.app.service.RestInteractionService.result";
    public static final String RESTNOTIFICATION = "com.mironia.ss.app.service.RestInteractionService.notification";
    public static final String USERCOUNT = "com.mironia.ss.app.service.RestInteractionService.text";
    public static final String USERMESSAGES = "com.mironia.ss.app.service.RestInteractionService.usermsg";
    public static final String USERARTIFACTS = "com.mironia.ss.app.service.RestInteractionService.userarts";
    public static final String ACTIVEREPLY = "com.mironia.ss.app.service.RestInteractionService.activereply";
    public static final int FAIL = 500;
    public static final int OK = 200;
    private static final String REST_INTERACTION = "Rest Interaction";
    public static final String REST_SHOUT_SLOWPOKE = "rest/shout/artepoke";
    private String url;
    private BroadcastReceiver stopReceiver;

    /**
     * Preferences the response handler writes the clock offset and moderation count into; assigned
     * in onCreate, before any poll can run.
     */
    private SharedPreferences sharedPreferences;

    /**
     * One instance is reused for every tick of the schedule.
     */
    Runnable mStatusChecker = new ServerStatusRunnable();

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> statusTask;

    public RestInteractionService() {
        // The scheduler exists from construction, before onCreate, and is shut down in onDestroy,
        // after which it accepts no new tasks.
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        stopReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Stopping leads the system to call onDestroy, which ends polling.
                stopSelf();
            }
        };
        url = getString(R.string.server_url).concat(REST_SHOUT_SLOWPOKE);
        sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.prefs_key),
                Context.MODE_PRIVATE);
        // Registered for this one action only; onDestroy unregisters it, which must stay paired
        // with this call.
        registerReceiver(stopReceiver, new IntentFilter("location.service.location.stop"));

    }

    void startRepeatingTask() {
        // The first poll runs after 1 s, then one every 10 s. A later onStartCommand call replaces
        // the periodic task rather than adding another.
        if (statusTask != null) {
            statusTask.cancel(false);
        }
        statusTask = scheduler.scheduleAtFixedRate(mStatusChecker, 1, 10, TimeUnit.SECONDS);
    }

    void stopRepeatingTask() {
        // shutdown does not interrupt a poll in progress, and by the executor's default policy no
        // further periodic runs start.
        scheduler.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startRepeatingTask();
        // Every start, including repeated startService calls, goes through startRepeatingTask, so
        // polling is rescheduled from a fresh 1 s delay.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopRepeatingTask();
        unregisterReceiver(stopReceiver);
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Failure paths pass zeros, so receivers must read RESULT to tell a real zero count from a
     * failed poll.
     */
    private void publishResults(long usercount, long usermessage, long artifacts, int result) {
        Intent intent = new Intent(RESTNOTIFICATION);
        intent.putExtra(USERCOUNT, usercount);
        intent.putExtra(USERMESSAGES, usermessage);
        intent.putExtra(USERARTIFACTS, artifacts);
        intent.putExtra(RESULT, result);
        sendBroadcast(intent);

    }

    /**
     * The same ACTIVEREPLY string serves as the action and as the key of the int reply count.
     */
    private void publishReplyResults(int result, int replycount) {
        Intent intent = new Intent(ACTIVEREPLY);
        intent.putExtra(RESULT, result);
        intent.putExtra(ACTIVEREPLY, replycount);
        sendBroadcast(intent);

    }

    private class ServerStatusRunnable implements Runnable {

        @Override
        public void run() {

            try {
                ServerStatus serverStatus = new ServerStatus();

                SharedPreferences sharedPref = getApplication().getSharedPreferences(getString(R.string.prefs_key),
                        Context.MODE_PRIVATE);

                // The literal "hidden" is sent as user id when none is stored.
                serverStatus.setUserId(sharedPref.getString("com.mironia.ss.app.uuid.key", "hidden"));

                ObjectMapper objectMapper = new ObjectMapper();
                // Leaves out null entries of Map properties; it does not drop null bean
                // properties.
                objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
                JSONObject jsonObject = new JSONObject(objectMapper.writeValueAsString(serverStatus));
                String requestBody = jsonObject.toString();
                URL fullUrl = new URL(url);
                // This thread has no looper, so the handler runs in synchronous mode, which only
                // the sync client accepts; it answers before the next tick.
                SyncHttpClient client = ClientFactory.getSyncClient(getApplicationContext(), fullUrl);
                HttpEntity httpEntity = new StringEntity(requestBody, "UTF-8");
                AsyncHttpResponseHandler responseHandler = new RestAsyncHttpResponseHandler();
                client.addHeader("Accept-Encoding", "gzip");
                client.post(getApplicationContext(), url, httpEntity, "application/json", responseHandler);

            } catch (JSONException e) {
                Log.d(REST_INTERACTION, e.getMessage(), e);
                // A reparse failure is reported as zero counts with FAIL.
                publishResults(0, 0, 0, FAIL);
            } catch (MalformedURLException e) {
                // Bad URL, encoding or Jackson failures are only logged, so that tick broadcasts
                // nothing.
                Log.d(REST_INTERACTION, e.getMessage(), e);
            } catch (UnsupportedEncodingException e) {
                Log.e(REST_INTERACTION, e.getMessage(), e);
            } catch (JsonProcessingException e) {
                Log.e(REST_INTERACTION, e.getMessage(), e);
            }

        }

        private class RestAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // These defaults survive where a later step fails softly, e.g. moderationQueue
                // stays 0 when activeModeration is absent.
                long usercount = 0;
                long usermessages = 0;
                long serverDelta = 0;
                long moderationQueue = 0;
                long artifactCount = 0;
                try {
                    String json = new String(responseBody);
                    JSONObject response = new JSONObject(json);
                    // get(...).toString() then Long.valueOf accepts the value as a JSON number or
                    // a numeric string, e.g. 12 or "12" both give 12L; a missing key throws
                    // JSONException.
                    usercount = Long.valueOf(response.get("activeUsers").toString());
                    usermessages = Long.valueOf(response.get("activeMessages").toString());
                    long activeReplies = Long.valueOf(response.get("activeReplies").toString());


                    // offset from server clock
                    serverDelta = new Date().getTime() - response.getLong("serverLastUpdate");
                    artifactCount = Long.valueOf(response.get("activeArtifacts").toString());

                    // The reply broadcast goes out only for a positive count and before the counts
                    // broadcast; its count is narrowed from long to int via its decimal string.
                    if (activeReplies > 0) {
                        publishReplyResults(OK, Integer.valueOf(String.valueOf(activeReplies)));
                    }

                    // activeModeration is optional: if absent or not a number, the error is
                    // logged, moderationQueue stays 0 and the poll still succeeds.
                    try {
                        moderationQueue = response.getLong("activeModeration");

                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.getMessage(), e);
                    }


                } catch (JSONException e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                    publishResults(0, 0, 0, FAIL);
                    // Returning here keeps the offset and moderation values stored by the last
                    // good poll.
                    return;
                }
                // here we get the resuts publish them
                publishResults(usercount, usermessages, artifactCount, OK);

                // store server delta in sharedpreferences
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // serverDelta is device epoch milliseconds minus serverLastUpdate, e.g. 1 000 500
                // − 1 000 000 = 500; it is positive while the server stamp is behind the device
                // clock.
                editor.putLong("com.mironia.ss.app.location.serverdelta", serverDelta);
                editor.putLong("com.mironia.ss.app.location.moderation", moderationQueue);
                // commit writes synchronously on the poll thread, so the values are persisted
                // before the next tick; its boolean result is ignored.
                editor.commit();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any non-2xx status or transport error yields zero counts with FAIL, while stored
                // preferences stay untouched.
                publishResults(0, 0, 0, FAIL);
            }

        }

    }
}
