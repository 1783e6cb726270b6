package com.meldera.kycar.activity;

import android.content.Intent;

import com.meldera.kycar.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@Test
	public void freshInstallGoesToLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = TestSupport.nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
