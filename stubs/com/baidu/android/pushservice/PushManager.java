// Stand-in for the Baidu push SDK (com.baidu.android.pushservice.PushManager): no push server. It logs
// the API key the app starts with and the tags it has set.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PushManager {

	private static final String TAG = "PushManager";

	private static final List<String> tags = new ArrayList<String>();

	public static void startWork(Context context, int loginType, String key) {
		Log.d(TAG, "startWork loginType=" + loginType + " apiKey=" + key + " (stand-in, no server)");
	}

	public static void setTags(Context context, List<String> newTags) {
		for (String tag : newTags) {
			if (!tags.contains(tag)) {
				tags.add(tag);
			}
		}
		Log.d(TAG, "setTags " + tags + " (stand-in, no server)");
	}
}
