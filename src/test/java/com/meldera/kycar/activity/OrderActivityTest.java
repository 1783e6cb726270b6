/*
 * Drives OrderActivity for a reserved order through its states, using stub endpoints that dispatch
 * and finish the trip. It checks the texts shown, the phone dialog, the route screen, Back
 * handling and cancelling with and without a fee. t() scopes lookups to the pull-to-refresh scroll
 * view, and cancel() opens and answers the cancel alert. Each test stores the order number in
 * PreferenceHelper first, because the screen is launched with an empty intent and reads it from
 * there.
 */
package com.meldera.kycar.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.meldera.kycar.R;
import com.meldera.kycar.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
		login();
	}

	/** A text of the order screen itself (the side menu has views of the same ids). */
	private static String t(OrderActivity order, int id) {
		// Searching inside mPullRefreshScrollView avoids matching the side menu's views that share
		// these ids.
		return ((TextView) order.findViewById(R.id.mPullRefreshScrollView).findViewById(id)).getText().toString();
	}

	@Test
	public void currentOrder() {
		// With true the order has a return stop, which is why returnLayout must be visible below.
		String poNo = reserve(true);
		PreferenceHelper.setPoNo(poNo);
		OrderActivity order = launch(OrderActivity.class, new Intent());
		idleUntil(() -> "等待派车".equals(t(order, R.id.statusTxt)));
		assertEquals("王芳", t(order, R.id.nameTxt));
		assertEquals("昆山火车站", t(order, R.id.returnTxt));
		assertEquals(View.VISIBLE, order.findViewById(R.id.returnLayout).getVisibility());
		assertEquals("机场地址", t(order, R.id.endLableTxt));
		assertEquals("MU5137 | 2026-01-01", t(order, R.id.planeTxt));
		assertEquals("行李搬运", t(order, R.id.serviceTxt));
		// Before dispatch there is no driver, so the driver text is empty.
		assertEquals("", t(order, R.id.driverTxt));

		// Dispatched: the refresh broadcast shows driver and car while the screen is up.
		call("/stub/dispatch?poNo=" + poNo, null);
		// The broadcast with ACTION_NAME makes the screen reload the order while it stays open.
		order.sendBroadcast(new Intent(OrderActivity.ACTION_NAME));
		idleUntil(() -> "已派车".equals(t(order, R.id.statusTxt)));
		assertEquals("苏E·K1024", t(order, R.id.licenceTxt));
		String virtual = t(order, R.id.driverPhoneTxt);
		// The shown driver number starts with 170; it is kept to check the dial intent below.
		assertTrue(virtual.startsWith("170"));

		call("/stub/finish?poNo=" + poNo, null);
		// Dragging 800 px down in the scroll view is the pull-to-refresh, the second way the
		// screen reloads.
		drag(order.findViewById(R.id.mPullRefreshScrollView), 100, 100, 100, 900);
		idleUntil(() -> "待支付".equals(t(order, R.id.statusTxt)));

		order.findViewById(R.id.telTxt).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog phones = ShadowDialog.getLatestDialog();
		assertEquals("051257001000", ((TextView) phones.findViewById(R.id.tel2Txt)).getText().toString());
		phones.findViewById(R.id.tel1Txt).performClick();
		// The first number in the dialog dials the driver's number shown on the screen, and
		// choosing it closes the dialog.
		assertEquals("tel:" + virtual, nextStarted(order).getDataString());
		assertFalse(phones.isShowing());

		// Route through the order's three points.
		order.findViewById(R.id.routeLayout).performClick();
		RoutePlanActivity route = launch(RoutePlanActivity.class, nextStarted(order));
		idleUntil(() -> text(route, R.id.durationTxt).contains("分钟"));
		// The distance text must parse as a number above 60.
		assertTrue(Double.parseDouble(text(route, R.id.distanceTxt)) > 60);

		// Back first closes the open menu, then asks for a second press.
		View menu = order.findViewById(R.id.menu_frame);
		order.findViewById(R.id.menuTxt).performClick();
		idleUntil(() -> menu.isShown());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// This first Back only closes the open menu.
		order.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		idleUntil(() -> !menu.isShown());
		assertFalse(ShadowToast.showedToast("再按一次退出程序"));
		order.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		waitToast("再按一次退出程序");
		assertFalse(order.isFinishing());
	}

	/**
	 * Checks the alert's question before answering. true presses alertRightBtn and false
	 * alertLeftBtn, and either way the alert closes. The order screen is returned so the caller
	 * can check what it started.
	 */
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
	public void cancelFreeBeforeDispatchWithFeeAfter() {
		String poNo = reserve(false);
		PreferenceHelper.setPoNo(poNo);
		OrderActivity order = cancel(false);
		// Half a second lets any delayed start run, so that nothing started really means the
		// decline did nothing.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertNull(shadowOf(order).getNextStartedActivity());
		// After declining, the order is still waiting for dispatch on the server.
		assertTrue(call("/findPoByPoNo?poNo=" + poNo, null).contains("dispatch-waiting"));
		order = cancel(true);
		// Before dispatch a confirmed cancel is free: it goes straight to the main screen and
		// closes the order screen.
		assertEquals(MainActivity.class.getName(), nextStarted(order).getComponent().getClassName());
		assertTrue(order.isFinishing());

		// Once dispatched, the cancel fee (30) is to be paid, without a coupon.
		poNo = reserve(false);
		PreferenceHelper.setPoNo(poNo);
		call("/stub/dispatch?poNo=" + poNo, null);
		// After dispatch the same confirm opens payment marked with the "cancel" extra.
		Intent pay = nextStarted(cancel(true));
		assertTrue(pay.getBooleanExtra("cancel", false));
		PayActivity payActivity = launch(PayActivity.class, pay);
		idleUntil(() -> "￥30.00元".equals(text(payActivity, R.id.actualTxt)));
		assertEquals(View.GONE, payActivity.findViewById(R.id.quanLayout).getVisibility());
	}
}
