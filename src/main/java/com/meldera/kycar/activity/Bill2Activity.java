/*
 * Collects receipt details for a set of orders, posts them to the server, then opens
 * BillProgressActivity with the saved receipt. onCreate takes the order ids ("poList") and the
 * amount ("price") from the caller. save validates the form in a fixed order, stops at the first
 * problem with a toast, and builds the request. On success the response's data object becomes a
 * Bill with its Po list, which is passed on under "bill". This screen then finishes, so going back
 * from the next screen skips it.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Bill;
import com.meldera.kycar.entity.Po;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;
import com.meldera.kycar.view.ClearEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bill2Activity extends Activity implements View.OnClickListener{

	private TextView backTxt;
	private ClearEditText titleEdt,taxRegistryNoEdt,nameEdt,phoneEdt,addrEdt;
	private Button applicationBtn;
	
	/**
	 * Replaced in onCreate by the caller's list; save indexes it without a null check, so callers
	 * must pass "poList".
	 */
	private ArrayList<String> poList = new ArrayList<String>();
	/**
	 * Stays 0 when the caller does not supply "price".
	 */
	private double price = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill2);
		
		initView();
		poList = getIntent().getStringArrayListExtra("poList");
		price = getIntent().getDoubleExtra("price", 0);
	}

	private void initView()
	{
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		
		titleEdt = (ClearEditText) findViewById(R.id.titleEdt);
		taxRegistryNoEdt = (ClearEditText) findViewById(R.id.taxRegistryNoEdt);
		nameEdt = (ClearEditText) findViewById(R.id.nameEdt);
		phoneEdt = (ClearEditText) findViewById(R.id.phoneEdt);
		addrEdt = (ClearEditText) findViewById(R.id.addrEdt);
		
		applicationBtn = (Button) findViewById(R.id.applicationBtn);
		applicationBtn.setOnClickListener(this);
	}
	
	private void save()
	{
		// Each field is trimmed first, so input made only of spaces counts as empty.
		String receiptTitle = titleEdt.getText().toString().trim();
		if("".equals(receiptTitle)){
			Toast.makeText(this, "请输入发票抬头", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String receiveName = nameEdt.getText().toString().trim();
		if("".equals(receiveName)){
			Toast.makeText(this, "请输入收件人", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String receiveMobile = phoneEdt.getText().toString().trim();
		if("".equals(receiveMobile)){
			Toast.makeText(this, "请输入收件人手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The format check runs only after the empty check, so an empty number gets the "enter"
		// message rather than the "invalid" one.
		if(!ToolUtil.phoneValidation(receiveMobile)){
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String receiveLocation = addrEdt.getText().toString().trim();
		if("".equals(receiveLocation)){
			Toast.makeText(this, "请输入邮寄地址", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The tax registry number is optional and is sent even when empty, as an empty string.
		String taxRegistryNo = taxRegistryNoEdt.getText().toString().trim();

		String url = ToolUtil.generateURL(Constants.ADDR_saveReceipt); 
		Map<String, String> param = new HashMap<String, String>();
		param.put("receiptTitle", receiptTitle);
		param.put("taxRegistryNo", taxRegistryNo);
		param.put("receiveName", receiveName);
		param.put("receiveMobile", receiveMobile);
		param.put("receiveLocation", receiveLocation);
		param.put("customerId", PreferenceHelper.getCustomerId());
		// A double is converted with Java's default text form, so 120 becomes "120.0".
		param.put("price", price+"");
		// Orders go out as indexed form keys: two ids give poList[0].id and poList[1].id. An empty
		// list sends no poList keys at all.
		for(int i=0;i<poList.size();i++){
			param.put("poList["+i+"].id", poList.get(i));
		}
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.optInt("status") == 1) {
								PreferenceHelper.toast("请求成功");
								Intent intent = new Intent(Bill2Activity.this,BillProgressActivity.class);
								// The saved invoice, read as BillHistoryActivity reads a listed one.
								JSONObject jo = response.optJSONObject("data");
								Bill bill = new Bill();
								bill.setApplyDate(jo.optString("applyDate"));
								bill.setDealDate(jo.optString("dealDate"));
								bill.setDeliveryDate(jo.optString("deliveryDate"));
								ArrayList<Po> pos = new ArrayList<Po>();
								JSONArray ja = jo.optJSONArray("poList");
								// A missing data object or poList array makes these reads throw;
								// the catch below turns that into a toast, and the screen stays
								// open.
								for(int j=0;j<ja.length();j++){
									JSONObject jo1 = ja.optJSONObject(j);
									Po po = new Po();
									po.setPoNo(jo1.optString("poNo"));
									po.setDeparture(jo1.optString("departure"));
									po.setDestination(jo1.optString("destination"));
									po.setActualPrice(jo1.optString("actualPrice"));
									po.setReturnDestination(jo1.optString("returnDestination"));
									po.setStatus(jo1.optString("status"));
									po.setPoTime(jo1.optString("poTime"));
									pos.add(po);
								}
								bill.setPoList(pos);
								// putExtra needs Bill and its Po list to be Serializable or
								// Parcelable for the next screen to receive them.
								intent.putExtra("bill", bill);
								startActivity(intent);
								// Finishing after startActivity removes this form from the back
								// stack, so the user cannot go back and submit the same orders
								// twice from it.
								finish();
							} else {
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
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaving by back discards the form without sending anything.
		case R.id.backTxt:
			finish();
			break;
		case R.id.applicationBtn:
			save();
			break;
		}
	}
}
