// Stand-in for the Baidu map SDK's initializer (com.baidu.mapapi.SDKInitializer): nothing to load or
// authorise, so initialize does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context appContext) {
	}
}
