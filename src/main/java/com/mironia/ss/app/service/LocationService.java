/*
 * Keeps a current device location in the shared preferences for the other services and broadcasts
 * each change. On creation it registers a receiver for LOCATION_STOP, subscribes to both network
 * and GPS updates, seeds the location from the best provider's last known fix and publishes it at
 * once. Each later fix from either provider replaces the stored one and is published the same way.
 * Publishing writes latitude and longitude as strings, or 0.0 for both when there is no fix, then
 * broadcasts LOCATIONSERVICE with the Location itself, and a LOCATION_STOP broadcast ends updates
 * and stops the service.
 */
package com.mironia.ss.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.mironia.ss.app.R;

public class LocationService extends Service implements LocationListener {

    public static final String LOCATION_STOP = "location.service.location.stop";
    public static final String LOCATIONSERVICE = "location.service.broadcast";
    public static final String LOCATIONFIX = "location.service.location.fix";

    /**
     * Latest fix from any provider; null until a last known fix or an update supplies one.
     */
    private Location location;
    private LocationManager locationManager;
    private BroadcastReceiver stopReceiver;
    private SharedPreferences sharedPreferences;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initListeners();
        // Publishing right away means the preferences hold a value, possibly 0.0 and 0.0, before
        // any update arrives.
        publishResults(getLocation());
    }

    private void initListeners() {
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Updates are removed here and again in onDestroy; the null check in removeUpdates
                // covers a manager that was never obtained.
                removeUpdates();
                stopSelf();
            }
        };
        registerReceiver(stopReceiver, new IntentFilter(LOCATION_STOP));


        sharedPreferences = getSharedPreferences(getString(R.string.prefs_key), Context.MODE_PRIVATE);
        locationManager = (LocationManager) getApplicationContext()
                .getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With empty criteria and enabledOnly set to false, the chosen provider may be one that is
        // currently disabled and has no last known fix.
        String bestProvider = locationManager.getBestProvider(criteria, false);

        try {

            // Each provider reports at most once per 60 000 ms and 100 m, and fixes from both
            // interleave. Each request has its own try, so a missing provider skips only its own.
            locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        60 * 1000, 100, this);// 1 min / 100 m
        } catch (IllegalArgumentException e) {
            Log.e("Location Service", e.getMessage(), e);
        }
        try {
            locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 60 * 1000,
                        100, this);
        } catch (IllegalArgumentException e) {
            Log.e("Location Service", e.getMessage(), e);
        }
        // May be null, for example when the provider has never had a fix; publishResults then
        // stores 0.0 for both coordinates.
        location = locationManager.getLastKnownLocation(bestProvider);
    }

    @Override
    public void onDestroy() {
        removeUpdates();
        // The stop receiver is registered once in onCreate and unregistered here.
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    protected void removeUpdates() {
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
    }


    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes from network and GPS are not compared, so whichever arrives last wins.
        setLocation(location);
        publishResults(getLocation());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    private void publishResults(Location location) {
        SharedPreferences.Editor locationEditor = sharedPreferences.edit();
        if (location != null) {
            locationEditor.putString("com.mironia.ss.app.location.latitude", String.valueOf(location.getLatitude()));
            locationEditor.putString("com.mironia.ss.app.location.longtitude", String.valueOf(location.getLongitude()));
        } else {
            locationEditor.putString("com.mironia.ss.app.location.latitude", String.valueOf(0.0));
            locationEditor.putString("com.mironia.ss.app.location.longtitude", String.valueOf(0.0));
        }
        // commit finishes the write before the broadcast is sent, so a receiver that reads the
        // preferences on that broadcast sees the new values.
        locationEditor.commit();
        Intent intent = new Intent(LOCATIONSERVICE);
        // Location is Parcelable; with no fix this extra is null.
        intent.putExtra(LOCATIONFIX, location);
        sendBroadcast(intent);
    }
}
