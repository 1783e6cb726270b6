/*
 * Wraps one SharedPreferences instance held in a static field. init stores it, and every getter
 * and setter afterwards reads or writes a single key in it. Setters use commit, so each write
 * reaches the file on the calling thread before the setter returns. On session expiry
 * PostJsonObjectRequest clears only the login flag, leaving the user and order fields stored.
 */
package com.meldera.kycar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Static access to the app's stored state, all in one SharedPreferences file "kycar". init must run
 * first (MyApplication does it). Missing strings read as "", missing numbers as 0.
 */
public class PreferenceHelper {

	/**
	 * Null until init runs, so any getter or setter called before then throws
	 * NullPointerException.
	 */
	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getSharedPreferences("kycar", Context.MODE_PRIVATE);
	}

	public static void toast(String text) {
		// The toast uses the application object, so code holding no activity can show it, but it
		// must run on a thread with a Looper, normally the main thread.
		Toast.makeText(MyApplication.mApplication, text, Toast.LENGTH_SHORT).show();
	}

	private static String getString(String key) {
		return sp.getString(key, "");
	}

	private static void putString(String key, String value) {
		// commit writes synchronously and returns whether it succeeded; that result is not used
		// here.
		sp.edit().putString(key, value).commit();
	}

	public static boolean getLogin() {
		return sp.getBoolean("login", false);
	}

	public static void setLogin(boolean login) {
		sp.edit().putBoolean("login", login).commit();
	}

	public static String getUsername() {
		return getString("username");
	}

	public static void setUsername(String username) {
		putString("username", username);
	}

	public static String getName() {
		return getString("name");
	}

	public static void setName(String name) {
		putString("name", name);
	}

	public static String getAccountId() {
		return getString("accountId");
	}

	public static void setAccountId(String accountId) {
		putString("accountId", accountId);
	}

	public static String getCustomerId() {
		return getString("customerId");
	}

	public static void setCustomerId(String customerId) {
		putString("customerId", customerId);
	}

	public static String getToken() {
		return getString("token");
	}

	public static void setToken(String token) {
		putString("token", token);
	}

	/**
	 * Server clock minus device clock, in milliseconds.
	 */
	public static long getDelay() {
		// For example, with the server clock at 10:00:05 and the device clock at 10:00:00, delay
		// is 5000, and the device time plus delay gives the server time.
		return sp.getLong("delay", 0);
	}

	public static void setDelay(long delay) {
		sp.edit().putLong("delay", delay).commit();
	}

	public static String getPoId() {
		return getString("poId");
	}

	public static void setPoId(String poId) {
		putString("poId", poId);
	}

	public static String getPoNo() {
		return getString("poNo");
	}

	public static void setPoNo(String poNo) {
		putString("poNo", poNo);
	}

	/**
	 * "" means there is no current order.
	 */
	public static String getPoStatus() {
		return getString("poStatus");
	}

	public static void setPoStatus(String poStatus) {
		putString("poStatus", poStatus);
	}

	public static int getLevel() {
		// A missing level or points value reads as 0, the same as a stored 0.
		return sp.getInt("level", 0);
	}

	public static void setLevel(int level) {
		sp.edit().putInt("level", level).commit();
	}

	public static int getPoints() {
		return sp.getInt("points", 0);
	}

	public static void setPoints(int points) {
		sp.edit().putInt("points", points).commit();
	}

	public static String getUrgentName() {
		return getString("urgentName");
	}

	public static void setUrgentName(String urgentName) {
		putString("urgentName", urgentName);
	}

	public static String getUrgentPhone() {
		return getString("urgentPhone");
	}

	public static void setUrgentPhone(String urgentPhone) {
		putString("urgentPhone", urgentPhone);
	}
}
