/*
 * Sends an "echo" shout, turning each incoming intent into one JSON POST to the server's
 * echoToSpace endpoint. onHandleIntent builds a ShoutInput from the stored user id, the last
 * latitude and longitude that LocationService wrote to the shared preferences, and an optional
 * "scream" extra, then posts it with a synchronous client. Results reach listeners through
 * publishResults, which runs the parent service's publishing and then also broadcasts
 * ECHO_NOTIFICATION with the result code.
 */
package com.mironia.ss.app.service;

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

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EchoSendingService extends ShoutSendingService {

    private String url;

    public static final String ECHO_NOTIFICATION = "com.mironia.ss.notification.echo";
    public static final String REST_ECHO_TO_SPACE = "rest/shout/echoToSpace" ;

    public EchoSendingService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The resource string and the path are joined with no separator added, so the configured
        // server URL decides whether a slash sits between them.
        url = getString(R.string.server_url).concat(REST_ECHO_TO_SPACE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ShoutInput si = new ShoutInput();

            SharedPreferences sharedPref = getApplication().getSharedPreferences(
                    getString(R.string.prefs_key), Context.MODE_PRIVATE);
            si.setUserid(sharedPref.getString("com.mironia.ss.app.uuid.key",""));
            // Missing values default to "0", so with no stored fix the location goes out as [0.0,
            // 0.0], the same pair LocationService stores when it has no fix.
            Double latf = Double.parseDouble(sharedPref.getString("com.mironia.ss.app.location.latitude", "0"));
            Double lonf = Double.parseDouble(sharedPref.getString("com.mironia.ss.app.location.longtitude", "0"));
            // Latitude is always at index 0 and longitude at index 1.
            Double [] loc = new Double[2];
            loc[0] = latf;
            loc[1] = lonf;

            si.setLocation(loc);

            // A shout with no extras or no "scream" entry is still sent, only without text;
            // toString lets an extra of any type through.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object scream = extras.get("scream");
                if(scream != null) {
                    si.setShouttext(scream.toString());
                }
            }

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            // Passing the Jackson output through JSONObject can raise a JSONException if that
            // output is not a JSON object, and that path broadcasts FAIL.
            JSONObject jsonObject = new JSONObject(objectMapper.writeValueAsString(si));

            String requestBody = jsonObject.toString();
            URL fullUrl = new URL(url);
            SyncHttpClient httpClient = ClientFactory.getSyncClient(getApplicationContext(), fullUrl);
            HttpEntity entity = new StringEntity(requestBody, "UTF-8");
            AsyncHttpResponseHandler responseHandler = new ShoutSendingAsyncHttpResponseHandler();
            httpClient.addHeader("Accept-Encoding", "gzip");
            // The synchronous client runs the request on the IntentService worker thread, so the
            // response handler finishes before onHandleIntent returns.
            httpClient.post(getApplicationContext(),url,entity,"application/json", responseHandler);


        } catch (JSONException e) {
            Log.e(this.getClass().getName(),e.getMessage(),e);
            publishResults("ERROR",FAIL);
        } catch (MalformedURLException e) {
            Log.e(this.getClass().getName(),e.getMessage(),e);
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
        } catch (JsonProcessingException e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
            publishResults("ERROR",FAIL);
        }
    }

    @Override
    protected void publishResults(String result, int code) {
        // The parent's publishing runs first; the extra broadcast carries only the code, under the
        // parent's result key.
        super.publishResults(result, code);
        Intent intent = new Intent(ECHO_NOTIFICATION);
        intent.putExtra("com.mironia.ss.app.service.ShoutSendingService.result", code);
        sendBroadcast(intent);
    }



}
