/*
 * Copies a list of name-value pairs into a Bundle and calls WyxUtil.openUrl with GET or POST,
 * wrapping the returned body in a Response.
 */
package cn.galvevio.youxi.http;

import android.os.Bundle;

import cn.galvevio.youxi.util.WyxUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 同步的GET/POST请求
 */
public class HttpClient {

	public Response get(String url, ArrayList<BasicNameValuePair> params) throws HttpException {
		return request(url, "GET", params);
	}

	public Response post(String url, ArrayList<BasicNameValuePair> params) throws HttpException {
		return request(url, "POST", params);
	}

	private Response request(String url, String method, ArrayList<BasicNameValuePair> params)
			throws HttpException {
		Bundle bundle = new Bundle();
		if (params != null) {
			for (BasicNameValuePair pair : params) {
				// Duplicate names keep only the last value, because Bundle keys are unique.
				bundle.putString(pair.getName(), pair.getValue());
			}
		}
		try {
			return new Response(WyxUtil.openUrl(url, method, bundle));
		} catch (IOException e) {
			throw new HttpException(method + " " + url, e);
		}
	}
}
