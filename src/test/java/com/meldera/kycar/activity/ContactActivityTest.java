/*
 * Robolectric tests of the passenger list against the back end, with a new account per test.
 * Entries are added through the form, checked against its validation toasts, deleted through the
 * swipe menu and picked by a row tap. When the same screen is opened from settings, a row tap
 * returns nothing.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;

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
public class ContactActivityTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.login();
	}

	/**
	 * Sets both fields on every call, so input from an earlier try never carries into the next
	 * one.
	 */
	private static void add(Activity a, String name, String mobile) {
		((EditText) a.findViewById(R.id.nameEdt)).setText(name);
		((EditText) a.findViewById(R.id.mobileEdt)).setText(mobile);
		a.findViewById(R.id.addBtn).performClick();
	}

	@Test
	public void passengersAreAddedDeletedAndPicked() {
		ContactActivity contact = TestSupport.launch(ContactActivity.class, new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class));
		ListView list = (ListView) contact.findViewById(R.id.listView);
		// An empty name is rejected first, then a mobile number too short to pass the number
		// check.
		add(contact, "", "13912345678");
		TestSupport.waitToast("请输入姓名");
		add(contact, "张三", "1391234");
		TestSupport.waitToast("请输入正确的手机号");
		add(contact, "张三", "13912345678");
		TestSupport.waitRows(list, 1);
		add(contact, "李四", "13887654321");
		TestSupport.waitRows(list, 2);
		assertTrue(TestSupport.shows(list, "13887654321"));

		// Row 0 holds the first entry added; deleting it leaves the second.
		list.getChildAt(0).findViewWithTag("swipe_menu_item_0").performClick();
		TestSupport.waitToast("删除成功");
		TestSupport.waitRows(list, 1);
		assertFalse(TestSupport.shows(list, "张三"));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent result = shadowOf(contact).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());
		// The number comes back under the key moblie, as the screen sends it.
		assertEquals("李四", result.getStringExtra("name"));
		assertEquals("13887654321", result.getStringExtra("moblie"));
	}

	@Test
	public void fromSettingsOnlyManages() {
		SettingActivity setting = TestSupport.launch(SettingActivity.class, null);
		setting.findViewById(R.id.contactLayout).performClick();
		ContactActivity contact = TestSupport.launch(ContactActivity.class, TestSupport.nextStarted(setting));
		ListView list = (ListView) contact.findViewById(R.id.listView);
		add(contact, "王五", "13700001111");
		TestSupport.waitRows(list, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(contact.isFinishing());
		assertNull(shadowOf(contact).getResultIntent());
	}
}
