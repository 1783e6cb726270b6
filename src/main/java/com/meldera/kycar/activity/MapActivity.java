/*
 * Lets the user choose a place by typing an address or by taking the current location, then
 * returns it to the caller. Both paths end in back(), which wraps the name and coordinates in an
 * Addr and finishes with RESULT_OK. Geocoding uses a new GeoCoder per search, while the location
 * client is created once and reused, then stopped after each fix and again in onDestroy.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Addr;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

/**
 * 选择地点. The place is typed and geocoded in Kunshan, or taken from the current location; it goes
 * back to the caller as the Addr extra "addr" with RESULT_OK.
 */
public class MapActivity extends Activity implements View.OnClickListener {

	private TextView backTxt;
	private EditText placeEdt;
	private Button searchBtn;
	private TextView locationTxt;

	/**
	 * Created on the first location tap and kept, so later taps reuse it instead of registering a
	 * second listener.
	 */
	private LocationClient mLocationClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		initView();
	}

	private void initView() {
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);

		placeEdt = (EditText) findViewById(R.id.placeEdt);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		locationTxt = (TextView) findViewById(R.id.locationTxt);
		locationTxt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			finish();
			break;
		case R.id.searchBtn:
			search();
			break;
		case R.id.locationTxt:
			getLocation();
			break;
		default:
			break;
		}
	}

	private void search() {
		// The typed text, not any name from the geocoder, becomes the returned place name, so it
		// must be final for the listener to capture it.
		final String text = placeEdt.getText().toString().trim();
		if (text.length() == 0) {
			PreferenceHelper.toast("请输入地点");
			return;
		}
		GeoCoder geocoder = GeoCoder.newInstance();
		geocoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				// A null result or any error code is treated as not found; nothing is returned and
				// the screen stays open.
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					PreferenceHelper.toast("未找到该地点");
					return;
				}
				back(text, result.getLocation().latitude, result.getLocation().longitude);
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			}
		});
		// Every address is resolved within the fixed city "昆山", so a place elsewhere is either not
		// found or matched to a local one.
		geocoder.geocode(new GeoCodeOption().city("昆山").address(text));
	}

	private void getLocation() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext());
			mLocationClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					// Stopping on the first callback makes each tap a one-shot fix rather than
					// continuous tracking.
					mLocationClient.stop();
					// Only a fix that carries an address is accepted; a coordinate-only fix shows
					// a failure toast instead.
					if (location.hasAddr()) {
						back(location.getLocationDescribe(), location.getLatitude(), location.getLongitude());
					} else {
						PreferenceHelper.toast("定位失败");
					}
				}
			});
			LocationClientOption option = new LocationClientOption();
			// Coordinates come back in Baidu's bd09ll system, the one the Baidu map and route
			// search use.
			option.setCoorType("bd09ll");
			option.setIsNeedAddress(true);
			// The location description requested here is what back() receives as the place name.
			option.setIsNeedLocationDescribe(true);
			mLocationClient.setLocOption(option);
		}
		mLocationClient.start();
	}

	private void back(String location, double latitude, double longitude) {
		Addr addr = new Addr();
		addr.setLocation(location);
		// Coordinates are stored as text via Double's string form, e.g. 31.25 becomes "31.25" and
		// 31.0 becomes "31.0".
		addr.setLatitude(latitude + "");
		addr.setLongitude(longitude + "");
		Intent intent = new Intent();
		intent.putExtra("addr", addr);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mLocationClient != null) {
			// Stops a location request still running when the screen closes before a fix came
			// back.
			mLocationClient.stop();
		}
		super.onDestroy();
	}
}
