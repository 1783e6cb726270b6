package com.meldera.kycar.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;
import com.meldera.kycar.util.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	/** Books a drop-off to Hongqiao for the logged-in customer through the back end; returns its poNo. */
	static String reserve() throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("peCategory", "send-plane");
		p.put("customerId", PreferenceHelper.getCustomerId());
		p.put("poTime", String.valueOf(System.currentTimeMillis() + 86400000L));
		p.put("contact", "王芳");
		p.put("contactMobile", PreferenceHelper.getUsername());
		p.put("carCategory", "经济型");
		p.put("lineSetupId", "line001");
		p.put("departure", "昆山市政府");
		p.put("departureLat", "31.385");
		p.put("departureLon", "120.981");
		p.put("destination", "上海虹桥国际机场");
		p.put("destinationLat", "31.197875");
		p.put("destinationLon", "121.336319");
		p.put("estimatedPrice", "180.0");
		return new JSONObject(TestSupport.call("/reservePo", p)).getJSONObject("data").getJSONObject("poNo").getString("poNo");
	}

	private static String next() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return TestSupport.nextStarted(splash).getComponent().getClassName();
	}

	@Test
	public void freshInstallShowsBigAdAndGoesToLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final ImageView bg = (ImageView) splash.findViewById(R.id.bgImg);
		Intent next = TestSupport.nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return bg.getDrawable() instanceof BitmapDrawable;
			}
		});
		Bitmap ad = ((BitmapDrawable) bg.getDrawable()).getBitmap();
		assertEquals(640, ad.getHeight());
	}

	@Test
	public void loggedInRoutesByOpenOrder() throws Exception {
		TestSupport.login();
		assertEquals(MainActivity.class.getName(), next());

		String poNo = reserve();
		assertEquals(OrderActivity.class.getName(), next());
		assertEquals(poNo, PreferenceHelper.getPoNo());
		assertEquals("unfinished", PreferenceHelper.getPoStatus());

		TestSupport.call("/stub/dispatch?poNo=" + poNo, null);
		TestSupport.call("/stub/finish?poNo=" + poNo + "&tolls=20&parking=10", null);
		assertEquals(OrderActivity.class.getName(), next());
		assertEquals("WaitingPay", PreferenceHelper.getPoStatus());
	}

	@Test
	public void unknownTokenClearsLogin() {
		TestSupport.login();
		PreferenceHelper.setToken("no-such-token");
		assertEquals(LoginActivity.class.getName(), next());
		assertFalse(PreferenceHelper.getLogin());
		// The splash's own requests (leading false) get the answer; the request class does not step in.
		assertFalse(ShadowToast.showedToast("登录已过期，请重新登录"));
	}
}
