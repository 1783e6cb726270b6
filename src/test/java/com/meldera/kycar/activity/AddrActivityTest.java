/*
 * Robolectric tests of the common-address screen against the back end, each with a new logged-in
 * account. pick drives one round through MapActivity and hands its result back to the address
 * screen by hand, since the two activities are built separately. The first test covers search
 * errors, adding by search and by current location, deleting through the swipe menu and returning
 * a picked address. The second opens the screen from settings, where a pick does nothing.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;
import com.meldera.kycar.entity.Addr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddrActivityTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.login();
	}

	/** Clicks the view, launches the MapActivity it starts, lets the action run and returns its result. */
	private Intent pick(Activity from, View entry, String typed) {
		entry.performClick();
		Intent request = TestSupport.nextStarted(from);
		assertEquals(MapActivity.class.getName(), request.getComponent().getClassName());
		final MapActivity map = TestSupport.launch(MapActivity.class, request);
		// Null means the current-location entry instead of a typed search.
		if (typed == null) {
			map.findViewById(R.id.locationTxt).performClick();
		} else {
			((EditText) map.findViewById(R.id.placeEdt)).setText(typed);
			map.findViewById(R.id.searchBtn).performClick();
		}
		// The map screen finishes once it has a result; only then are its result code and intent
		// read.
		TestSupport.idleUntil(map::isFinishing);
		shadowOf(from).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		return shadowOf(map).getResultIntent();
	}

	@Test
	public void addressBookAddsDeletesAndPicks() {
		// This faked last known network location is what the current-location pick and the final
		// row tap report.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.306);
		here.setLongitude(121.114);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		AddrActivity addr = TestSupport.launch(AddrActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddrActivity.class));
		ListView list = (ListView) addr.findViewById(R.id.listView);
		// A new account starts with no saved addresses.
		TestSupport.waitRows(list, 0);

		// A typed place the geocoder can't find, then an empty one: toasts, the map screen stays.
		addr.findViewById(R.id.addTxt).performClick();
		// This MapActivity is left open. Its intent is consumed here, so the next nextStarted sees
		// only the start that follows.
		MapActivity map = TestSupport.launch(MapActivity.class, TestSupport.nextStarted(addr));
		map.findViewById(R.id.searchBtn).performClick();
		TestSupport.waitToast("请输入地点");
		((EditText) map.findViewById(R.id.placeEdt)).setText("火星基地");
		map.findViewById(R.id.searchBtn).performClick();
		TestSupport.waitToast("未找到该地点");
		// Neither error finishes the map screen.
		assertFalse(map.isFinishing());

		pick(addr, addr.findViewById(R.id.addTxt), "昆山南站");
		TestSupport.waitRows(list, 1);
		pick(addr, addr.findViewById(R.id.addTxt), null);
		TestSupport.waitRows(list, 2);
		assertTrue(TestSupport.shows(list, "昆山南站"));
		assertTrue(TestSupport.shows(list, "花桥"));

		// Row 0 is the searched address, deleted through the first swipe menu item; the
		// current-location row remains.
		list.getChildAt(0).findViewWithTag("swipe_menu_item_0").performClick();
		TestSupport.waitToast("删除成功");
		TestSupport.waitRows(list, 1);
		assertFalse(TestSupport.shows(list, "昆山南站"));

		// A place picked through selectLayout goes back to the tab unsaved.
		Addr picked = (Addr) pick(addr, addr.findViewById(R.id.selectLayout), "周市").getSerializableExtra("addr");
		assertTrue(addr.isFinishing());
		Addr sent = (Addr) shadowOf(addr).getResultIntent().getSerializableExtra("addr");
		assertEquals("周市", sent.getLocation());
		assertEquals(picked.getLatitude(), sent.getLatitude());
		// The back end's address list does not contain the place, so nothing was saved.
		assertTrue(TestSupport.call("/findCommonAddress", null).indexOf("周市") < 0);

		// A tap on a row returns that address.
		addr = TestSupport.launch(AddrActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddrActivity.class));
		list = (ListView) addr.findViewById(R.id.listView);
		TestSupport.waitRows(list, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		sent = (Addr) shadowOf(addr).getResultIntent().getSerializableExtra("addr");
		assertEquals(Activity.RESULT_OK, shadowOf(addr).getResultCode());
		assertTrue(sent.getLocation().contains("花桥"));
		// The latitude comes from the faked location, as text.
		assertEquals("31.306", sent.getLatitude());
	}

	@Test
	public void fromSettingsOnlyManages() {
		// Saved directly through the back end so that the list has one row.
		TestSupport.call("/saveCommonAddress", TestSupport.params("location", "昆山开发区", "latitude", "31.36", "longitude", "121.012"));
		SettingActivity setting = TestSupport.launch(SettingActivity.class, null);
		setting.findViewById(R.id.addrLayout).performClick();
		AddrActivity addr = TestSupport.launch(AddrActivity.class, TestSupport.nextStarted(setting));
		// From settings the pick entry is hidden, and a row tap leaves no result.
		assertEquals(View.GONE, addr.findViewById(R.id.selectLayout).getVisibility());
		ListView list = (ListView) addr.findViewById(R.id.listView);
		TestSupport.waitRows(list, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(addr.isFinishing());
		assertNull(shadowOf(addr).getResultIntent());
	}
}
