/*
 * Reports an earned artifact to the server and broadcasts the outcome. onCreate builds the
 * endpoint URL. Each queued intent is handled on the IntentService worker thread, where its type
 * and count extras plus the stored user id fill an ArtifactRequest that Jackson turns into the
 * JSON body of a POST. Because the client is synchronous, the response handler runs before
 * onHandleIntent returns. It broadcasts ADDARTIFACT with RESULT set to OK or FAIL and, on success,
 * the parsed ArtifactResponse.
 */
package com.mironia.ss.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.ArtifactRequest;
import com.mironia.ss.app.domain.ArtifactResponse;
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

public class ArtifactEarningService extends IntentService {

	public static final String ARTIFACT_TYPE = "com.mironia.ss.app.service.ArtifactEarning.type";

	public static final String ARTIFACT_COUNT = "com.mironia.ss.app.service.ArtifactEarning.count";

	/**
	 * Action of every broadcast this service sends; listeners filter on it and read RESULT and
	 * ARTIFACT_RESPONSE.
	 */
	public static final String ADDARTIFACT = "com.mironia.ss.app.service.ArtifactEarning.notification";

	public static final String RESULT = "com.mironia.ss.app.service.ArtifactEarning.result";

	public static final String ARTIFACT_RESPONSE = "com.mironia.ss.app.service.ArtifactEarning.response";

	private static final String ARTIFACT_SENDING = "ArtifactEarning";

	/**
	 * These echo HTTP codes but travel only as the RESULT extra; the real status code is never
	 * forwarded.
	 */
	public static final int FAIL = 500;

	public static final int OK = 200;

	public static final String REST_SHOUT_ADD_ART = "rest/shout/add_artifact";

	private String url;

	public ArtifactEarningService() {

		super(ARTIFACT_SENDING);

	}

	@Override
	public void onCreate() {

		super.onCreate();

		// concat inserts no separator, so the server_url resource has to end with '/' for the path
		// to join.
		url = getString(R.string.server_url).concat(REST_SHOUT_ADD_ART);

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {

			ArtifactRequest requestArtifact = new ArtifactRequest();

			Bundle extras = intent.getExtras();

			if (extras != null) {

				// -1 marks a missing type; with no extras or a negative type the request stays
				// blank and is still posted.
				int artifactType = extras.getInt(ARTIFACT_TYPE, -1);

				long artifactCount = extras.getLong(ARTIFACT_COUNT, 1);

				SharedPreferences sharedPref = getApplication()
						.getSharedPreferences(getString(R.string.prefs_key),
								Context.MODE_PRIVATE);

				if (artifactType >= 0) {

					// Falls back to the literal "hidden" when no uuid has been stored.
					requestArtifact.setUserId(sharedPref.getString(
							"com.mironia.ss.app.uuid.key", "hidden"));
					
					requestArtifact.setArtifactType(artifactType);
					
					requestArtifact.setCount(artifactCount);

				}

			}

			ObjectMapper mapper = new ObjectMapper();

			// Only null map entries are dropped; null bean fields are still written.
			mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);

			// Reparsing Jackson's output through JSONObject throws JSONException if it is not a
			// JSON object.
			JSONObject json = new JSONObject(
					mapper.writeValueAsString(requestArtifact));

			String body = json.toString();

			URL fullUrl = new URL(url);

			// fullUrl is only used to configure the client; the post below takes the url string.
			SyncHttpClient client = ClientFactory.getSyncClient(
					getApplicationContext(), fullUrl);

			HttpEntity entity = new StringEntity(body, "UTF-8");

			AsyncHttpResponseHandler handler = new ArtifactEarningAsyncHttpResponseHandler();

			client.addHeader("Accept-Encoding", "gzip");

			client.post(getApplicationContext(), url, entity,
					"application/json", handler);

		} catch (JSONException e) {

			Log.d(getClass().getName(), e.getMessage(), e);

			publishResults(FAIL, null);

		} catch (MalformedURLException e) {

			// URL and encoding errors are only logged, so no broadcast is sent for them.
			Log.d(getClass().getName(), e.getMessage(), e);

		} catch (UnsupportedEncodingException e) {

			Log.d(getClass().getName(), e.getMessage(), e);

		} catch (JsonProcessingException e) {

			Log.d(getClass().getName(), e.getMessage(), e);

			publishResults(FAIL, null);

		}

	}

	private void publishResults(int result, ArtifactResponse artResponse) {

		Intent intent = new Intent(ADDARTIFACT);

		intent.putExtra(RESULT, result);

		intent.putExtra(ARTIFACT_RESPONSE, artResponse);

		sendBroadcast(intent);

	}

	private class ArtifactEarningAsyncHttpResponseHandler extends
			AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {

			try {

				// Decodes with the platform default charset; a body that is not a JSON object is
				// caught as JSONException and reported as FAIL.
				JSONObject jsonResponse = new JSONObject(new String(
						responseBody));

				ObjectMapper mapper = new ObjectMapper();

				mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES,
						false);

				ArtifactResponse artifactResponse = mapper.readValue(
						String.valueOf(jsonResponse), ArtifactResponse.class);

				// OK is broadcast only together with a non-null parsed response.
				if (artifactResponse != null)
					
					publishResults(OK, artifactResponse);

			} catch (JSONException e) {

				Log.e(ARTIFACT_SENDING, e.getMessage(), e);

				publishResults(FAIL, null);

			} catch (JsonMappingException e) {

				Log.e(ARTIFACT_SENDING, e.getMessage(), e);

				publishResults(FAIL, null);

			} catch (JsonParseException e) {

				Log.e(ARTIFACT_SENDING, e.getMessage(), e);

				publishResults(FAIL, null);

			} catch (IOException e) {

				Log.e(ARTIFACT_SENDING, e.getMessage(), e);

				publishResults(FAIL, null);

			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {

			// Any failed request, whatever its status code or error, becomes a bare FAIL with no
			// response.
			publishResults(FAIL, null);

		}

	}

}
