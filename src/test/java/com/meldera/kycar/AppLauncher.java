/*
 * Runs as a Robolectric JUnit test. Once the back end is up, it builds SplashActivity, then for a
 * fixed number of rounds advances the main looper and builds whatever activity the current one
 * started, so redirects are followed screen by screen. The last activity's visible view tree is
 * walked for its texts, which are printed, and the tree is drawn into a bitmap that is saved as a
 * PNG.
 */
package com.meldera.kycar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldera.kycar.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the launcher activity as a phone would (MyApplication first),
 * follows the screens it opens until the first one settles, prints it with its visible texts and
 * writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	/**
	 * NATIVE graphics mode is what makes root.draw paint real pixels into the screenshot.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		server.BackendServer.ensureStarted();
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Always 100 rounds of 100 ms looper time, about 10 s, with no early exit, so late
		// redirects are still caught; the short real sleep gives network threads time to answer.
		for (int i = 0; i < 100; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(20);
			// Only the newest activity is polled, so starts from screens already left behind are
			// not followed.
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
				activity = controller.setup().get();
			}
		}
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + activity.getClass().getName());
		System.out.println("Texts:" + texts);
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero size, so an unmeasured view still gets a 1 by 1
		// image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	/**
	 * Walks depth-first in child order; a hidden or gone view drops its whole subtree, and empty
	 * texts are skipped.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
