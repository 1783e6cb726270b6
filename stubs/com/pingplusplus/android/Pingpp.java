// Stand-in for the Ping++ SDK (com.pingplusplus.android.Pingpp): no billing. createPayment starts the
// stand-in's PaymentActivity for result with REQUEST_CODE_PAYMENT; it always answers unpaid ("fail").
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {

	public static final int REQUEST_CODE_PAYMENT = 1;

	public static void createPayment(Activity activity, String data) {
		Intent intent = new Intent(activity, PaymentActivity.class);
		intent.putExtra(PaymentActivity.EXTRA_CHARGE, data);
		activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}
}
