/*
 * Help screen that opens one of two fixed web pages in WebActivity, passing the page address in
 * the "url" extra. The driver row and the question row each map to their own address, and the back
 * button closes the screen.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldera.kycar.R;
import com.meldera.kycar.util.ToolUtil;

public class HelpActivity extends Activity implements View.OnClickListener {
	private TextView backTxt;
	private TextView right1Txt;
	private TextView right2Txt;
	private LinearLayout driverLayout;
	private LinearLayout questionLayout;
	
	/**
	 * Both addresses are fixed in code, so pointing the help pages elsewhere means editing these
	 * two fields.
	 */
	private static String driverUrl = "http://203.0.113.10/html/1/150/index.html";
	private static String questionUrl = "http://203.0.113.10/html/1/157/index.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_help);
		initView();
	}

	private void initView() {
		this.backTxt = (TextView) this.findViewById(R.id.backTxt);
		ToolUtil.setFont(this, this.backTxt);
		backTxt.setOnClickListener(this);

		// The two right-side icons only get the custom font; no click listener is set on them
		// here.
		this.right1Txt = (TextView) this.findViewById(R.id.right1Txt);
		ToolUtil.setFont(this, this.right1Txt);

		this.right2Txt = (TextView) this.findViewById(R.id.right2Txt);
		ToolUtil.setFont(this, this.right2Txt);

		driverLayout = (LinearLayout) this.findViewById(R.id.driverLayout);
		driverLayout.setOnClickListener(this);
		questionLayout = (LinearLayout) this.findViewById(R.id.questionLayout);
		questionLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.backTxt:
			this.finish();
			break;
		case R.id.driverLayout:
			// WebActivity receives the page through the "url" extra key, the same key used for
			// both rows.
			intent = new Intent(HelpActivity.this, WebActivity.class);
			intent.putExtra("url", driverUrl);
			startActivity(intent);
			break;
		case R.id.questionLayout:
			intent = new Intent(HelpActivity.this, WebActivity.class);
			intent.putExtra("url", questionUrl);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
