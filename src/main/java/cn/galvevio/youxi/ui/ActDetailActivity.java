/*
 * Shows the detail of one event as a list, first from the local cache and then, when needed, from
 * the network. onCreate builds a single request bundle from the "eventid" extra, shows any cached
 * detail list at once and calls loadDetail. loadDetail requests new data only if the cache is
 * empty or expired. The response listener passes the reply to handleResponse, which checks it,
 * stores it in the cache and reads the list back into eventList. It then posts a message that
 * ActDetailHandler uses on the main thread to refresh the adapter and pick the loading, no-data or
 * no-net view.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.cache.CacheUtils;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.exception.SdkException;
import cn.galvevio.youxi.util.ActivityUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;

public class ActDetailActivity extends FragmentActivity {
	Context appContext = null;
	private ImageButton backButton;
	private TextView titleText;
	private ProgressBar progressBar;
	private ListView listView = null;
	private ViewGroup loadingView = null;
	ViewGroup noDataView = null;
	ViewGroup noNetView = null;
	ActDetailAdapter adapter = null;
	/**
	 * Stays null when the cache returns nothing; showLoadingState and showEmptyState treat null
	 * and empty the same way and fall back to the placeholder views.
	 */
	ArrayList eventList = null;
	private String eventId;
	boolean hasCachedData = false;
	Bundle requestParams = null;
	long requestTime;
	long elapsedTime;
	int loadState;
	/**
	 * Created while the activity is being built on the main thread, so messages posted from
	 * response callbacks are handled on the UI thread.
	 */
	Handler handler = new ActDetailHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout being set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// fullscreen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(CommonUtils.getLayout(this, "gamehall_activity_detail"));
		this.appContext = this.getApplicationContext();
		this.eventId = this.getIntent().getStringExtra("eventid");
		// This one bundle goes to the request, to CacheUtils.saveCache and to
		// ActivityUtils.getCacheDetail. Changing it later changes both what is fetched and what is read
		// back.
		this.requestParams = new Bundle();
		this.requestParams.putString("cmd", "eventdetail");
		this.requestParams.putString("eventid", this.eventId);
		this.requestParams.putString("uid", Wyx.getInstance(this.appContext).getUserId());
		this.backButton = (ImageButton)this.findViewById(CommonUtils.getId(this, "title_backbtn"));
		this.backButton.setOnClickListener(new ActDetailBackListener(this));
		this.titleText = (TextView)this.findViewById(CommonUtils.getId(this, "title_text"));
		this.progressBar = (ProgressBar)this.findViewById(CommonUtils.getId(this, "title_progress"));
		this.listView = (ListView)this.findViewById(CommonUtils.getId(this, "listiview"));
		this.listView.setDivider(null);
		this.loadingView = (ViewGroup)this.findViewById(CommonUtils.getId(this, "loadingview"));
		this.noDataView = (ViewGroup)this.findViewById(CommonUtils.getId(this, "nodataview"));
		this.noNetView = (ViewGroup)this.findViewById(CommonUtils.getId(this, "nonetview"));
		this.titleText.setText(this.getIntent().getStringExtra("title"));
		// Without an event id no request is sent, no adapter is set and the title gets no click
		// listener; with eventList still null, showEmptyState shows the no-data view.
		if(TextUtils.isEmpty(this.eventId)) {
			this.showEmptyState();
		} else {
			// The cached list is read before any request, so earlier content appears immediately
			// and showLoadingState can skip the spinner.
			this.eventList = ActivityUtils.getCacheDetail(this.appContext, "http://api.example/appsvc/appsvc.php", this.requestParams);
			if(this.eventList != null && this.eventList.size() > 0) {
				this.hasCachedData = true;
			}

			this.adapter = new ActDetailAdapter(this, this.eventList);
			this.listView.setAdapter(this.adapter);
			// Runs after the adapter is attached so that showLoadingState sees the cached list and
			// shows it instead of the loading view.
			this.loadDetail();
			this.titleText.setOnClickListener(new ActDetailTitleClickListener(this));
		}
	}

	/**
	 * Reads the cache again rather than relying on eventList. For example, a cached list of three
	 * items whose "activitydetail" time is still valid sends no request and leaves the list
	 * visible. An empty list or an expired time starts an asynchronous request whose result
	 * arrives through ActDetailResponseListener.
	 */
	final void loadDetail() {
		this.showLoadingState();
		ActDetailResponseListener listener = new ActDetailResponseListener(this);
		String url = "http://api.example/appsvc/appsvc.php";
		ArrayList eventDetailList = null;
		// request only when nothing is cached or the cache has expired
		if((eventDetailList = ActivityUtils.getCacheDetail(this.appContext, url, this.requestParams)) == null || eventDetailList.isEmpty() || CacheUtils.isCacheInvalid(this.appContext, "activitydetail")) {
			(new WyxAsyncRunner(this.appContext)).request(url, this.requestParams, listener);
		}
	}

	/**
	 * With data on hand, the list stays visible and every progress indicator is hidden, so a
	 * refresh runs silently. With no data, the title spinner and the loading view are shown and
	 * everything else is hidden.
	 */
	final void showLoadingState() {
		if(this.eventList != null && !this.eventList.isEmpty()) {
			this.progressBar.setVisibility(View.GONE);
			this.loadingView.setVisibility(View.GONE);
			this.noDataView.setVisibility(View.GONE);
			this.listView.setVisibility(View.VISIBLE);
			this.noNetView.setVisibility(View.GONE);
		} else {
			this.progressBar.setVisibility(View.VISIBLE);
			this.loadingView.setVisibility(View.VISIBLE);
			this.noDataView.setVisibility(View.GONE);
			this.listView.setVisibility(View.GONE);
			this.noNetView.setVisibility(View.GONE);
		}

	}

	/**
	 * Serves as the final state after each handler message: it shows the list when eventList has
	 * items and otherwise shows the no-data view, hiding the loading, spinner and no-net views in
	 * both cases.
	 */
	final void showEmptyState() {
		if(this.eventList != null && !this.eventList.isEmpty()) {
			this.loadingView.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.GONE);
			this.noDataView.setVisibility(View.GONE);
			this.listView.setVisibility(View.VISIBLE);
			this.noNetView.setVisibility(View.GONE);
		} else {
			this.noDataView.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.GONE);
			this.loadingView.setVisibility(View.GONE);
			this.listView.setVisibility(View.GONE);
			this.noNetView.setVisibility(View.GONE);
		}

	}

	// caches a valid response, reloads the list from the cache and notifies the handler
	void handleResponse(String response) throws SdkException {
		// Failures are thrown, not handled here; ActDetailResponseListener turns any SdkException
		// into message -2.
		if(TextUtils.isEmpty(response)) {
			throw new SdkException("parse json, input is null");
		}
		// The parsed object is used only to prove that the reply is a JSON object. The list shown
		// comes from the cache read below.
		if(JSONUtils.parse2JSONObject(response) == null) {
			throw new SdkException("parse json, output is null");
		}
		// The list is read back from the cache, not from this response, so the save must come
		// before getCacheDetail, under the URL it reads. setCacheTime uses the key that loadDetail
		// checks with isCacheInvalid.
		CacheUtils.saveCache(this.appContext, "http://game.example/appsvc/appsvc.php", this.requestParams, response);
		CacheUtils.setCacheTime(this.appContext, "activitydetail");
		this.eventList = ActivityUtils.getCacheDetail(this.appContext, "http://api.example/appsvc/appsvc.php", this.requestParams);
		// Message 1 moves the adapter update onto the handler's thread; eventList has already been
		// replaced by this point.
		this.handler.sendEmptyMessage(1);
	}

	/**
	 * 1：详情已缓存，刷新列表；-1：网络失败，没有内容时显示无网络；-2：返回的数据不可用
	 */
	static class ActDetailHandler extends Handler {
		private final ActDetailActivity activity;

		ActDetailHandler(ActDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The adapter is handed the current eventList reference because handleResponse
				// assigned a new list rather than filling the old one.
				activity.adapter.setData(activity.eventList);
				activity.adapter.notifyDataSetChanged();
				activity.showEmptyState();
			} else if (msg.what == -1 && activity.eventList.isEmpty()) {
				activity.showEmptyState();
				activity.noDataView.setVisibility(View.GONE);
				activity.noNetView.setVisibility(View.VISIBLE);
			} else {
				activity.showEmptyState();
			}
		}
	}

	static class ActDetailBackListener implements View.OnClickListener {
		private final ActDetailActivity activity;

		ActDetailBackListener(ActDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	/**
	 * 点标题回到列表顶部
	 */
	static class ActDetailTitleClickListener implements View.OnClickListener {
		private final ActDetailActivity activity;

		ActDetailTitleClickListener(ActDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.listView.setSelection(0);
		}
	}

	static class ActDetailResponseListener implements ResponseListener {
		private final ActDetailActivity activity;

		ActDetailResponseListener(ActDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onComplete(String response) {
			// A reply that is empty or not a JSON object becomes message -2 instead of an
			// exception on the callback thread.
			try {
				activity.handleResponse(response);
			} catch (SdkException e) {
				activity.handler.sendEmptyMessage(-2);
			}
		}

		@Override
		public void onFail(Exception e) {
			// Every transport failure is reduced to message -1, whatever the exception type.
			activity.handler.sendEmptyMessage(-1);
		}
	}
}
