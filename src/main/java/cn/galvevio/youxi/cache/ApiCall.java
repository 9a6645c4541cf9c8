/*
 * Sends a request as soon as it is constructed: the request's url and params go to WyxAsyncRunner
 * together with the listener.
 */
package cn.galvevio.youxi.cache;

import android.content.Context;

import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.WyxAsyncRunner;

/**
 * 在后台线程发送请求，结果在该线程交给listener
 */
public class ApiCall {
	public ApiCall(Context context, ApiRequest request, ResponseListener listener) {
		new WyxAsyncRunner(context).request(request.url, request.params, listener);
	}
}
