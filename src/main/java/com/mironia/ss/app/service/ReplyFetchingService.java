/*
 * Fetches pending replies for the current user from the server. onHandleIntent posts a ShoutInput
 * holding only the stored user id to the waaaat endpoint with a synchronous client, and
 * ReplyAsyncHttpResponseHandler parses the body as a JSON array of SpaceReply objects. Each
 * reported outcome goes out as one REPLYNOTIFICATION broadcast, with RESULT set to OK and the list
 * in ITEMS, or FAIL with ITEMS null. One ObjectMapper, with its date format, both serializes the
 * request and deserializes the replies.
 */
package com.mironia.ss.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.ShoutInput;
import com.mironia.ss.app.domain.SpaceReply;
import com.mironia.ss.app.utils.ClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyFetchingService extends IntentService {

    private String url;

    public ReplyFetchingService() {
        super("ReplyFetching");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The path constant is static, so its later position in the file does not matter.
        url = getString(R.string.server_url).concat(REST_SHOUT_WAAAT);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ShoutInput si = new ShoutInput();

            SharedPreferences sharedPref = getApplication().getSharedPreferences(
                    getString(R.string.prefs_key), Context.MODE_PRIVATE);
            // Only the user id is set; with no stored id it is sent as the empty string.
            si.setUserid(sharedPref.getString("com.mironia.ss.app.uuid.key",""));
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);

            // Dates use this pattern, with seconds precision and a numeric zone offset such as
            // +0100; the handler reuses this mapper, so reply dates are parsed with it as well.
            objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"));
            JSONObject jsonObject = new JSONObject(objectMapper.writeValueAsString(si));
            String requestBody = jsonObject.toString();
            URL fullUrl = new URL(url);
            SyncHttpClient httpClient = ClientFactory.getSyncClient(getApplicationContext(), fullUrl);
            HttpEntity entity = new StringEntity(requestBody, "UTF-8");
            // Handing over the same mapper keeps the date format for parsing the response.
            AsyncHttpResponseHandler responseHandler = new ReplyAsyncHttpResponseHandler(objectMapper);
            httpClient.addHeader("Accept-Encoding", "gzip");
            // The synchronous client runs the response handler on this worker thread before
            // onHandleIntent returns.
            httpClient.post(getApplicationContext(),url,entity,"application/json", responseHandler);
        } catch (JSONException e) {
            Log.e(this.getClass().getName(),e.getMessage(),e);
            // JSON and Jackson errors while building the request report FAIL, while URL and
            // encoding errors below are only logged.
            publishResults(null,FAIL);
        } catch (MalformedURLException e) {
            Log.e(this.getClass().getName(),e.getMessage(),e);
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
        } catch (JsonProcessingException e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
            publishResults(null,FAIL);
        }
    }

    /**
     * Action NotificationService listens for; RESULT holds OK or FAIL and ITEMS holds the reply
     * list.
     */
    public static final String REPLYNOTIFICATION = "com.mironia.ss.app.service.ReplyFetchingService.notification";
    public static final String RESULT = "com.mironia.ss.app.service.ReplyFetchingService.result";
    public static final String ITEMS = "com.mironia.ss.app.service.ReplyFetchingService.items";
    /**
     * These mirror HTTP codes.
     */
    public static final int OK = 200;
    public static final int FAIL = 500;
    private static final String REST_SHOUT_WAAAT = "rest/shout/waaaat";

    /**
     * ArrayList is Serializable, so the list travels as a serializable extra; null is allowed, and
     * every FAIL sends it.
     */
    private void publishResults(ArrayList<SpaceReply> spaceReplies, int failOk) {
        Intent intent = new Intent(REPLYNOTIFICATION);
        intent.putExtra(ITEMS, spaceReplies);
        intent.putExtra(RESULT, failOk);
        sendBroadcast(intent);
    }

    private class ReplyAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

        private final ObjectMapper objectMapper;

        public ReplyAsyncHttpResponseHandler(final ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] arrayOfBytes) {
            // Null map values are dropped on write, and server fields with no SpaceReply property
            // are ignored on read.
            objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                // Decoded with the platform default charset, which is UTF-8 on Android; a body
                // that is not a JSON array throws JSONException and is reported as FAIL.
                JSONArray jArr = new JSONArray(new String(arrayOfBytes));
                ArrayList<SpaceReply> replies = new ArrayList<SpaceReply>();
                if(jArr.length() > 0) {
                    for(int i =0; i < jArr.length(); i++) {
                        // Each element is turned back into text and read by Jackson on its own, so
                        // an error on any element discards the replies read so far.
                        SpaceReply spaceReply = objectMapper.readValue(String.valueOf(jArr.getJSONObject(i)), SpaceReply.class);
                        replies.add(spaceReply);
                    }
                }
                // An empty array yields an empty list with OK, which NotificationService ignores.
                publishResults(replies,OK);
            } catch (JSONException e) {
                Log.e(this.getClass().getName(), e.getMessage(), e);
                publishResults(null,FAIL);
            } catch (JsonMappingException e) {
                Log.e(this.getClass().getName(),e.getMessage(),e);
                publishResults(null,FAIL);
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] arrayOfBytes, Throwable throwable) {
            // Every failure, whatever the status, reports FAIL with no items.
            publishResults(null,FAIL);
        }
    }

}
