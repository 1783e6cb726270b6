package com.meldera.kycar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
 * 积分商城: the back end's points page, which is told when the user leaves it.
 */
public class JifenActivity extends Activity implements View.OnClickListener {

	private TextView backTxt;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jifen);
		initView();
		webView.loadUrl(ToolUtil.generateURL(Constants.ADDR_jifen));
	}

	private void initView() {
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient());
	}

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

	/**
	 * Every way out (backTxt or the back key) ends here, so the exit is sent once.
	 */
	@Override
	protected void onDestroy() {
		exit();
		super.onDestroy();
	}

	private void exit() {
		String url = ToolUtil.generateURL(Constants.ADDR_jifenexit);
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
	}
}
