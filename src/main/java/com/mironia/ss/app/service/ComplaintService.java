/*
 * Sends a complaint about a shout to rest/shout/complaint and broadcasts whether it went through.
 * The extras use the same keys ReplyOnClickListener writes. When reply text is present, they fill
 * a SpaceReply along with the sender id from preferences, and Jackson serializes it into the POST
 * body. The synchronous client runs the nested handler before onHandleIntent returns, and the
 * handler broadcasts SHOUTSEND with RESULT OK or FAIL and no other payload.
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

public class ComplaintService extends IntentService {

	/**
	 * These are the same strings as the extras ReplyOnClickListener puts on its intent.
	 */
	public static final String REPLY_TEXT = "spaceReply";

	public static final String REPLY_TO = "spaceReply_author";

	public static final String REPLY_FOR = "spaceReply_message";

	public static final String SHOUTSEND = "com.mironia.ss.app.service.Complaint.notification";

	public static final String RESULT = "com.mironia.ss.app.service.Complaint.result";

	private static final String SILENCE_SENDING = "Complaint";

	public static final int FAIL = 500;

	public static final int OK = 200;

	private static final String ERROR = "ERROR";

	public static final String REST_SHOUT_SHUTUP = "rest/shout/complaint";

	private String url;

	public ComplaintService() {

		super("ComplaintService");

	}
	
	@Override
	public void onCreate() {

		super.onCreate();

		// The path is appended without a separator, so server_url must end with '/'.
		url = getString(R.string.server_url).concat(REST_SHOUT_SHUTUP);

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {

			SpaceReply spaceReply = new SpaceReply();

			Bundle extras = intent.getExtras();

			if (extras != null) {

				// A missing key reads as null; only the reply text is checked below.
				String replyText = extras.getString(REPLY_TEXT);

				// REPLY_TO holds the shout's author id and REPLY_FOR the shout id; below they fill
				// userId and itemId.
				String userTo = extras.getString(REPLY_TO);

				String messageFor = extras.getString(REPLY_FOR);

				SharedPreferences sharedPref = getApplication()
						.getSharedPreferences(getString(R.string.prefs_key),
								Context.MODE_PRIVATE);

				// Without reply text every field is left unset, yet the empty SpaceReply is still
				// serialized and posted.
				if (replyText != null) {

					spaceReply.setReplyText(replyText);

					spaceReply.setUserId(userTo);

					spaceReply.setItemId(messageFor);

					// The sender is the locally stored uuid, or "hidden" when none is saved.
					spaceReply.setSenderId(sharedPref.getString(
							"com.mironia.ss.app.uuid.key",
							"hidden"));

				}

			}

			ObjectMapper mapper = new ObjectMapper();

			mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);

			JSONObject json = new JSONObject(mapper
					.writeValueAsString(spaceReply));

			String body = json.toString();

			URL fullUrl = new URL(url);

			SyncHttpClient client = ClientFactory.getSyncClient(
					getApplicationContext(), fullUrl);

			HttpEntity entity = new StringEntity(body, "UTF-8");

			AsyncHttpResponseHandler handler = new ReplySendAsyncHttpResponseHandler();

			client.addHeader("Accept-Encoding", "gzip");

			// Blocks until the handler below has broadcast a result.
			client.post(getApplicationContext(), url, entity,
					"application/json", handler);

		} catch (JSONException e) {

			Log.d(getClass().getName(), e.getMessage(), e);

			// JSON errors while building the body are broadcast as FAIL.
			publishResults(FAIL);

		} catch (MalformedURLException e) {

			// URL and encoding errors are logged but broadcast nothing.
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

	private class ReplySendAsyncHttpResponseHandler extends
			AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {

			try {

				// Parsed only to check that the body is a JSON object; the content is discarded
				// and only OK is sent.
				new JSONObject(new String(responseBody));

				publishResults(OK);

			} catch (JSONException e) {

				Log.e(SILENCE_SENDING, e.getMessage(), e);

				publishResults(FAIL);

			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {

			// Any failure status or network error reduces to FAIL.
			publishResults(FAIL);

		}

	}

}
