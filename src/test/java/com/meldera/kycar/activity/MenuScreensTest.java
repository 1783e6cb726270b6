package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
	public void pointsMallShowsThePointsAndTellsTheExit() throws Exception {
		String poNo = order();
		TestSupport.call("/stub/dispatch?poNo=" + poNo, null);
		TestSupport.call("/stub/finish?poNo=" + poNo + "&tolls=20", null);
		TestSupport.call("/updatePoStatusFindPoByPoNo", map("poNo", poNo));
		final MainActivity main = TestSupport.launch(MainActivity.class, null);
		TestSupport.idleUntil(() -> TestSupport.text(main, R.id.pointsTxt).equals("200"));
		ActivityController<JifenActivity> jifen = Robolectric.buildActivity(JifenActivity.class, click(main, R.id.jifenLayout)).setup();
		String url = shadowOf((WebView) jifen.get().findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(ToolUtil.generateURL(Constants.ADDR_jifen), url);
		assertTrue(get(url).contains("我的积分：<b id=\"points\">200</b>"));

		final List<String> finished = new ArrayList<String>();
		queue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
			public void onRequestFinished(Request<Object> request) {
				finished.add(request.getUrl());
			}
		});
		jifen.get().findViewById(R.id.backTxt).performClick();
		assertTrue(jifen.get().isFinishing());
		jifen.pause().stop().destroy();
		TestSupport.idleUntil(() -> finished.contains(ToolUtil.generateURL(Constants.ADDR_jifenexit)));
		assertFalse(ShadowToast.showedToast("请求失败") || ShadowToast.showedToast("网络错误"));
	}

	@Test
	public void helpOpensItsPages() {
		MainActivity main = TestSupport.launch(MainActivity.class, null);
		HelpActivity help = TestSupport.launch(HelpActivity.class, click(main, R.id.helpLayout));
		String[] pages = {"http://203.0.113.10/html/1/150/index.html", "http://203.0.113.10/html/1/157/index.html"};
		int[] rows = {R.id.driverLayout, R.id.questionLayout};
		for (int i = 0; i < 2; i++) {
			WebActivity web = TestSupport.launch(WebActivity.class, click(help, rows[i]));
			assertEquals(pages[i], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		}
	}

	@Test
	public void settingsKeepTheUrgentContactAndLogOut() {
		MainActivity main = TestSupport.launch(MainActivity.class, null);
		SettingActivity setting = TestSupport.launch(SettingActivity.class, click(main, R.id.setLayout));
		assertEquals("1.0", TestSupport.text(setting, R.id.version));
		Intent addr = click(setting, R.id.addrLayout);
		assertEquals(AddrActivity.class.getName(), addr.getComponent().getClassName());
		assertEquals("setting", addr.getStringExtra("from"));
		Intent contact = click(setting, R.id.contactLayout);
		assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
		assertEquals("setting", contact.getStringExtra("from"));

		UrgentActivity urgent = TestSupport.launch(UrgentActivity.class, click(setting, R.id.urgentLayout));
		((EditText) urgent.findViewById(R.id.nameEdt)).setText("李四");
		((EditText) urgent.findViewById(R.id.phoneEdt)).setText("1380000000");
		urgent.findViewById(R.id.saveBtn).performClick();
		TestSupport.waitToast("请输入正确的手机号");
		assertFalse(urgent.isFinishing());
		((EditText) urgent.findViewById(R.id.phoneEdt)).setText("13800000001");
		urgent.findViewById(R.id.saveBtn).performClick();
		assertTrue(urgent.isFinishing());
		urgent = TestSupport.launch(UrgentActivity.class, click(setting, R.id.urgentLayout));
		assertEquals("李四", TestSupport.text(urgent, R.id.nameEdt));
		assertEquals("13800000001", TestSupport.text(urgent, R.id.phoneEdt));

		Intent login = click(setting, R.id.logoutBtn);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		assertFalse(PreferenceHelper.getLogin());
		assertTrue(TestSupport.call("/findCustomerAndLeaguer", null).contains("400000"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void nicknameIsCheckedSavedAndShownInTheMenu() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		UserUpdateActivity update = TestSupport.launch(UserUpdateActivity.class, click(main.get(), R.id.userLayout));
		assertEquals("", TestSupport.text(update, R.id.nameEdt));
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
		assertEquals("小明", PreferenceHelper.getName());
		assertTrue(TestSupport.call("/findCustomerAndLeaguer", null).contains("\"name\":\"小明\""));
		main.pause().resume();
		assertEquals("小明", TestSupport.text(main.get(), R.id.nameTxt));
		update = TestSupport.launch(UserUpdateActivity.class, click(main.get(), R.id.userLayout));
		assertEquals("小明", TestSupport.text(update, R.id.nameEdt));
	}

	@Test
	public void messagesListNewestFirst() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		final MsgActivity none = TestSupport.launch(MsgActivity.class, click(main.get(), R.id.msgTxt));
		final ListView empty = (ListView) none.findViewById(R.id.listView);
		TestSupport.idleUntil(() -> empty.getEmptyView().getVisibility() == View.VISIBLE);
		assertEquals(0, empty.getCount());

		String poNo = order();
		TestSupport.call("/stub/dispatch?poNo=" + poNo, null);
		main.pause().resume();
		OrderActivity order = TestSupport.launch(OrderActivity.class, TestSupport.nextStarted(main.get()));
		MsgActivity msg = TestSupport.launch(MsgActivity.class, click(order, R.id.msgTxt));
		final ListView list = (ListView) msg.findViewById(R.id.listView);
		TestSupport.idleUntil(() -> list.getCount() == 2);
		assertEquals(View.GONE, list.getEmptyView().getVisibility());
		View first = list.getAdapter().getView(0, null, list);
		assertTrue(TestSupport.shows(first, "司机已接单"));
		assertTrue(TestSupport.shows(list.getAdapter().getView(1, null, list), poNo + "已提交"));
		String time = ((TextView) first.findViewById(R.id.timeTxt)).getText().toString();
		assertTrue(time, time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
	}

	/** Clicks the view after dropping what the activity started before, and returns what the click started. */
	private static Intent click(Activity activity, int id) {
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		activity.findViewById(id).performClick();
		return TestSupport.nextStarted(activity);
	}

	/** A drop-off of 180 yuan made through the back end; returns its poNo. */
	private static String order() throws Exception {
		Map<String, String> p = map("peCategory", "send-plane", "poTime", String.valueOf(System.currentTimeMillis() + 7200000L),
				"contact", "张三", "contactMobile", "13800000002", "carCategory", "经济型", "lineSetupId", "line001",
				"departure", "昆山市人民政府", "departureLat", "31.385", "departureLon", "120.981",
				"destination", "上海虹桥国际机场", "destinationLat", "31.197875", "destinationLon", "121.336319", "estimatedPrice", "180");
		return new JSONObject(TestSupport.call("/reservePo", p)).getJSONObject("data").getJSONObject("poNo").getString("poNo");
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private static RequestQueue queue() throws Exception {
		Field field = MyVolley.class.getDeclaredField("mRequestQueue");
		field.setAccessible(true);
		return (RequestQueue) field.get(null);
	}

	/** GETs the page as a browser would, trusting the back end's certificate. */
	private static String get(String url) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		try (InputStream in = new FileInputStream("src/main/res/raw/kuaiyichuxing.cer")) {
			keyStore.setCertificateEntry("kycar", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		connection.setSSLSocketFactory(context.getSocketFactory());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
