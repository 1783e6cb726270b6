/*
 * Drives LoginActivity's SMS-code login against the test server. It covers the phone checks on the
 * code button, the countdown, a wrong and a right code, and an account that still has an open
 * order. requestCode links the steps: it types the phone, presses pwdBtn, waits for the sent toast
 * and fetches the issued code with TestSupport.smsCode. The code is then typed into pwdEdt.
 * Outcomes are read from PreferenceHelper and from the next started activity.
 */
package com.meldera.kycar.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.meldera.kycar.R;
import com.meldera.kycar.TestSupport;
import com.meldera.kycar.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	/**
	 * Sets the field's text directly, with no key events, before the button that reads it is
	 * clicked.
	 */
	private static void type(LoginActivity login, int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	/** Asks for a code with pwdBtn, waits until it is sent and returns it. */
	private static String requestCode(LoginActivity login, String phone) {
		type(login, R.id.accountEdt, phone);
		login.findViewById(R.id.pwdBtn).performClick();
		TestSupport.waitToast("验证码已发送");
		return TestSupport.smsCode(phone);
	}

	@Test
	public void smsCodeButtonChecksPhoneAndCountsDown() {
		LoginActivity login = TestSupport.launch(LoginActivity.class, new Intent());
		Button pwdBtn = (Button) login.findViewById(R.id.pwdBtn);
		// An empty phone and then a seven-digit one are each refused with their own toast before
		// any code is requested.
		pwdBtn.performClick();
		TestSupport.waitToast("请输入手机号");
		type(login, R.id.accountEdt, "1390000");
		pwdBtn.performClick();
		TestSupport.waitToast("请输入正确的手机号");

		String code = requestCode(login, TestSupport.newPhone());
		assertTrue(code.matches("\\d{4,6}"));
		// While the countdown runs, the button is disabled and its label ends with the resend
		// text.
		assertFalse(pwdBtn.isEnabled());
		assertTrue(pwdBtn.getText().toString().endsWith("重新发送"));
		// Moving the main looper's clock 62 s runs the countdown's posted steps to the end, after
		// which the button must be enabled with its first label back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
		assertTrue(pwdBtn.isEnabled());
		assertEquals("获取验证码", pwdBtn.getText().toString());
	}

	@Test
	public void wrongCodeShowsMessageRightCodeStoresSession() {
		LoginActivity login = TestSupport.launch(LoginActivity.class, new Intent());
		String phone = TestSupport.newPhone();
		String code = requestCode(login, phone);
		// The wrong code can never equal the real one: it is "0000", or "1111" when the real code
		// happens to be "0000".
		type(login, R.id.pwdEdt, code.equals("0000") ? "1111" : "0000");
		login.findViewById(R.id.loginBtn).performClick();
		TestSupport.waitToast("验证码错误");

		type(login, R.id.pwdEdt, code);
		login.findViewById(R.id.loginBtn).performClick();
		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(login).getComponent().getClassName());
		assertTrue(PreferenceHelper.getLogin());
		assertEquals(phone, PreferenceHelper.getUsername());
		assertFalse(PreferenceHelper.getToken().isEmpty());
		assertTrue(PreferenceHelper.getAccountId().startsWith("account"));
		assertTrue(PreferenceHelper.getCustomerId().startsWith("customer"));
		// Server clock minus device clock: both run on this machine here.
		assertTrue(Math.abs(PreferenceHelper.getDelay()) < 10000);
	}

	@Test
	public void accountWithOpenOrderOpensOrder() {
		TestSupport.login();
		// An open order is made for the logged-in account. The login flag and token are then
		// cleared, so LoginActivity starts as if logged out while the stored username is kept and
		// prefilled.
		String poNo = TestSupport.reserve(false);
		String phone = PreferenceHelper.getUsername();
		PreferenceHelper.setLogin(false);
		PreferenceHelper.setToken("");

		LoginActivity login = TestSupport.launch(LoginActivity.class, new Intent());
		assertEquals(phone, TestSupport.text(login, R.id.accountEdt));
		type(login, R.id.pwdEdt, requestCode(login, phone));
		login.findViewById(R.id.loginBtn).performClick();
		assertEquals(OrderActivity.class.getName(), TestSupport.nextStarted(login).getComponent().getClassName());
		// Logging in with an open order stores that order's number for OrderActivity.
		assertEquals(poNo, PreferenceHelper.getPoNo());
	}
}
