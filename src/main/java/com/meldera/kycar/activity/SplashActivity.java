/*
 * Launch screen that fades in a background image while two requests run. One fetches a random
 * advertisement and, if it finds one, loads its picture into the same ImageView. The other fetches
 * the account's order status and stores it in preferences. Navigation waits for both the fade to
 * end and the status request to finish, in either order: whichever finishes second calls goNext,
 * coordinated through two static flags. The advertisement request never affects navigation.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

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

public class SplashActivity extends Activity {

	private ImageView bgImg;
	
	/**
	 * These are static, so they outlive an instance. onCreate resets both before starting the
	 * animation and the requests, so values left from an earlier launch cannot trigger navigation
	 * early.
	 */
	private static boolean getStatus = false;
	private static boolean animationEnd = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_splash);
		
		getStatus = false;
		animationEnd = false;
		initView();
		
		getPoStatus();
		
		getBigAd();
	}

	private void initView() {
		bgImg = (ImageView)findViewById(R.id.bgImg);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
		bgImg.startAnimation(animation);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// If the status request already finished, navigation happens now. Otherwise the
				// end is recorded, and the status callback navigates when it completes.
				if (getStatus) {
					goNext();
				} else {
					animationEnd = true;
				}
			}
		});
	}
	
	private void goNext() {
		// Reads values that getPoStatus may have just written. A "400000" code there clears this
		// flag and sends the user to login.
		boolean login = PreferenceHelper.getLogin();
		if (login) {
			Intent intent;
			String poStatus = PreferenceHelper.getPoStatus();
			// Status "unfinished" or "WaitingPay" resumes at OrderActivity. Any other value,
			// including the empty string stored when no data came back, goes to MainActivity.
			if ("unfinished".equals(poStatus) || "WaitingPay".equals(poStatus)) {
				intent = new Intent(this, OrderActivity.class);
			} else {
				intent = new Intent(this, MainActivity.class);
			}

			startActivity(intent);

			finish();
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			
			finish();
		}
	}
	
	private void getBigAd() {
		// This address is used as is. Only the picture address below goes through
		// ToolUtil.generateURL.
		String url = Constants.ADDR_findRandomAdvertisement;
		PostJsonObjectRequest request = new PostJsonObjectRequest(false, url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.optInt("status");
							if (status == 1) {
								JSONObject data = response.optJSONObject("data");
								if (data != null) {
									String id = data.optString("id");
									String url = ToolUtil.generateURL(Constants.ADDR_findPic);
									// The ad id is appended with a leading "&" after whatever
									// generateURL returns. For example, id 7 adds "&id=7".
									url += ("&id=" + id);
									
									// Replaces the image in the view that is fading in. Failures
									// in this request are ignored, so the layout's own image
									// stays.
									MyVolley.getLocalImage(url, bgImg);
								} 
							}
						} catch (Exception e) {
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				});
		MyVolley.addRequest(request);
	}
	
	private void getPoStatus() {
		String url = ToolUtil.generateURL(Constants.ADDR_getPoStatus);
		Map<String, String> param = new HashMap<String, String>();
		// The order status is looked up by the stored account id.
		param.put("id", PreferenceHelper.getAccountId());
		PostJsonObjectRequest request = new PostJsonObjectRequest(false, url, param,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.optInt("status");
							if (status == 1) {
								JSONObject data = response.optJSONObject("data");
								if (data != null) {
									String poStatus = data.optString("status");
									PreferenceHelper.setPoStatus(poStatus);
									// If "poNo" is absent, po is null and the next line throws.
									// Only the status is stored, and the catch lets navigation proceed.
									JSONObject po = data.optJSONObject("poNo");
									String poNo = po.optString("poNo");
									String poId = po.optString("id");

									PreferenceHelper.setPoId(poId);
									PreferenceHelper.setPoNo(poNo);
								} else {
									// Clears any status stored by an earlier launch, so goNext
									// goes to MainActivity.
									PreferenceHelper.setPoStatus("");
								}
							} else {
								// Only code "400000" with a status other than 1 clears the login
								// flag. Other failures keep the login flag and the stored status
								// as they were.
								String code = response.optString("code");
								if ("400000".equals(code)) {
									PreferenceHelper.setLogin(false);
								}
							}
						} catch (Exception e) {
						}

						// Runs after the try/catch, so a parsing failure still marks the request
						// done and lets navigation proceed.
						getStatus = true;
						if (animationEnd) {
							goNext();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error also counts as done, and goNext then uses the login and
						// status values already stored.
						getStatus = true;
						if (animationEnd) {
							goNext();
						}
					}
				});
		MyVolley.addRequest(request);
	}
	
}
