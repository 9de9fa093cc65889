/*
 * Keeps a repeating fetch of nearby items running: each handled intent replaces the static
 * scheduler with a new one that runs ShoutFetchingRunnable, which posts the user id, scan range
 * and last stored location as a ShoutItem to server_url plus rest/shout/hearNearWithEcho. The
 * response array is decoded element by element into ShoutItem or EchoItem and broadcast as one
 * list on FETCHNOTIFICATION with RESULT OK, or a null list with FAIL. The runnable belongs to the
 * service instance that started it and keeps using that instance's context after onHandleIntent
 * returns. stopRepeatingTask is static so other components can end the fetching.
 */
package com.mironia.ss.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.EchoItem;
import com.mironia.ss.app.domain.ShoutItem;
import com.mironia.ss.app.utils.ClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for periodically fetching nearby shouts and echoes.
 */
public class ShoutFetchingService extends IntentService {

	public static final String RESULT = "com.mironia.ss.app.service.ShoutFetchingService.result";
	public static final String FETCHNOTIFICATION = "com.mironia.ss.app.service.ShoutFetchingService.notification";
	public static final String ITEMS = "com.mironia.ss.app.service.ShoutFetchingService.items";
	public static final int FAIL = 500;
	public static final int OK = 200;
	private static final String SHOUT_FETCHING = "Shout Fetching";
	private String url;
	/**
	 * Inner-class instance, so each scheduled run reaches this service's url and context.
	 */
	Runnable mShoutFetcher = new ShoutFetchingRunnable();
	/**
	 * One scheduler for the whole app: it outlives each service instance, which stops itself
	 * once the intent is handled.
	 */
	private static volatile ScheduledExecutorService scheduler;
	/**
	 * Shared by the request mapper and, through it, by the response handler, so dates are written
	 * and read as text with a numeric zone offset such as +0200.
	 */
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public static final String REST_SHOUT_HEAR_NEAR = "rest/shout/hearNearWithEcho";

	public ShoutFetchingService() {
		super("ShoutFetchingService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		url = getString(R.string.server_url).concat(REST_SHOUT_HEAR_NEAR);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startRepeatingTask();
	}

	void startRepeatingTask() {
	    // The first fetch runs after 3 s, then one every 10 s. Each handled intent shuts down the
	    // fetching of the one before it, so only one periodic task runs.
	    stopRepeatingTask();
	    // A new executor each time, since a shut-down executor cannot take new tasks.
	    scheduler = Executors.newSingleThreadScheduledExecutor();
	    scheduler.scheduleAtFixedRate(mShoutFetcher, 3, 10, TimeUnit.SECONDS);
	}

	/**
	 * Ends the fetching when the app closes; the next start of the service begins it again.
	 */
	public static void stopRepeatingTask() {
		// Null until the first intent is handled, so calling this early does nothing.
		if (scheduler != null) {
			scheduler.shutdown();
		}
	}

	/**
	 * results is put as a Serializable extra; on failure it is null, so receivers must check
	 * RESULT before reading ITEMS.
	 */
	private void publishResults(ArrayList<ShoutItem> results, int result) {
		Intent intent = new Intent(FETCHNOTIFICATION);
		intent.putExtra(ITEMS, results);
		intent.putExtra(RESULT, result);
		sendBroadcast(intent);
	}

	private class ShoutFetchingRunnable implements Runnable {

		@Override
		public void run() {

			try {
				ShoutItem shoutItem = new ShoutItem();

				SharedPreferences sharedPref = getApplication().getSharedPreferences(getString(R.string.prefs_key),
						Context.MODE_PRIVATE);

				shoutItem.setUserid(sharedPref.getString("com.mironia.ss.app.uuid.key", "hidden"));
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// The range is stored as text; a non-numeric value makes parseDouble throw
				// NumberFormatException, caught below as a RuntimeException and reported as FAIL.
				String scanRange = settings.getString("pref_shoutScanRange",
						getString(R.string.pref_scanRange_default));

				Double distance = Double.parseDouble(scanRange);

				// Without a stored fix both coordinates fall back to 0.0; the array order is
				// latitude then longitude.
				Double latitude = Double.parseDouble(sharedPref.getString("com.mironia.ss.app.location.latitude", "0"));
				Double longtitude = Double.parseDouble(sharedPref.getString("com.mironia.ss.app.location.longtitude", "0"));
				shoutItem.setDistance(distance);
				shoutItem.setLocation(new Double[] { latitude, longtitude });
				ObjectMapper objectMapper = new ObjectMapper();
				objectMapper.setDateFormat(SIMPLE_DATE_FORMAT);
				JSONObject jsonObject = new JSONObject(objectMapper.writeValueAsString(shoutItem));
				String requestBody = jsonObject.toString();
				URL fullUrl = new URL(url);
				SyncHttpClient client = ClientFactory.getSyncClient(getApplicationContext(), fullUrl);
				HttpEntity httpEntity = new StringEntity(requestBody, "UTF-8");
				// The handler gets this mapper so responses are read with the same date format.
				AsyncHttpResponseHandler responseHandler = new ShoutFetchingAsyncHttpResponseHandler(objectMapper);
				client.addHeader("Accept-Encoding", "gzip");
				client.post(getApplicationContext(), url, httpEntity, "application/json", responseHandler);

			} catch (JSONException e) {
				Log.e(SHOUT_FETCHING, e.getMessage(), e);
				publishResults(null, FAIL);
			} catch (MalformedURLException e) {
				// A bad URL or encoding is only logged and that run broadcasts nothing.
				Log.e(SHOUT_FETCHING, e.getMessage(), e);
			} catch (UnsupportedEncodingException e) {
				Log.e(SHOUT_FETCHING, e.getMessage(), e);
			} catch (JsonProcessingException e) {
				Log.e(SHOUT_FETCHING, e.getMessage(), e);
				publishResults(null, FAIL);
			} catch (RuntimeException e) {
				// An uncaught exception would cancel every later run of this periodic task.
				Log.e(SHOUT_FETCHING, e.getMessage(), e);
				publishResults(null, FAIL);
			}

		}

		private class ShoutFetchingAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
			private final ObjectMapper objectMapper;

			public ShoutFetchingAsyncHttpResponseHandler(ObjectMapper objectMapper) {
				this.objectMapper = objectMapper;

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);

				try {
					// The body must be a JSON array; an object or empty body throws JSONException
					// and gives FAIL.
					JSONArray response = new JSONArray(new String(responseBody));
					ArrayList<ShoutItem> itemList = new ArrayList<ShoutItem>();
					// An empty array still publishes an empty, non-null list with OK.
					if (response.length() > 0) {
						for (int i = 0; i < response.length(); i++) {
							JSONObject object = response.getJSONObject(i);
							// Only an element whose type equals the string echo becomes an
							// EchoItem; a missing or other type falls to ShoutItem. Adding it to a
							// ShoutItem list requires EchoItem to be a ShoutItem subtype.
							if (object.has("type") && object.get("type").equals("echo")) {
								// here we parse echo
								EchoItem item = objectMapper.readValue(String.valueOf(object), EchoItem.class);
								itemList.add(item);

							} else {
								// here we parse shout
								ShoutItem item = objectMapper.readValue(String.valueOf(object), ShoutItem.class);
								itemList.add(item);
							}
						}
					}
					// List order follows the server's array order.
					publishResults(itemList, OK);
				} catch (JSONException e) {
					Log.e(SHOUT_FETCHING, e.getMessage(), e);
					publishResults(null, FAIL);
				} catch (JsonMappingException e) {
					Log.e(SHOUT_FETCHING, e.getMessage(), e);
					// One undecodable element discards the whole batch.
					publishResults(null, FAIL);
				} catch (JsonParseException e) {
					// JsonParseException and other IOExceptions only print a stack trace and
					// broadcast nothing; the IOException catch must stay last because
					// JsonMappingException and JsonParseException are its subtypes.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				// Non-2xx statuses and transport errors give a null list with FAIL.
				publishResults(null, FAIL);
			}

		}

	}
}
