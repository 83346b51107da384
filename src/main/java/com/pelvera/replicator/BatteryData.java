package com.pelvera.replicator;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The battery state at the start of a cycle, as the sticky battery broadcast gives it.
 */
public class BatteryData {
	private final int batteryLevel;
	private final int batteryTemperature;

	public BatteryData(Context context) {
		Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = -1, scale = 100, temperature = 0;
		if (battery != null) {
			level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		}
		batteryLevel = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
		batteryTemperature = temperature;
	}

	/** Percent, -1 when unknown. */
	public int getBatteryLevel() {
		return batteryLevel;
	}

	/** Tenths of a degree Celsius. */
	public int getBatteryTemperature() {
		return batteryTemperature;
	}
}
