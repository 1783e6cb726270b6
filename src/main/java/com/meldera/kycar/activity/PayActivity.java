/*
 * Shows the fee breakdown for the order whose number is kept in PreferenceHelper and lets the user
 * pick a coupon that lowers the amount due. The fee request sets `totalMoney` and `actualMoney`.
 * The coupon screen is started for a result, and its returned `Quan` replaces `quan` and
 * recalculates `actualMoney`. The pay button then forwards the current amount and coupon to
 * PayConfirmActivity. When the intent flag "cancel" is true, the coupon row is hidden.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Quan;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付
 */
public class PayActivity extends Activity implements View.OnClickListener{
	private TextView backTxt;
	private Button payBtn;

	private TextView roadTxt,parkTxt,otherTxt,routeTxt,serviceTxt,totalTxt,quanTxt,actualTxt;
	/**
	 * Set from the reply's "actualFee". `actualMoney` is this total minus the chosen coupon's
	 * value, and both stay 0 until the reply arrives.
	 */
	private double totalMoney = 0;
	private double actualMoney = 0;
	/**
	 * Null until a coupon is picked, in which case the pay button forwards a null coupon.
	 */
	private Quan quan;
	
	private LinearLayout quanLayout;
	private boolean cancel;// 是否是取消订单(true是，false否)
	private final static int QUAN = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		// Read before initView, because initView uses it to hide the coupon row.
		cancel = getIntent().getBooleanExtra("cancel", false);
		initView();
		initData();
	}
	
	private void initView(){
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		payBtn = (Button) findViewById(R.id.payBtn);
		payBtn.setOnClickListener(this);
		roadTxt = (TextView) findViewById(R.id.roadTxt);
		parkTxt = (TextView) findViewById(R.id.parkTxt);
		otherTxt = (TextView) findViewById(R.id.otherTxt);
		routeTxt = (TextView) findViewById(R.id.routeTxt);
		serviceTxt = (TextView) findViewById(R.id.serviceTxt);
		totalTxt = (TextView) findViewById(R.id.totalTxt);
		quanTxt = (TextView) findViewById(R.id.quanTxt);
		actualTxt = (TextView) findViewById(R.id.actualTxt);
		quanLayout = (LinearLayout) findViewById(R.id.quanLayout);
		quanLayout.setOnClickListener(this);
		if(cancel){
			// 如果是取消订单就看不到可用券
			quanLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backTxt:
				finish();
				break;
			case R.id.payBtn:
				Intent intent = new Intent(this,PayConfirmActivity.class);
				intent.putExtra("money",actualMoney);
				intent.putExtra("quan", quan);
				startActivity(intent);
				break;
			case R.id.quanLayout:
				Intent intent2 = new Intent(this,KeyongquanActivity.class);
				startActivityForResult(intent2, QUAN);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return is handled. Backing out of the coupon screen keeps the previous
		// coupon and amount.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
				case QUAN:
					quan =  (Quan) data.getSerializableExtra("quan");

					// An unparsable coupon value counts as 0, so the amount due stays equal to the
					// total. For example, a total of 100 with a coupon of "20" gives 80.
					Double quanMoney = 0d;
					try {
						quanMoney = Double.parseDouble(quan.getMoney());
					} catch (Exception e) {
						
					}
					actualMoney = totalMoney  - quanMoney;
					
					quanTxt.setText(ToolUtil.getMoney(quan.getMoney()));
					// Concatenation passes the double's text form, for example "80.0", to
					// getMoney.
					actualTxt.setText(ToolUtil.getMoney(actualMoney+""));
					break;
				default:
					break;
			}
		}
	}

	private void initData() {
		String url = ToolUtil.generateURL(Constants.ADDR_findAllCostByPoNo);
		Map<String, String> param = new HashMap<String, String>();
		param.put("poNo", PreferenceHelper.getPoNo());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param,
				new Response.Listener<JSONObject>(){

					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.optInt("status");
							if(status == 1){
								JSONObject data = response.optJSONObject("data");
								roadTxt.setText(ToolUtil.getMoney(data.optString("guolufeiyong")));
								parkTxt.setText(ToolUtil.getMoney(data.optString("tingchefeiyong")));
								otherTxt.setText(ToolUtil.getMoney(data.optString("qitafeiyong")));
								routeTxt.setText(ToolUtil.getMoney(data.optString("driveFee")));
								serviceTxt.setText(ToolUtil.getMoney(data.optString("supportFee")));
								// Total and amount due both start from "actualFee", before any
								// coupon is applied.
								totalTxt.setText(ToolUtil.getMoney(data.optString("actualFee")));
								actualTxt.setText(ToolUtil.getMoney(data.optString("actualFee")));
								
								// If "actualFee" is missing or not numeric, optDouble returns NaN,
								// which then carries into `actualMoney`.
								totalMoney = data.optDouble("actualFee");
								actualMoney = totalMoney;
							}else{
								PreferenceHelper.toast("请求失败");
							}
						} catch (Exception e) {
							PreferenceHelper.toast("服务器错误");
						}
					}
			
		},new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				PreferenceHelper.toast("网络错误");
				error.printStackTrace();
			}
			
		});
		MyVolley.addRequest(request);
	}
}
