/*
 * Lets the user change their display name. The field starts with the stored name, and the update
 * button hides the keyboard and passes the text to update. update checks the name with
 * ToolUtil.nameValidation, then posts the customer id and the new name. Only on status 1 does it
 * store the name locally and close the screen. Every other outcome shows a toast and keeps the
 * screen open for another try.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldera.kycar.R;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;
import com.meldera.kycar.view.ClearEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserUpdateActivity extends Activity implements View.OnClickListener {

	private TextView backTxt;

	private ClearEditText nameEdt;
	private Button updateBtn;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_userupdate);
		
		initView();
	}

	private void initView() {
		backTxt = (TextView)findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		
		nameEdt = (ClearEditText)findViewById(R.id.nameEdt);
		nameEdt.setText(PreferenceHelper.getName());
		
		updateBtn = (Button)findViewById(R.id.updateBtn);
		updateBtn.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			finish();
			break;
		case R.id.updateBtn:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Runs before validation, so the keyboard closes even when the name is rejected.
			imm.hideSoftInputFromWindow(nameEdt.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			
			String name = nameEdt.getText().toString();
			update(name);
			break;
		}
	}
	
	private void update(final String name) {
		// An invalid name stops here with a local toast, and no request is sent.
		if (!ToolUtil.nameValidation(name)) {
			Toast.makeText(this, "请输入正确的昵称", Toast.LENGTH_SHORT).show();
			return;
		}
		String url = ToolUtil.generateURL(Constants.ADDR_updateCustomer);
		Map<String, String> param = new HashMap<String, String>();
		// The account is identified by the customer id, not the account id used by the splash
		// screen's status request.
		param.put("id", PreferenceHelper.getCustomerId());
		param.put("name", name);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.optInt("status");
							if (status == 1) {
								// The callback captures name as a final parameter, so the stored
								// value is exactly the text that was sent, even if the field
								// changed meanwhile.
								PreferenceHelper.setName(name);
								PreferenceHelper.toast("请求成功");
								// The screen closes only on success. A failed or erroneous update
								// leaves the entered name in the field.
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

}
