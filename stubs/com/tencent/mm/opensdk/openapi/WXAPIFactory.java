// Stand-in for the WeChat open SDK's factory (com.tencent.mm.opensdk.openapi.WXAPIFactory): no WeChat app.
// The IWXAPI it makes turns a pay response carried by an intent into a BaseResp for the handler's onResp.
// Intent extras read (own keys of this stand-in):
//   "_wxapi_baseresp_errcode" (int, required: 0 paid, -1 failed, -2 cancelled),
//   "_wxapi_baseresp_errstr"  (String, optional),
//   "_wxapi_command_type"     (int, optional, default 5 = pay response).
// An intent without "_wxapi_baseresp_errcode" is not handled (handleIntent returns false).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {

	public static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	public static final String EXTRA_ERRSTR = "_wxapi_baseresp_errstr";
	public static final String EXTRA_TYPE = "_wxapi_command_type";
	private static final int TYPE_PAY = 5;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERRCODE)) {
					return false;
				}
				BaseResp resp = new BaseResp(intent.getIntExtra(EXTRA_TYPE, TYPE_PAY));
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_COMM);
				resp.errStr = intent.getStringExtra(EXTRA_ERRSTR);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
