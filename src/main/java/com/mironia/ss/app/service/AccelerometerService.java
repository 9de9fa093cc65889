/*
 * Listens to the default accelerometer at UI rate from onCreate and hands every reading to a new
 * UpdateAccelTask. A receiver registered at runtime calls stopSelf when ACCEL_STOP is broadcast.
 * onDestroy undoes both registrations. The service cannot be bound, so it has to be started.
 */
package com.mironia.ss.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.mironia.ss.app.utils.UpdateAccelTask;

/**
 * Folds each accelerometer reading into the parallax offsets through UpdateAccelTask. It stops
 * itself on the ACCEL_STOP broadcast.
 */
public class AccelerometerService extends Service implements SensorEventListener {

    public static final String ACCEL_STOP = "com.mironia.ss.app.accel.stop";

    private SensorManager sensorManager;
    private BroadcastReceiver stopReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is registered here, not in onStartCommand, so repeated starts do not
        // register it twice.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopSelf();
            }
        };
        registerReceiver(stopReceiver, new IntentFilter(ACCEL_STOP));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A new task is made for each event because an AsyncTask instance can be executed only
        // once; at SENSOR_DELAY_UI readings come often, so many small tasks are created.
        new UpdateAccelTask().execute(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        // Both registrations must be undone here, otherwise the sensor keeps calling a destroyed
        // service and the system reports the receiver as leaked.
        sensorManager.unregisterListener(this);
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind.
        return null;
    }
}
