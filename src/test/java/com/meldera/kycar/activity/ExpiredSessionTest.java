/*
 * Checks that when the back end answers MainActivity's token-bearing requests with code 400000,
 * the session ends and LoginActivity opens instead of the screen the stored order status would
 * lead to. The test seeds preferences through PreferenceHelper after TestSupport.login and
 * launches MainActivity. It then drains every started intent into two index-aligned lists, so
 * LoginActivity can be looked up by class name and its intent checked.
 */
package com.meldera.kycar.activity;

import android.content.Intent;

import com.meldera.kycar.TestSupport;
import com.meldera.kycar.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpiredSessionTest {

	@Before
	public void setUp() {
		// The server has to be running before the launch so that MainActivity's requests get
		// answered at all.
		TestSupport.startServer();
	}

	@Test
	public void answer400000EndsSessionAndOpensLogin() {
		TestSupport.login();
		// Had the answer reached MainActivity's listener, this stored status would open OrderActivity.
		PreferenceHelper.setPoStatus("unfinished");
		// This replaces the token that login stored, so every later request from the screen
		// carries it.
		PreferenceHelper.setToken("expired-token");
		final MainActivity main = TestSupport.launch(MainActivity.class, new Intent());
		TestSupport.waitToast("登录已过期，请重新登录");
		// Both of its requests with the token (order status and coupons) are answered 400000.
		final List<Intent> started = new ArrayList<Intent>();
		// started and names stay index-aligned: names[i] is the class name of started[i], or its
		// action when it has no component, so a name's index also finds its intent.
		final List<String> names = new ArrayList<String>();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
					started.add(next);
					names.add(String.valueOf(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName()));
				}
				// True only once LoginActivity sits at two different indexes, one for each 400000
				// answer; e.g. [Login, Login] gives 1 > 0. With one entry or none, lastIndexOf
				// equals indexOf (0 == 0, or -1 == -1).
				return names.lastIndexOf(LoginActivity.class.getName()) > names.indexOf(LoginActivity.class.getName());
			}
		});
		Intent login = started.get(names.indexOf(LoginActivity.class.getName()));
		assertFalse(names.contains(OrderActivity.class.getName()));
		// Masking with the two flags ignores any other flags on the intent but requires both of
		// these, so the login screen replaces the whole task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertFalse(PreferenceHelper.getLogin());
	}
}
