// Stand-in for the WeChat open SDK's request base (com.tencent.mm.opensdk.modelbase.BaseReq): named by
// IWXAPIEventHandler only; the stand-in never delivers requests.
package com.tencent.mm.opensdk.modelbase;

public class BaseReq {
}
