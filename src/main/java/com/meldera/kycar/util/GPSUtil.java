/*
 * Checks whether a location provider is enabled and, when none is, sends the user to the system
 * location settings. openGPSSetting combines the check and the jump; openGPS makes the jump
 * unconditionally.
 */
package com.meldera.kycar.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

public class GPSUtil {

	/**
	 * True when the GPS or the network location provider is on.
	 */
	public static boolean isOPen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A device without a location service counts as having location switched off.
		if (lm == null) {
			return false;
		}
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Opens the system location settings so the user can switch location on. Works from any
	 * context, the application's included (MyApplication calls it before PreferenceHelper is set
	 * up, so it toasts through the given context).
	 */
	public static void openGPS(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// NEW_TASK is needed because the context may be the application rather than an activity.
		// Starting an activity from a non-activity context without this flag throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, "请在系统设置中打开定位服务", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the location settings only when location is off.
	 */
	public static void openGPSSetting(Context context) {
		if (!isOPen(context)) {
			Toast.makeText(context, "请打开定位服务", Toast.LENGTH_SHORT).show();
			openGPS(context);
		}
	}
}
