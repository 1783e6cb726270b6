/*
 * Carries a POST through Volley. getParams hands the stored map to Volley, which encodes it as the
 * body. parseNetworkResponse turns the bytes into a JSONObject on a network thread, and
 * deliverResponse, run on the main thread, either passes it to the listener or handles an expired
 * session. Transport errors and unparsable answers go to the error listener instead.
 */
package com.meldera.kycar.util;

import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.meldera.kycar.activity.LoginActivity;

import org.json.JSONObject;

import java.util.Map;

/**
 * A POST whose params go form-encoded (UTF-8; null params send an empty body) and whose answer is
 * parsed as a JSONObject. With checkLogin, an answer with code "400000" (expired session) is not
 * delivered: the login is cleared and LoginActivity opens as a new task.
 */
public class PostJsonObjectRequest extends Request<JSONObject> {

	private final boolean checkLogin;

	private final Map<String, String> params;

	private final Response.Listener<JSONObject> listener;

	public PostJsonObjectRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The short constructor always checks for the expired-session code.
		this(true, url, params, listener, errorListener);
	}

	public PostJsonObjectRequest(boolean checkLogin, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.checkLogin = checkLogin;
		this.params = params;
		this.listener = listener;
		// Volley keys its cache by URL only, which would mix up answers to different params.
		setShouldCache(false);
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, falling back to UTF-8 when the
			// header names none. Text that is not a JSON object becomes a ParseError.
			String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// optString also turns a number into text, so both "code":"400000" and "code":400000
		// match. A missing code matches nothing, and the answer goes to the listener.
		if (checkLogin && "400000".equals(response.optString("code"))) {
			PreferenceHelper.setLogin(false);
			PreferenceHelper.toast("登录已过期，请重新登录");
			Intent intent = new Intent(MyApplication.mApplication, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			MyApplication.mApplication.startActivity(intent);
			// On expiry the listener is not called, so the caller receives neither a success nor
			// an error for this request.
			return;
		}
		listener.onResponse(response);
	}
}
