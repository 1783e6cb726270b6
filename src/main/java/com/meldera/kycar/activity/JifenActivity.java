/*
 * Opens the points page in the shared web screen and tells the back end when the user leaves it.
 * onCreate injects the page address before WebActivity runs, and onDestroy posts a parameterless
 * exit request.
 */
package com.meldera.kycar.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldera.kycar.R;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import org.json.JSONObject;

/**
 * 积分商城: WebActivity on the back end's points page, which is told when the user leaves it.
 */
public class JifenActivity extends WebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, because WebActivity.onCreate reads the "url" extra
		// right away to load the page.
		getIntent().putExtra("url", ToolUtil.generateURL(Constants.ADDR_jifen));
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.titleTxt)).setText("积分商城");
	}

	/**
	 * Every way out (backTxt or the back key) ends here, so the exit is sent once.
	 */
	@Override
	protected void onDestroy() {
		String url = ToolUtil.generateURL(Constants.ADDR_jifenexit);
		// The exit request carries no parameters, and its answer may arrive after this screen is
		// gone, so failures can only surface as a toast.
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response.optInt("status") != 1) {
					PreferenceHelper.toast("请求失败");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				PreferenceHelper.toast("网络错误");
			}
		});
		MyVolley.addRequest(request);
		// The request is queued before the activity is torn down, so leaving the screen does not
		// cancel it.
		super.onDestroy();
	}
}
