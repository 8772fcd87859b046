/*
 * Turns magnetic-field and accelerometer readings into orientation angles in degrees and reports
 * pitch to one listener. The shared instance is created by getInstance(Context), and the
 * no-argument getInstance returns null until then. onResume registers for both sensors and onPause
 * or onDestroy unregisters, so callbacks arrive only between those calls. Each event replaces the
 * cached vector for its sensor and recomputes the orientation from both.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalrotia.sdk.LvgApplication;

public class LvgSensorManager implements SensorEventListener {

    private static LvgSensorManager instance = null;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private float[] magData = new float[3];
    private float[] accelData = new float[3];
    private float[] mRIn = new float[9];
    private float[] mROut = new float[mRIn.length];
    private float[] inclineMatrix = new float[9];
    private float[] prefValues = new float[3];

    private float yaw;
    private float pitch;
    private float roll;

    private int counter;

    private LvgSensorManager(Context context) {
        initSensor();
    }

    public static synchronized LvgSensorManager getInstance(Context context) {
        if (instance == null)
            instance = new LvgSensorManager(context);
        return instance;
    }

    public static LvgSensorManager getInstance() {
        return instance;
    }

    private void initSensor() {
        sensorManager = (SensorManager) LvgApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    private void registerListeners() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /*
     * Activity lifecycle
     * */

    public void onResume() {
        registerListeners();
    }

    public void onPause() {
        sensorManager.unregisterListener(this);
    }

    public void onDestroy() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor event, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            magData = event.values.clone();
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelData = event.values.clone();
        if (magData == null || accelData == null)
            return;
        // Builds the rotation matrix from both cached vectors; when it reports failure, the
        // previous yaw, pitch and roll are kept and no listener call is made.
        boolean success = SensorManager.getRotationMatrix(mRIn, inclineMatrix, accelData, magData);
        if (success) {
            // Remapping X to X and Y to Y leaves the matrix as is; getOrientation then fills
            // azimuth, pitch and roll in radians.
            SensorManager.remapCoordinateSystem(mRIn, SensorManager.AXIS_X, SensorManager.AXIS_Y, mROut);
            SensorManager.getOrientation(mROut, prefValues);
            yaw = (float) Math.toDegrees(prefValues[0]);
            pitch = (float) Math.toDegrees(prefValues[1]);
            roll = (float) Math.toDegrees(prefValues[2]);
            // Throttles delivery: counter starts at 0, so the first successful update notifies and
            // resets it to 1, and the next notification comes when it reaches 15, on every 15th
            // successful update after that.
            if (counter++ % 15 == 0) {
                if (sensorUtilEvents != null)
                    sensorUtilEvents.onChanged(pitch);
                counter = 1;
            }
        }
    }

    public interface LvgSensorManagerEvents {
        void onChanged(float pitch);
    }

    /**
     * Set by the caller; it receives only pitch, and leaving it null stops delivery without
     * stopping the sensors.
     */
    public LvgSensorManagerEvents sensorUtilEvents;

}
