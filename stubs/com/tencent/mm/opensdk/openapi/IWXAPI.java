// Stand-in for the WeChat open SDK's API (com.tencent.mm.opensdk.openapi.IWXAPI); see WXAPIFactory.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
