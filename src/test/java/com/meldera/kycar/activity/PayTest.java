/*
 * Follows payment from a finished trip. The path runs OrderActivity to PayActivity, the coupon
 * picker, PayConfirmActivity and the Ping++ PaymentActivity, then the rating in AssessActivity. It
 * also covers WeChat's result screen and rating from the order's details. Each screen's outgoing
 * intent is taken with nextStarted and passed to the next launch, and results are handed back with
 * receiveResult, so the test plays both ends of every for-result step. Server-side order state is
 * read through poStatus.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.meldera.kycar.R;
import com.meldera.kycar.entity.Po;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;
import com.meldera.kycar.wxapi.WXPayEntryActivity;
import com.pingplusplus.android.PaymentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static com.meldera.kycar.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

	@Before
	public void setUp() {
		startServer();
		login();
	}

	private static String poStatus(String poNo) throws Exception {
		// Reads data.status from the findPoByPoNo answer; org.json throws JSONException if either
		// key is missing.
		return new JSONObject(call("/findPoByPoNo", Collections.singletonMap("poNo", poNo))).getJSONObject("data").getString("status");
	}

	@Test
	public void payWithCouponThroughPingpp() throws Exception {
		String poNo = reserve(false);
		PreferenceHelper.setPoNo(poNo);
		call("/stub/dispatch?poNo=" + poNo, null);
		OrderActivity order = launch(OrderActivity.class, new Intent());
		order.findViewById(R.id.payBtn).performClick();
		// Before the trip ends, paying is refused with a toast and nothing is started.
		waitToast("请等待行程结束");
		assertNull(shadowOf(order).getNextStartedActivity());

		// Traced total: 100.14 drive fee + 20 tolls + 10 parking + 5 other = 135.14, shown as the
		// amount due; the tolls alone show in roadTxt.
		call("/stub/finish?poNo=" + poNo + "&driveFee=100.14&tolls=20&parking=10&other=5", null);
		order.findViewById(R.id.payBtn).performClick();
		PayActivity pay = launch(PayActivity.class, nextStarted(order));
		idleUntil(() -> "￥135.14元".equals(text(pay, R.id.actualTxt)));
		assertEquals("￥20.00元", text(pay, R.id.roadTxt));

		// The welcome coupon (20) lowers the amount due, to one whose fen are not exact in binary.
		pay.findViewById(R.id.quanLayout).performClick();
		Intent quanIntent = nextStarted(pay);
		KeyongquanActivity quans = launch(KeyongquanActivity.class, quanIntent);
		ListView list = (ListView) quans.findViewById(R.id.listView);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		// Hands the picker's result intent back to PayActivity through its activity result, since
		// the two screens are not on a real stack here.
		shadowOf(pay).receiveResult(quanIntent, Activity.RESULT_OK, shadowOf(quans).getResultIntent());
		assertEquals("￥20.00元", text(pay, R.id.quanTxt));
		// 135.14 minus the 20 coupon gives 115.14.
		assertEquals("￥115.14元", text(pay, R.id.actualTxt));

		pay.findViewById(R.id.payBtn).performClick();
		Intent confirmIntent = nextStarted(pay);
		// A 0.001 delta compares the double amount without requiring exact binary equality.
		assertEquals(115.14, confirmIntent.getDoubleExtra("money", 0), 0.001);
		List<String> answered = answered();
		PayConfirmActivity confirm = launch(PayConfirmActivity.class, confirmIntent);
		// The client IP comes from the IP-echo stand-in before the payment goes out.
		idleUntil(() -> answered.contains(Constants.ADDR_getIp));
		// The confirm screen shows the amount it was passed.
		assertEquals("115.14", text(confirm, R.id.moneyTxt));
		confirm.findViewById(R.id.ylLayout).performClick();
		// Two channels are picked in turn, and only the last one's check mark may stay visible.
		confirm.findViewById(R.id.zfbLayout).performClick();
		assertEquals(View.GONE, confirm.findViewById(R.id.wxCheckTxt).getVisibility());
		assertEquals(View.GONE, confirm.findViewById(R.id.ylCheckTxt).getVisibility());
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.zfbCheckTxt).getVisibility());

		// The charge goes to the Ping++ stand-in, which answers unpaid: nothing happens.
		confirm.findViewById(R.id.payBtn).performClick();
		Intent paymentIntent = nextStarted(confirm);
		JSONObject charge = new JSONObject(paymentIntent.getStringExtra(PaymentActivity.EXTRA_CHARGE));
		// The charge amount is in fen: 115.14 yuan is 11514, so the double must be turned into a
		// whole number without losing a fen.
		assertEquals(11514, charge.getInt("amount"));
		assertEquals("alipay", charge.getString("channel"));
		// The client IP is the one the getIp request returned.
		assertEquals("127.0.0.1", charge.getString("client_ip"));
		PaymentActivity payment = launch(PaymentActivity.class, paymentIntent);
		// A result with no success pay_result starts nothing, and the order stays pay-waiting on
		// the server.
		shadowOf(confirm).receiveResult(paymentIntent, Activity.RESULT_OK, shadowOf(payment).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(confirm).getNextStartedActivity());
		assertEquals("pay-waiting", poStatus(poNo));

		// Ping++ reports success: the order is marked paid and the rating opens, then the main screen.
		shadowOf(confirm).receiveResult(paymentIntent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		Intent assessIntent = nextStarted(confirm);
		// "toMain" tells the rating screen to go on to the main screen after it closes.
		assertEquals("toMain", assessIntent.getStringExtra("next"));
		assertEquals("115.14", ((Po) assessIntent.getSerializableExtra("po")).getActualPrice());
		AssessActivity assess = launch(AssessActivity.class, assessIntent);
		assertEquals(View.GONE, assess.findViewById(R.id.returnLayout).getVisibility());
		assess.findViewById(R.id.noassessTxt).performClick();
		Intent main = nextStarted(assess);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The main screen replaces the whole task, and its flags are compared exactly.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
		assertEquals("payoff", poStatus(poNo));
	}

	private static WXPayEntryActivity wx(int errCode) {
		// Launches the WeChat result screen with the error code under the key the WeChat SDK uses:
		// 0 success, -1 failure, -2 cancelled by the user.
		return launch(WXPayEntryActivity.class, new Intent().putExtra("_wxapi_baseresp_errcode", errCode));
	}

	@Test
	public void wechatResultPollsUntilPaid() {
		assertTrue(wx(-2).isFinishing());
		waitToast("取消支付");
		assertTrue(wx(-1).isFinishing());
		waitToast("支付失败");

		String poNo = reserve(false);
		PreferenceHelper.setPoNo(poNo);
		finishTrip(poNo, "");
		// Earlier toasts are cleared so that the success toast checked below can only come from
		// this run.
		ShadowToast.reset();
		List<String> answered = answered();
		WXPayEntryActivity wx = wx(0);
		// Polls every 2 s; an answer "unpaid" changes nothing.
		idleUntil(() -> answered.contains(ToolUtil.generateURL(Constants.ADDR_findPoByPoNo)));
		assertNull(shadowOf(wx).getNextStartedActivity());
		// The order is marked paid on the server, so the next poll opens AssessActivity.
		call("/updatePoStatusFindPoByPoNo", Collections.singletonMap("poNo", poNo));
		Intent assess = nextStarted(wx);
		assertEquals(AssessActivity.class.getName(), assess.getComponent().getClassName());
		assertEquals("toMain", assess.getStringExtra("next"));
		assertTrue(ShadowToast.showedToast("支付成功"));
		// Polling stops once the order is paid: no second round opens AssessActivity again.
		long until = System.currentTimeMillis() + 3000;
		// peek leaves the intent in place, so the check after the wait still sees anything that
		// was started.
		idleUntil(() -> shadowOf(wx).peekNextStartedActivity() != null || System.currentTimeMillis() > until);
		assertNull(shadowOf(wx).peekNextStartedActivity());
	}

	@Test
	public void rateFromOrderDetail() {
		String poNo = reserve(true);
		finishTrip(poNo, "");
		// The order is paid before its details open, so they offer rating.
		call("/updatePoStatusFindPoByPoNo", Collections.singletonMap("poNo", poNo));
		OrderDetailActivity detail = launch(OrderDetailActivity.class, new Intent().putExtra("poNo", poNo));
		idleUntil(() -> detail.findViewById(R.id.assessBtn).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.assessBtn).performClick();
		AssessActivity assess = launch(AssessActivity.class, nextStarted(detail));
		assertEquals("王芳", text(assess, R.id.nameTxt));
		assertEquals("上海虹桥国际机场", text(assess, R.id.endTxt));
		assertEquals("昆山火车站", text(assess, R.id.returnTxt));
		assertEquals(View.VISIBLE, assess.findViewById(R.id.returnLayout).getVisibility());

		// A complaint dials the hotline the back end gives.
		assess.findViewById(R.id.complaintTxt).performClick();
		assertEquals("tel:051257002000", nextStarted(assess).getDataString());

		// Each rating bar shows its five stars whole on the default 320 dp screen.
		for (int id : new int[] {R.id.ontimeBar, R.id.attitudeBar, R.id.tidyBar}) {
			RatingBar bar = (RatingBar) assess.findViewById(id);
			// The bar must be at least as wide as its star count times one star drawable's
			// intrinsic width, so no star is cut off.
			assertTrue(bar.getWidth() >= bar.getNumStars() * bar.getProgressDrawable().getIntrinsicWidth());
		}
		((RatingBar) assess.findViewById(R.id.ontimeBar)).setRating(3);
		((RatingBar) assess.findViewById(R.id.tidyBar)).setRating(4);
		// Only two bars are rated; the attitude bar keeps its default value.
		assess.findViewById(R.id.assessBtn).performClick();
		waitToast("评价成功");
		// Opened from the order's details: it only goes back.
		assertTrue(assess.isFinishing());
		assertNull(shadowOf(assess).getNextStartedActivity());
		// Rated, the order's details no longer offer it.
		OrderDetailActivity again = launch(OrderDetailActivity.class, new Intent().putExtra("poNo", poNo));
		// The wait for actualTxt makes sure the details have loaded, so the hidden button reflects
		// the rated order rather than the state before loading.
		idleUntil(() -> text(again, R.id.actualTxt).length() > 0);
		assertEquals(View.GONE, again.findViewById(R.id.assessBtn).getVisibility());
	}
}
