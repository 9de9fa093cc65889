/*
 * Posts a timed shout to the rest/shout/tardis_shout endpoint and broadcasts the id the server
 * returns. Each intent builds a TardisRequest from the stored user id and location in shared
 * preferences plus text, count and an hours/minutes/seconds time from the intent extras,
 * serializes it to JSON and posts it with a blocking client. The inner handler runs on the worker
 * thread before onHandleIntent returns and broadcasts TARDISSEND with the id under LOCATION and
 * OK, or "ERROR" with FAIL.
 */
package com.mironia.ss.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.TardisRequest;
import com.mironia.ss.app.utils.ClientFactory;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TardisShoutService extends IntentService {

    /**
     * Receivers must register for this exact action string and read RESULT for OK or FAIL.
     */
    public static final String TARDISSEND = "com.mironia.ss.app.service.ShoutSendingService.notification";
    public static final String RESULT = "com.mironia.ss.app.service.ShoutSendingService.result";
    /**
     * Intent extras read by onHandleIntent: TEXT is a String, the other four are ints.
     */
    public static final String TEXT = "com.mironia.ss.app.service.TardisShoutService.text";
    public static final String COUNT = "com.mironia.ss.app.service.TardisShoutService.count";
    public static final String HOURS = "com.mironia.ss.app.service.TardisShoutService.hours";
    public static final String MINUTES = "com.mironia.ss.app.service.TardisShoutService.minutes";
    public static final String SECONDS = "com.mironia.ss.app.service.TardisShoutService.seconds";
    /**
     * In the broadcast, the LOCATION key carries the server's id on success or the ERROR string on
     * failure, not coordinates.
     */
    public static final String LOCATION = "com.mironia.ss.app.service.TardisShoutService.location";
    public static final int FAIL = 500;
    public static final int OK = 200;

    public static final String REST_SHOUT_TARDIS = "rest/shout/tardis_shout";
    private static final String ERROR = "ERROR";

    private String url;

    public TardisShoutService() {
        super("TardisShoutService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        url = getString(R.string.server_url).concat(REST_SHOUT_TARDIS);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            TardisRequest tardisRequest = new TardisRequest();
            SharedPreferences sp = getApplication().getSharedPreferences(
                    getString(R.string.prefs_key), Context.MODE_PRIVATE);
            // Unlike the other services here, a missing id falls back to an empty string rather
            // than "hidden".
            tardisRequest.setUserid(sp.getString("com.mironia.ss.app.uuid.key", ""));

            // Coordinates are stored as Strings; a missing value parses from "0" to 0.0.
            Double lat = Double.parseDouble(
                    sp.getString("com.mironia.ss.app.location.latitude", "0"));
            Double lon = Double.parseDouble(
                    sp.getString("com.mironia.ss.app.location.longtitude", "0"));
            // Sent as a two-element array, latitude first.
            tardisRequest.setLocation(new Double[]{lat, lon});

            final Bundle bundle = intent.getExtras();
            // With no extras at all, text, count and time are left as TardisRequest sets them.
            if (null != bundle) {
                String replyText = bundle.getString(TEXT);

                if (null != replyText) {
                    // Missing text leaves the shout text unset rather than empty.
                    tardisRequest.setShouttext(replyText);
                }

                // Missing ints take these defaults: an intent with only TEXT sends count 1 and a
                // time of 0 h 0 min 3 s.
                tardisRequest.setCount(bundle.getInt(COUNT, 1));
                tardisRequest.setHours(bundle.getInt(HOURS, 0));
                tardisRequest.setMinutes(bundle.getInt(MINUTES, 0));
                tardisRequest.setSeconds(bundle.getInt(SECONDS, 3));

            }

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            // Jackson's output is reparsed by org.json and written again; a failure in either step
            // broadcasts ERROR with FAIL.
            JSONObject jsonObj = new JSONObject(objectMapper.writeValueAsString(tardisRequest));
            String requestBody = jsonObj.toString();

            URL fullUrl = new URL(url);
            SyncHttpClient syncHttpClient = ClientFactory.getSyncClient(getApplicationContext(), fullUrl);
            HttpEntity entity = new StringEntity(requestBody, "UTF-8");

            AsyncHttpResponseHandler asyncHttpResponseHandler =
                    new TardisSendingAsyncHttpResponseHandler();
            syncHttpClient.addHeader("Accept-Encoding", "gzip");
            // SyncHttpClient blocks and calls the handler on this thread, so the result is
            // broadcast before the next intent is handled.
            syncHttpClient.post(getApplicationContext(), url, entity, "application/json",
                    asyncHttpResponseHandler
            );
        } catch (JSONException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            publishResults(ERROR, FAIL);
        } catch (MalformedURLException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        } catch (JsonProcessingException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            publishResults(ERROR, FAIL);
        }
    }

    /**
     * result goes under LOCATION, code under RESULT.
     */
    private void publishResults(String result, int code) {
        Intent intent = new Intent(TARDISSEND);
        intent.putExtra(LOCATION, result);
        intent.putExtra(RESULT, code);
        sendBroadcast(intent);
    }

    private class TardisSendingAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                String str = new String(responseBody);
                // The body must be a JSON object with an "id" key; a missing key or non-JSON body
                // throws JSONException and broadcasts ERROR with FAIL.
                JSONObject obj = new JSONObject(str);
                publishResults((String) obj.get("id"), OK);
            } catch (JSONException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
                publishResults(ERROR, FAIL);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            publishResults(ERROR, FAIL);
        }
    }
}
