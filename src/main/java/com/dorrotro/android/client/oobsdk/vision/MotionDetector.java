/*
 * Watches the default accelerometer and calls a listener whenever the summed change across the
 * three axes, between two consecutive readings, reaches 0.7. The owner calls startListening to
 * register with the sensor manager and stopListening to unregister. Each sensor callback compares
 * the new reading against the previous one held in the last-axis fields, then replaces it.
 */
package com.dorrotro.android.client.oobsdk.vision;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * A helper class for notifying listeners about motion detection.
 */
class MotionDetector implements SensorEventListener {

    interface EventListener {
        void onMotionDetected();
    }

    // The following values are used to track movement detection
    private float lastX = 0.0f;
    private float lastY = 0.0f;
    private float lastZ = 0.0f;

    private final SensorManager sensorManager;
    private final EventListener listener;

    MotionDetector(Context context, EventListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    void stopListening() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Detect movement
        final float[] values = event.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];
        float diffX = Math.abs(lastX - x);
        float diffY = Math.abs(lastY - y);
        float diffZ = Math.abs(lastZ - z);
        // Example: a previous reading (0, 0, 9.8) and a current one (0.3, 0.2, 10.1) give 0.3 +
        // 0.2 + 0.3 = 0.8, which fires the listener.
        float xyz = diffX + diffY + diffZ;

        // XYZ treshold value is 0.7
        if (xyz >= 0.7F) {
            listener.onMotionDetected();
        }
        // Stored after the check on every event, so motion is always measured between neighbouring
        // samples rather than against a fixed rest position.
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    void startListening() {
        sensorManager.registerListener(
                this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }
}
