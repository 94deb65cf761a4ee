/*
 * Turns accelerometer readings into shake events. The owner calls onResume and onPause from its
 * activity's lifecycle, which register and unregister this object with the SensorManager.
 * onSensorChanged keeps the times of readings whose magnitude reaches 2.5 g. Once three of those
 * times fall within one second, every added listener gets shakeDetected and the count starts
 * again. Listeners are only ever added.
 */
package com.jalrizo.swisspost.android.shakedetect;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the accelerometer while its activity is resumed. Several strong accelerations within
 * a short time make a shake, which is told to every listener.
 */
public class ShakeDetectActivity implements SensorEventListener {

    /**
     * 2.5 × 9.80665 is about 24.5 m/s². Readings include gravity, so a device lying still reads
     * about 9.8 and stays below the threshold.
     */
    private static final float STRONG_ACCELERATION = 2.5f * SensorManager.GRAVITY_EARTH;
    private static final int STRONG_ACCELERATIONS_PER_SHAKE = 3;
    private static final long SHAKE_WINDOW_MS = 1000;

    private final SensorManager sensorManager;
    private final List<ShakeDetectActivityListener> listeners = new ArrayList<>();
    /**
     * Times, in milliseconds, of recent strong readings, oldest first.
     */
    private final List<Long> strongAccelerationTimes = new ArrayList<>();

    public ShakeDetectActivity(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void addListener(ShakeDetectActivityListener listener) {
        listeners.add(listener);
    }

    public void onResume() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // On a device without an accelerometer nothing is registered, so no shake is ever
        // reported.
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void onPause() {
        sensorManager.unregisterListener(this);
        // Cleared so that readings from before a pause cannot combine with readings after it into
        // a shake.
        strongAccelerationTimes.clear();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (Math.sqrt(x * x + y * y + z * z) < STRONG_ACCELERATION) {
            return;
        }
        long now = System.currentTimeMillis();
        strongAccelerationTimes.add(now);
        // Drops times more than one second older than now. The list cannot run empty because now
        // was just added. Example: with strong readings at 0, 400 and 1300 ms, the reading at 1300
        // removes the one at 0, leaving two, so there is no shake.
        while (now - strongAccelerationTimes.get(0) > SHAKE_WINDOW_MS) {
            strongAccelerationTimes.remove(0);
        }
        if (strongAccelerationTimes.size() >= STRONG_ACCELERATIONS_PER_SHAKE) {
            // Cleared before notifying, so the next shake needs three new strong readings.
            strongAccelerationTimes.clear();
            for (ShakeDetectActivityListener listener : listeners) {
                listener.shakeDetected();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
