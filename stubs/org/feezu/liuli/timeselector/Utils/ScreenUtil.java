// Stand-in for the TimeSelector library's helpers (org.feezu.liuli.timeselector.Utils): screen size.
package org.feezu.liuli.timeselector.Utils;

import android.content.Context;

public class ScreenUtil {
	private static ScreenUtil instance;
	private Context context;

	private ScreenUtil(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ScreenUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ScreenUtil(context);
		}
		return instance;
	}

	/** Width of the screen in pixels. */
	public int getScreenWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
