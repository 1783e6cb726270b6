/*
 * Covers screens reached from the side menu and from the order screen: the points mall page, help
 * pages, settings with the emergency contact and log-out, nickname editing, and the message list.
 * Most navigation goes through click, which drains intents already started so that the one
 * returned was caused by the click. That intent is then given to TestSupport.launch to open the
 * next screen. Server state is checked through TestSupport.call and TestSupport.answered.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu's screens (points mall, help, settings, nickname) and the messages. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.login();
	}

	@Test
	public void pointsMallLoadsThePageAndTellsTheExit() {
		// Taken before the screen opens and queried only after it is destroyed, to see whether the
		// exit request was answered.
		List<String> answered = TestSupport.answered();
		ActivityController<JifenActivity> jifen = Robolectric.buildActivity(JifenActivity.class).setup();
		String url = shadowOf((WebView) jifen.get().findViewById(R.id.webView)).getLastLoadedUrl();
		// The web view must load exactly the URL that ToolUtil.generateURL builds from ADDR_jifen.
		assertEquals(ToolUtil.generateURL(Constants.ADDR_jifen), url);
		jifen.get().findViewById(R.id.backTxt).performClick();
		assertTrue(jifen.get().isFinishing());
		// The lifecycle is run through to destroy before waiting, since the exit request is looked
		// for once the screen has closed.
		jifen.pause().stop().destroy();
		TestSupport.idleUntil(() -> answered.contains(ToolUtil.generateURL(Constants.ADDR_jifenexit)));
		// Neither failure toast may have appeared during the exit request.
		assertFalse(ShadowToast.showedToast("请求失败") || ShadowToast.showedToast("网络错误"));
	}

	@Test
	public void helpOpensItsPages() {
		// The help screen is opened with no intent.
		HelpActivity help = TestSupport.launch(HelpActivity.class, null);
		String[] pages = {"http://203.0.113.10/html/1/150/index.html", "http://203.0.113.10/html/1/157/index.html"};
		int[] rows = {R.id.driverLayout, R.id.questionLayout};
		// rows and pages are index-aligned: each row starts WebActivity, which must load the page
		// of the same index.
		for (int i = 0; i < 2; i++) {
			WebActivity web = TestSupport.launch(WebActivity.class, click(help, rows[i]));
			assertEquals(pages[i], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		}
	}

	/** Version, emergency contact and log-out; the address book and passengers rows: AddrActivityTest, ContactActivityTest. */
	@Test
	public void settingsKeepTheUrgentContactAndLogOut() {
		SettingActivity setting = TestSupport.launch(SettingActivity.class, null);
		assertEquals("1.0", TestSupport.text(setting, R.id.version));
		UrgentActivity urgent = TestSupport.launch(UrgentActivity.class, click(setting, R.id.urgentLayout));
		((EditText) urgent.findViewById(R.id.nameEdt)).setText("李四");
		((EditText) urgent.findViewById(R.id.phoneEdt)).setText("1380000000");
		urgent.findViewById(R.id.saveBtn).performClick();
		TestSupport.waitToast("请输入正确的手机号");
		assertFalse(urgent.isFinishing());
		((EditText) urgent.findViewById(R.id.phoneEdt)).setText("13800000001");
		urgent.findViewById(R.id.saveBtn).performClick();
		assertTrue(urgent.isFinishing());
		// Reopening the screen from settings shows the saved name and phone, so the contact
		// outlives the screen.
		urgent = TestSupport.launch(UrgentActivity.class, click(setting, R.id.urgentLayout));
		assertEquals("李四", TestSupport.text(urgent, R.id.nameEdt));
		assertEquals("13800000001", TestSupport.text(urgent, R.id.phoneEdt));

		Intent login = click(setting, R.id.logoutBtn);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Compared exactly, not masked: the log-out intent carries these two flags and no others.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		assertFalse(PreferenceHelper.getLogin());
		// After log-out the same server call answers 400000, the code ExpiredSessionTest treats as
		// an ended session.
		assertTrue(TestSupport.call("/findCustomerAndLeaguer", null).contains("400000"));
	}

	@Test
	public void nicknameIsCheckedSavedAndShownInTheMenu() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		UserUpdateActivity update = TestSupport.launch(UserUpdateActivity.class, click(main.get(), R.id.userLayout));
		// Both inputs are refused: a name of spaces only, and one of 17 characters.
		for (String bad : new String[] {"  ", "一二三四五六七八九十一二三四五六七"}) {
			((EditText) update.findViewById(R.id.nameEdt)).setText(bad);
			update.findViewById(R.id.updateBtn).performClick();
			assertEquals("请输入正确的昵称", ShadowToast.getTextOfLatestToast());
			assertFalse(update.isFinishing());
		}
		((EditText) update.findViewById(R.id.nameEdt)).setText("小明");
		update.findViewById(R.id.updateBtn).performClick();
		TestSupport.waitToast("请求成功");
		assertTrue(update.isFinishing());
		// The accepted name is stored on the server, not only on the device.
		assertTrue(TestSupport.call("/findCustomerAndLeaguer", null).contains("\"name\":\"小明\""));
		// Pause and resume make the main screen show the new name in its menu.
		main.pause().resume();
		assertEquals("小明", TestSupport.text(main.get(), R.id.nameTxt));
		update = TestSupport.launch(UserUpdateActivity.class, click(main.get(), R.id.userLayout));
		assertEquals("小明", TestSupport.text(update, R.id.nameEdt));
	}

	@Test
	public void messagesListNewestFirst() {
		// A fresh account has no messages: the empty view is visible and the count is 0.
		ListView empty = (ListView) TestSupport.launch(MsgActivity.class, null).findViewById(R.id.listView);
		TestSupport.idleUntil(() -> empty.getEmptyView().getVisibility() == View.VISIBLE);
		assertEquals(0, empty.getCount());

		String poNo = TestSupport.reserve(false);
		// OrderActivity is opened with no intent, so it reads the order number from
		// PreferenceHelper.
		PreferenceHelper.setPoNo(poNo);
		// Submitting and dispatching the order give the two messages expected below.
		TestSupport.call("/stub/dispatch?poNo=" + poNo, null);
		OrderActivity order = TestSupport.launch(OrderActivity.class, null);
		ListView list = (ListView) TestSupport.launch(MsgActivity.class, click(order, R.id.msgTxt)).findViewById(R.id.listView);
		// Newest first: the dispatch message is at position 0 and the submission message, which
		// names the order, at 1.
		TestSupport.idleUntil(() -> list.getCount() == 2);
		assertEquals(View.GONE, list.getEmptyView().getVisibility());
		View first = list.getAdapter().getView(0, null, list);
		assertTrue(TestSupport.shows(first, "司机已接单"));
		assertTrue(TestSupport.shows(list.getAdapter().getView(1, null, list), poNo + "已提交"));
		String time = ((TextView) first.findViewById(R.id.timeTxt)).getText().toString();
		// The time must be yyyy-MM-dd HH:mm; the text itself is the failure message.
		assertTrue(time, time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
	}

	/** Clicks the view after dropping what the activity started before, and returns what the click started. */
	private static Intent click(Activity activity, int id) {
		// The empty body is intended: each condition call removes one started intent until none
		// are left.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		activity.findViewById(id).performClick();
		return TestSupport.nextStarted(activity);
	}
}
