/*
 * Robolectric tests of where the splash screen sends the user, checked through the next activity
 * it starts. The route depends on the stored login and on the order status the splash fetches, and
 * the splash stores the order number and status in PreferenceHelper. next builds a fresh splash
 * and reads its target. The last test points the status address at a socket that never replies and
 * checks that no navigation happens.
 */
package com.meldera.kycar.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Only the server is started here; tests that need a session log in themselves, so the
	 * fresh-install test runs logged out.
	 */
	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	private static String next() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Returns the target's class name; the routing tests compare names only.
		return TestSupport.nextStarted(splash).getComponent().getClassName();
	}

	@Test
	public void freshInstallShowsBigAdAndGoesToLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView bg = (ImageView) splash.findViewById(R.id.bgImg);
		// The login target is checked first while the ad may still be loading, so the bitmap is
		// waited for afterwards.
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
		TestSupport.idleUntil(() -> bg.getDrawable() instanceof BitmapDrawable);
		Bitmap ad = ((BitmapDrawable) bg.getDrawable()).getBitmap();
		// The fresh-install ad is 640 pixels high.
		assertEquals(640, ad.getHeight());
	}

	/** Logged in: no open order goes to main, an unfinished or unpaid one to the order; an unknown token to login. */
	@Test
	public void routesBySessionAndOrder() {
		TestSupport.login();
		assertEquals(MainActivity.class.getName(), next());

		// An open order routes to the order screen, with its number and status stored.
		String poNo = TestSupport.reserve(false);
		assertEquals(OrderActivity.class.getName(), next());
		assertEquals(poNo, PreferenceHelper.getPoNo());
		assertEquals("unfinished", PreferenceHelper.getPoStatus());

		TestSupport.finishTrip(poNo, "tolls=20&parking=10");
		assertEquals(OrderActivity.class.getName(), next());
		assertEquals("WaitingPay", PreferenceHelper.getPoStatus());

		// A token the server does not know clears the login flag and routes to login.
		PreferenceHelper.setToken("no-such-token");
		assertEquals(LoginActivity.class.getName(), next());
		assertFalse(PreferenceHelper.getLogin());
		// The splash's own requests (leading false) get the answer; the request class does not step in.
		assertFalse(ShadowToast.showedToast("登录已过期，请重新登录"));
	}

	/** Opened again in the same process, the splash still waits for the status, however slow it is. */
	@Test
	public void secondStartWaitsForTheStatus() throws Exception {
		TestSupport.login();
		assertEquals(MainActivity.class.getName(), next());
		// The static address is saved so that finally restores it for later tests.
		String url = Constants.ADDR_getPoStatus;
		// A server that takes the connection and never answers.
		try (ServerSocket slow = new ServerSocket(0)) {
			Constants.ADDR_getPoStatus = "https://localhost:" + slow.getLocalPort() + "/v2/getPoStatus";
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// Three seconds of main-looper time pass with no reply, and the splash must not have
			// started any activity by then.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertNull(shadowOf(splash).getNextStartedActivity());
		} finally {
			Constants.ADDR_getPoStatus = url;
		}
	}
}
