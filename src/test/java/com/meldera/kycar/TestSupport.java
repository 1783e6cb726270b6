package com.meldera.kycar;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PreferenceHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the back-end stand-in, bounded waits, and sessions made through the back end. */
public final class TestSupport {

	private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

	private TestSupport() {
	}

	/**
	 * Starts the back-end stand-in (once per JVM) and gives the app new request queues and image
	 * loaders, as a new process has: MyVolley's static ones outlive each test, and Robolectric drops the
	 * main looper's messages between tests, which leaves an ImageLoader waiting for a batch that never runs.
	 */
	public static void startServer() {
		server.BackendServer.ensureStarted();
		try {
			for (String name : new String[] {"mRequestQueue", "mHttpRequestQueue", "mImageLoader", "mLocalImageLoader"}) {
				java.lang.reflect.Field field = MyVolley.class.getDeclaredField(name);
				field.setAccessible(true);
				if (field.get(null) instanceof RequestQueue) {
					((RequestQueue) field.get(null)).stop();
				}
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		MyVolley.init(RuntimeEnvironment.getApplication());
	}

	/** A phone number no other test has used in this run, so each test gets a new account. */
	public static String newPhone() {
		return String.format("139%08d", PHONES.incrementAndGet() % 100000000);
	}

	/** Runs the main looper in short steps until the condition holds, for at most 10 s. */
	public static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				assertTrue("timed out waiting", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the activity starts another one, and returns its intent. */
	public static Intent nextStarted(final Activity activity) {
		final Intent[] next = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Waits until a toast with this text was shown. */
	public static void waitToast(final String text) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** Starts and resumes the activity that the intent names, as the system would. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The text of a TextView of the activity. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** True when any visible text under the view contains the given text. */
	public static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Calls the back end (an endpoint path under ADDR_host, or a /stub control path) and returns its body. */
	public static String call(String path, Map<String, String> params) {
		try {
			String token = PreferenceHelper.getToken();
			URL url = new URL(Constants.ADDR_host + path + (path.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, "UTF-8"));
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(sslContext().getSocketFactory());
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			assertTrue(path + " answered " + connection.getResponseCode(), connection.getResponseCode() == HttpURLConnection.HTTP_OK);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				return bytes.toString("UTF-8");
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The last SMS code the back end sent to the phone (its /stub/sms control path). */
	public static String smsCode(String phone) {
		try {
			URL url = new URL(Constants.ADDR_host + "/stub/sms?phone=" + phone);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(sslContext().getSocketFactory());
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8").trim();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Logs a new account in through the back end, as LoginActivity does, and stores the session the
	 * way LoginActivity stores it. Returns the login answer's data.
	 */
	public static JSONObject login() {
		try {
			String phone = newPhone();
			call("/aliMessage/sendMessage", java.util.Collections.singletonMap("phoneNumber", phone));
			java.util.Map<String, String> params = new java.util.HashMap<String, String>();
			params.put("phoneNumber", phone);
			params.put("code", smsCode(phone));
			JSONObject data = new JSONObject(call("/applogin", params)).getJSONObject("data");
			PreferenceHelper.setLogin(true);
			PreferenceHelper.setUsername(phone);
			PreferenceHelper.setAccountId(data.getJSONObject("account").getString("id"));
			PreferenceHelper.setCustomerId(data.getJSONObject("customer").getString("id"));
			PreferenceHelper.setToken(data.getString("token"));
			return data;
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		try (InputStream in = new FileInputStream("src/main/res/raw/kuaiyichuxing.cer")) {
			keyStore.setCertificateEntry("kycar", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		return context;
	}
}
