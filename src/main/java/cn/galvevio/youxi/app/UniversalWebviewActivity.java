/*
 * Full-screen activity that shows one web page, with its URL and title taken from the "url" and
 * "title" extras. Each onResume calls refreshPage, which loads the URL or, with no network, shows
 * the error view; tapping that view retries. WebViewProgressClient drives the progress bar and
 * starts a 10-second timeout that stops loading and shows the error view. WebViewLinkClient keeps
 * links inside the view and cancels that timeout. Both clients share timeoutTimer through
 * cancelTimeout.
 */
package cn.galvevio.youxi.app;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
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
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(true);
		webSettings.setDomStorageEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
		webView.setOnTouchListener(new WebViewTouchListener(this));
		webView.setWebChromeClient(new WebViewProgressClient(this));
		webView.setWebViewClient(new WebViewLinkClient(this));
		// Read here but first loaded in onResume, which runs after onCreate.
		url = getIntent().getStringExtra("url");
	}

	String url;// 显示的url

	/**
	 * 如果网络有问题就显示网络不给力view，否则就load网址。
	 */
	protected final void refreshPage() {
		// Called from every onResume, so returning to the activity loads url again from the start.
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

	/**
	 * At most one countdown runs at a time. It is created only when this field is null, and the
	 * field is cleared on cancel and on finish so the next load can start a new one.
	 */
	volatile CountDownTimer timeoutTimer;

	/**
	 * 取消已有的计时任务
	 */
	final synchronized void cancelTimeout() {
		if (timeoutTimer != null) {
			Log.d("UniversialWebviewActivity","in shouldOverrideUrlLoading countDownTimer.cancel()");
			timeoutTimer.cancel();
			// Clearing the field lets the next progress update below 100 start a fresh timer.
			timeoutTimer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.requestFocus();
		refreshPage();
	}

	@Override
	public void onClick(View v) {
		// Only the network error view uses this listener, so a click here is a retry.
		if (NetWorkHelper.isNetAvailable(appContext)) {// 网络恢复
			networkErrorView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		} else {
			Toast.makeText(appContext, CommonUtils.getStringID(this, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
		}
	}

	static class BackClickListener implements OnClickListener {
		private final UniversalWebviewActivity activity;

		BackClickListener(UniversalWebviewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	/**
	 * 触摸时让网页获得焦点，页面里的输入框才能输入
	 */
	static class WebViewTouchListener implements View.OnTouchListener {
		private final UniversalWebviewActivity activity;

		WebViewTouchListener(UniversalWebviewActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves the touch to the WebView itself, so scrolling and taps still
			// work.
			activity.webView.requestFocus();
			return false;
		}
	}

	/**
	 * 进度条跟随加载进度；开始加载后10秒仍未完成则停止加载，显示网络不给力
	 */
	static class WebViewProgressClient extends WebChromeClient {
		private final UniversalWebviewActivity activity;

		WebViewProgressClient(UniversalWebviewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			activity.progressBar.setProgress(progress);
			// Example: progress 10 shows the bar and starts the 10 s countdown. 40 and 80 leave
			// the running timer alone. 100 hides the bar and cancels the timer.
			activity.progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
			if (progress == 100) {
				activity.cancelTimeout();
			} else if (activity.timeoutTimer == null) {
				// Only onFinish matters, since the one-second ticks do nothing. CountDownTimer
				// delivers its callbacks on the thread that created it, here the thread running
				// onProgressChanged.
				activity.timeoutTimer = new CountDownTimer(10000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						activity.webView.stopLoading();
						activity.webView.setVisibility(View.GONE);
						activity.progressBar.setVisibility(View.GONE);
						activity.networkErrorView.setVisibility(View.VISIBLE);
						// Cleared so a later load can start its own timeout.
						activity.timeoutTimer = null;
					}
				}.start();
			}
		}
	}

	/**
	 * 链接在本页内打开，重新计时
	 */
	static class WebViewLinkClient extends WebViewClient {
		private final UniversalWebviewActivity activity;

		WebViewLinkClient(UniversalWebviewActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Drops the old timeout, so the new page's progress starts a fresh 10 seconds.
			activity.cancelTimeout();
			view.loadUrl(url);
			// Returning true stops the WebView from handling the navigation itself; the loadUrl
			// above does it instead, keeping the link in this view.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A retry from the error view loads url again, not failingUrl.
			activity.cancelTimeout();
			view.setVisibility(View.GONE);
			activity.networkErrorView.setVisibility(View.VISIBLE);
		}
	}
}
