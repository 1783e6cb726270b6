/*
 * Receives the payment result that the WeChat SDK sends to this activity and, on success, confirms
 * the order with the app's server before moving on. onCreate and onNewIntent pass each incoming
 * intent to the IWXAPI, which calls onResp back. Cancel and failure codes show a toast and close
 * the activity, while code 0 starts a background thread that calls getPo every two seconds. getPo
 * posts the saved order number through Volley, and its listeners set loading and payoff, the
 * static flags the thread reads to decide whether to query again or stop. A paid order is copied
 * into a Po and handed to AssessActivity.
 */
package com.meldera.kycar.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.meldera.kycar.R;
import com.meldera.kycar.activity.AssessActivity;
import com.meldera.kycar.entity.Po;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    /**
     * Static, so the flags are shared by every instance of this activity. payoff is reset before
     * each polling run. Volatile, as the main thread sets them and the polling thread reads them.
     */
    private static volatile boolean payoff = false;
    private static volatile boolean loading = false;
    private IWXAPI api;//微信api
    /**
     * Created on the main thread when a success code arrives, and dismissed either by getPo once
     * the order is paid or by the polling thread when it ends.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        // handleIntent needs this API object, and onNewIntent reuses it, so it is built here
        // before any intent is handled.
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls return this one rather than the
        // intent that first started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

        // Only responses of type 5 are handled, and only errCodes -2, -1 and 0 act. Any other type
        // or code shows nothing and leaves the activity open.
        if (resp.getType() == 5) {
            switch (resp.errCode) {
                case -2:
                    Toast.makeText(WXPayEntryActivity.this, "取消支付", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case -1:
                    Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 0:
                    // Reset because the flag is static and may still be true from an earlier
                    // payment in the same process, which would end the loop below at once.
                    payoff = false;
                    // Indeterminate and cancelable, so the user can close it while polling goes on
                    // in the background.
                    progressDialog = ProgressDialog.show(WXPayEntryActivity.this, "", "请求中", true, true);
                    // Poll the order status until it is paid or the attempts run out
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // At most 10 rounds of 2 s each, about 20 s in all. flag-- tests the
                            // value before decrementing, so the rounds see 10 down to 1 and the
                            // test fails at 0.
                            int flag = 10;
                            while (!payoff && flag-- > 0) {
                                try {
                                    // Sleeping first means the first query goes out 2 s after the
                                    // success callback.
                                    Thread.sleep(2000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Skips this round while the previous request is still in flight,
                                // so at most one status query runs at a time, and once it found the
                                // order paid.
                                if (!loading && !payoff) {
                                    getPo();
                                }
                            }
                            if (progressDialog.isShowing() && progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (!payoff)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                    }).start();
                    break;
            }
        }

    }

    /**
     * Asks the server for the order whose number is saved in preferences and, if it is paid, stops
     * the polling and opens AssessActivity with it.
     */
    private void getPo() {
        final String url = ToolUtil.generateURL(Constants.ADDR_findPoByPoNo);
        final Map<String, String> param = new HashMap<>();
        param.put("poNo", PreferenceHelper.getPoNo());
        final PostJsonObjectRequest request = new PostJsonObjectRequest(
                url,
                param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared first, so the next polling round can send a new query whatever
                        // this response holds, even if parsing below throws.
                        loading = false;
                        try {
                            int status = response.optInt("status");
                            // Any other status counts as a failed request, and polling goes on
                            // because payoff stays false.
                            if (status == 1) {
                                final JSONObject data = response.optJSONObject("data");
                                // Both payoff and commented count as paid, so an order that has
                                // already been reviewed also ends the polling. Any other order
                                // status lets the next round ask again.
                                if ("payoff".equals(data.optString("status")) || "commented".equals(data.optString("status"))) {
                                    payoff = true;
                                    if (progressDialog.isShowing() && progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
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

                                    Intent it = new Intent(WXPayEntryActivity.this, AssessActivity.class);
                                    it.putExtra("po", po);
                                    // Passes toMain as the next extra for AssessActivity to read.
                                    it.putExtra("next", "toMain");
                                    startActivity(it);
                                }
                            } else {
                                PreferenceHelper.toast("请求失败");
                            }
                        } catch (Exception e) {
                            // Reached when reading the response throws, for example when there is
                            // no data object. loading is already false, so polling continues.
                            PreferenceHelper.toast("服务器错误");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PreferenceHelper.toast("网络错误");
                        // Clearing loading lets the next round retry after a network error.
                        loading = false;
                    }
                }
        );
        // Set before the request is queued so the polling thread, which checks it each round, does
        // not send a second query while this one is pending.
        loading = true;
        MyVolley.addRequest(request);
    }
}
