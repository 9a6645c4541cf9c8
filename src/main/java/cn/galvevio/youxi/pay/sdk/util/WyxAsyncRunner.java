/*
 * Runs one HTTP call through WyxUtil.openUrl on a new thread per request and reports the outcome
 * to a ResponseListener. A null or empty response reaches onComplete as "". Any exception is
 * printed, passed to onFail and logged with the URL. Both callbacks run on that worker thread, not
 * on the caller's thread.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.WyxUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import org.apache.http.conn.ConnectTimeoutException;

public class WyxAsyncRunner {

    private static final String TAG = "WyxAsyncRunner";
    private Wyx mWyx = null;
    
    
    public WyxAsyncRunner(Wyx wyx) {
        mWyx = wyx;
    }

    /**
     * Returns at once. There is no pooling, and the listener must be non-null because it is called
     * unconditionally.
     */
    public void request(final String url, final Bundle params, final String httpMethod, final ResponseListener listener) {
        new Thread() {

            @Override
            public void run() {
                try {
                    String response = request(url, httpMethod, params);
                    if (TextUtils.isEmpty(response)) {
                        response = "";
                    }
                    listener.onComplete(response);
                } catch (ConnectTimeoutException e) {
                    e.printStackTrace();
                    listener.onFail(e);
                    Log.i(TAG, "request ConnectTimeoutException," + url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    listener.onFail(e);
                    Log.i(TAG, "request MalformedURLException," + url);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    listener.onFail(e);
                    Log.i(TAG, "request ProtocolException," + url);
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onFail(e);
                    Log.i(TAG, "request IOException," + url);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFail(e);
                    Log.i(TAG, "Exception," + url);
                }
            }
        }.start();
    }

    /**
     * Takes its arguments in a different order from the public method.
     */
    private String request(String url, String httpMethod,Bundle params) throws ConnectTimeoutException, MalformedURLException, ProtocolException, IOException {
        return WyxUtil.openUrl(url, httpMethod, params);
    }
    
    public interface ResponseListener {
        void onComplete(String response);
        void onFail(Exception exception);
    };
}
