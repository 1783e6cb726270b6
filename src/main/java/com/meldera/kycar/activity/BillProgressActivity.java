/*
 * Shows the progress of one Bill, read from the Intent under "bill", as a timeline. For each stage
 * date that is present (applied, handled, invoice mailed) initData adds a formatted time to
 * timeLayout and a matching label to progressLayout, so the nth child of each layout belongs
 * together. initView must run first because initData adds to the layouts it looks up. The po
 * button opens BillHistoryPoActivity with the bill's Po list.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldera.kycar.R;
import com.meldera.kycar.entity.Bill;
import com.meldera.kycar.util.ToolUtil;

public class BillProgressActivity extends Activity implements View.OnClickListener {
	private TextView backTxt;
	private TextView poTxt;
	private LinearLayout timeLayout;
	private LinearLayout progressLayout;
	/**
	 * Set once in initData and read again by the po click handler.
	 */
	private Bill bill;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_billprogress);
		initView();
		initData();
	}

	private void initData() {
		bill = (Bill) getIntent().getSerializableExtra("bill");
		String applyDate = bill.getApplyDate();
		String dealDate = bill.getDealDate();
		String deliveryDate = bill.getDeliveryDate();

		// The apply stage needs only a non-empty date, while the two later stages also skip the
		// literal text "null". Example: apply set, deal "null" and delivery empty give a single
		// row labelled "申请已提交".
		if (applyDate != null && applyDate.length() > 0) {
			TextView timeTxt = new TextView(this);
			timeTxt.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			timeTxt.setText(ToolUtil.TimeToString(applyDate));
			timeLayout.addView(timeTxt);
			TextView progressTxt = new TextView(this);
			progressTxt.setText("申请已提交");
			progressLayout.addView(progressTxt);
		}

		if (!"null".equals(dealDate) && dealDate != null
				&& dealDate.length() > 0) {
			TextView timeTxt = new TextView(this);
			timeTxt.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			timeTxt.setText(ToolUtil.TimeToString(dealDate));
			timeLayout.addView(timeTxt);
			TextView progressTxt = new TextView(this);
			progressTxt.setText("申请已处理");
			progressLayout.addView(progressTxt);
		}

		if (!"null".equals(deliveryDate) && deliveryDate != null
				&& deliveryDate.length() > 0) {
			TextView timeTxt = new TextView(this);
			timeTxt.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			timeTxt.setText(ToolUtil.TimeToString(deliveryDate));
			timeLayout.addView(timeTxt);
			TextView progressTxt = new TextView(this);
			progressTxt.setText("发票已寄出");
			progressLayout.addView(progressTxt);
		}
	}

	private void initView() {
		this.backTxt = (TextView) this.findViewById(R.id.backTxt);
		ToolUtil.setFont(this, this.backTxt);
		backTxt.setOnClickListener(this);

		this.poTxt = (TextView) this.findViewById(R.id.poTxt);
		ToolUtil.setFont(this, this.poTxt);
		poTxt.setOnClickListener(this);

		timeLayout = (LinearLayout) this.findViewById(R.id.timeLayout);
		progressLayout = (LinearLayout) this.findViewById(R.id.progressLayout);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.backTxt:
			this.finish();
			break;
		case R.id.poTxt:
			intent = new Intent(this, BillHistoryPoActivity.class);
			// The key "poList" must match what BillHistoryPoActivity reads; bill is assigned
			// during onCreate, before any click can arrive.
			intent.putExtra("poList", bill.getPoList());
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
