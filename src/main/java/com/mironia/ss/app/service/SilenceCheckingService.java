/*
 * Asks the server for a reset time for the stored user and reports it by broadcast. Each intent
 * builds a ServerStatus from the user id in shared preferences, turns it into JSON and posts it
 * with a blocking client, so the inner handler runs on the service's worker thread before
 * onHandleIntent returns. Listeners on the SILENCECHECK action read RESET_TIME and RESULT: the
 * parsed reply with OK, or -1 with FAIL.
 */
package com.mironia.ss.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.ServerStatus;
import com.mironia.ss.app.utils.ClientFactory;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SilenceCheckingService extends IntentService {

    /**
     * Extra keys and result codes for receivers of the SILENCECHECK broadcast; OK and FAIL are set
     * by this class, not copied from the HTTP status.
     */
    public static final String RESULT = "com.mironia.ss.app.service.SilenceCheckingService.result";
    public static final String RESET_TIME = "com.mironia.ss.app.service.SilenceCheckingService.resettime";
    public static final String SILENCECHECK = "com.mironia.ss.app.service.SilenceCheckingService.notification";
    public static final int FAIL = 500;
    public static final int OK = 200;

    public static final String REST_SHOUT_TO_SPACE = "rest/shout/silence";

    private String url;

    public SilenceCheckingService() {
        super("SilenceCheckingService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once per service instance, before any intent is handled; the path is appended as is,
        // so server_url must end with a slash for the two to join.
        url = getString(R.string.server_url).concat(REST_SHOUT_TO_SPACE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            ServerStatus serverStatus = new ServerStatus();
            SharedPreferences sharedPreferences;
            sharedPreferences = getApplication().getSharedPreferences(getString(R.string.prefs_key), Context.MODE_PRIVATE);
            // With no stored id the literal "hidden" is sent, so a request still goes out.
            serverStatus.setUserId(sharedPreferences.getString("com.mironia.ss.app.uuid.key", "hidden"));

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);

            // Jackson's output is reparsed by org.json and written again; a JSONException here or
            // a JsonProcessingException from Jackson both end in a FAIL broadcast.
            JSONObject jObj = new JSONObject(objectMapper.writeValueAsString(serverStatus));
            String requestBody = jObj.toString();

            URL fullUrl = new URL(url);
            SyncHttpClient client = ClientFactory.getSyncClient(getApplicationContext(), fullUrl);
            HttpEntity entity = new StringEntity(requestBody, "UTF-8");

            AsyncHttpResponseHandler asyncHttpResponseHandler =
                    new SilenceCheckingAsyncHttpResponseHandler();

            client.addHeader("Accept-Encoding", "gzip");
            // SyncHttpClient runs the request on this thread and calls the handler before
            // returning, which keeps the IntentService alive until the result is broadcast.
            client.post(getApplicationContext(), url, entity, "application/json", asyncHttpResponseHandler);

        } catch (JSONException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            publishResults(-1, FAIL);
        } catch (MalformedURLException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        } catch (JsonProcessingException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            publishResults(-1, FAIL);
        }
    }

    private void publishResults(long result, int code) {
        Intent intent = new Intent(SILENCECHECK);
        intent.putExtra(RESET_TIME, result);
        intent.putExtra(RESULT, code);
        sendBroadcast(intent);
    }

    private class SilenceCheckingAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String str = new String(responseBody);
            long reply = Long.parseLong(str);
            publishResults(reply, OK);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            publishResults(-1, FAIL);
        }
    }
}
