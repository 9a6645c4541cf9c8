/*
 * Sends GET or POST requests through WyxUtil.openUrl on the calling thread and passes the result
 * to a ResponseListener. Success calls onComplete with the response text; an IOException calls
 * onFail with it wrapped. post turns its name-value pairs into a Bundle, so both request methods
 * share send. The header helpers read from an HttpURLConnection that is already open.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Bundle;

import cn.galvevio.youxi.pay.sdk.exception.WyxIOException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 请求后把结果交给ResponseListener；网络错误以WyxIOException回调
 */
public class HttpClientUtils {

	public static void request(Context context, String url, Bundle params, ResponseListener listener) {
		send(url, "GET", params, listener);
	}

	public static void post(Context context, String url, ArrayList<NameValuePair> params, ResponseListener listener) {
		Bundle bundle = new Bundle();
		if (params != null) {
			for (NameValuePair pair : params) {
				// A name that appears more than once keeps only its last value, since the Bundle
				// holds one string per key.
				bundle.putString(pair.getName(), pair.getValue());
			}
		}
		send(url, "POST", bundle, listener);
	}

	private static void send(String url, String method, Bundle params, ResponseListener listener) {
		String response;
		try {
			// Runs synchronously, and the listener is called on this same thread before send
			// returns.
			response = WyxUtil.openUrl(url, method, params);
		} catch (IOException e) {
			listener.onFail(new WyxIOException(e.getMessage(), e));
			// Returning here keeps onComplete from also running after onFail.
			return;
		}
		listener.onComplete(response);
	}

	/**
	 * 响应头，多个值的只取第一个
	 */
	public static LinkedHashMap<String, String> getHttpResponseHeader(HttpURLConnection conn) {
		LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		// HttpURLConnection lists the status line under a null key, so the result can hold a null
		// key.
		for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
			List<String> values = entry.getValue();
			headers.put(entry.getKey(), values == null || values.isEmpty() ? "" : values.get(0));
		}
		return headers;
	}

	public static String getETag(HttpURLConnection conn) {
		String eTag = conn.getHeaderField("ETag");
		// A missing header gives an empty string, matching DownloadInfo's default eTag.
		return eTag == null ? "" : eTag;
	}
}
