/*
 * Application entry point: on process start it asks GPSUtil to turn on GPS if it is off, stores
 * itself as a static context, initializes MyVolley and PreferenceHelper, starts the map SDK, and
 * registers for push messages under an "android" tag. Other code relies on these steps having run
 * before any activity uses them.
 */
package com.meldera.kycar.util;

import android.app.Application;
import android.content.Context;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.push.kycar.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	public static Context mApplication;

	@Override
	public void onCreate() {
		super.onCreate();

		if (!GPSUtil.isOPen(this)) {
			GPSUtil.openGPS(this);
		}
		// Static application context, available once onCreate has run.
		mApplication = this;
		// Both helpers must be set up here, before any screen calls MyVolley.addRequest or reads
		// PreferenceHelper.
		MyVolley.init(this);
		PreferenceHelper.init(this);

		SDKInitializer.initialize(getApplicationContext());
		
		// Push: 无账号初始化，用api key绑定 (login type 0)
		PushManager.startWork(getApplicationContext(),
				0, 
				Utils.getMetaValue(this, "com.baidu.lbsapi.API_KEY"));
		// Tags this device as "android" so that push messages sent to that tag reach it.
		List<String> androidTagPool = new ArrayList<String>();
		androidTagPool.add("android");
		PushManager.setTags(this, androidTagPool);
	}

}
