/*
 * Tests MainActivity and the side menu it shares with OrderActivity: the banner, the coupon alert,
 * the three trip tabs, Back handling and exit, the jump to an open order on resume, and the menu
 * rows. menu() reaches the SlidingMenu, and flingCloses drags inside the menu fragment to check
 * that it stays open and then closes. Session and profile data are seeded through
 * TestSupport.login and PreferenceHelper before each launch and read back from the views.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;
import com.meldera.kycar.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	private static String started(MainActivity main) {
		// Gives the class name of the activity started next, so that each click can be matched to
		// one screen.
		return TestSupport.nextStarted(main).getComponent().getClassName();
	}

	private static SlidingMenu menu(Activity activity) {
		// The SlidingMenu wraps the activity's content, so it is taken as child 0 of
		// android.R.id.content rather than by an id.
		return (SlidingMenu) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Opens the side menu with menuTxt; a right fling below its rows leaves it open, a left one closes it. */
	private static void flingCloses(FragmentActivity activity) {
		activity.findViewById(R.id.menuTxt).performClick();
		assertTrue(menu(activity).isMenuShowing());
		// The drag starts on the menu fragment's first child, so the gesture begins inside the
		// menu itself rather than on the screen behind it.
		View view = ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView()).getChildAt(0);
		// Same y, x from 100 to 300, is a rightward drag; the one below reverses it.
		TestSupport.drag(view, 100, 2000, 300, 2000);
		assertTrue(menu(activity).isMenuShowing());
		TestSupport.drag(view, 300, 2000, 100, 2000);
		assertFalse(menu(activity).isMenuShowing());
	}

	@Test
	public void mainScreen() {
		TestSupport.login();
		MainActivity main = TestSupport.launch(MainActivity.class, new Intent());
		// Banner: one page and one dot per "ad-small" ad, dot 0 lit; it turns by itself every 5 s.
		LinearLayout dots = (LinearLayout) main.findViewById(R.id.pointLayout);
		// Three dots means three banner ads were loaded from the server.
		TestSupport.idleUntil(() -> dots.getChildCount() == 3);
		ViewPager banner = (ViewPager) main.findViewById(R.id.viewpager);
		assertTrue(dots.getChildAt(0).isEnabled());
		// Moving the main looper 5 s runs one automatic turn: page 0 becomes page 1 and the lit
		// dot moves with it.
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, banner.getCurrentItem());
		assertFalse(dots.getChildAt(0).isEnabled());
		assertTrue(dots.getChildAt(1).isEnabled());
		TestSupport.idleUntil(() -> ((ImageView) banner.getChildAt(0)).getDrawable() != null);
		// A new account has a coupon to see: the alert's button opens the coupons.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(TestSupport.shows(alert.getWindow().getDecorView(), "您有新的优惠券，马上查看"));
		alert.findViewById(R.id.alertRightBtn).performClick();
		assertEquals(QuanActivity.class.getName(), started(main));
		assertFalse(alert.isShowing());
		// Tabs switch the pager and restyle themselves.
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		Button send = (Button) main.findViewById(R.id.sendBtn), pick = (Button) main.findViewById(R.id.pickupBtn),
				round = (Button) main.findViewById(R.id.roundBtn);
		int white = main.getResources().getColor(R.color.white), theme = main.getResources().getColor(R.color.themecolor);
		// Each row gives the pager page and then the text colours of send, pick and round after
		// clicking tabs[i]. The clicked tab is the white one: round gives page 2, pick page 1 and
		// send page 0.
		int[][] expected = {{2, theme, theme, white}, {1, theme, white, theme}, {0, white, theme, theme}};
		Button[] tabs = {round, pick, send};
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].performClick();
			// One second of looper time lets the click's posted work finish before the page and
			// colours are read.
			shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(expected[i][0], pager.getCurrentItem());
			assertEquals(expected[i][1], send.getCurrentTextColor());
			assertEquals(expected[i][2], pick.getCurrentTextColor());
			assertEquals(expected[i][3], round.getCurrentTextColor());
		}
		main.findViewById(R.id.msgTxt).performClick();
		assertEquals(MsgActivity.class.getName(), started(main));
		// Back closes an open menu first; then the first Back warns and a second within 2 s exits.
		main.findViewById(R.id.menuTxt).performClick();
		assertTrue(menu(main).isMenuShowing());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back is consumed only to close the menu, so no exit warning may follow it.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(menu(main).isMenuShowing());
		assertFalse(ShadowToast.showedToast("再按一次退出程序"));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(ShadowToast.showedToast("再按一次退出程序"));
		assertFalse(main.isFinishing());
		// The third Back calls for exit. A SecurityManager whose checkExit throws turns that into
		// an exception the test catches, so the JVM keeps running. Its checkPermission allows
		// everything, so restoring the old manager in finally is allowed.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			// Reached only if the Back within the warning window did not try to exit.
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// Besides asking for exit, the screen was finished.
		assertTrue(main.isFinishing());
	}

	@Test
	public void openOrderTakesOverOnEveryResume() {
		TestSupport.login();
		// No order: the main screen stays.
		PreferenceHelper.setPoStatus("x");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TestSupport.idleUntil(() -> "".equals(PreferenceHelper.getPoStatus()) && main.handler.hasCallbacks(main.runnable));
		assertFalse(controller.get().isFinishing());
		// An order made meanwhile: the next resume opens it and closes the main screen.
		String poNo = TestSupport.reserve(false);
		// Pause and resume run the resume check again, and it now finds the order reserved just
		// before.
		controller.pause().resume();
		Intent order = TestSupport.nextStarted(controller.get());
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
		// Closed, it leaves no banner step behind.
		controller.pause().stop().destroy();
		// Destroying must take the banner runnable off the handler; otherwise it would keep firing
		// for a closed screen.
		assertFalse(main.handler.hasCallbacks(main.runnable));
		// The resume check stored the order's status and number before opening OrderActivity.
		assertEquals("unfinished", PreferenceHelper.getPoStatus());
		assertEquals(poNo, PreferenceHelper.getPoNo());
		// The order screen has the side menu too.
		OrderActivity orderActivity = TestSupport.launch(OrderActivity.class, order);
		assertEquals(PreferenceHelper.getUsername(), TestSupport.text(orderActivity, R.id.usernameTxt));
		flingCloses(orderActivity);
	}

	@Test
	public void sideMenu() throws Exception {
		// The phone is the username in the login answer's account object.
		String phone = TestSupport.login().getJSONObject("account").getString("username");
		// The server's name is changed while the local name, points and level hold other values;
		// the menu must end up showing what the server returns, and the name is written back to
		// PreferenceHelper.
		TestSupport.call("/updateCustomer", java.util.Collections.singletonMap("name", "张三"));
		PreferenceHelper.setName("旧名");
		PreferenceHelper.setPoints(7);
		PreferenceHelper.setLevel(3);
		MainActivity main = TestSupport.launch(MainActivity.class, new Intent());
		assertEquals(phone, TestSupport.text(main, R.id.usernameTxt));
		TestSupport.idleUntil(() -> "张三".equals(TestSupport.text(main, R.id.nameTxt)));
		assertEquals("0", TestSupport.text(main, R.id.pointsTxt));
		assertEquals("1", TestSupport.text(main, R.id.levelTxt));
		assertEquals("张三", PreferenceHelper.getName());
		// Each row opens its screen.
		int[] rows = {R.id.userLayout, R.id.historyLayout, R.id.billLayout, R.id.quanLayout, R.id.jifenLayout,
				R.id.helpLayout, R.id.setLayout};
		Class<?>[] screens = {UserUpdateActivity.class, HistoryActivity.class, BillActivity.class, QuanActivity.class,
				JifenActivity.class, HelpActivity.class, SettingActivity.class};
		// rows and screens are index-aligned: clicking rows[i] must start screens[i].
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), started(main));
		}
		flingCloses(main);
	}
}
