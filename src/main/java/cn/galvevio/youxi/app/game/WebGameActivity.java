/*
 * Plays a web game inside a WebView. onCreate reads the GameModel passed in the "webgamemodel"
 * extra, logs a start event, and loads a URL built from the model's downloadUrl. Three views share
 * the screen: the loading view shows until page progress reaches 100, the error view replaces both
 * others whenever the network check fails, and its retry button reloads through setWebView.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.LinkedHashMap;

/**
 * webgame
 */
public class WebGameActivity extends BaseActivity
{
	private ViewGroup	mNetworkErrorView;
	private ViewGroup	mLoadingView;

	private WebView		mWebview;
	private ProgressBar	mProgressBar;

	private GameModel	mGameModel;

	private Context		mContext;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The application context is used for resource lookups, network checks and toasts
		// throughout the activity.
		mContext = getApplicationContext();
		setContentView(CommonUtils.getLayout(this, "gamehall_webgame"));
		initView();
		// initView and getUrl must run before setWebView, which needs both mWebview and
		// mGameModel.
		getUrl();
		setWebView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		checkNetWork();
	}

	private void checkNetWork()
	{
		// When the network is up, the views keep their current visibility.
		if (NetWorkHelper.isNetAvailable(mContext))
		{
			return;
		}
		else
		{
			mLoadingView.setVisibility(View.GONE);
			mWebview.setVisibility(View.GONE);
			mNetworkErrorView.setVisibility(View.VISIBLE);
			Button button = (Button) mNetworkErrorView
					.findViewById(CommonUtils.getId(mContext, "button2"));
			// Each failed check sets a new listener, replacing the previous one on the same
			// button.
			button.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Retry rechecks the network; if it is still down, only a toast appears and
					// the error view stays.
					if (!NetWorkHelper.isNetAvailable(mContext))
					{
						Toast.makeText(
								mContext,
								CommonUtils.getString(mContext,
										"gamehall_network_null"),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						mLoadingView.setVisibility(View.VISIBLE);
						mWebview.setVisibility(View.GONE);
						mNetworkErrorView.setVisibility(View.GONE);
						// setWebView reapplies the settings and clients and reloads the game URL
						// from the start.
						setWebView();
					}
				}
			});
		}
	}

	private void initView()
	{
		mNetworkErrorView = (ViewGroup) findViewById(CommonUtils
				.getId(mContext, "networkErrorView"));
		mLoadingView = (ViewGroup) findViewById(CommonUtils.getId(mContext,
				"loadingView"));
		mWebview = (WebView) findViewById(CommonUtils.getId(mContext, "webView1"));
		mProgressBar = (ProgressBar) findViewById(CommonUtils.getId(mContext,
				"game_progress"));

	}

	/**
	 * 读取游戏并统计启动事件
	 */
	private void getUrl()
	{
		// The extra must be present; mGameModel is dereferenced just below and again in
		// setWebView.
		mGameModel = getIntent().getParcelableExtra("webgamemodel");

		// LinkedHashMap keeps the keys in the order they are put.
		LinkedHashMap<String, String> itemMap = new LinkedHashMap<String, String>();
		itemMap.put("type", "start");
		itemMap.put("aid", mGameModel.getAid());
		itemMap.put("packageName", "");
		itemMap.put("currentTime", DateUtils.getCurrentTime());
		itemMap.put("uid", mWyx.getLoginUID(mContext));
		StatClickAgent.onEvent(mContext, itemMap);
	}

	private void setWebView()
	{
		WebSettings settings = mWebview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(true);
		settings.setDomStorageEnabled(true);

		// createInstance has to be called before getInstance can be used.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();

		// The page address comes from the model's downloadUrl, passed through
		// CommonUtils.getWebGameUrl.
		String url = CommonUtils.getWebGameUrl(mContext,
				mGameModel.getDownloadUrl());
		mWebview.loadUrl(url);

		mWebview.setHorizontalScrollBarEnabled(false);
		mWebview.setVerticalScrollBarEnabled(false);

		mWebview.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Taking focus on touch lets page elements such as text fields receive key input.
				// Returning false leaves the touch to the WebView's normal handling.
				mWebview.requestFocus();
				return false;
			}

		});

		mWebview.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// Connectivity is rechecked on each progress step, so a drop during loading
				// switches to the error view and its retry button.
				if (!NetWorkHelper.isNetAvailable(mContext))
				{
					checkNetWork();
				}
				else
				{
					// newProgress runs from 0 to 100 and drives the progress bar.
					mProgressBar.setProgress(newProgress);
					if (newProgress == 100)
					{
						// 加载完毕，显示webview
						mLoadingView.setVisibility(View.GONE);
						mWebview.setVisibility(View.VISIBLE);
						mNetworkErrorView.setVisibility(View.GONE);
					}
				}

			}
		});

		mWebview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading each link in this same WebView and returning true keeps navigation
				// inside the activity rather than handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});


	}

}
