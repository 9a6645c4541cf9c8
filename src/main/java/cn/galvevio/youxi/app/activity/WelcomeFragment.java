/*
 * Shows a start page in a WebView and swaps it for a retry view when the network is down or the
 * page stalls. onCreate stores the application context, then onCreateView finds the views, has
 * setWebView build the page URL from an encoded device and account string and start loading it,
 * and calls checkNetWork. A countdown starts on the first progress report of a load; if the page
 * is not at 100 percent when it ends, the handler shows the no-network view, whose button reloads
 * globalURL once the network is back. globalURL and needRetry are shared by the handler,
 * checkNetWork and the WebView clients.
 */
package cn.galvevio.youxi.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import cn.galvevio.youxi.app.BaseFragment;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.RSAUtil;
import cn.galvevio.youxi.ui.WelcomeWebView;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WelcomeFragment extends BaseFragment {
	
	private static final String TAG = "WelcomeFragment";
	
	/**
	 * Application context set in onCreate; getParam and the network checks read it, and the
	 * fragment lifecycle runs onCreate before onCreateView.
	 */
	private Context mContext = null;
	
	private ViewGroup welcomeView = null;
	
	public ViewGroup mNoNetworkView = null;

	private ViewGroup progressView = null;
	
	public WelcomeWebView webview = null;
	
	/**
	 * Set when the error view is shown; checkNetWork reloads globalURL only while it is true, then
	 * clears it.
	 */
	private boolean needRetry = false;
	
	/**
	 * Milliseconds a load may run before the error view replaces the page.
	 */
	int WEBVIEWTIMEOUT = 6000; //timeout 6秒
	/**
	 * Last value from onProgressChanged, 0 to 100; the countdown reads it when it ends.
	 */
	int webviewLoadProgress = 0;
	/**
	 * Address the retry paths reload: first the built start URL, then each link followed inside
	 * the page.
	 */
	String globalURL = null;
	CountDownTimer countDownTimer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(CommonUtils.getLayout(getActivity(), "gamehall_welcome"), container, false);
		welcomeView = (ViewGroup) v.findViewById(CommonUtils.getId(getActivity(), "welcomeView"));
		mNoNetworkView = (ViewGroup) v.findViewById(CommonUtils.getId(getActivity(), "gamehall_network_error_view"));
		mNoNetworkView.setVisibility(View.GONE);
		progressView = (ViewGroup) v.findViewById(CommonUtils.getId(getActivity(), "progressView"));
		webview = (WelcomeWebView) v.findViewById(CommonUtils.getId(getActivity(), "webView"));
		setWebView();
		checkNetWork();
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
	}
   
	int SHOWNONETPAGE = 9;
	/**
	 * Each SHOWNONETPAGE message hides the spinner and page, shows the error view and sets
	 * needRetry; the retry listener is set again each time, replacing the previous one.
	 */
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if(what == SHOWNONETPAGE){
				needRetry = true;
				progressView.setVisibility(ViewGroup.GONE);
				welcomeView.setVisibility(ViewGroup.GONE);
				mNoNetworkView.setVisibility(ViewGroup.VISIBLE);
				Button button = (Button) mNoNetworkView.findViewById(CommonUtils.getId(getActivity(), "button2"));
				button.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Only with a network does the retry hide the error view and reload
						// globalURL; otherwise a toast appears and the error view stays.
						if (NetWorkHelper.isNetAvailable(mContext) == true) {
							needRetry = false;
							progressView.setVisibility(ViewGroup.VISIBLE);
							welcomeView.setVisibility(ViewGroup.VISIBLE);
							mNoNetworkView.setVisibility(ViewGroup.GONE);
							webview.loadUrl(globalURL);
						} else {
							Toast.makeText(mContext, CommonUtils.getString(getActivity(), "gamehall_network_null"), Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			}
		}
		
	};
	
	@Override
	protected void checkNetWork() throws NullPointerException{
		// With a network the page is shown, and it is reloaded only if the error view had been
		// shown before.
		if (NetWorkHelper.isNetAvailable(mContext) == true) {
			welcomeView.setVisibility(ViewGroup.VISIBLE);
		    mNoNetworkView.setVisibility(ViewGroup.GONE);
		    if (needRetry) {
		    	needRetry = false;
				progressView.setVisibility(ViewGroup.VISIBLE);
				welcomeView.setVisibility(ViewGroup.VISIBLE);
				mNoNetworkView.setVisibility(ViewGroup.GONE);
				webview.loadUrl(globalURL);
		    }
		} else {
			// Posted rather than handled here, so the views change when the handler's looper
			// processes the message.
			handler.sendEmptyMessage(SHOWNONETPAGE);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void setWebView() {
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(true);
		webSettings.setDomStorageEnabled(true);
		Time time = new Time();
		time.setToNow();
		StringBuffer sb = new StringBuffer();
		// The time value holds year, month, day and hour digits, so all requests within one hour
		// carry the same value; the URL-encoded getParam result follows "&param=".
		sb.append("http://game.weibo.cn/nav.php").append("?time=").append(time.format("%Y%m%d%H")).append("&param=");
		try {
			// UTF-8 must be supported on every Java platform, so the catch is not expected to run;
			// if it did, the URL would end at "&param=".
			sb.append(URLEncoder.encode(getParam(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		globalURL = sb.toString();
		webview.loadUrl(globalURL);
		// 取消webview滚动条
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		// Focus is requested on touch, and returning false leaves the event for the WebView
		// itself, such as scrolling or typing.
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				webview.requestFocus();
				return false;
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				webviewLoadProgress = progress;
				// One countdown at a time: the first progress callback of a load creates it, and
				// later callbacks leave it until it is cancelled or ends with the page incomplete.
				if (countDownTimer == null) {
					countDownTimer = new CountDownTimer(WEBVIEWTIMEOUT, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							// Example: progress at 80 after 6000 ms shows the error view, stops
							// loading and clears the timer so the next load starts a new one.
							if (webviewLoadProgress < 100) {
								handler.sendEmptyMessage(SHOWNONETPAGE);
								webview.stopLoading();
								countDownTimer = null;
							}
						}
					};
					countDownTimer.start();
				}
				// Full progress shows the page, hides the spinner and cancels the timer so
				// onFinish cannot show the error view.
				if (progress == 100) {
					webview.setVisibility(ViewGroup.VISIBLE);
					progressView.setVisibility(ViewGroup.GONE);
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
				}
			}
		});
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads the link in this WebView and returns true so it is not handed elsewhere;
				// storing it lets a retry reload the page the user reached.
				view.loadUrl(url);
				globalURL = url;
				checkNetWork();
				return true;
			}
		});
	}
	
	@Override
	public ArrayList<Object> getAdapters() {
		return null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		webview.requestFocus();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The timeout ends with the view; a new view loads the page again and starts a new one.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}
	
	/**
	 *参数列表
	 *    imei
	 *    manufacturer
	 *    model
	 *    version
	 *    versionCode
	 *    versionName
	 *    channel
	 *    package
	 *    currentTime当前时间
	 *    uid客户端用户UID
	 *    appKey
	 */
	private String getParam(){
		// LinkedHashMap keeps insertion order, which fixes where each value sits in the joined
		// string; the keys themselves are not sent.
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
		paramMap.put("imei", PhoneUtils.getIMEI(mContext));
		paramMap.put("manufacturer", android.os.Build.MANUFACTURER);
		paramMap.put("model", android.os.Build.MODEL);
		paramMap.put("version", android.os.Build.VERSION.RELEASE);
		PackageInfo packageInfo = PhoneUtils.getPackageInfo(mContext);
		paramMap.put("versionCode", String.valueOf(packageInfo.versionCode));
		paramMap.put("versionName", packageInfo.versionName);
		paramMap.put("channel", ChannelUtils.getChannelID(mContext));
		paramMap.put("package", mContext.getPackageName());
		paramMap.put("currentTime", getCurrentTime());
		paramMap.put("uid", Wyx.getInstance(mContext).getUserId());
		paramMap.put("appKey", Wyx.getInstance(mContext).getAppKey());
		StringBuffer sb = new StringBuffer();
		Iterator<Map.Entry<String, String>> iter = paramMap.entrySet().iterator();  
		while (iter.hasNext()) {  
		    Map.Entry<String, String> entry = iter.next();  
		    String value = entry.getValue();
		    // Every value, including the last, is followed by '|' before trimTail is applied, so
		    // values a, b, c give "a|b|c|"; a null value is appended as the text "null".
		    sb.append(value).append("|");
		}
		StringUtils.trimTail(sb, '|');
		String param = sb.toString();
		// The joined string goes to RSAUtil.getBase64RSA, and its result is what setWebView
		// URL-encodes into the address.
		return RSAUtil.getBase64RSA(param);
	}
	public static String getCurrentTime() {
		Date date = Calendar.getInstance().getTime();
		// Hours use the 0 to 23 clock, in the default time zone and locale.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sf.format(date);
	}

}
