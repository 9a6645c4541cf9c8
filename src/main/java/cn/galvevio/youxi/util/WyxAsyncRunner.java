/*
 * Runs HTTP requests off the caller's thread by starting a new Thread for each call and handing
 * the URL, parameters and listener to HttpClientUtils on it. request sends a Bundle of parameters
 * and post sends name-value pairs. There is no pooling, queue or cancel.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class WyxAsyncRunner {
    private static final String TAG = "WyxAsyncRunner";

    private Context mContext;

    public WyxAsyncRunner(Context context) {
        this.mContext = context;
    }

    public void request(final String url, final Bundle params, final ResponseListener listener) {
        new Thread() {
            @Override
            public void run() {
                HttpClientUtils.request(mContext, url, params, listener);
            }
        }.start();
    }

    public void post(final String url, final ArrayList<NameValuePair> params, final ResponseListener listener) {
        new Thread() {
            @Override
            public void run() {
                HttpClientUtils.post(mContext, url, params, listener);
            }

        }.start();
    }
}
