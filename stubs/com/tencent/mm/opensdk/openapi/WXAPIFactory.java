// Stand-in for the WeChat open SDK's factory (com.tencent.mm.opensdk.openapi.WXAPIFactory): no WeChat app.
// The IWXAPI it makes turns a pay response carried by an intent into a BaseResp (type 5, pay) for the
// handler's onResp. The intent carries the int extra "_wxapi_baseresp_errcode" (own key of this
// stand-in: 0 paid, -1 failed, -2 cancelled); an intent without it is not handled (handleIntent
// returns false).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {

	private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";

	/**
	 * appId is ignored here. The WeChat SDK's API keeps it for registerApp and for the requests it
	 * sends.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERRCODE)) {
					return false;
				}
				BaseResp resp = new BaseResp(5);
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, -1);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
