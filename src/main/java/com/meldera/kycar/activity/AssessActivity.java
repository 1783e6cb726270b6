/*
 * Lets the user rate the driver of the order passed in under "po", or open the dialer for a
 * complaint. initView must run before initData, which fills the contact, phone and route fields
 * from that order. The assess button posts three ratings together with the order and driver ids.
 * The complaint link posts the order id and dials the number the server returns. The "next" extra
 * decides how the screen exits: when it is "toMain", leaving by back, by the skip link or after a
 * successful rating restarts MainActivity in a cleared task; otherwise the screen just finishes.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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

import org.json.JSONObject;

public class AssessActivity extends Activity implements View.OnClickListener{

	private TextView backTxt;
	private TextView nameIconTxt,phoneIconTxt,startIconTxt,endIconTxt,returnIconTxt,nameTxt,phoneTxt,startTxt,endTxt,returnTxt;
	private LinearLayout returnLayout;
	private RatingBar ontimeBar,attitudeBar,tidyBar;
	private Button assessBtn;
	private TextView complaintTxt,noassessTxt;
	
	/**
	 * Precondition: the launching intent must carry a Po under "po"; initData dereferences it at
	 * once, and both network methods read it later.
	 */
	private Po po;
	/**
	 * Null unless the caller passes "next"; only the exact value "toMain" changes navigation.
	 */
	private String next;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assess);
		
		// initView has to come first because initData writes into the TextViews that initView
		// looks up.
		initView();
		initData();
	}
	
	private void initData()
	{
		po = (Po) getIntent().getSerializableExtra("po");
		next = getIntent().getStringExtra("next");
		nameTxt.setText(po.getContact());
		phoneTxt.setText(po.getContactMobile());
		startTxt.setText(po.getDeparture());
		endTxt.setText(po.getDestination());
		returnTxt.setText(po.getReturnDestination());
		// When the return destination is the literal text "null", the whole return row is hidden;
		// any other value, including an empty string, stays visible. The text was already set
		// above either way.
		if("null".equals(po.getReturnDestination())){
			returnLayout.setVisibility(View.GONE);
		}
	}
	
	private void initView()
	{
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		
		nameIconTxt = (TextView) findViewById(R.id.nameIconTxt);
		phoneIconTxt = (TextView) findViewById(R.id.phoneIconTxt);
		startIconTxt = (TextView) findViewById(R.id.startIconTxt);
		endIconTxt = (TextView) findViewById(R.id.endIconTxt);
		returnIconTxt = (TextView) findViewById(R.id.returnIconTxt);
		ToolUtil.setFont(this, nameIconTxt);
		ToolUtil.setFont(this, phoneIconTxt);
		ToolUtil.setFont(this, startIconTxt);
		ToolUtil.setFont(this, endIconTxt);
		ToolUtil.setFont(this, returnIconTxt);
		
		assessBtn = (Button) findViewById(R.id.assessBtn);
		complaintTxt = (TextView) findViewById(R.id.complaintTxt);
		noassessTxt = (TextView) findViewById(R.id.noassessTxt);
		assessBtn.setOnClickListener(this);
		complaintTxt.setOnClickListener(this);
		noassessTxt.setOnClickListener(this);
		
		nameTxt = (TextView) findViewById(R.id.nameTxt);
		phoneTxt = (TextView) findViewById(R.id.phoneTxt);
		startTxt = (TextView) findViewById(R.id.startTxt);
		endTxt = (TextView) findViewById(R.id.endTxt);
		returnTxt = (TextView) findViewById(R.id.returnTxt);
		returnLayout = (LinearLayout) findViewById(R.id.returnLayout);
		
		attitudeBar = (RatingBar) findViewById(R.id.attitudeBar);
		ontimeBar = (RatingBar) findViewById(R.id.ontimeBar);
		tidyBar = (RatingBar) findViewById(R.id.tidyBar);
	}
	
	private void saveAssess()
	{
		int inTime = ontimeBar.getProgress(); 
		int attitude = attitudeBar.getProgress(); 
		int tidy = tidyBar.getProgress(); 
		
		String url = ToolUtil.generateURL(Constants.ADDR_saveDriverEvaluation);
		Map<String, String> param = new HashMap<String, String>();
		param.put("poId", po.getPoId());
		// Ratings are sent scaled by 20 per star
		param.put("inTime", inTime*20+"");
		param.put("attitude", attitude*20+"");
		param.put("tidy", tidy*20+"");
		// Both audit fields take the stored account id, so the creator and the updater are
		// recorded as the same user.
		param.put("createBy", PreferenceHelper.getAccountId());
		param.put("updateBy", PreferenceHelper.getAccountId());
		param.put("driverId", po.getDriverId());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.optInt("status") == 1) {
								PreferenceHelper.toast("评价成功");

								// NEW_TASK together with CLEAR_TASK makes MainActivity the only
								// activity in a fresh task; finish is still called so this screen
								// does not linger.
								if("toMain".equals(next)){
									Intent intent = new Intent(AssessActivity.this,MainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}
								
								finish();
							} else {
								// On any status other than 1 the screen stays open, so the user
								// can submit again.
								PreferenceHelper.toast("请求失败");
							}
						} catch (Exception e) {
							PreferenceHelper.toast("服务器错误");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						PreferenceHelper.toast("网络错误");
					}
				});
			MyVolley.addRequest(request);
	}
	
	private void saveComplaint()
	{
		String url = ToolUtil.generateURL(Constants.ADDR_saveComplaint);
		Map<String, String> param = new HashMap<String, String>();
		param.put("poId", po.getPoId());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.optInt("status") == 1) {
								JSONObject data = response.optJSONObject("data");
								// Falls back to an empty string when the response has no data
								// object, in which case the dialer opens with "tel:" and no
								// number.
								String tel = "";
								if(data != null){
									// The number to dial is taken from the dictdataName field of
									// the returned data.
									tel = data.optString("dictdataName");
								}
								// ACTION_DIAL only pre-fills the dialer and needs no call
								// permission; the user still places the call.
								Intent intent = new Intent(Intent.ACTION_DIAL
							              , Uri.parse("tel:" + tel));
							            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
							            AssessActivity.this.startActivity(intent); 
							} 
						} catch (Exception e) {
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// This toast appends Volley's message, and a null message is shown as the
						// text "null".
						PreferenceHelper.toast("网络错误"+error.getMessage());
					}
				});
			MyVolley.addRequest(request);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			// Back and the skip link below leave the screen the same way a successful rating does.
			if("toMain".equals(next)){
				Intent intent = new Intent(this,MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.assessBtn:
			saveAssess();
			break;
		case R.id.complaintTxt:
			saveComplaint();
			break;
		case R.id.noassessTxt:
			if("toMain".equals(next)){
				Intent intent = new Intent(this,MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
			finish();
			break;
		default:
			break;
		}
	}
	
}
