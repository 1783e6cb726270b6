// Stand-in for the Baidu map SDK's initializer (com.baidu.mapapi.SDKInitializer): nothing to load or
// authorise; it only keeps the application context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context context;

	public static void initialize(Context appContext) {
		context = appContext;
	}
}
