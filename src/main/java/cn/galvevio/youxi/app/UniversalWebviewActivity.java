package cn.galvevio.youxi.app;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.CommonUtils;

/**
 * 类说明：通用独立h5页的webviewActivity
 */
public class UniversalWebviewActivity extends FragmentActivity implements
		OnClickListener {

	Context appContext = null;
	ViewGroup networkErrorView = null;// 网络不给力
	ProgressBar progressBar = null;
	WebView webView = null;
	// title
	private TextView titleView;
	private ImageButton backButton;
	int retryCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏上的上面那一层
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		appContext = getApplicationContext();
		setContentView(CommonUtils.getLayout(this, "gamehall_universal_webviewactivity_layout"));
		networkErrorView = (ViewGroup) findViewById(CommonUtils.getId(this, "gamehall_network_error_view"));
		networkErrorView.setOnClickListener(this);
		networkErrorView.setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(CommonUtils.getId(this, "gamehall_universal_activity_progress"));
		titleView = (TextView) findViewById(CommonUtils.getId(this, "gamehall_universal_activity_title"));
		titleView.setText(getIntent().getStringExtra("title"));
		backButton = (ImageButton) findViewById(CommonUtils.getId(this, "gamehall_universal_activity_backbtn"));
		backButton.setOnClickListener(new BackClickListener(this));
		webView = (WebView) findViewById(CommonUtils.getId(this, "gamehall_universal_webview"));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setDomStorageEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
		webView.setOnTouchListener(new WebViewTouchListener(this));
		webView.setWebChromeClient(new WebViewProgressClient(this));
		webView.setWebViewClient(new WebViewLinkClient(this));
		// Nothing loads here; the first load comes from refreshPage in onResume, which runs after
		// onCreate.
		url = getIntent().getStringExtra("url");
	}

	String url;// 显示的url

	/**
	 * 如果网络有问题就显示网络不给力view，否则就load网址。
	 */
	protected final void refreshPage() {
		// When offline, only the error view stays visible; tapping it calls onClick to retry.
		if (!NetWorkHelper.isNetAvailable(appContext)) {// 无网络
			networkErrorView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		} else {// 有网络
			networkErrorView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		}
	}

	volatile CountDownTimer timeoutTimer;

	/**
	 * 取消已有的计时任务
	 */
	final synchronized void cancelTimeout() {
		// Nulling the field makes a second cancel do nothing.
		if (timeoutTimer != null) {
			Log.d("UniversialWebviewActivity","in shouldOverrideUrlLoading countDownTimer.cancel()");
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.requestFocus();
		// The page reloads on every resume, not only the first.
		refreshPage();
	}

	@Override
	public void onClick(View v) {
		// Only networkErrorView is registered with this listener, so every click here is a retry.
		if (NetWorkHelper.isNetAvailable(appContext)) {// 网络恢复
			networkErrorView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		} else {
			Toast.makeText(appContext, CommonUtils.getStringID(this, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
		}
	}
}
