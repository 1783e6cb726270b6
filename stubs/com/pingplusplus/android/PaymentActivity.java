// Stand-in for the Ping++ SDK's payment screen (com.pingplusplus.android.PaymentActivity): no billing.
// It shows one line of text and finishes after a moment with RESULT_OK and extras "pay_result" = "fail",
// "error_msg" and "extra_msg" (unpaid). It never answers "success".
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class PaymentActivity extends Activity {

	/** The charge the app passed to Pingpp.createPayment. */
	public static final String EXTRA_CHARGE = "charge";
	private static final String UNAVAILABLE = "支付服务不可用（替身）";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(UNAVAILABLE);
		text.setGravity(Gravity.CENTER);
		setContentView(text);

		// The charge extra is never read here, unlike the Ping++ SDK, which pays that charge.
		Intent result = new Intent();
		result.putExtra("pay_result", "fail");
		result.putExtra("error_msg", UNAVAILABLE);
		result.putExtra("extra_msg", "");
		setResult(RESULT_OK, result);
		text.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1500);
	}
}
