package com.ralrolio.lwp.diamondbutterflies;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * The accelerometer listener the service registers in onResume. Nothing reacts to a shake yet.
 */
public class ShakeEventListener implements SensorEventListener {

	public void onSensorChanged(SensorEvent event) {
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
