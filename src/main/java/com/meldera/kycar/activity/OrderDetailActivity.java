/*
 * Loads one order from the server by the order number passed in the launching intent and fills the
 * detail screen with its contact, route, flight, service, driver, car and price fields. onCreate
 * binds the views once, while onResume posts a new request each time the screen comes to the
 * front, so the fields are refilled after returning from another screen. The response callback
 * also builds the `po` field and shows the assess button only for paid-off orders. The assess
 * button's click hands that `po` to AssessActivity.
 */
package com.meldera.kycar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Po;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends FragmentActivity implements View.OnClickListener{
	private TextView backTxt;
	private TextView nameIconTxt,
					 phoneIconTxt,
					 startIconTxt,
					 endIconTxt,
					 returnIconTxt,
					 timeIconTxt ,
					 planeIconTxt ,
					 serviceIconTxt,
					 startLableTxt,
					 endLableTxt,
					 returnLableTxt;
	private Button assessBtn;
	private TextView nameTxt,
					 phoneTxt,
					 startTxt,
					 endTxt,
					 returnTxt,
					 timeTxt,
					 planeTxt,
					 serviceTxt;
	private LinearLayout returnLayout;
	private TextView driverTxt,
					 sexTxt,
					 licenceTxt,
					 carTxt;
	private TextView totleTxt,quanTxt,actualTxt;
	private Po po;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail);
		initView();
	}
	
	/**
	 * Runs on every return to the foreground, not only the first, so the request and all the view
	 * updates repeat each time.
	 */
	@Override
	protected void onResume() {
		String poNo = getIntent().getStringExtra("poNo");
		initData(poNo);
		super.onResume();
	}

	/**
	 * Binds each view once, which must happen before any response arrives, because the callbacks
	 * write straight into these fields. Only the icon views and the back view get the custom font.
	 */
	private void initView(){
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		nameIconTxt = (TextView) findViewById(R.id.nameIconTxt);
		phoneIconTxt = (TextView) findViewById(R.id.phoneIconTxt);
		startIconTxt = (TextView) findViewById(R.id.startIconTxt);
		endIconTxt = (TextView) findViewById(R.id.endIconTxt);
		returnIconTxt = (TextView) findViewById(R.id.returnIconTxt);
		timeIconTxt = (TextView) findViewById(R.id.timeIconTxt);
		planeIconTxt = (TextView) findViewById(R.id.planeIconTxt);
		serviceIconTxt = (TextView) findViewById(R.id.serviceIconTxt);
		startLableTxt = (TextView) findViewById(R.id.startLableTxt);
		endLableTxt = (TextView) findViewById(R.id.endLableTxt);
		returnLableTxt = (TextView) findViewById(R.id.returnLableTxt);
		ToolUtil.setFont(this, nameIconTxt);
		ToolUtil.setFont(this, phoneIconTxt);
		ToolUtil.setFont(this, startIconTxt);
		ToolUtil.setFont(this, endIconTxt);
		ToolUtil.setFont(this, timeIconTxt);
		ToolUtil.setFont(this, planeIconTxt);
		ToolUtil.setFont(this, returnIconTxt);
		ToolUtil.setFont(this, serviceIconTxt);
		assessBtn = (Button) findViewById(R.id.assessBtn) ;
		assessBtn.setOnClickListener(this);
		nameTxt = (TextView) findViewById(R.id.nameTxt);
		phoneTxt = (TextView) findViewById(R.id.phoneTxt);
		startTxt = (TextView) findViewById(R.id.startTxt);
		endTxt = (TextView) findViewById(R.id.endTxt);
		returnTxt = (TextView) findViewById(R.id.returnTxt);
		timeTxt = (TextView) findViewById(R.id.timeTxt);
		planeTxt = (TextView) findViewById(R.id.planeTxt);
		serviceTxt = (TextView) findViewById(R.id.serviceTxt);
		returnLayout = (LinearLayout) findViewById(R.id.returnLayout);
		driverTxt = (TextView) findViewById(R.id.driverTxt);
		sexTxt = (TextView) findViewById(R.id.sexTxt);
		licenceTxt = (TextView) findViewById(R.id.licenceTxt);
		carTxt = (TextView) findViewById(R.id.carTxt);
		totleTxt = (TextView) findViewById(R.id.totleTxt);
		quanTxt = (TextView) findViewById(R.id.quanTxt);
		actualTxt = (TextView) findViewById(R.id.actualTxt);
	}
	
	/**
	 * Sends a POST with the single parameter "poNo" and fills the views from the JSON reply. The
	 * request is queued and answered later, so nothing here runs before the method returns.
	 */
	private void initData(String poNo){
		String url = ToolUtil.generateURL(Constants.ADDR_findPoByPoNo);
		Map<String, String> param = new HashMap<String, String>();
		param.put("poNo", poNo);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param,
				new Response.Listener<JSONObject>(){

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A status of 1 means success. Any other value only shows a failure
							// toast and leaves the views as they were.
							int status = response.optInt("status");
							if(status == 1){
								JSONObject data = response.optJSONObject("data");
								JSONObject car = data.optJSONObject("car");
								JSONObject flight = data.optJSONObject("flight");
								JSONObject driver = data.optJSONObject("driver");
								JSONArray paymentDetailList = data.optJSONArray("paymentDetailList");
								String service = "";
								// If the reply has no "paymentDetailList", the `length()` call
								// throws, and the catch at the end shows the server-error toast,
								// so none of the later fields are set.
								for(int i=0;i<paymentDetailList.length();i++ ){
									JSONObject paymentDetail = paymentDetailList.getJSONObject(i);
									if("support".equals(paymentDetail.optString("type"))){
										service += paymentDetail.optString("item")+", ";
									}
								}
								// Strips the trailing separator. For example, "A, B, " has its
								// last comma at index 4, so it becomes "A, B". With no support
								// items the string stays "", and lastIndexOf gives -1, so nothing
								// is cut.
								if(service.lastIndexOf(",")>0){
									service = service.substring(0,service.lastIndexOf(","));
								}
								
								nameTxt.setText(data.optString("contact"));
								phoneTxt.setText(data.optString("contactMobile"));
								startTxt.setText(data.optString("departure"));
								endTxt.setText(data.optString("destination"));
								
								timeTxt.setText(ToolUtil.TimeToString(data.optString("poTime")));
								// When the reply has no flight object, the plane text keeps
								// whatever it showed before.
								if(flight != null){
									// A blank or whitespace-only flight number shows the
									// placeholder text. Otherwise the number is shown followed by
									// the flight time as yyyy-MM-dd.
									if(flight.optString("flightNo").trim().length() == 0){
										planeTxt.setText("无");
									}else{
										planeTxt.setText(flight.optString("flightNo")+" | "+ToolUtil.TimeToString(flight.optString("flightTime"),"yyyy-MM-dd"));
									}
								}
								serviceTxt.setText(service);
								// 如果的是往返
								if(Constants.loopPlane.equals(data.optString("peCategory"))){
									returnLayout.setVisibility(View.VISIBLE);
									returnTxt.setText(data.optString("returnDestination"));
									endIconTxt.setTextColor(getResources().getColor(R.color.blue));
									startLableTxt.setText("出发地址");
									endLableTxt.setText("机场地址");
									returnLableTxt.setText("目的地址");
								}else{
									returnLayout.setVisibility(View.GONE);
									endIconTxt.setTextColor(getResources().getColor(R.color.themecolor));
									if(Constants.sendPlane.equals(data.optString("peCategory"))){
										startLableTxt.setText("出发地址");
										endLableTxt.setText("机场地址");
									}else{
										startLableTxt.setText("机场地址");
										endLableTxt.setText("目的地址");
									}
								}
								
								// `driver` and `car` are used without a null check. If either is
								// absent, the catch turns this into the server-error toast, after
								// the route fields above were already filled.
								driverTxt.setText(driver.optString("name"));
								sexTxt.setText(ToolUtil.StringToSex(driver.optString("sex")));
								licenceTxt.setText(car.optString("carNo"));
								carTxt.setText(car.optString("subCategory"));
								
								totleTxt.setText(ToolUtil.getMoney(data.optString("totalPrice")));
								quanTxt.setText(ToolUtil.getMoney(data.optString("couponPrice")));
								actualTxt.setText(ToolUtil.getMoney(data.optString("actualPrice")));
								
								// A new `po` is built on each successful reply. It carries only
								// the fields listed here for the assess screen, so any other field
								// that screen needs must be added here.
								po = new Po();
								po.setPoId(data.optString("id"));
								po.setContact(data.optString("contact"));
								po.setContactMobile(data.optString("contactMobile"));
								po.setDeparture(data.optString("departure"));
								po.setDestination(data.optString("destination"));
								po.setReturnDestination(data.optString("returnDestination"));
								po.setDriverId(data.optString("driverId"));
								
								// 订单状态
								String poStatus = data.optString("status");
								// Only the status "payoff" shows the assess button. Every other
								// status, including a missing one, hides it.
								if("payoff".equals(poStatus)){
									assessBtn.setVisibility(View.VISIBLE);
								}else{
									assessBtn.setVisibility(View.GONE);
								}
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
			}
			
		});
		MyVolley.addRequest(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 返回
			case R.id.backTxt:
				finish();
				break;
			// 评价订单
			case R.id.assessBtn:
				Intent intent = new Intent(this,AssessActivity.class);
				intent.putExtra("po",po);
				intent.putExtra("next", "back");
				startActivity(intent);
				break;
			default:
				break;
		}
	}

}
