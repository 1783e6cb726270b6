/*
 * Reads one string entry from this app's own manifest meta-data. A failed package lookup, a
 * missing meta-data bundle or an absent key each give null.
 */
package com.baidu.push.kycar;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utils {

	/**
	 * The value of an application meta-data entry of the manifest, or null when it is absent.
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getString also returns null when the key holds a non-string value.
			return ai.metaData == null ? null : ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
