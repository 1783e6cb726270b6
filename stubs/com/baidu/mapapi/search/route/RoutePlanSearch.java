// Stand-in for the Baidu route search (com.baidu.mapapi.search.route.RoutePlanSearch): no Baidu service.
// drivingSearch() gives one route line whose distance is the great-circle distance summed over
// from -> passBy... -> to times ROAD_FACTOR, and whose duration is that distance at AVERAGE_KMH.
// A missing from/to node gives RESULT_NOT_FOUND. The result reaches the listener set at delivery time,
// asynchronously on the main thread.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.Gazetteer;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanSearch {

	private static final double ROAD_FACTOR = 1.3;
	private static final double AVERAGE_KMH = 40;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;
	private boolean destroyed;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		if (destroyed || option == null) {
			return false;
		}
		final DrivingRouteResult result = plan(option);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	private static DrivingRouteResult plan(DrivingRoutePlanOption option) {
		List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>();
		if (option.from == null || option.from.getLocation() == null
				|| option.to == null || option.to.getLocation() == null) {
			return new DrivingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, lines);
		}
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(option.from.getLocation());
		if (option.passBy != null) {
			for (PlanNode node : option.passBy) {
				if (node != null && node.getLocation() != null) {
					points.add(node.getLocation());
				}
			}
		}
		points.add(option.to.getLocation());
		double metres = 0;
		for (int i = 1; i < points.size(); i++) {
			LatLng a = points.get(i - 1);
			LatLng b = points.get(i);
			metres += Gazetteer.distance(a.latitude, a.longitude, b.latitude, b.longitude);
		}
		metres *= ROAD_FACTOR;
		int seconds = (int) Math.round(metres / (AVERAGE_KMH * 1000 / 3600));
		lines.add(new DrivingRouteLine((int) Math.round(metres), seconds));
		return new DrivingRouteResult(SearchResult.ERRORNO.NO_ERROR, lines);
	}

	public void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
	}
}
