/*
 * Shows the amount to pay, lets the user pick one of three payment channels, asks the server for a
 * charge and hands it to the Pingpp SDK. When the SDK reports success, it asks the server to
 * update and return the order, then opens AssessActivity. onCreate reads the "quan" coupon and
 * "money" extras and starts an IP lookup whose reply fills ip asynchronously. pay() sends channel,
 * amount, order ids, ip and coupon; a status-1 reply launches Pingpp, whose result comes back
 * through onActivityResult under Pingpp.REQUEST_CODE_PAYMENT. A "success" result there calls
 * getPo, which builds a Po from the reply and passes it to the next screen.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pingplusplus.android.Pingpp;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Po;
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
public class PayConfirmActivity extends Activity implements View.OnClickListener {
	/**
	 * Channel codes sent as the "channel" parameter; selectChannel stores exactly one of them in
	 * channel.
	 */
	private static final String CHANNEL_WECHAT = "wx";
	private static final String CHANNEL_ALIPAY = "alipay";
	private static final String CHANNEL_UPACP = "upacp";

	private TextView moneyTxt;
	private TextView wxCheckTxt;
	private TextView zfbCheckTxt;
	private TextView ylCheckTxt;
	private LinearLayout wxLayout;
	private LinearLayout zfbLayout;
	private LinearLayout ylLayout;
	private Button payBtn;

	private ProgressDialog progressDialog;

	/**
	 * Comes from the "money" extra, 0 when the extra is absent; it is shown formatted and sent to
	 * the server in fen by pay.
	 */
	private double money = 0.0;
	/**
	 * Stays empty only until initView preselects WeChat, so pay always sends one of the three
	 * codes.
	 */
	private String channel = "";
	/**
	 * Filled by the getIp reply; until that arrives, or if it fails, pay sends an empty clientIp.
	 */
	private String ip = "";

	/**
	 * Null when the caller passed no "quan" extra; pay then sends an empty accountCouponId and
	 * getPo leaves the coupon field out.
	 */
	private Quan quan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payconfirm);
		// initView must run first so moneyTxt exists before the amount is written into it.
		initView();

		quan = (Quan) getIntent().getSerializableExtra("quan");
		money = getIntent().getDoubleExtra("money", 0);
		moneyTxt.setText(ToolUtil.formatMoney(money));
		getIp();
	}

	private void initView() {
		moneyTxt = (TextView) findViewById(R.id.moneyTxt);
		wxCheckTxt = (TextView) findViewById(R.id.wxCheckTxt);
		zfbCheckTxt = (TextView) findViewById(R.id.zfbCheckTxt);
		ylCheckTxt = (TextView) findViewById(R.id.ylCheckTxt);
		ToolUtil.setFont(this, wxCheckTxt);
		ToolUtil.setFont(this, zfbCheckTxt);
		ToolUtil.setFont(this, ylCheckTxt);

		wxLayout = (LinearLayout) findViewById(R.id.wxLayout);
		zfbLayout = (LinearLayout) findViewById(R.id.zfbLayout);
		ylLayout = (LinearLayout) findViewById(R.id.ylLayout);
		wxLayout.setOnClickListener(this);
		zfbLayout.setOnClickListener(this);
		ylLayout.setOnClickListener(this);

		payBtn = (Button) findViewById(R.id.payBtn);
		payBtn.setOnClickListener(this);

		// 默认选中微信
		selectChannel(R.id.wxLayout);
	}

	/**
	 * Called only for touches that no child view consumes, and such a touch closes the screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	/**
	 * Shows the check mark of the chosen row, hides the other two and records the matching channel
	 * code; an unknown id changes nothing.
	 */
	private void selectChannel(int id) {
		switch (id) {
		case R.id.wxLayout:
			wxCheckTxt.setVisibility(View.VISIBLE);
			zfbCheckTxt.setVisibility(View.GONE);
			ylCheckTxt.setVisibility(View.GONE);

			channel = CHANNEL_WECHAT;
			break;
		case R.id.zfbLayout:
			wxCheckTxt.setVisibility(View.GONE);
			zfbCheckTxt.setVisibility(View.VISIBLE);
			ylCheckTxt.setVisibility(View.GONE);

			channel = CHANNEL_ALIPAY;
			break;
		case R.id.ylLayout:
			wxCheckTxt.setVisibility(View.GONE);
			zfbCheckTxt.setVisibility(View.GONE);
			ylCheckTxt.setVisibility(View.VISIBLE);

			channel = CHANNEL_UPACP;
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.payBtn:
			pay();// 支付
			break;
		case R.id.wxLayout:
			selectChannel(R.id.wxLayout);
			break;
		case R.id.zfbLayout:
			selectChannel(R.id.zfbLayout);
			break;
		case R.id.ylLayout:
			selectChannel(R.id.ylLayout);
			break;
		default:
			break;
		}
	}

	private void getIp() {
		// The whole response body is taken as the client IP; on error only the message is printed
		// and ip keeps its previous value.
		StringRequest stringRequest = new StringRequest(Constants.ADDR_getIp, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				ip = response;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println(error.getMessage());
			}
		});
		MyVolley.addHttpRequest(stringRequest);
	}

	private void pay() {
		String url = ToolUtil.generateURL(Constants.ADDR_pay);
		Map<String, String> param = new HashMap<String, String>();
		param.put("channel", channel);
		// The server expects fen, so 12.5 becomes "1250". Rounded, since a product such as
		// 115.14 * 100 lands just below the whole fen.
		param.put("amount", "" + Math.round(money * 100));// 转换成分
		param.put("poNo", PreferenceHelper.getPoNo());
		param.put("clientIp", ip);
		param.put("poId", PreferenceHelper.getPoId());
		// A null coupon is sent as an empty id rather than being omitted.
		if (quan != null) {
			param.put("accountCouponId", quan.getId());// 优惠券id
		} else {
			param.put("accountCouponId", "");
		}

		// Indeterminate and cancelable, so the user can dismiss it while the request is still
		// running.
		progressDialog = ProgressDialog.show(PayConfirmActivity.this, "", "请求中", true, true);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (progressDialog.isShowing() && progressDialog != null) {
					progressDialog.dismiss();
				}
				try {
					// On status 1, "data" holds the charge string; Pingpp opens its payment UI and
					// reports back through onActivityResult.
					if (response.optInt("status") == 1) {
						String dataString = response.optString("data");
						Pingpp.createPayment(PayConfirmActivity.this, dataString);
					} else {
						String msg = response.optString("message");
						PreferenceHelper.toast(msg);
					}
				} catch (Exception e) {
					PreferenceHelper.toast("服务器错误");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				if (progressDialog.isShowing() && progressDialog != null) {
					progressDialog.dismiss();
				}
				PreferenceHelper.toast("网络错误");
			}
		});
		MyVolley.addRequest(request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Pingpp request with RESULT_OK is handled; any "pay_result" other than "success"
		// leaves the screen unchanged.
		if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				// 处理返回值：成功时会收到 success
				if ("success".equals(result)) {
					// 更新支付状态
					getPo();
				} else {
					String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
					String extraMsg = data.getExtras().getString("extra_msg"); // 错误信息
				}
			}
		}
	}

	// 获取订单信息
	private void getPo() {
		// Sends the order number, plus the coupon as an indexed form field when one was used, to
		// have the order status updated and the order returned.
		String url = ToolUtil.generateURL(Constants.ADDR_updatePoStatusFindPoByPoNo);
		Map<String, String> param = new HashMap<String, String>();
		param.put("poNo", PreferenceHelper.getPoNo());
		if (quan != null) {
			param.put("poAccountCoupon[0].accountCouponId", quan.getId());
		}
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.optInt("status") == 1) {
						JSONObject data = response.optJSONObject("data");

						// Copies the reply into a Po; optString yields an empty string for any
						// missing key, so absent fields become "" rather than null.
						Po po = new Po();
						po.setPoId(data.optString("id"));
						po.setDriverId(data.optString("driverId"));
						po.setContact(data.optString("contact"));
						po.setContactMobile(data.optString("contactMobile"));
						po.setPoNo(data.optString("poNo"));
						po.setDeparture(data.optString("departure"));
						po.setDestination(data.optString("destination"));
						po.setActualPrice(data.optString("actualPrice"));
						po.setReturnDestination(data.optString("returnDestination"));
						po.setStatus(data.optString("status"));
						po.setPoTime(data.optString("poTime"));

						// 跳转评论页
						Intent intent = new Intent(PayConfirmActivity.this, AssessActivity.class);
						intent.putExtra("po", po);
						// Passed so AssessActivity knows where to go after the review; the value's
						// meaning lies in that activity.
						intent.putExtra("next", "toMain");
						startActivity(intent);
					} else {
						PreferenceHelper.toast("请求失败");
					}

				} catch (Exception e) {
					PreferenceHelper.toast("服务器错误");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				PreferenceHelper.toast("网络错误");
			}
		});
		MyVolley.addRequest(request);
	}
}
