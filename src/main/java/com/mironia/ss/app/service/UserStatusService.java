/*
 * Fetches the stored user's status from the rest/shout/artewho endpoint and broadcasts it as a
 * UserStatus object. onCreate fixes the URL and caches the shared preferences; each intent then
 * posts a ServerStatus holding the user id as JSON with a blocking client. The inner handler,
 * given the same ObjectMapper, maps the reply onto UserStatus on the worker thread before
 * onHandleIntent returns. Listeners on USER_STATUS_SERVICE read USER_STATUS_OBJECT, which is
 * absent whenever any step fails.
 */
package com.mironia.ss.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.ServerStatus;
import com.mironia.ss.app.domain.UserStatus;
import com.mironia.ss.app.utils.ClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatusService extends IntentService {
    private static final String USER_STATUS = "User Status";
    /**
     * USER_STATUS_SERVICE is the broadcast action; USER_STATUS_OBJECT is the extra key for the
     * result.
     */
    public static final String USER_STATUS_SERVICE = "com.mironia.ss.app.service.UserStatusService.results";
    public static final String USER_STATUS_OBJECT = "com.mironia.ss.app.service.UserStatusService.object";
    private static final String REST_SHOUT_DOCTOR_WHO = "rest/shout/artewho";
    private String url;
    /**
     * Cached in onCreate and read by every onHandleIntent call, so the service reads the same
     * preferences file for its whole life.
     */
    private SharedPreferences sharedPreferences;

    public UserStatusService() {
        super("UserStatusService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        url = getString(R.string.server_url).concat(REST_SHOUT_DOCTOR_WHO);
        // Both fields are set before any intent is handled; the path is appended as is, so
        // server_url must end with a slash.
        sharedPreferences = getApplicationContext().
                getSharedPreferences(getString(R.string.prefs_key), Context.MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ServerStatus serverStatus = new ServerStatus();
            // With no stored id the literal "hidden" is sent.
            serverStatus.setUserId(sharedPreferences.getString("com.mironia.ss.app.uuid.key", "hidden"));

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);

            // Jackson's output is reparsed by org.json and written again; failure in either step
            // broadcasts with no status.
            JSONObject jObj = new JSONObject(objectMapper.writeValueAsString(serverStatus));
            String requestBody = jObj.toString();

            URL fullUrl = new URL(url);
            SyncHttpClient client = ClientFactory.getSyncClient(getApplicationContext(), fullUrl);
            HttpEntity entity = new StringEntity(requestBody, "UTF-8");

            AsyncHttpResponseHandler asyncHttpResponseHandler =
                    new RestAsyncHttpResponseHandler(objectMapper);

            client.addHeader("Accept-Encoding", "gzip");
            // The blocking client calls the handler on this thread before post returns, so the
            // status is broadcast before the next intent.
            client.post(getApplicationContext(), url, entity, "application/json", asyncHttpResponseHandler);
        } catch (JSONException e) {
            Log.d(USER_STATUS, e.getMessage(), e);
            publishResults(null);
        } catch (MalformedURLException e) {
            Log.d(USER_STATUS, e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            Log.e(USER_STATUS, e.getMessage(), e);
        } catch (JsonProcessingException e) {
            Log.d(USER_STATUS, e.getMessage(), e);
            publishResults(null);
        }
    }

    /**
     * A null status sends the broadcast without the extra, so receivers detect failure by its
     * absence; putExtra compiles here only because UserStatus is Serializable or Parcelable.
     */
    private void publishResults(UserStatus userStatus) {
        Intent intent = new Intent(USER_STATUS_SERVICE);
        if (userStatus != null) {
            intent.putExtra(USER_STATUS_OBJECT, userStatus);
        }
        sendBroadcast(intent);
    }

    private class RestAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
        private ObjectMapper objectMapper;

        public RestAsyncHttpResponseHandler(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            try {
                String str = new String(responseBody);
                // Parsing into a JSONObject first makes malformed JSON fail as JSONException
                // before Jackson reads it; readValue then gets the object written back as text.
                JSONObject obj = new JSONObject(str);
                UserStatus res = objectMapper.readValue(String.valueOf(obj), UserStatus.class);
                publishResults(res);
            } catch (JSONException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
                publishResults(null);
            } catch (JsonMappingException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
                publishResults(null);
            } catch (JsonParseException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
                publishResults(null);
            } catch (IOException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
                publishResults(null);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            publishResults(null);
        }
    }
}
