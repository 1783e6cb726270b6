// Stand-in for the TimeSelector library's helpers (org.feezu.liuli.timeselector.Utils): dp to px.
package org.feezu.liuli.timeselector.Utils;

import android.content.Context;

public class DisplayUtil {
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
