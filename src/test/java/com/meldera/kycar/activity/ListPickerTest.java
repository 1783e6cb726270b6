/*
 * Exercises the airport and breakfast picker screens. Each test launches the picker, makes its
 * ListView lay out rows, clicks row 1 and reads the result intent's serializable extra to see
 * which entity came back. Airports are loaded from the test server. Breakfasts are built here and
 * passed in the "dataList" extra, and only their pictures are fetched.
 */
package com.meldera.kycar.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;
import com.meldera.kycar.entity.Airport;
import com.meldera.kycar.entity.SupportDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The airport and breakfast pickers. */
@RunWith(RobolectricTestRunner.class)
public class ListPickerTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		// Login comes after the server start so the pickers' requests carry a session.
		TestSupport.login();
	}

	@Test
	public void airportTapReturnsIt() {
		AirportActivity airport = TestSupport.launch(AirportActivity.class, new Intent(RuntimeEnvironment.getApplication(), AirportActivity.class));
		ListView list = (ListView) airport.findViewById(R.id.listView);
		// The airport rows arrive with a server answer rather than at launch, and row 1 is clicked
		// below, so at least two rows are awaited.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() >= 2);
		// Robolectric does not lay out list rows on its own; populateItems creates the child views
		// that getChildAt(1) and TestSupport.shows look at.
		shadowOf(list).populateItems();
		assertTrue(TestSupport.shows(list, "上海虹桥国际机场"));
		list.performItemClick(list.getChildAt(1), 1, 1);
		Airport picked = (Airport) shadowOf(airport).getResultIntent().getSerializableExtra("airport");
		// The second row's airport comes back, not the first, so the click position maps to the
		// right item.
		assertEquals("上海浦东国际机场", picked.getName());
		assertEquals("121.808273", picked.getLongitude());
	}

	@Test
	public void breakfastShowsPicturesAndTapReturnsIt() {
		ArrayList<SupportDetail> breakfasts = new ArrayList<SupportDetail>();
		// Each row is id, name and price; the price goes through parseDouble, so "20" is stored as
		// 20.0, which is why the list is searched for "20.0" below.
		for (String[] d : new String[][] { { "breakfast001", "中式早餐", "15" }, { "breakfast002", "西式早餐", "20" } }) {
			SupportDetail s = new SupportDetail();
			s.setId(d[0]);
			s.setName(d[1]);
			s.setPrice(Double.parseDouble(d[2]));
			breakfasts.add(s);
		}
		FoodActivity food = TestSupport.launch(FoodActivity.class, new Intent(RuntimeEnvironment.getApplication(), FoodActivity.class).putExtra("dataList", breakfasts));
		ListView list = (ListView) food.findViewById(R.id.listView);
		shadowOf(list).populateItems();
		assertTrue(TestSupport.shows(list, "西式早餐"));
		assertTrue(TestSupport.shows(list, "20.0"));
		// Child 1 is the second breakfast, whose picture and click are both checked.
		ImageView pic = (ImageView) list.getChildAt(1).findViewById(R.id.picImg);
		// The placeholder until /findSupportPic answers with this breakfast's picture (#7FB069).
		TestSupport.idleUntil(() -> ((BitmapDrawable) pic.getDrawable()).getBitmap().getPixel(5, 5) == 0xFF7FB069);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The result comes back under "breakfastSupport"; id breakfast002 shows the clicked row's
		// item was returned.
		SupportDetail picked = (SupportDetail) shadowOf(food).getResultIntent().getSerializableExtra("breakfastSupport");
		assertEquals("breakfast002", picked.getId());
	}
}
