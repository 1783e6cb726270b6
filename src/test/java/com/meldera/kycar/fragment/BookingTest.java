/*
 * Robolectric tests that book trips from the main screen's three booking tabs against the test
 * server, with the device's last GPS fix set near Kunshan South. Each test opens a tab, then feeds
 * the pickers' answers back through receiveResult instead of driving the picker screens. order
 * presses the order button, expects the order screen and reads the stored poNo's order back from
 * the server, so the checks cover what was saved and not only what was shown. main and tab are
 * fields because every view helper looks inside the current tab's fragment.
 */
package com.meldera.kycar.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;
import com.meldera.kycar.activity.MainActivity;
import com.meldera.kycar.entity.Addr;
import com.meldera.kycar.entity.Airport;
import com.meldera.kycar.entity.SupportDetail;
import com.meldera.kycar.util.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The three booking tabs of the main screen (drop-off, pick-up, round trip), their fee rule and Kunshan check. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
	private MainActivity main;
	/**
	 * Reassigned by open; v, text, click, pick and car all read it, so open must run first.
	 */
	private Fragment tab;

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.login();
		// The device stands at Kunshan South station.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.375);
		here.setLongitude(120.954);
		// The fix is set as the GPS provider's last known location, with the provider enabled,
		// before MainActivity is built.
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Shows tab i (0 drop-off, 1 pick-up, 2 round trip) and waits for its location and cars. */
	private void open(int i, int button) {
		main.findViewById(button).performClick();
		TestSupport.idleUntil(() -> {
			// Pager fragments are found by the FragmentPagerAdapter tag for position i; the wait
			// ends once the start field shows the located station and all four car rows are laid
			// out.
			tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			return tab != null && tab.getView() != null && text(R.id.startTxt).contains("昆山南站")
					&& ((AdapterView<?>) v(R.id.carListview)).getChildCount() == 4;
		});
	}

	private View v(int id) {
		return tab.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	private void click(int id) {
		v(id).performClick();
	}

	/** Taps the view, then hands the started picker's answer back through the activity's result path. */
	private void pick(int id, Intent answer) {
		click(id);
		// The result goes to main, not the fragment; the field checks after each pick show that it
		// reaches the tab.
		shadowOf(main).receiveResult(TestSupport.nextStarted(main), Activity.RESULT_OK, answer);
	}

	private void pick(int id, String key, Serializable value) {
		pick(id, new Intent().putExtra(key, value));
	}

	private void car(int i) {
		AdapterView<?> cars = (AdapterView<?>) v(R.id.carListview);
		// Position i doubles as the row id.
		cars.performItemClick(cars.getChildAt(i), i, i);
	}

	/** Waits until the fee shows this amount. */
	private void fee(String amount) {
		TestSupport.idleUntil(() -> text(R.id.feeTxt).equals(amount));
	}

	private void time() {
		click(R.id.timeTxt);
		// Accepts the time the dialog proposes, as it is.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("confirm").performClick();
	}

	private static Airport hongqiao() {
		Airport a = new Airport();
		a.setId("airport001");
		a.setName("上海虹桥国际机场");
		a.setLatitude("31.197875");
		a.setLongitude("121.336319");
		return a;
	}

	private static Addr addr(String location, double lat, double lon) {
		Addr a = new Addr();
		a.setLocation(location);
		// The entity holds coordinates as strings, so each double is joined to an empty string.
		a.setLatitude(lat + "");
		a.setLongitude(lon + "");
		return a;
	}

	private static SupportDetail food(String name, double price) {
		SupportDetail d = new SupportDetail();
		d.setName(name);
		d.setPrice(price);
		return d;
	}

	/** Orders and returns the order as the back end keeps it. */
	private JSONObject order() throws Exception {
		click(R.id.orderBtn);
		assertEquals("com.meldera.kycar.activity.OrderActivity", TestSupport.nextStarted(main).getComponent().getClassName());
		// The poNo is the one the app stored after ordering.
		String body = TestSupport.call("/findPoByPoNo", Collections.singletonMap("poNo", PreferenceHelper.getPoNo()));
		return new JSONObject(body).getJSONObject("data");
	}

	private static final Addr ZHOUZHUANG = addr("周庄古镇", 31.116, 120.848);
	private static final Addr SUZHOU = addr("苏州火车站", 31.330, 120.610);

	@Test
	public void bookDropOff() throws Exception {
		open(0, R.id.sendBtn);
		// A picked address replaces the located start; tapping locate brings the located one back.
		pick(R.id.startTxt, "addr", addr("昆山开发区", 31.36, 121.012));
		assertEquals("昆山开发区", text(R.id.startTxt));
		click(R.id.locationTxt);
		TestSupport.idleUntil(() -> text(R.id.startTxt).equals("在昆山南站附近"));
		click(R.id.orderBtn);
		// With no airport chosen, ordering stops at the airport prompt.
		TestSupport.waitToast("请选择机场");
		pick(R.id.endTxt, "airport", hongqiao());
		// Hongqiao costs 180 with the first car and 230 with car row 1; the bag adds 10, giving
		// 240, and breakfast adds its price, giving 255.
		fee("180.00");
		car(1);
		fee("230.00");
		click(R.id.bagLayout);
		assertEquals("240.00", text(R.id.feeTxt));
		pick(R.id.breakfastTxt, "breakfastSupport", food("中式早餐", 15));
		assertEquals("255.00", text(R.id.feeTxt));
		// Pressing rightTxt drops the 15 breakfast, so the 20 one gives 240 + 20 = 260, not 275.
		click(R.id.rightTxt);
		pick(R.id.breakfastTxt, "breakfastSupport", food("西式早餐", 20));
		assertEquals("260.00", text(R.id.feeTxt));
		pick(R.id.planeTxt, new Intent().putExtra("plane", "MU5137").putExtra("date", "2030-05-01"));
		assertEquals("MU5137 | 2030-05-01", text(R.id.planeTxt));
		pick(R.id.nameTxt, new Intent().putExtra("name", "王五").putExtra("moblie", "139 0000 1111"));
		time();
		JSONObject po = order();
		// packagePrice keeps the car's line price of 230, while estimatedPrice includes the bag
		// and breakfast; the spaced number is saved as 13900001111.
		assertEquals("send-plane|在昆山南站附近|上海虹桥国际机场|舒适型|王五|13900001111|260.00|230.00|MU5137|2",
				String.join("|", po.getString("peCategory"), po.getString("departure"), po.getString("destination"),
						po.getString("carCategory"), po.getString("contact"), po.getString("contactMobile"),
						po.getString("estimatedPrice"), po.getString("packagePrice"),
						po.getJSONObject("flight").getString("flightNo"), "" + po.getJSONArray("paymentDetailList").length()));
	}

	@Test
	public void bookPickUp() throws Exception {
		open(1, R.id.pickupBtn);
		pick(R.id.endTxt, "airport", hongqiao());
		fee("180.00");
		click(R.id.bagLayout);
		// Pick-up has the same 180 line and 10 bag fee.
		fee("190.00");
		click(R.id.orderBtn);
		// Ordering without a time is refused with the time prompt.
		TestSupport.waitToast("请选择上车时间");
		pick(R.id.planeTxt, new Intent().putExtra("plane", "CA1858").putExtra("date", "2030-05-01"));
		// Pick-up shows only the flight number, with no date.
		assertEquals("CA1858", text(R.id.planeTxt));
		time();
		JSONObject po = order();
		// With no contact picked, the contact mobile is the logged-in username.
		assertEquals("pick-plane|上海虹桥国际机场|在昆山南站附近|190.00|CA1858|" + PreferenceHelper.getUsername(),
				String.join("|", po.getString("peCategory"), po.getString("departure"), po.getString("destination"),
						po.getString("estimatedPrice"), po.getJSONObject("flight").getString("flightNo"), po.getString("contactMobile")));
	}

	@Test
	public void bookRoundTrip() throws Exception {
		open(2, R.id.roundBtn);
		pick(R.id.endTxt, "airport", hongqiao());
		click(R.id.orderBtn);
		// A round trip also needs a return address before it can be ordered.
		TestSupport.waitToast("请选择返程地址");
		pick(R.id.returnTxt, "addr", ZHOUZHUANG);
		// The fee leaves 0.00 once the return completes the route.
		TestSupport.idleUntil(() -> !text(R.id.feeTxt).equals("0.00"));
		// Another start, then locating again: the route and fee are those from here once more.
		String fromHere = text(R.id.feeTxt);
		pick(R.id.startTxt, "addr", SUZHOU);
		TestSupport.idleUntil(() -> !text(R.id.feeTxt).equals(fromHere));
		click(R.id.locationTxt);
		fee(fromHere);
		time();
		JSONObject po = order();
		// The route runs start -> airport -> return; the loop price covers twice the line's 55 km.
		double km = po.getDouble("estimatedMile");
		assertEquals(53.7 + 61.6, km, 0.5);
		// 115.3 km against a 110 km allowance gives 320 + 5.3 × 2.5 = 333.25.
		assertEquals(String.format(Locale.US, "%.2f", 320 + (km - 110) * 2.5), po.getString("estimatedPrice"));
		assertEquals("loop-plane|周庄古镇|上海虹桥国际机场|320.00", String.join("|", po.getString("peCategory"),
				po.getString("returnDestination"), po.getString("destination"), po.getString("packagePrice")));
	}

	/** Line price, plus the extra per km beyond the line's miles, plus bag; a car without a line is refused. */
	@Test
	public void feeRule() throws Exception {
		open(0, R.id.sendBtn);
		Airport shuofang = hongqiao();
		shuofang.setId("airport003");
		shuofang.setName("苏南硕放国际机场");
		shuofang.setLatitude("31.4944");
		shuofang.setLongitude("120.4294");
		pick(R.id.endTxt, "airport", shuofang);
		TestSupport.idleUntil(() -> !text(R.id.feeTxt).equals("0.00"));
		// Shuofang has no line for car row 2, so picking it is refused, and ordering with it still
		// selected is refused again.
		car(2);
		TestSupport.waitToast("本线路无商务型");
		time();
		// The reset makes the second wait need a new toast rather than the first one.
		ShadowToast.reset();
		click(R.id.orderBtn);
		TestSupport.waitToast("本线路无商务型");
		pick(R.id.startTxt, "addr", ZHOUZHUANG);
		pick(R.id.endTxt, "airport", hongqiao());
		car(0);
		// From Zhouzhuang with car 0, 180 plus 6.6 km × 2.5 gives 196.50, so the fee begins with
		// 19 before the bag.
		TestSupport.idleUntil(() -> text(R.id.feeTxt).startsWith("19"));
		click(R.id.bagLayout);
		JSONObject po = order();
		double km = po.getDouble("estimatedMile");
		assertEquals(61.6, km, 0.5);
		// 180 + (61.6 - 55) × 2.5 + 10 = 206.50, the same figure the fee field shows.
		assertEquals(String.format(Locale.US, "%.2f", 180 + (km - 55) * 2.5 + 10), po.getString("estimatedPrice"));
		assertEquals(po.getString("estimatedPrice"), text(R.id.feeTxt));
	}

	/** Only addresses in Kunshan are served: pickup, destination, and for a round trip start then return. */
	@Test
	public void kunshanCheck() {
		open(0, R.id.sendBtn);
		pick(R.id.startTxt, "addr", SUZHOU);
		click(R.id.orderBtn);
		TestSupport.waitToast("所选上车地址不在昆山范围内");
		// For pick-up, the start field carries the address that is checked as the destination.
		open(1, R.id.pickupBtn);
		pick(R.id.startTxt, "addr", SUZHOU);
		click(R.id.orderBtn);
		TestSupport.waitToast("所选目的地地址不在昆山范围内");
		open(2, R.id.roundBtn);
		pick(R.id.returnTxt, "addr", SUZHOU);
		click(R.id.orderBtn);
		TestSupport.waitToast("所选返程地址不在昆山范围内");
		// With both the start and the return outside Kunshan, only the start is reported, and only
		// one toast shows for the press.
		ShadowToast.reset();
		pick(R.id.startTxt, "addr", SUZHOU);
		click(R.id.orderBtn);
		TestSupport.waitToast("所选上车地址不在昆山范围内");
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** 300002 offers to dial the number the back end gives; 300006 opens the order already running. */
	@Test
	public void serverCodes() throws Exception {
		open(0, R.id.sendBtn);
		pick(R.id.endTxt, "airport", hongqiao());
		// Car row 3 at 500.00 brings the dispatch-failure alert; its right button starts a dial
		// intent for the number in the reply.
		car(3);
		fee("500.00");
		time();
		click(R.id.orderBtn);
		TestSupport.idleUntil(() -> {
			View msg = ShadowDialog.getLatestDialog().findViewById(R.id.alertMsgTxt);
			return msg != null && ((TextView) msg).getText().toString().equals("派单失败");
		});
		Dialog alert = ShadowDialog.getLatestDialog();
		alert.findViewById(R.id.alertRightBtn).performClick();
		Intent dial = TestSupport.nextStarted(main);
		assertEquals(Intent.ACTION_DIAL + " tel:4008205100", dial.getAction() + " " + dial.getData());
		// Reserving directly leaves an order running, so the next order press opens that one, and
		// order reads back the same poNo.
		String poNo = TestSupport.reserve(false);
		car(0);
		fee("180.00");
		JSONObject po = order();
		TestSupport.waitToast("您有未完成的订单");
		assertEquals(poNo, po.getString("poNo"));
	}
}
