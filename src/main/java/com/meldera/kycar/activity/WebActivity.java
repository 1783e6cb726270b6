/*
 * Shows one web page in an in-app WebView with a back button. The address is read from the "url"
 * extra in onCreate, so a subclass must put that extra before calling super.onCreate.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.meldera.kycar.R;
import com.meldera.kycar.util.ToolUtil;

/**
 * Shows the page whose address comes in the "url" extra.
 */
public class WebActivity extends Activity implements View.OnClickListener {

	private TextView backTxt;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		initView();
		// Loads whatever the extra holds at this moment; changing the intent later has no effect
		// on the page.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	private void initView() {
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webView);
		// Links open inside this screen instead of an outside browser.
		webView.setWebViewClient(new WebViewClient());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Finishing closes the whole screen rather than going back through the page history.
		case R.id.backTxt:
			finish();
			break;
		default:
			break;
		}
	}
}
