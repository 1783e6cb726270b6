package com.meldera.kycar.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.meldera.kycar.R;
import com.meldera.kycar.util.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static com.meldera.kycar.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

	@Before
	public void setUp() {
		startServer();
	}

	/**
	 * Logs in and books as the booking fragments do (a round trip with flight and luggage service, or a
	 * drop-off), storing the order number as they do.
	 */
	static String reserve(boolean loop) throws Exception {
		login();
		String[] kv = {"peCategory", loop ? "loop-plane" : "send-plane", "customerId", PreferenceHelper.getCustomerId(),
				"estimatedHour", "1.5", "deviceType", "android", "poTime", "" + (System.currentTimeMillis() + 86400000L),
				"contact", "王芳", "contactMobile", "13912345678", "departure", "昆山市政府", "departureLat", "31.385",
				"departureLon", "120.981", "destination", "上海虹桥国际机场", "destinationLat", "31.197875",
				"destinationLon", "121.336319", "carCategory", "经济型", "lineSetupId", "line001", "estimatedMile", "52.3",
				"estimatedPrice", loop ? "330.0" : "180.0", "packagePrice", loop ? "320" : "180",
				"flight.flightNo", loop ? "MU5137" : "", "flight.flightTime", loop ? "1767225600000" : "0"};
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		if (loop) {
			p.put("returnDestination", "昆山火车站");
			p.put("returnLat", "31.404");
			p.put("returnLon", "120.952");
			p.put("paymentDetailList[0].item", "行李搬运");
			p.put("paymentDetailList[0].price", "10.0");
		}
		String poNo = new JSONObject(call("/reservePo", p)).getJSONObject("data").getJSONObject("poNo").getString("poNo");
		PreferenceHelper.setPoNo(poNo);
		PreferenceHelper.setPoStatus("unfinished");
		return poNo;
	}

	/** A text of the order screen itself (the side menu has views of the same ids). */
	private static String t(OrderActivity order, int id) {
		return ((TextView) order.findViewById(R.id.mPullRefreshScrollView).findViewById(id)).getText().toString();
	}

	/** A finger pulling the view down from its top. */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 900; y += 50) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 950, MotionEvent.ACTION_UP, 100, 900, 0));
	}

	@Test
	public void currentOrder() throws Exception {
		String poNo = reserve(true);
		final OrderActivity order = launch(OrderActivity.class, new Intent());
		idleUntil(() -> "等待派车".equals(t(order, R.id.statusTxt)));
		assertEquals("王芳", t(order, R.id.nameTxt));
		assertEquals("昆山火车站", t(order, R.id.returnTxt));
		assertEquals(View.VISIBLE, order.findViewById(R.id.returnLayout).getVisibility());
		assertEquals("机场地址", t(order, R.id.endLableTxt));
		assertEquals("MU5137 | 2026-01-01", t(order, R.id.planeTxt));
		assertEquals("行李搬运", t(order, R.id.serviceTxt));
		assertEquals("", t(order, R.id.driverTxt));

		// Dispatched: the refresh broadcast shows driver and car while the screen is up.
		call("/stub/dispatch?poNo=" + poNo, null);
		order.sendBroadcast(new Intent(OrderActivity.ACTION_NAME));
		idleUntil(() -> "已派车".equals(t(order, R.id.statusTxt)));
		assertEquals("苏E·K1024", t(order, R.id.licenceTxt));
		String virtual = t(order, R.id.driverPhoneTxt);
		assertTrue(virtual.startsWith("170"));

		call("/stub/finish?poNo=" + poNo, null);
		pull(order.findViewById(R.id.mPullRefreshScrollView));
		idleUntil(() -> "待支付".equals(t(order, R.id.statusTxt)));

		order.findViewById(R.id.telTxt).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog phones = ShadowDialog.getLatestDialog();
		assertEquals("051257001000", ((TextView) phones.findViewById(R.id.tel2Txt)).getText().toString());
		phones.findViewById(R.id.tel1Txt).performClick();
		assertEquals("tel:" + virtual, nextStarted(order).getDataString());
		assertFalse(phones.isShowing());

		// Route through the order's three points.
		order.findViewById(R.id.routeLayout).performClick();
		final RoutePlanActivity route = launch(RoutePlanActivity.class, nextStarted(order));
		idleUntil(() -> text(route, R.id.durationTxt).contains("分钟"));
		assertTrue(Double.parseDouble(text(route, R.id.distanceTxt)) > 60);

		// Back first closes the open menu, then asks for a second press.
		final View menu = order.findViewById(R.id.menu_frame);
		order.findViewById(R.id.menuTxt).performClick();
		idleUntil(() -> menu.isShown());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		order.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		idleUntil(() -> !menu.isShown());
		assertFalse(ShadowToast.showedToast("再按一次退出程序"));
		order.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		waitToast("再按一次退出程序");
		assertFalse(order.isFinishing());
	}

	private static OrderActivity cancel(boolean confirm) {
		OrderActivity order = launch(OrderActivity.class, new Intent());
		order.findViewById(R.id.cancleBtn).performClick();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("要取消订单吗?", ((TextView) alert.findViewById(R.id.alertMsgTxt)).getText().toString());
		alert.findViewById(confirm ? R.id.alertRightBtn : R.id.alertLeftBtn).performClick();
		assertFalse(alert.isShowing());
		return order;
	}

	@Test
	public void cancelFreeBeforeDispatchWithFeeAfter() throws Exception {
		String poNo = reserve(false);
		OrderActivity order = cancel(false);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertNull(shadowOf(order).getNextStartedActivity());
		assertTrue(call("/findPoByPoNo?poNo=" + poNo, null).contains("dispatch-waiting"));
		order = cancel(true);
		assertEquals(MainActivity.class.getName(), nextStarted(order).getComponent().getClassName());
		assertTrue(order.isFinishing());

		// Once dispatched, the cancel fee (30) is to be paid, without a coupon.
		poNo = reserve(false);
		call("/stub/dispatch?poNo=" + poNo, null);
		Intent pay = nextStarted(cancel(true));
		assertTrue(pay.getBooleanExtra("cancel", false));
		final PayActivity payActivity = launch(PayActivity.class, pay);
		idleUntil(() -> "￥30.00元".equals(text(payActivity, R.id.actualTxt)));
		assertEquals(View.GONE, payActivity.findViewById(R.id.quanLayout).getVisibility());
	}
}
