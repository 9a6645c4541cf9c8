/*
 * Hosts a WebView inside a fragment and switches between a loading view, the page and a
 * network-error view. onAttach must run before onCreateView, because the layout lookups and the
 * preferences both go through mActivity. onCreateView inflates the layout and then calls
 * setWebView to install the settings and clients. Loads aimed at a host listed in the static URLS
 * array carry an extra "sinasdkparams" header built by getParam, while other URLs load without it.
 * One CountDownTimer, shared by the chrome client and cancelTimer, shows the error view when
 * progress hasn't reached 100 within 10 seconds, and subclasses learn of each started page through
 * setTargetUrl.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseWebViewFragment extends Fragment {

	/**
	 * Watchdog length in milliseconds. The timer below ticks every 1000 ms, but only its onFinish
	 * does any work.
	 */
	private static final int WEBVIEWTIMEOUT = 10000;
	public WebView mWebView;

	protected Activity mActivity;

	private ViewGroup mNoNetworkView = null;

	/**
	 * Index into URLS that the retry listener reloads; it stays 0 unless changed elsewhere.
	 */
	protected int DEFAULT_I = 0;

	/**
	 * Last progress value seen while the network was up; the timer's onFinish reads it to decide
	 * whether the load stalled.
	 */
	private int mLoadingProgress = 0;

	/**
	 * Created lazily on a progress callback and set back to null by cancelTimer, so the next load
	 * can start a fresh one; volatile makes the null written in cancelTimer visible to the null
	 * check.
	 */
	volatile CountDownTimer countDownTimer;

	/**
	 * Six page addresses shared by every instance, read by isPageHost and by the retry listener;
	 * isPageHost skips empty entries.
	 */
	public static String[] URLS = { "", "", "", "", "", "" };

	/**
	 * Swaps in a new array of six empty strings rather than clearing the old one in place, so
	 * afterwards isPageHost matches no host and no load gets the parameter header.
	 */
	public static void clearURLS() {
		URLS = new String[] { "", "", "", "", "", "" };
	}

	protected SharedPreferences mPreferences;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.mActivity = activity;

		// Preferences are opened here so subclasses can read them once the fragment is attached.
		this.mPreferences = mActivity.getSharedPreferences(
				"gamehall_account", Context.MODE_PRIVATE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		/*
		 * inflate webview layout
		 */
		View view = inflater.inflate(CommonUtils.getLayout(mActivity,
				"gamehall_popup_item_webview"), null);

		// Views are found by resource name through CommonUtils, and each lookup needs the
		// mActivity set in onAttach.
		mWebView = (WebView) view.findViewById(CommonUtils.getId(mActivity,
				"gamehall_popup_webview"));

		mLoading = view.findViewById(CommonUtils.getId(mActivity,
				"gamehall_net_loading"));

		mNoNetworkView = (ViewGroup) view.findViewById(CommonUtils.getId(
				mActivity, "gamehall_network_error_view"));

		ImageView mWarning = (ImageView) mNoNetworkView.findViewById(CommonUtils
				.getId(mActivity, "gamehall_netpage_warning"));
		TextView mWarningText = (TextView) mNoNetworkView.findViewById(CommonUtils
				.getId(mActivity, "gamehall_netpage_text"));

		mWarningText.setOnClickListener(mListener);

		mWarning.setOnClickListener(mListener);

		// The error view starts hidden; checkNetWork, the timer or onReceivedError show it later.
		mNoNetworkView.setVisibility(View.GONE);

		// Must come after the lookups above, since setWebView's clients use mWebView, mLoading and
		// mNoNetworkView.
		setWebView();

		return view;

	}

	private View mLoading;
	/**
	 * Set once a page reaches 100% progress; from then on, progress updates no longer toggle the
	 * loading view, even for later navigations.
	 */
	protected boolean IsComplete = false;

	protected abstract void setTargetUrl(String _url);

	protected abstract void setCurrPage(int pageId);

	/**
	 * synchronized so that cancelling and clearing the field happen together; it does nothing when
	 * no timer exists.
	 */
	private synchronized void cancelTimer() {
		if (null != countDownTimer) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	/**
	 * Retry handler for the error view's icon and text. With a network it reloads URLS[DEFAULT_I]
	 * with the parameter header; without one it only shows a short toast and leaves the error view
	 * up.
	 */
	protected View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (NetWorkHelper.isNetAvailable(mActivity)) {
				mNoNetworkView.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);

				HashMap<String, String> additionalHttpHeaders = new HashMap<String, String>();
				additionalHttpHeaders.put("sinasdkparams",
						getParam(mActivity));

				mWebView.loadUrl(URLS[DEFAULT_I], additionalHttpHeaders);
			} else {
				Toast.makeText(
						mActivity,
						CommonUtils.getString(mActivity,
								"gamehall_network_null"), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Chooses between the error view and the page from current connectivity and leaves mLoading
	 * untouched.
	 */
	protected void checkNetWork() {
		if (!NetWorkHelper.isNetAvailable(mActivity)) {
			mNoNetworkView.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		} else {
			mNoNetworkView.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	private void setWebView() {

		/*
		 * enable javascript
		 */
		WebSettings webSettings = mWebView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);

		webSettings.setDomStorageEnabled(true);

		// A cached copy is served when one exists, even if stale, and the network is used only on
		// a cache miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// createInstance must come before getInstance; startSync then begins periodic cookie
		// syncing.
		CookieSyncManager.createInstance(mActivity);
		CookieSyncManager.getInstance().startSync();

		/*
		 * hide horizontal scroll bar
		 */
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(true);

		// Returning false lets the WebView still handle the touch, and requestFocus lets inputs in
		// the page receive keyboard input.
		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mWebView.requestFocus();
				return false;
			}
		});

		/*
		 * set WebchromeClient
		 */
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {

				// Connectivity is checked again on every progress update; while it is down,
				// progress isn't recorded and no timer starts.
				if (!NetWorkHelper.isNetAvailable(mActivity)) {
					mNoNetworkView.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.GONE);
				} else {
					mLoadingProgress = progress;
					// Only the first update of a load creates the timer. For example, updates at
					// 10, 40 and 70 share one 10-second countdown that started at 10.
					if (null == countDownTimer) {
						countDownTimer = new CountDownTimer(WEBVIEWTIMEOUT,
								1000) {

							@Override
							public void onTick(long millisUntilFinished) {

							}

							@Override
							public void onFinish() {
								// If progress is still below 100 at the deadline, for example
								// stuck at 70, the page is replaced by the error view and loading
								// stops.
								if (mLoadingProgress < 100) {
									mNoNetworkView.setVisibility(View.VISIBLE);
									mWebView.setVisibility(View.GONE);
									mWebView.stopLoading();
									cancelTimer();
								}
							}
						};
						countDownTimer.start();
					}
					// Progress drives the loading view only until the first complete load; at 100
					// it reveals the page and stops the watchdog.
					if (IsComplete != true) {
						if (progress == 100) {
							mLoading.setVisibility(View.GONE);
							mWebView.setVisibility(View.VISIBLE);
							cancelTimer();
							IsComplete = true;
						} else {
							mLoading.setVisibility(View.VISIBLE);
							mWebView.setVisibility(View.GONE);
						}
					}
				}
			}

		});

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Headers given to loadUrl apply only to that request, so the header is added
				// again for followed links whose host appears in URLS.
				if (isPageHost(url)) {
					HashMap<String, String> additionalHttpHeaders = new HashMap<String, String>();
					additionalHttpHeaders.put("sinasdkparams",
							getParam(mActivity));

					view.loadUrl(url, additionalHttpHeaders);
				} else {
					view.loadUrl(url);
				}
				// Cancelling the timer here lets the next progress callback start a new countdown
				// for this navigation.
				checkNetWork();
				cancelTimer();

				// Returning true tells the WebView that the URL was already loaded above, so it
				// doesn't load it a second time.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Reports each page to the subclass as soon as it starts loading.
				setTargetUrl(url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.i("information", "errorCode:" + errorCode
						+ "failUrl:" + failingUrl);

				// Any load error, whatever its code, shows the error view, and the tap listener
				// then offers a reload of URLS[DEFAULT_I].
				mNoNetworkView.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);

				mWebView.stopLoading();

			}

		});

	}

	/**
	 * Compares only hosts, ignoring letter case, scheme, port and path. A null URL, or one with no
	 * host such as a relative path, returns false.
	 */
	private static boolean isPageHost(String url) {
		String host = url == null ? null : Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		for (String base : URLS) {
			if (base == null || base.length() == 0) {
				continue;
			}
			String baseHost = Uri.parse(base).getHost();
			if (baseHost != null && baseHost.equalsIgnoreCase(host)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * the parameters which are sent to server, joined by '|'
	 */
	protected String getParam(Context context) {
		// LinkedHashMap keeps insertion order, so only the values are sent, in the order imei,
		// manufacturer, model, version, channel, package, appKey, ip.
		LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

		mParams.put("imei", PhoneUtils.getIMEI(context));
		mParams.put("manufacturer", Build.MANUFACTURER);
		mParams.put("model", Build.MODEL);
		mParams.put("version", Build.VERSION.RELEASE);
		mParams.put("channel", ChannelUtils.getChannelID(context));
		mParams.put("package", context.getPackageName());
		mParams.put("appKey", Wyx.getInstance(context).getAppKey());
		mParams.put("ip", PhoneUtils.getIPAddress());

		StringBuffer bufferParams = new StringBuffer();

		Iterator<Map.Entry<String, String>> iter = mParams.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String val = entry.getValue();

			bufferParams.append(val).append("|");
		}

		// Strips the trailing separator that the loop leaves after the last value.
		StringUtils.trimTail(bufferParams, '|');

		return bufferParams.toString();
	}
}
