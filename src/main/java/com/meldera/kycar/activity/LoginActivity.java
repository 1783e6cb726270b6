/*
 * Logs a customer in with a phone number and an SMS code, then sends them on to the order screen
 * or the main screen. sendMsg asks the server to text a code and runs a 60-second resend countdown
 * on pwdBtn through the main-thread handler. login posts the phone and code, then saves the token,
 * clock offset and ids in PreferenceHelper. It then calls getPoStatus, which sends the saved
 * account id, stores the current order's status and number, and picks the next activity from the
 * stored status.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldera.kycar.R;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.NetUtil;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;
import com.meldera.kycar.view.ClearEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录页
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private ClearEditText accountEdt;
	private ClearEditText pwdEdt;
	private Button loginBtn;
	private Button pwdBtn;
	/**
	 * Seconds left in the resend countdown, shared with the countdown Runnable; it is set back to
	 * 60 when the countdown ends, so the next send starts from the top.
	 */
	private int time = 60;
	/**
	 * Created together with the activity on the main thread, so Runnables posted here run on the
	 * UI thread and can update pwdBtn.
	 */
	private Handler handler = new Handler();
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}
	
	private void initView(){
        accountEdt = (ClearEditText) findViewById(R.id.accountEdt);
        pwdEdt = (ClearEditText) findViewById(R.id.pwdEdt);
        loginBtn = (Button) findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(this);
        pwdBtn = (Button) findViewById(R.id.pwdBtn);
        pwdBtn.setOnClickListener(this);
        
        // Prefills the phone number saved by the last successful login.
        accountEdt.setText(PreferenceHelper.getUsername());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pwdBtn:
			sendMsg();
			break;
		case R.id.loginBtn:
			login();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 发送手机验证码
	 */
	private void sendMsg(){
		String phone = accountEdt.getText().toString().trim();
		if("".equals(phone)){
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}else if(!ToolUtil.phoneValidation(phone)){
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		}else{
			// The send-code and login addresses are used as given, while the order-status request
			// goes through ToolUtil.generateURL.
			String url = Constants.ADDR_sendMessage;
			Map<String, String> params = new HashMap<String, String>();
			params.put("phoneNumber", phone);
			PostJsonObjectRequest request = new PostJsonObjectRequest(url, params,
					new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try{
						int status = response.optInt("status");
						if(status==1){
							PreferenceHelper.toast("验证码已发送");
							// Disabled since the request went out, and for the whole countdown, so a
							// code cannot be requested twice.
							// 客户端发起倒计时
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Trace: the first run shows 60 and leaves time at 59, and
									// each later run, one second apart, shows one less. The run
									// that shows 0 drops time to -1, so the text resets and the
									// button is enabled again about 60 seconds after the code was
									// sent.
									pwdBtn.setText(time + "重新发送");
									time--;
									if(time>=0){
										handler.postDelayed(this, 1000);
									}else{
										time = 60;
										pwdBtn.setEnabled(true);
										pwdBtn.setText("获取验证码");
									}
								}
							});
						}else{
							// Every failure path enables the button again at once, so the user can
							// retry straight away.
							pwdBtn.setEnabled(true);
							PreferenceHelper.toast("请求失败");
						}
					}catch(Exception e){
						pwdBtn.setEnabled(true);
						PreferenceHelper.toast("服务器错误");
					}
				}}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					pwdBtn.setEnabled(true);
					PreferenceHelper.toast("网络错误");
				}
			});
			pwdBtn.setEnabled(false);
			MyVolley.addRequest(request);
		}
	}
	
	/**
	 * 获取订单状态
	 */
	private void getPoStatus(){
		String url = ToolUtil.generateURL(Constants.ADDR_getPoStatus);
		Map<String, String> param = new HashMap<String, String>();
		// Sends the account id that login saved just before calling this method.
		param.put("id", PreferenceHelper.getAccountId());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try{
					int status = response.optInt("status");
					if(status==1){
						JSONObject data = response.optJSONObject("data");
						if(data!=null){
							String poStatus = data.optString("status");
							// The status is stored first. If "poNo" is missing, the exception skips
							// only the order's id and number, and this status decides the next screen.
							PreferenceHelper.setPoStatus(poStatus);
							JSONObject po = data.optJSONObject("poNo");
							String poId = po.optString("id");
							PreferenceHelper.setPoId(poId);
							String poNo = po.optString("poNo");
							PreferenceHelper.setPoNo(poNo);
						}else{
							// With no current order, the number and status are cleared, so the
							// choice below opens MainActivity; the stored order id is left as it
							// was.
							PreferenceHelper.setPoNo("");
							PreferenceHelper.setPoStatus("");
						}
					}
				}catch(Exception e){
				}
				
				// The route comes from the saved status, not the response, so when status is not 1
				// the value stored earlier decides where the user goes.
				String poStatus = PreferenceHelper.getPoStatus();
				Intent intent = null;
				// 如果有未完成订单,跳转到OrderActivity
				if("unfinished".equals(poStatus) || "WaitingPay".equals(poStatus)){
					intent = new Intent(LoginActivity.this,OrderActivity.class);
				}else{
					intent = new Intent(LoginActivity.this,MainActivity.class);
				}
				startActivity(intent);
				finish();
			}}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A network failure only shows a toast: the user stays on the login screen,
					// already marked as logged in, and must tap login again to retry.
					PreferenceHelper.toast("网络错误");
				}});
		MyVolley.addRequest(request);
		
	}
	
	private void login(){
		final String username = accountEdt.getText().toString().trim();
		if("".equals(username)){
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}else if(!ToolUtil.phoneValidation(username)){
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		}else{
			String pwd = pwdEdt.getText().toString().trim();
			if("".equals(pwd)){
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			}else if (!NetUtil.isConnected(this)){
				Toast.makeText(this, "无网络连接", Toast.LENGTH_SHORT).show();
			}else{
				Map<String, String> params = new HashMap<String, String>();
				params.put("phoneNumber", username);
				params.put("code", pwd);
				
				String url = Constants.ADDR_applogin;
				progressDialog = ProgressDialog.show(this, "", "登录中", true,true);
				PostJsonObjectRequest request = new PostJsonObjectRequest(url, params,
						new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The dialog is closed as soon as the login reply arrives, so the
						// order-status lookup that follows runs without it.
						if(progressDialog.isShowing() && progressDialog!=null){
							progressDialog.dismiss();
						}
						try{
							int status = response.optInt("status");
							if(status==1){
								// 获取token，计算需要延时的毫秒数
								JSONObject data = response.optJSONObject("data");
								String token = data.optString("token");
								long systemTimestamp = data.optLong("systemTimestamp");
								long localTimestamp = System.currentTimeMillis();
								// Server clock minus device clock in milliseconds: a server time
								// of 1,000,500 against a local time of 1,000,000 stores 500,
								// meaning the server is half a second ahead; a negative value
								// means the device is ahead.
								long delay = systemTimestamp - localTimestamp;
								
								// 获取用户ID
								JSONObject account = data.optJSONObject("account");
								// If account or customer is missing, the null access throws before
								// anything is saved, so a partial reply never sets the login flag
								// and the catch shows the server-error toast.
								String accountId = account.optString("id");
								// 获取客户ID
								JSONObject customer = data.optJSONObject("customer");
								String customerId = customer.optString("id");
								// 保存登录信息
								PreferenceHelper.setLogin(true);
								PreferenceHelper.setUsername(username);
								PreferenceHelper.setAccountId(accountId);
								PreferenceHelper.setCustomerId(customerId);
								PreferenceHelper.setToken(token);
								PreferenceHelper.setDelay(delay);
								getPoStatus();
							}else{
								// A rejected login shows the server's own message text.
								Toast.makeText(LoginActivity.this, response.optString("message"), Toast.LENGTH_SHORT).show();
							}
						}catch(Exception e){
							Toast.makeText(LoginActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
						}
					}}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if(progressDialog.isShowing() && progressDialog!=null){
								progressDialog.dismiss();
							}
							Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
						}});
				MyVolley.addRequest(request);
			}
		}
	}
}
