package com.ice.ws;

/**
 * As built by WebServices, a nonzero result always comes with an empty stringResult.
 */
public class WebServiceStringResult {
	public int result;
	public String stringResult;

	/**
	 * 部分接口的返回，为一个int值和string结合。
	 * @param result 一般是调用结果或者错误号
	 * @param stringResult 一般为json串
	 */
	public WebServiceStringResult(int result, String stringResult) {
		this.result = result;
		this.stringResult = stringResult;
	}

}
