/*
 * Settings screen that styles the icon texts with ToolUtil.setFont, shows the app version, and
 * sends clicks from the back text, three rows and the logout button through one onClick switch.
 * The address and contact rows open their screens with a "from" extra of "setting", while the
 * urgent row passes no extra. Logout posts an empty parameter map. Only when the reply's status is
 * 1 does it clear the stored login flag and restart at the login screen in a fresh task.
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
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingActivity extends Activity implements View.OnClickListener {

	private TextView backTxt;
	/**
	 * These only receive the font and get no click listener of their own.
	 */
	private TextView icon1Txt, icon2Txt, icon3Txt;
	private TextView version;
	private TextView right1Txt, right2Txt, right3Txt;
	private LinearLayout contactLayout, addrLayout, urgentLayout;
	private Button logoutBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
		
		initView();
	}

	private void initView() {
		backTxt = (TextView)findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		
		icon1Txt = (TextView)findViewById(R.id.icon1Txt);
		ToolUtil.setFont(this, icon1Txt);
		
		icon2Txt = (TextView)findViewById(R.id.icon2Txt);
		ToolUtil.setFont(this, icon2Txt);
		
		icon3Txt = (TextView)findViewById(R.id.icon3Txt);
		ToolUtil.setFont(this, icon3Txt);
		
		version = (TextView)findViewById(R.id.version);
		version.setText(ToolUtil.getVersionName(this));
		
		
		right1Txt = (TextView)findViewById(R.id.right1Txt);
		ToolUtil.setFont(this, right1Txt);
		
		right2Txt = (TextView)findViewById(R.id.right2Txt);
		ToolUtil.setFont(this, right2Txt);
		
		right3Txt = (TextView)findViewById(R.id.right3Txt);
		ToolUtil.setFont(this, right3Txt);
		
		contactLayout = (LinearLayout)findViewById(R.id.contactLayout);
		addrLayout = (LinearLayout)findViewById(R.id.addrLayout);
		urgentLayout = (LinearLayout)findViewById(R.id.urgentLayout);
		
		contactLayout.setOnClickListener(this);
		addrLayout.setOnClickListener(this);
		urgentLayout.setOnClickListener(this);
		
		logoutBtn = (Button)findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			finish();
			break;
		case R.id.addrLayout:
			Intent intent = new Intent(this, AddrActivity.class);
			// ContactActivity receives the same "from" value. UrgentActivity gets no extra.
			intent.putExtra("from", "setting");
			startActivity(intent);
			break;
		case R.id.contactLayout:
			Intent intent1 = new Intent(this, ContactActivity.class);
			intent1.putExtra("from", "setting");
			startActivity(intent1);
			break;
		case R.id.urgentLayout:
			Intent intent2 = new Intent(this, UrgentActivity.class);
			startActivity(intent2);
			break;
		case R.id.logoutBtn:
			logout();
			break;
		}
	}
		
	/**
	 * Sends the logout request. The local session changes only after the server answers with
	 * status 1.
	 */
	private void logout() {
		String url = ToolUtil.generateURL(Constants.ADDR_applogout);
		Map<String, String> param = new HashMap<String, String>();
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.optInt("status");
							if (status == 1) {
								// The flag is cleared only after the server confirms. After a
								// failure status, an exception or a network error, the user stays
								// logged in locally.
								PreferenceHelper.setLogin(false);
								// NEW_TASK together with CLEAR_TASK discards every activity in the
								// current task, this one included. Back from the login screen
								// therefore cannot return here, and no explicit finish is needed.
								Intent intent = new Intent(SettingActivity.this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else {
								PreferenceHelper.toast("退出失败");
							}
						} catch (Exception e) {
							// A reply that makes the handler throw is reported the same way as a
							// server fault, and the session stays as it was.
							PreferenceHelper.toast("服务器错误");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure leaves the login flag and the current screen
						// untouched.
						PreferenceHelper.toast("网络错误");
					}
				});
		MyVolley.addRequest(request);
	}
}
