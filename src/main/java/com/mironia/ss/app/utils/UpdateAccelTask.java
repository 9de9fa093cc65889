package com.mironia.ss.app.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.AsyncTask;

/**
 * Folds one accelerometer reading into the shared Tardis offsets. Events from other sensor types
 * are ignored.
 */
public class UpdateAccelTask extends AsyncTask<SensorEvent, Void, Void> {

    private float[] linearAcceleration;
    private static final float[] gravity = new float[3];
    private float gravityFilterK = 0.9f;
    private float offsetx = 0;
    private float offsety = 0;


    @Override
    protected Void doInBackground(SensorEvent... params) {

        this.offsetx = Tardis.getOffsetx();
        this.offsety = Tardis.getOffsety();

        // Only the first event is used. An empty argument list throws
        // ArrayIndexOutOfBoundsException.
        SensorEvent event = params[0];
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Gravity is low-pass filtered across events, as each event runs in a new task.
            // Example: a first reading of 10 gives gravity 1 and linear 9. The z axis is unused.
            gravity[0] = gravityFilterK * gravity[0] + (1 - gravityFilterK)
                    * event.values[0];
            gravity[1] = gravityFilterK * gravity[1] + (1 - gravityFilterK)
                    * event.values[1];

            linearAcceleration = new float[3];
            linearAcceleration[0] = event.values[0] - gravity[0];
            linearAcceleration[1] = event.values[1] - gravity[1];

            // apply the change only while the offset stays within bounds
            if (Math.abs(offsetx - linearAcceleration[0]) < 30) {
                offsetx -= linearAcceleration[0];
            }
            if (Math.abs(offsety - linearAcceleration[1]) < 30) {
                offsety -= linearAcceleration[1];
            }

            Tardis.setOffsetx(offsetx);
            Tardis.setOffsety(offsety);
        }
        return null;
    }
}
