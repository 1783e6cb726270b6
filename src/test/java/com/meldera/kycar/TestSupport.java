/*
 * Static helpers for the Robolectric tests. startServer resets MyVolley's static queues so each
 * test begins with fresh networking, login creates and stores a new session, and call, reserve and
 * finishTrip drive the back end directly over HTTPS with the stored token. All waits go through
 * idleUntil, which advances the main looper in steps under a wall-clock limit, so tests never
 * block the looper themselves. answered registers on the queues that startServer made, so it must
 * be called after it.
 */
package com.meldera.kycar;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the back-end stand-in, bounded waits, and sessions made through the back end. */
public final class TestSupport {

	/**
	 * Seeded from the clock so separate runs start at different numbers; each newPhone call takes
	 * the next one.
	 */
	private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

	private TestSupport() {
	}

	/**
	 * Starts the back-end stand-in (once per JVM) and gives the app new request queues and image
	 * loaders, as a new process has: MyVolley's static ones outlive each test, and Robolectric drops the
	 * main looper's messages between tests, which leaves an ImageLoader waiting for a batch that never runs.
	 * The old requests are cancelled, so that none still on its way answers into this test.
	 */
	public static void startServer() {
		server.BackendServer.ensureStarted();
		try {
			// The image loaders are not RequestQueues, so they are only nulled; the queues are
			// cancelled and stopped first.
			for (String name : new String[] {"mRequestQueue", "mHttpRequestQueue", "mImageLoader", "mLocalImageLoader"}) {
				Field field = MyVolley.class.getDeclaredField(name);
				field.setAccessible(true);
				if (field.get(null) instanceof RequestQueue) {
					((RequestQueue) field.get(null)).cancelAll(request -> true);
					((RequestQueue) field.get(null)).stop();
				}
				// Every field is left null before MyVolley.init runs.
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		MyVolley.init(RuntimeEnvironment.getApplication());
	}

	/** A phone number no other test has used in this run, so each test gets a new account. */
	public static String newPhone() {
		// Eight digits follow the prefix: a counter of 123457 gives 13900123457, and the modulo
		// wraps the counter at 100000000.
		return String.format("139%08d", PHONES.incrementAndGet() % 100000000);
	}

	/** Runs the main looper in short steps until the condition holds, for at most 10 s. */
	public static void idleUntil(Callable<Boolean> condition) {
		// The limit is wall-clock time, while each step advances 50 ms of looper time and sleeps
		// 10 ms of real time for background threads.
		long end = System.currentTimeMillis() + 10000;
		try {
			// A condition that is already true returns at once without idling; the deadline is
			// checked only before each further step.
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
	public static Intent nextStarted(Activity activity) {
		// The array holder lets the lambda keep the intent it popped. getNextStartedActivity
		// removes each intent it returns, so a later call waits for a new start.
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits until a toast with this text was shown. */
	public static void waitToast(String text) {
		// Matches any toast with this text shown so far in the test, not only one shown after this
		// call.
		idleUntil(() -> ShadowToast.showedToast(text));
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
		// An invisible view hides its whole subtree, and a match is by substring rather than
		// equality.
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
			// The stored token always goes in the query string, joined with & when the path
			// already has a query: /stub/finish?poNo=7&tolls=20 becomes
			// /stub/finish?poNo=7&tolls=20&token= followed by the encoded token.
			HttpsURLConnection connection = open(path + (path.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, "UTF-8"));
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			StringBuilder body = new StringBuilder();
			// Null params send an empty form body, still as a POST.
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
			// The catch below wraps only exceptions, so this assertion error, with the status code
			// in its message, reaches the test as it is.
			assertTrue(path + " answered " + connection.getResponseCode(), connection.getResponseCode() == HttpURLConnection.HTTP_OK);
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The last SMS code the back end sent to the phone (its /stub/sms control path). */
	public static String smsCode(String phone) {
		// Sent as a plain request without the token; trim drops surrounding whitespace such as a
		// trailing newline.
		try (InputStream in = open("/stub/sms?phone=" + phone).getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8").trim();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The keys and values, given in turn, as request params. */
	public static Map<String, String> params(String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		// Expects pairs: an odd count throws on the missing value, and a key given twice keeps its
		// last value.
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return p;
	}

	/**
	 * Books an order for the logged-in customer through the back end, as the booking tabs send it: a
	 * drop-off from Kunshan to Hongqiao for 180, or (loop) a round trip back to Kunshan station with
	 * flight MU5137 and the bag service; kv changes or adds params. Returns its poNo (not stored).
	 */
	public static String reserve(boolean loop, String... kv) {
		// poTime is one day after the current time, in milliseconds.
		Map<String, String> p = params("peCategory", loop ? "loop-plane" : "send-plane", "poTime", "" + (System.currentTimeMillis() + 86400000L),
				"contact", "王芳", "contactMobile", "13912345678", "carCategory", "经济型", "lineSetupId", "line001",
				"departure", "昆山市政府", "departureLat", "31.385", "departureLon", "120.981", "destination", "上海虹桥国际机场",
				"destinationLat", "31.197875", "destinationLon", "121.336319", "estimatedPrice", loop ? "330.0" : "180.0");
		if (loop) {
			p.putAll(params("returnDestination", "昆山火车站", "returnLat", "31.404", "returnLon", "120.952", "packagePrice", "320",
					"flight.flightNo", "MU5137", "flight.flightTime", "1767225600000",
					"paymentDetailList[0].item", "行李搬运", "paymentDetailList[0].price", "10.0"));
		}
		// Added last so that kv overrides any default above.
		p.putAll(params(kv));
		try {
			return new JSONObject(call("/reservePo", p)).getJSONObject("data").getJSONObject("poNo").getString("poNo");
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The driver side (back-end control paths) takes the order and ends the trip with these costs ("tolls=20&..."). */
	public static void finishTrip(String poNo, String costs) {
		// Dispatch comes first; costs is appended unencoded, so it must already be a valid query
		// fragment.
		call("/stub/dispatch?poNo=" + poNo, null);
		call("/stub/finish?poNo=" + poNo + "&" + costs, null);
	}

	/** The URLs of the app's requests answered from now on (MyVolley's two queues). */
	public static List<String> answered() {
		// A list the test can read while the queues' listeners keep adding to it.
		List<String> urls = new CopyOnWriteArrayList<String>();
		try {
			// Registers on the queues that exist now, so this must follow startServer; requests
			// finished before this call are not recorded.
			for (String name : new String[] {"mRequestQueue", "mHttpRequestQueue"}) {
				Field field = MyVolley.class.getDeclaredField(name);
				field.setAccessible(true);
				((RequestQueue) field.get(null)).addRequestFinishedListener(request -> urls.add(request.getUrl()));
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return urls;
	}

	/** A finger drawn over the view from one point to another. */
	public static void drag(View v, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// Twenty evenly spaced moves 10 ms apart: from x 100 to x 300 the first move is at 110 and
		// the last at 300, and the up event comes at 210 ms.
		for (int i = 1; i <= 20; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 20, fromY + (toY - fromY) * i / 20, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** Waits until the list's adapter has n rows, then lays them out. */
	public static void waitRows(ListView list, int n) {
		idleUntil(() -> list.getAdapter().getCount() == n);
		// Lays the rows out so getChildAt returns row views for clicks and shows; the list's
		// adapter must already be set.
		shadowOf(list).populateItems();
	}

	/**
	 * Logs a new account in through the back end, as LoginActivity does, and stores the session the
	 * way LoginActivity stores it. Returns the login answer's data.
	 */
	public static JSONObject login() {
		try {
			String phone = newPhone();
			// The SMS code exists only after sendMessage, so smsCode must come second. These calls
			// carry whatever token was stored before; the new token is stored last.
			call("/aliMessage/sendMessage", params("phoneNumber", phone));
			JSONObject data = new JSONObject(call("/applogin", params("phoneNumber", phone, "code", smsCode(phone)))).getJSONObject("data");
			PreferenceHelper.setLogin(true);
			PreferenceHelper.setUsername(phone);
			PreferenceHelper.setAccountId(data.getJSONObject("account").getString("id"));
			PreferenceHelper.setCustomerId(data.getJSONObject("customer").getString("id"));
			PreferenceHelper.setToken(data.getString("token"));
			return data;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** A connection to the back end (path under ADDR_host), trusting its certificate, that gives up after 10 s. */
	private static HttpsURLConnection open(String path) throws Exception {
		// Each request builds a new SSL context, and connecting and reading each give up after 10
		// s.
		HttpsURLConnection connection = (HttpsURLConnection) new URL(Constants.ADDR_host + path).openConnection();
		connection.setSSLSocketFactory(sslContext().getSocketFactory());
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		return connection;
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// An empty key store that holds only the certificate from res/raw, so only a server
		// presenting that chain is accepted; the relative path means the tests must run from the
		// module directory.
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
