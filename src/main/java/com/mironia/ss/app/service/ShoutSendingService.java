/*
 * Posts one shout per handled intent: a ShoutInput built from the stored user id, the last stored
 * latitude and longitude and the scream extra is serialized with Jackson and sent as JSON to
 * server_url plus rest/shout/toSpace through a blocking SyncHttpClient on the worker thread. The
 * response handler broadcasts on SHOUTSEND the id the server returns with RESULT OK, or the string
 * ERROR with FAIL. Both cases put the string in the LOCATION extra.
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
import com.mironia.ss.app.domain.ShoutInput;
import com.mironia.ss.app.utils.ClientFactory;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for sending shout to server.
 */
public class ShoutSendingService extends IntentService {

    public static final String SHOUTSEND = "com.mironia.ss.app.service.ShoutSendingService.notification";
    public static final String REST_SHOUT_TO_SPACE = "rest/shout/toSpace";
    protected static final String ERROR = "ERROR";
    public static final String RESULT = "com.mironia.ss.app.service.ShoutSendingService.result";
    /**
     * Despite its name, this key carries the new shout's server id on success and ERROR on
     * failure.
     */
    public static final String LOCATION = "com.mironia.ss.app.service.ShoutSendingService.location";
    public static final int FAIL = 500;
    public static final int OK = 200;
    /**
     * Extra key a caller uses for the shout text.
     */
    public static final String SCREAM = "scream";
    private String url;

    public ShoutSendingService() {
        super("ShoutSendingService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        url = getString(R.string.server_url).concat(REST_SHOUT_TO_SPACE);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ShoutInput shoutInput = new ShoutInput();
            SharedPreferences sharedPref = getApplication().getSharedPreferences(getString(R.string.prefs_key),
                    Context.MODE_PRIVATE);

            // With no stored id the user id is sent as an empty string.
            shoutInput.setUserid(sharedPref.getString("com.mironia.ss.app.uuid.key", ""));
            // Missing coordinates default to 0.0; the array holds latitude then longitude.
            Double latitude = Double.parseDouble(sharedPref.getString("com.mironia.ss.app.location.latitude", "0"));
            Double longtitude = Double.parseDouble(sharedPref.getString("com.mironia.ss.app.location.longtitude", "0"));
            shoutInput.setLocation(new Double[]{latitude, longtitude});
            Bundle bundle = intent.getExtras();
            // Without extras or a scream value the shout text stays unset, yet the request is
            // still sent.
            if (bundle != null) {
                String message = bundle.getString(SCREAM);
                if (message != null) {
                    shoutInput.setShouttext(message);

                }
            }
            ObjectMapper objectMapper = new ObjectMapper();
            // Null entries inside Map properties are omitted from the body; null plain properties
            // are still written.
            objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            JSONObject jsonObject = new JSONObject(objectMapper.writeValueAsString(shoutInput));
            String requestBody = jsonObject.toString();
            URL fullUrl = new URL(url);
            SyncHttpClient client = ClientFactory.getSyncClient(getApplicationContext(), fullUrl);
            HttpEntity httpEntity = new StringEntity(requestBody, "UTF-8");
            AsyncHttpResponseHandler responseHandler = new ShoutSendingAsyncHttpResponseHandler();
            client.addHeader("Accept-Encoding", "gzip");
            client.post(getApplicationContext(), url, httpEntity, "application/json", responseHandler);

        } catch (JSONException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            // A JSON reparse failure, like the Jackson failure below, reports ERROR with FAIL.
            publishResults(ERROR, FAIL);
        } catch (MalformedURLException e) {
            // A bad URL or encoding is only logged and no broadcast is sent.
            Log.e(getClass().getName(), e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        } catch (JsonProcessingException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            publishResults(ERROR, FAIL);
        }
    }

    /**
     * Every outcome uses the one SHOUTSEND action, so receivers must check RESULT before treating
     * LOCATION as an id.
     */
    protected void publishResults(String results, int result) {
        Intent intent = new Intent(SHOUTSEND);
        intent.putExtra(LOCATION, results);
        intent.putExtra(RESULT, result);
        sendBroadcast(intent);
    }

    /**
     * onSuccess runs for any 2xx status; the body must be a JSON object with an id field.
     */
    protected class ShoutSendingAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String json;
            try {
                json = new String(responseBody);

                JSONObject response = new JSONObject(json);
                // A missing id makes get throw JSONException, answered with ERROR and FAIL; a body
                // holding an id string puts that string in LOCATION.
                publishResults((String) response.get("id"), OK);
            } catch (JSONException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
                publishResults(ERROR, FAIL);
            }

        }


        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Non-2xx statuses and transport errors report ERROR with FAIL.
            publishResults(ERROR, FAIL);

        }

    }
}
