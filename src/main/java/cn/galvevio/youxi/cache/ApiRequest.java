/*
 * Holds a fixed url and a Bundle of string parameters that ApiCall reads directly through package
 * access.
 */
package cn.galvevio.youxi.cache;

import android.os.Bundle;

/**
 * 一次接口请求的地址和参数，由ApiCall发送
 */
public class ApiRequest {
	final String url;
	Bundle params = new Bundle();

	public ApiRequest(String url) {
		this.url = url;
	}

	/**
	 * 清空参数，开始填写本次请求
	 */
	public void prepare() {
		params = new Bundle();
	}

	/**
	 * Each value is stored as its String.valueOf text, so a null value becomes the string "null".
	 */
	public void addParam(String key, Object value) {
		params.putString(key, String.valueOf(value));
	}
}
