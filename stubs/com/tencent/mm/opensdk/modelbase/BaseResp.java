// Stand-in for the WeChat open SDK's response base (com.tencent.mm.opensdk.modelbase.BaseResp): the
// command type (5 = pay) and the error code.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {

	public int errCode;
	private final int type;

	public BaseResp(int type) {
		this.type = type;
	}

	/**
	 * Gives the constructor's value here. In the WeChat SDK this method is abstract and each
	 * response subclass fixes it.
	 */
	public int getType() {
		return type;
	}
}
