/*
 * Robolectric tests of the flight lookup screen, run against the test server after a login. A
 * flight number plus a date picked in the dialog runs a query, rows fill the list, and confirm
 * sets a result intent with the number and the date. Picking the date is what starts the lookup,
 * so query always types the number first and then picks. queried builds on query to leave a screen
 * with a good result, and the second test works from that state to show when confirm must return
 * nothing.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;
import com.meldera.kycar.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaneActivityTest {

	/**
	 * Every test needs the local server up and a logged-in session before any activity is
	 * launched.
	 */
	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.login();
	}

	private static void query(Activity plane, String flight) {
		((EditText) plane.findViewById(R.id.planeEdt)).setText(flight);
		pickDate(plane);
	}

	/**
	 * Opens the date dialog and presses the view tagged confirm, so the dialog's proposed date is
	 * taken as it is; the tests never choose a date, so they read it back from the field.
	 */
	private static void pickDate(Activity plane) {
		plane.findViewById(R.id.dateTxt).performClick();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("confirm").performClick();
	}

	@Test
	public void flightIsLookedUpAndReturned() {
		PlaneActivity plane = TestSupport.launch(PlaneActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaneActivity.class));
		// With no number typed, tapping the date field prompts for a flight number first.
		plane.findViewById(R.id.dateTxt).performClick();
		TestSupport.waitToast("请输入航班号");

		// An unknown flight clears both the number and the date fields.
		query(plane, "ZZ0000");
		TestSupport.waitToast("未查询到该航班");
		assertEquals("", TestSupport.text(plane, R.id.planeEdt));
		assertEquals("", TestSupport.text(plane, R.id.dateTxt));

		query(plane, "MU2871");
		ListView list = (ListView) plane.findViewById(R.id.listview);
		// MU2871 yields two rows; the date is read from the field because the dialog chose it.
		TestSupport.waitRows(list, 2);
		String date = TestSupport.text(plane, R.id.dateTxt);
		// The field holds the date as yyyy-MM-dd, and the row times are built from that same date.
		assertTrue(date.matches("\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(TestSupport.shows(list, "无锡硕放 - 西安咸阳"));
		assertTrue(TestSupport.shows(list, date + " 16:40 - " + date + " 20:30"));

		// Confirm finishes with the queried number and the date as extras.
		plane.findViewById(R.id.checkTxt).performClick();
		Intent result = shadowOf(plane).getResultIntent();
		assertEquals("MU2871", result.getStringExtra("plane"));
		assertEquals(date, result.getStringExtra("date"));
	}

	/**
	 * Launches a fresh screen and leaves it after a successful MU2871 query with two rows.
	 */
	private static PlaneActivity queried() {
		PlaneActivity plane = TestSupport.launch(PlaneActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaneActivity.class));
		query(plane, "MU2871");
		TestSupport.waitRows((ListView) plane.findViewById(R.id.listview), 2);
		return plane;
	}

	/**
	 * The extras must be empty strings rather than absent, since getStringExtra would give null
	 * for a missing key.
	 */
	private static void confirmReturnsNothing(Activity plane) {
		plane.findViewById(R.id.checkTxt).performClick();
		assertEquals("", shadowOf(plane).getResultIntent().getStringExtra("plane"));
		assertEquals("", shadowOf(plane).getResultIntent().getStringExtra("date"));
	}

	/** Only the number of the last query, when it succeeded, is returned: not an unqueried or edited one, nor after a failed query. */
	@Test
	public void confirmWithoutAGoodQueryReturnsNothing() {
		PlaneActivity plane = TestSupport.launch(PlaneActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaneActivity.class));
		((EditText) plane.findViewById(R.id.planeEdt)).setText("MU5137");
		// A number that was typed but never queried gives nothing.
		confirmReturnsNothing(plane);

		// Editing the number after a good query empties the list, and confirm then returns nothing
		// even though the earlier query succeeded.
		PlaneActivity edited = queried();
		((EditText) edited.findViewById(R.id.planeEdt)).setText("MU5137");
		assertEquals(0, ((ListView) edited.findViewById(R.id.listview)).getAdapter().getCount());
		confirmReturnsNothing(edited);

		// Another date, whose query finds no network.
		PlaneActivity failed = queried();
		// The address is a static field the app reads, so it is swapped for an unreachable one and
		// restored in finally; without the restore, later tests would lose the server too.
		String url = Constants.ADDR_inquiryFlight;
		Constants.ADDR_inquiryFlight = "https://localhost:1/juhe/inquiryFlight";
		try {
			pickDate(failed);
			TestSupport.waitToast("网络错误");
		} finally {
			Constants.ADDR_inquiryFlight = url;
		}
		confirmReturnsNothing(failed);
	}
}
