/*
 * Sends a reply to the rest/shout/shutup endpoint and reports the outcome by broadcast, in the
 * same way as SilenceLongService but with its own action, result key and log tag. Each intent
 * fills a SpaceReply from its String extras and the stored sender id, serializes it to JSON and
 * posts it with a blocking client. The handler runs on the worker thread before onHandleIntent
 * returns and broadcasts SHOUTSEND with a RESULT of OK or FAIL.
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
import com.mironia.ss.app.domain.SpaceReply;
import com.mironia.ss.app.utils.ClientFactory;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SilenceShortService extends IntentService {

    /**
     * Extra keys match SilenceLongService's, so a caller can build the same intent for either
     * service and change only the target class.
     */
    public static final String REPLY_TEXT = "spaceReply";
    public static final String REPLY_FOR = "spaceReply_message";
    public static final String REPLY_TO = "spaceReply_author";
    /**
     * Action and result key differ from SilenceLongService's, so a receiver hears only this
     * service's result.
     */
    public static final String SHOUTSEND = "com.mironia.ss.app.service.SilenceShort.notification";
    public static final String RESULT = "com.mironia.ss.app.service.SilenceShort.result";
    public static final int FAIL = 500;
    public static final int OK = 200;

    public static final String REST_SHOUT_SHUTUP = "rest/shout/shutup";
    /**
     * Log tag used only when the reply body does not parse.
     */
    private static final String SILENCE_SENDING = "Silence Sending";
    private static final String ERROR = "ERROR";

    private String url;

    public SilenceShortService() {
        super("SilenceShortService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once in onCreate, before any intent; the path is concatenated directly, so
        // server_url needs a trailing slash.
        url = getString(R.string.server_url).concat(REST_SHOUT_SHUTUP);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SpaceReply spaceReply = new SpaceReply();

            final Bundle bundle = intent.getExtras();
            if (null != bundle) {
                // Each extra is a String; a missing one reads as null.
                String replyText = bundle.getString(REPLY_TEXT);
                String replyTo = bundle.getString(REPLY_TO);
                String replyFor = bundle.getString(REPLY_FOR);
                SharedPreferences sp = getApplication().getSharedPreferences(
                        getString(R.string.prefs_key), Context.MODE_PRIVATE);

                // Fields are set only when reply text exists; otherwise an empty SpaceReply is
                // posted, and replyTo or replyFor may be null even with text.
                if (null != replyText) {
                    spaceReply.setReplyText(replyText);
                    spaceReply.setUserId(replyTo);
                    spaceReply.setItemId(replyFor);
                    // With no stored id the sender is sent as "hidden".
                    spaceReply.setSenderId(sp.getString("com.mironia.ss.app.uuid.key", "hidden"));
                }
            }

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            // The Jackson string is reparsed into a JSONObject and written again; failure in
            // either step broadcasts FAIL.
            JSONObject jsonObj = new JSONObject(objectMapper.writeValueAsString(spaceReply));
            String requestBody = jsonObj.toString();

            URL fullUrl = new URL(url);
            SyncHttpClient syncHttpClient = ClientFactory.getSyncClient(getApplicationContext(), fullUrl);
            HttpEntity entity = new StringEntity(requestBody, "UTF-8");

            AsyncHttpResponseHandler asyncHttpResponseHandler =
                    new ReplySendAsyncHttpResponseHandler();
            syncHttpClient.addHeader("Accept-Encoding", "gzip");
            // The blocking client calls the handler on this same thread before post returns, so
            // each intent's result is broadcast in turn.
            syncHttpClient.post(getApplicationContext(), url, entity, "application/json",
                    asyncHttpResponseHandler
            );

        } catch (JSONException e) {
            Log.d(getClass().getName(), e.getMessage(), e);
            publishResults(FAIL);
        } catch (MalformedURLException e) {
            Log.d(getClass().getName(), e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            Log.d(getClass().getName(), e.getMessage(), e);
        } catch (JsonProcessingException e) {
            Log.d(getClass().getName(), e.getMessage(), e);
            publishResults(FAIL);
        }
    }

    /**
     * The broadcast carries only the OK or FAIL code.
     */
    private void publishResults(int result) {
        Intent intent = new Intent(SHOUTSEND);
        intent.putExtra(RESULT, result);
        sendBroadcast(intent);
    }

    private class ReplySendAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                String str = new String(responseBody);
                // Parsing only checks that the reply is valid JSON
                JSONObject obj = new JSONObject(str);
                publishResults(OK);
            } catch (JSONException e) {
                Log.e(SILENCE_SENDING, e.getMessage(), e);
                publishResults(FAIL);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            publishResults(FAIL);
        }
    }
}
