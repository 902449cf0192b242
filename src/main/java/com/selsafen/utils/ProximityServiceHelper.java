/*
 * Registers MainActivity.mainActivity as the listener of the default proximity sensor, and does
 * nothing on a device without one.
 */
package com.selsafen.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.selsafen.ui2.MainActivity;

/** Feeds the proximity sensor to the dialer from ringing to the end of a call. */
public class ProximityServiceHelper {

    public static void startService(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null) {
            manager.registerListener(MainActivity.mainActivity, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public static void stopService(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Removes the listener from every sensor it is registered with, so no sensor lookup is
        // needed here.
        manager.unregisterListener(MainActivity.mainActivity);
    }
}
