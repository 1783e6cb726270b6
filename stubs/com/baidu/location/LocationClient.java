// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient): no Baidu service.
// start() reads the device's last known location from Android's LocationManager
// (GPS provider first when the option allows GPS, then the network provider), names it through the
// geocoder stand-in's Gazetteer and delivers a BDLocation to the registered listeners asynchronously on
// the main thread. Nothing is delivered when the device has no location. A location far from every
// Gazetteer place is delivered without an address (hasAddr() false). Coordinates are passed on as the
// device gives them (no bd09ll conversion). stop() stops delivery.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.geocode.Gazetteer;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				Location fix = lastKnownLocation();
				if (fix == null) {
					return;
				}
				BDLocation location = describe(fix.getLatitude(), fix.getLongitude());
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		started = false;
		handler.removeCallbacksAndMessages(null);
	}

	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		try {
			Location fix = null;
			if (option.openGps) {
				fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (fix == null) {
				fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return fix;
		} catch (SecurityException e) {
			// No location permission: the same as no location.
			return null;
		} catch (IllegalArgumentException e) {
			// The device has no such provider.
			return null;
		}
	}

	private BDLocation describe(double latitude, double longitude) {
		Gazetteer.Place place = Gazetteer.nearest(latitude, longitude);
		if (place == null || !option.needAddress) {
			return new BDLocation(latitude, longitude, null, null);
		}
		String describe = option.needLocationDescribe ? "在" + place.name + "附近" : null;
		return new BDLocation(latitude, longitude, place.address, describe);
	}
}
