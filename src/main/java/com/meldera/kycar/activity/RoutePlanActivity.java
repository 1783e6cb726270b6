/*
 * Plans a driving route for one order from coordinates passed as string extras and shows its
 * distance and duration. onCreate builds the views, creates the RoutePlanSearch and attaches the
 * listener before initData starts the search. The listener fills the two text views from the first
 * route line. onDestroy releases the search object.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.meldera.kycar.R;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 行程路线 of the current order: departure to destination, through the destination (the airport)
 * to the return address when the order has a return leg.
 */
public class RoutePlanActivity extends Activity implements View.OnClickListener {

	private TextView backTxt;
	private TextView distanceTxt;
	private TextView durationTxt;

	/**
	 * Created in onCreate and destroyed in onDestroy; held so the null check there covers a failed
	 * start.
	 */
	private RoutePlanSearch mSearch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routeplan);
		initView();
		mSearch = RoutePlanSearch.newInstance();
		// The listener must be attached before initData starts the search, or the result would
		// have nowhere to go.
		mSearch.setOnGetRoutePlanResultListener(listener);
		initData();
	}

	private void initView() {
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);

		distanceTxt = (TextView) findViewById(R.id.distanceTxt);
		durationTxt = (TextView) findViewById(R.id.durationTxt);
	}

	private void initData() {
		LatLng st;
		LatLng en;
		try {
			// getStringExtra gives null for a missing extra and parseDouble then throws, as it
			// does on bad text; either way the route is abandoned with a toast.
			st = new LatLng(Double.parseDouble(getIntent().getStringExtra("departureLat")),
					Double.parseDouble(getIntent().getStringExtra("departureLon")));
			en = new LatLng(Double.parseDouble(getIntent().getStringExtra("destinationLat")),
					Double.parseDouble(getIntent().getStringExtra("destinationLon")));
		} catch (Exception e) {
			PreferenceHelper.toast("暂无路线信息");
			return;
		}
		// Only orders with a return leg carry parseable return coordinates.
		LatLng ret = null;
		// Any failure here leaves ret null, and the route becomes a plain two-point trip.
		try {
			ret = new LatLng(Double.parseDouble(getIntent().getStringExtra("returnLat")),
					Double.parseDouble(getIntent().getStringExtra("returnLon")));
		} catch (Exception e) {
		}
		DrivingRoutePlanOption option = new DrivingRoutePlanOption().from(PlanNode.withLocation(st));
		if (ret != null) {
			// With a return leg the destination becomes a pass-through waypoint and the return
			// address the end, e.g. home, then airport, then return address.
			List<PlanNode> planNodeList = new ArrayList<PlanNode>();
			planNodeList.add(PlanNode.withLocation(en));
			option = option.passBy(planNodeList).to(PlanNode.withLocation(ret));
		} else {
			option = option.to(PlanNode.withLocation(en));
		}
		mSearch.drivingSearch(option);
	}

	private OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult result) {
		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			// Null, an error code or an empty line list all end with a toast, leaving both fields
			// as laid out.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR || result.getRouteLines().size() < 1) {
				PreferenceHelper.toast("未找到路线");
				return;
			}
			// Only the first suggested line is shown; any alternatives are ignored.
			DrivingRouteLine route = result.getRouteLines().get(0);
			// The distance is in metres and is turned into kilometres before formatting, e.g.
			// 12345 becomes 12.345.
			distanceTxt.setText(ToolUtil.formatKm(route.getDistance() / 1000.0));
			// The duration is passed in seconds to ToolUtil.secToTime for display.
			durationTxt.setText(ToolUtil.secToTime(route.getDuration()));
		}

		@Override
		public void onGetBikingRouteResult(BikingRouteResult result) {
		}

		@Override
		public void onGetIndoorRouteResult(IndoorRouteResult result) {
		}

		@Override
		public void onGetMassTransitRouteResult(MassTransitRouteResult result) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (mSearch != null) {
			// Releases the search so its pending callback no longer reaches this destroyed screen.
			mSearch.destroy();
		}
		super.onDestroy();
	}
}
