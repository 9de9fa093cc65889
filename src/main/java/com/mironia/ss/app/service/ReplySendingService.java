/*
 * Sends one reply per handled intent: it fills a SpaceReply from the intent's text, recipient and
 * item extras plus the sender id kept in private preferences, serializes it with Jackson, and
 * posts it as JSON to the server. The post runs on the IntentService worker thread through a
 * blocking SyncHttpClient, so the inner response handler fires before onHandleIntent returns.
 * Outcomes reach listeners as a broadcast with action SHOUTSEND whose RESULT extra is OK (200) or
 * FAIL (500). onCreate builds url before any intent is handled, which the service lifecycle
 * ensures.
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

/**
 * An {@link IntentService} subclass for sending replys.
 */
public class ReplySendingService extends IntentService {

	public static final String RESULT = "com.mironia.ss.app.service.ReplySendingService.result";
	/**
	 * Extra keys a caller sets on the starting intent: REPLY_FOR holds the item id, REPLY_TO the
	 * recipient user id, REPLY_TEXT the reply body.
	 */
	public static final String REPLY_FOR = "spaceReply_message";
	public static final String REPLY_TO = "spaceReply_author";
	public static final String REPLY_TEXT = "spaceReply";
	public static final String SHOUTSEND = "com.mironia.ss.app.service.ReplySendingService.notification";
	/**
	 * Result codes reuse HTTP status numbers so onSuccess can compare the response status to OK
	 * directly.
	 */
	public static final int FAIL = 500;
	public static final int OK = 200;
	private static final String ERROR = "ERROR";
	private static final String REPLY_SENDING = "Reply Sending";
	public static final String REST_SHOUT_WE_HEAR_YOU = "rest/shout/weHearYou";
	private String url;

	public ReplySendingService() {
		super("ReplySendingService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// concat inserts no separator, so the server_url resource must end with a slash for the
		// path to join correctly.
		url = getString(R.string.server_url).concat(REST_SHOUT_WE_HEAR_YOU);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			SpaceReply spaceReply = new SpaceReply();
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String message = bundle.getString(REPLY_TEXT);
				String userTo = bundle.getString(REPLY_TO);
				String messageFor = bundle.getString(REPLY_FOR);
				SharedPreferences sharedPref = getApplication().getSharedPreferences(getString(R.string.prefs_key), Context.MODE_PRIVATE);

				// Without the text extra, or with no extras at all, no field is set and an empty
				// SpaceReply is still posted.
				if (message != null) {
					spaceReply.setReplyText(message);
					spaceReply.setUserId(userTo);
					spaceReply.setItemId(messageFor);
					// The literal "hidden" is sent as sender id when no id has been stored yet.
					spaceReply.setSenderId(sharedPref.getString("com.mironia.ss.app.uuid.key", "hidden"));

				}
			}
			ObjectMapper objectMapper = new ObjectMapper();
			// Jackson's output is reparsed by org.json; a result that is not a JSON object throws
			// JSONException, which is answered with FAIL.
			JSONObject jsonObject = new JSONObject(objectMapper.writeValueAsString(spaceReply));
			String requestBody = jsonObject.toString();
			URL fullUrl = new URL(url);
			SyncHttpClient client = ClientFactory.getSyncClient(getApplicationContext(), fullUrl);
			HttpEntity httpEntity = new StringEntity(requestBody, "UTF-8");
			AsyncHttpResponseHandler responseHandler = new ReplySendAsyncHttpResponseHandler();
			client.addHeader("Accept-Encoding", "gzip");
			client.post(getApplicationContext(), url, httpEntity, "application/json", responseHandler);

		} catch (JSONException e) {
			Log.d(getClass().getName(), e.getMessage(), e);
			publishResults(FAIL);
		} catch (MalformedURLException e) {
			// A bad URL or encoding is only logged; no broadcast is sent, so listeners get no
			// result for this intent.
			Log.d(getClass().getName(), e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			Log.d(getClass().getName(), e.getMessage(), e);
		} catch (JsonProcessingException e) {
			Log.d(getClass().getName(), e.getMessage(), e);
			publishResults(FAIL);
		}
	}

	private void publishResults(int result) {
        Intent intent = new Intent(SHOUTSEND);
        intent.putExtra(RESULT, result);
        sendBroadcast(intent);
	}

	private class ReplySendAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

			// Only exactly 200 counts; another 2xx status such as 201 produces no broadcast at
			// all.
			if (statusCode == OK) {
				publishResults(OK);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Runs for non-2xx statuses and transport errors alike.
			publishResults(FAIL);
		}

	}
}
