/*
 * Forwards a help request to the server. The caller passes a serialized SpaceReply under HELPSEND,
 * and onHandleIntent clears its creation time, marks it unread, serializes it to JSON and posts it
 * to the helpme endpoint with a synchronous client. The inner response handler turns the outcome
 * into a HELPNOTIFICATION broadcast whose HELPTEXT extra is the localized help_sent or help_failed
 * string, so receivers get display text rather than a code.
 */
package com.mironia.ss.app.service;

import android.app.IntentService;
import android.content.Intent;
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

public class HelpSendingService extends IntentService {

    private String url;

    public HelpSendingService() {
        super("HelpSendingService");
    }

    public static final String HELPNOTIFICATION = "com.mironia.ss.app.service.HelpSendingService.notification";
    public static final String HELPTEXT = "com.mironia.ss.app.service.HelpSendingService.text";
    public static final String HELPSEND = "com.mironia.ss.app.service.HelpSendingService.reply";
    public static final String REST_SHOUT_HELP_ME = "rest/shout/helpme";
    private static final String HELP_SENDING = "Help Sending";

    @Override
    public void onCreate() {
        super.onCreate();
        // As in the other services, server_url and the path are concatenated with nothing added
        // between them.
        url = getString(R.string.server_url).concat(REST_SHOUT_HELP_ME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle data = intent.getExtras();
            // An intent without extras does nothing and broadcasts nothing.
            if (data != null) {
                SpaceReply helpData = (SpaceReply) data.getSerializable(HELPSEND);
                // The caller's reply object is changed in place before sending: its creation time
                // becomes null and read is reset to false.
                helpData.setCreated(null);
                helpData.setRead(false);

                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
                JSONObject jsonObject = new JSONObject(objectMapper.writeValueAsString(helpData));
                String requestBody = jsonObject.toString();
                URL fullUrl = new URL(url);
                SyncHttpClient httpClient = ClientFactory.getSyncClient(getApplicationContext(), fullUrl);
                HttpEntity entity = new StringEntity(requestBody, "UTF-8");
                AsyncHttpResponseHandler responseHandler = new HelpSendAsyncHttpResponseHandler();
                httpClient.addHeader("Accept-Encoding", "gzip");
                // Because the client is synchronous, the handler below runs on this worker thread
                // before onHandleIntent returns.
                httpClient.post(getApplicationContext(), url, entity, "application/json", responseHandler);
            }

        } catch (MalformedURLException e) {
            Log.e(HELP_SENDING, e.getMessage(), e);

        } catch (JSONException e) {
            Log.e(HELP_SENDING, e.getMessage(), e);

        } catch (UnsupportedEncodingException e) {
            Log.e(HELP_SENDING, e.getMessage(), e);
        } catch (JsonProcessingException e) {
            Log.e(HELP_SENDING, e.getMessage(), e);
        }
    }

    /**
     * The broadcast carries only the text, so receivers can tell success from failure only by
     * comparing it with the two strings.
     */
    private void publishResults(String result) {
        Intent intent = new Intent(HELPNOTIFICATION);
        intent.putExtra(HELPTEXT, result);
        sendBroadcast(intent);
    }

    /**
     * Each completed request broadcasts once: onSuccess reports help_sent, and onFailure, which
     * the async-http library calls for error statuses and transport errors, reports help_failed.
     */
    private class HelpSendAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] arrayOfBytes) {
            publishResults(HelpSendingService.this.getBaseContext().getString(R.string.help_sent));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] arrayOfBytes, Throwable throwable) {
            publishResults(HelpSendingService.this.getBaseContext().getString(R.string.help_failed));
        }
    }
}
