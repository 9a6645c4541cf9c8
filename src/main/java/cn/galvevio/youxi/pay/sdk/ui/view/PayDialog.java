/*
 * Hosts a web page in a translucent, title-less dialog and closes the dialog when the page signals
 * it is done or fails. onCreate builds a progress spinner; setUpWebView then creates the WebView,
 * starts loading the URL and wraps the view in a container with margins. The page stays invisible
 * until a load finishes. The inner WebViewClient inspects each navigation. A URL with the callback
 * scheme closes the dialog. An error URL carrying code=38 is turned into a JSON result for the
 * listener before the dialog closes. Any load error also closes it.
 */
package cn.galvevio.youxi.pay.sdk.ui.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.WyxUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 弹出的dialog界面
 *
 */
public class PayDialog extends Dialog {

    /**
     * Static layout params that make the WebView fill its parent; every dialog reuses this one
     * instance.
     */
    static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    private Context mContext = null;
    private String mUrl;
    private final WyxAsyncRunner.ResponseListener mListener;
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private RelativeLayout mContent;

    private RelativeLayout webViewContainer;

    private static final String TAG = "Weibo-WebView";

    /**
     * Used by both constructors, so the window is translucent with no title bar and only the
     * container with margins is visible.
     */
    private static int theme = android.R.style.Theme_Translucent_NoTitleBar;

    public PayDialog(Context context, String url, WyxAsyncRunner.ResponseListener listener) {
        super(context, theme);
        mContext = context;
        mUrl = url;
        mListener = listener;
    }

    /**
     * Also registers a listener that runs on every dismissal, including the ones triggered from
     * the WebViewClient.
     */
    public PayDialog(Context context, String url, WyxAsyncRunner.ResponseListener listener, OnDismissListener onDismissListener) {
        super(context, theme);
        mContext = context;
        mUrl = url;
        mListener = listener;
        this.setOnDismissListener(onDismissListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        // The spinner sits on top of the dialog and receives the back key, so it calls onBack on
        // key down; returning false still lets the spinner handle the key itself.
        mSpinner.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    onBack();
                }
                return false;
            }
        });
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

        mContent = new RelativeLayout(getContext());
        // mContent has to exist first, because setUpWebView adds the container to it.
        setUpWebView();
        addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Closes the spinner, stops and destroys the WebView, then dismisses. Teardown exceptions are
     * only printed, so dismiss is always reached.
     */
    protected void onBack() {
        try{
            mSpinner.dismiss();
            if(mWebView != null){
                mWebView.stopLoading();
                mWebView.destroy();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        dismiss();
    }

    private void setUpWebView() {
        webViewContainer = new RelativeLayout(getContext());
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WeiboWebViewClient());
        // Loading starts here in onCreate; the client set above is already in place to receive the
        // first page events.
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        // Kept hidden until onPageFinished, so a partly loaded page is not shown under the
        // spinner.
        mWebView.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mContent.setBackgroundColor(Color.TRANSPARENT);
        webViewContainer.setBackgroundResource(CommonUtils.getDrawable(getContext(), "gamehall_sdk_dialog_bg"));
        webViewContainer.addView(mWebView, lp0);
        webViewContainer.setGravity(Gravity.CENTER);

        Resources resources = getContext().getResources();
        // Each margin comes from a dimension resource looked up by name and insets the container
        // from the translucent window on that side.
        lp.leftMargin = resources.getDimensionPixelSize(CommonUtils.getDimen(mContext, "gamehall_sdk_dialog_left_margin"));
        lp.rightMargin = resources.getDimensionPixelSize(CommonUtils.getDimen(mContext, "gamehall_sdk_dialog_right_margin"));
        lp.topMargin = resources.getDimensionPixelSize(CommonUtils.getDimen(mContext, "gamehall_sdk_dialog_top_margin"));
        lp.bottomMargin = resources.getDimensionPixelSize(CommonUtils.getDimen(mContext, "gamehall_sdk_dialog_bottom_margin"));
        mContent.addView(webViewContainer, lp);
        Log.d(TAG, "mUrl: "+ mUrl);
    }

    private class WeiboWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Redirect URL: " + url);
            // The test uses contains, so the marker may appear anywhere in the URL. Returning true
            // stops the WebView from navigating there.
            if (url.contains("wyxandroidsdk://callback")) {
                PayDialog.this.dismiss();
                return true;
            }
            if(url.contains("method=error") && url.contains("code=38")){
                try{
                    Bundle values = WyxUtil.decodeUrl(url);
                    JSONObject jsonObj = new JSONObject();
                    // The decoded code and msg parameters become error_code and error. A missing
                    // code is stored as the number 0 and a missing msg as an empty string.
                    jsonObj.put("error_code", values.containsKey("code")?values.getString("code"):0);
                    jsonObj.put("error", values.containsKey("msg")?values.getString("msg"):"");
                    // The error reaches the listener through onComplete as a JSON string. If
                    // building it fails, the exception is printed and the dialog still closes
                    // below.
                    mListener.onComplete(jsonObj.toString());
                }catch(JSONException e){
                    e.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                }
                PayDialog.this.dismiss();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error closes the dialog without notifying mListener.
            super.onReceivedError(view, errorCode, description, failingUrl);
            PayDialog.this.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted URL: " + url);
            super.onPageStarted(view, url, favicon);
            // Shown at every page start and hidden at every finish, so each navigation inside the
            // WebView brings the spinner back.
            mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished URL: " + url);
            super.onPageFinished(view, url);
            if(mSpinner.isShowing())
                mSpinner.dismiss();
            // The first finished page reveals the WebView, and it stays visible from then on.
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler aborts any load whose certificate reports an error instead of
            // proceeding.
            handler.cancel();
        }
    }
    
}
