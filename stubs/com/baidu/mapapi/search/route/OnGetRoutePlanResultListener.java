// Stand-in for the Baidu route search callback (com.baidu.mapapi.search.route.OnGetRoutePlanResultListener).
// Only driving results are ever delivered by the stand-in.
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {

	void onGetWalkingRouteResult(WalkingRouteResult result);

	void onGetTransitRouteResult(TransitRouteResult result);

	void onGetMassTransitRouteResult(MassTransitRouteResult result);

	void onGetDrivingRouteResult(DrivingRouteResult result);

	void onGetIndoorRouteResult(IndoorRouteResult result);

	void onGetBikingRouteResult(BikingRouteResult result);
}
