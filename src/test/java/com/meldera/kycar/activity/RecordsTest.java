/*
 * Robolectric tests that build paid orders through the test server and then drive the screens that
 * list them: order history with its paging, invoice selection, the invoice form and its progress,
 * and the coupon tabs. paidOrder is the shared fixture, so each test starts from server state it
 * made itself after setUp logs in. Screens load over the network, so every check first waits with
 * idleUntil for the rows to arrive. pullDown and pullUp work the pull-to-refresh list by drags, as
 * a user would.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;
import com.meldera.kycar.entity.Bill;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import static com.meldera.kycar.TestSupport.idleUntil;
import static com.meldera.kycar.TestSupport.launch;
import static com.meldera.kycar.TestSupport.nextStarted;
import static com.meldera.kycar.TestSupport.params;
import static com.meldera.kycar.TestSupport.shows;
import static com.meldera.kycar.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** Order history, invoice request, invoice history and coupons and their rules. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.login();
	}

	/** Books a drop-off from the departure, runs it with these costs and pays it (with the coupon if any); returns its poNo. */
	private static String paidOrder(String departure, String costs, String couponId) {
		// The coupon field is always sent; callers pass an empty string for no coupon, or the id
		// of the first unused coupon.
		String poNo = TestSupport.reserve(false, "departure", departure);
		TestSupport.finishTrip(poNo, costs);
		TestSupport.call("/updatePoStatusFindPoByPoNo", params("poNo", poNo, "poAccountCoupon[0].accountCouponId", couponId));
		return poNo;
	}

	/**
	 * Calls the path with no parameters and returns the data array of the JSON reply; getJSONArray
	 * throws if the reply has no such array.
	 */
	private static JSONArray data(String path) throws Exception {
		return new JSONObject(TestSupport.call(path, null)).getJSONArray("data");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void historyOpensDetail() throws Exception {
		// The first order, 150 drive fee plus 30 tolls, is paid with the new-user coupon: 180
		// total, 20 off, 160 paid.
		String first = paidOrder("昆山市玉山镇前进中路", "driveFee=150&tolls=30", data("/findUnUsedCouponForCustomer").getJSONObject(0).getString("id"));
		paidOrder("昆山市花桥镇", "driveFee=100", "");
		HistoryActivity history = launch(HistoryActivity.class, new Intent());
		ListView list = ((PullToRefreshListView) history.findViewById(R.id.listView)).getRefreshableView();
		idleUntil(() -> list.getCount() == 4); // two orders between the pull header and footer
		// The rows show the second order's address and the first order's 160 paid after its
		// coupon.
		assertTrue(shows(list, "昆山市花桥镇") && shows(list, "￥160.00元"));
		// Position 2 is the second order row after the header, and it holds the first order
		// booked, so the history lists the newest first.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent next = nextStarted(history);
		assertEquals(first, next.getStringExtra("poNo"));
		OrderDetailActivity detail = launch(OrderDetailActivity.class, next);
		idleUntil(() -> text(detail, R.id.actualTxt).length() > 0);
		// The total is 150 + 30, the coupon takes 20, and 160 remains.
		assertEquals("￥180.00元", text(detail, R.id.totleTxt));
		assertEquals("￥20.00元", text(detail, R.id.quanTxt));
		assertEquals("￥160.00元", text(detail, R.id.actualTxt));
		assertTrue(text(detail, R.id.driverTxt).length() > 0 && text(detail, R.id.licenceTxt).length() > 0);
	}

	/** Pages come one at a time, none skipped past the end, and the list starts from page 1 again on return. */
	@Test
	public void historyPagesPastTheEnd() throws Exception {
		// Ten orders fill exactly one page: the wait for 12 counts ten rows plus the header and
		// footer.
		for (int i = 0; i < 10; i++) {
			paidOrder("昆山市第" + i + "站", "driveFee=100", "");
		}
		ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, new Intent()).setup();
		PullToRefreshListView view = (PullToRefreshListView) controller.get().findViewById(R.id.listView);
		ListView list = view.getRefreshableView();
		idleUntil(() -> list.getCount() == 12);
		// With no further orders, a pull-up reports the last page and adds no rows.
		pullUp(view);
		TestSupport.waitToast("已经是最后一页了");
		assertEquals(12, list.getCount());
		// An eleventh order makes a second page: the next pull-up brings it.
		paidOrder("昆山市第10站", "driveFee=100", "");
		pullUp(view);
		// One more row, not eleven: the second page holds only the new order.
		idleUntil(() -> list.getCount() == 13);
		// Back from an order's details.
		controller.pause().resume();
		// Resuming reloads from page 1, which drops back to ten rows, and a pull-down reload keeps
		// it there.
		idleUntil(() -> list.getCount() == 12);
		pullDown(view);
		assertEquals(12, list.getCount());
	}

	/**
	 * Pulls the list down to reload it, running the main looper a task at a time until the reload has
	 * ended: after each task the list must have been told of every change of its rows, or its next
	 * layout throws.
	 */
	private static void pullDown(PullToRefreshListView view) throws InterruptedException {
		ListView list = view.getRefreshableView();
		// Scrolls to the first row so the list is at its top before the downward drag.
		list.setSelection(1);
		idleUntil(() -> list.getFirstVisiblePosition() <= 1);
		// A downward drag of 360 pixels, from y 20 to y 380, must set the list refreshing.
		TestSupport.drag(view, 100, 20, 100, 380);
		assertTrue(view.isRefreshing());
		// The ten-second cap makes a refresh that never ends fail the test instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (view.isRefreshing()) {
			assertEquals(list.getAdapter().getCount(), list.getCount());
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// Running one task at a time, rather than idling the whole looper, puts the count
			// check between every step of the reload; the short sleep lets other threads move on
			// between tasks.
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(1);
		}
	}

	/** Scrolls to the last row and pulls up, as a user asks for the next page. */
	private static void pullUp(PullToRefreshListView view) {
		ListView list = view.getRefreshableView();
		// count - 2 is the last data row because the footer takes the final position; the drag
		// then goes upward from y 380 to y 20.
		list.setSelection(list.getCount() - 2);
		idleUntil(() -> list.getLastVisiblePosition() >= list.getCount() - 2);
		TestSupport.drag(view, 100, 380, 100, 20);
	}

	@Test
	public void billRequestOpensProgress() throws Exception {
		paidOrder("昆山市玉山镇前进中路", "driveFee=100&tolls=20", "");
		paidOrder("昆山市花桥镇", "driveFee=50.5", "");
		BillActivity bill = launch(BillActivity.class, new Intent());
		ListView list = (ListView) bill.findViewById(R.id.listView);
		idleUntil(() -> list.getCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Both rows ticked: 100 + 20 and 50.5 make 170.50.
		assertEquals("￥170.50元", text(bill, R.id.allTxt));
		bill.findViewById(R.id.nextBtn).performClick();
		Bill2Activity form = launch(Bill2Activity.class, nextStarted(bill));
		type(form, R.id.titleEdt, "苏州某某科技有限公司");
		type(form, R.id.nameEdt, "李四");
		type(form, R.id.phoneEdt, "13812345678");
		type(form, R.id.addrEdt, "昆山市前进中路1号");
		form.findViewById(R.id.applicationBtn).performClick();
		BillProgressActivity progress = launch(BillProgressActivity.class, nextStarted(form));
		assertTrue(shows(progress.findViewById(R.id.progressLayout), "申请已提交"));
		// Both orders now belong to a receipt, so none are left for a new request.
		assertEquals(0, data("/findPoForReceipt").length());
	}

	@Test
	public void billHistoryShowsProgressAndOrders() throws Exception {
		paidOrder("昆山市玉山镇", "driveFee=100", "");
		paidOrder("昆山市周市镇", "driveFee=80", "");
		// The test relies on this reply listing the 80 order first and the 100 order second,
		// matching the prices sent with each receipt.
		JSONArray pos = data("/findPoForReceipt");
		String[] receipt = {"receiptTitle", "甲公司", "receiveName", "李四", "receiveMobile", "13812345678",
				"receiveLocation", "昆山市前进中路1号", "price", "80", "poList[0].id", pos.getJSONObject(0).getString("id")};
		TestSupport.call("/saveReceipt", params(receipt));
		// The array is reused for the second receipt: each value sits right after its key, so
		// index 1 is the title, 9 the price and 11 the order id.
		receipt[1] = "乙公司";
		receipt[9] = "100";
		receipt[11] = pos.getJSONObject(1).getString("id");
		TestSupport.call("/saveReceipt", params(receipt));
		BillActivity bill = launch(BillActivity.class, new Intent());
		bill.findViewById(R.id.historyTxt).performClick();
		BillHistoryActivity history = launch(BillHistoryActivity.class, nextStarted(bill));
		ListView list = ((PullToRefreshListView) history.findViewById(R.id.listView)).getRefreshableView();
		// Two receipts sit between the pull header and footer.
		idleUntil(() -> list.getCount() == 4);
		assertTrue(shows(list, "甲公司") && shows(list, "￥80.00元"));
		// Position 1 is the first receipt row, and it holds the second receipt saved, so the
		// newest comes first here too.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = nextStarted(history);
		assertEquals("乙公司", ((Bill) next.getSerializableExtra("bill")).getTitle());
		pullDown((PullToRefreshListView) history.findViewById(R.id.listView));
		// Reloading brings back the same two rows, and pullDown has checked that the list and its
		// adapter agreed throughout.
		assertEquals(4, list.getCount());
		BillProgressActivity progress = launch(BillProgressActivity.class, next);
		assertTrue(shows(progress.findViewById(R.id.progressLayout), "申请已提交"));
		// One entry in the time layout, matching the single submitted step.
		assertEquals(1, ((ViewGroup) progress.findViewById(R.id.timeLayout)).getChildCount());
		progress.findViewById(R.id.poTxt).performClick();
		ListView orders = (ListView) launch(BillHistoryPoActivity.class, nextStarted(progress)).findViewById(R.id.listView);
		// The second receipt holds only the 100 order from 昆山市玉山镇.
		assertEquals(1, orders.getCount());
		assertTrue(shows(orders, "昆山市玉山镇"));
	}

	@Test
	public void billSelectAllFollowsTheRows() throws Exception {
		paidOrder("昆山市玉山镇", "driveFee=100&tolls=20", "");
		paidOrder("昆山市花桥镇", "driveFee=50.5", "");
		BillActivity bill = launch(BillActivity.class, new Intent());
		ListView list = (ListView) bill.findViewById(R.id.listView);
		idleUntil(() -> list.getCount() == 2);
		// The checked icon string from resources, compared with the select-all icon's text.
		String checked = bill.getString(R.string.fa_check_square_o);
		// Select all ticks both rows: 120 + 50.5.
		bill.findViewById(R.id.allLayout).performClick();
		assertEquals("￥170.50元", text(bill, R.id.allTxt));
		assertEquals(checked, text(bill, R.id.allIconTxt));
		// Row 0 is the 50.5 order, since the newest comes first, so unticking it leaves 120 and
		// the select-all icon is no longer checked.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("￥120.00元", text(bill, R.id.allTxt));
		assertFalse(checked.equals(text(bill, R.id.allIconTxt)));
		// With one row unticked, select all ticks both again; a second press unticks both, and
		// next is then refused with a prompt to choose orders.
		bill.findViewById(R.id.allLayout).performClick();
		assertEquals("￥170.50元", text(bill, R.id.allTxt));
		bill.findViewById(R.id.allLayout).performClick();
		assertEquals("￥0.00元", text(bill, R.id.allTxt));
		bill.findViewById(R.id.nextBtn).performClick();
		assertEquals("请选择需开票订单", getTextOfLatestToast());
	}

	@Test
	public void billFormChecksItsFieldsInOrder() {
		// The order ids and price go in the intent, as the form receives them when started from
		// the selection screen.
		Intent intent = new Intent().putStringArrayListExtra("poList", new ArrayList<String>(Arrays.asList("po1"))).putExtra("price", 120.0);
		Bill2Activity form = launch(Bill2Activity.class, intent);
		// Each step presses submit, expects the toast for the first field still wrong, then fills
		// that field. The ten-digit phone passes the empty check but fails the format check, and
		// the eleven-digit number replaces it.
		Object[][] steps = {{"请输入发票抬头", R.id.titleEdt, "甲公司"}, {"请输入收件人", R.id.nameEdt, "李四"},
				{"请输入收件人手机号", R.id.phoneEdt, "1381234567"}, {"请输入正确的手机号", R.id.phoneEdt, "13812345678"},
				{"请输入邮寄地址", R.id.addrEdt, "昆山市"}};
		for (Object[] step : steps) {
			form.findViewById(R.id.applicationBtn).performClick();
			assertEquals(step[0], getTextOfLatestToast());
			type(form, (Integer) step[1], (String) step[2]);
		}
		// None of the refused presses started an activity; submit is not pressed again after the
		// address is typed.
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	/** The list page of a coupon tab, once the coupons came and the tab is picked in the strip. */
	private static View tab(QuanActivity quan, int index) {
		// The tab views sit inside the strip's first child.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) quan.findViewById(R.id.tabs)).getChildAt(0);
		idleUntil(() -> tabs.getChildCount() == 3);
		assertTrue(shows(tabs, "可用") && shows(tabs, "过期") && shows(tabs, "已用"));
		tabs.getChildAt(index).performClick();
		ViewPager pager = (ViewPager) quan.findViewById(R.id.pager);
		// A one-element array lets the lambda hand the found fragment out.
		Fragment[] page = new Fragment[1];
		// FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so the page
		// is found by that tag; the wait also needs the page's view to be created.
		idleUntil(() -> pager.getCurrentItem() == index
				&& (page[0] = quan.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index)) != null
				&& page[0].getView() != null);
		return page[0].getView();
	}

	@Test
	public void couponsByStatus() throws Exception {
		View usable = tab(launch(QuanActivity.class, new Intent()), 0);
		// Tab 0 shows the new user's 20.00 coupon, with a time shown as yyyy-MM-dd HH:mm.
		assertTrue(shows(usable, "新用户专享券") && shows(usable, "20.00"));
		assertTrue(((TextView) usable.findViewById(R.id.timeTxt)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// Paying an order with that coupon moves it from tab 0 to tab 2, seen on a freshly
		// launched screen.
		paidOrder("昆山市玉山镇", "driveFee=100", data("/findUnUsedCouponForCustomer").getJSONObject(0).getString("id"));
		QuanActivity after = launch(QuanActivity.class, new Intent());
		assertTrue(shows(tab(after, 2), "新用户专享券"));
		assertFalse(shows(tab(after, 0), "新用户专享券"));
	}
}
