/*
 * Lists the user's feedback threads in a pull-to-refresh list, loading pages of PAGE_SIZE items on
 * a background thread and applying them on the main thread through FeedbackHandler. All loads
 * share loadThread: a new FeedbackLoadTask starts only when no earlier one is alive. The task
 * posts TYPE_LOADING, then either message 1 with page, total count and items, or -1. The handler
 * replaces or appends feedbackItems, recomputes totalPages and switches load-more and the empty
 * and no-net views. The new-feedback button opens FeedbackSendActivity for a result whose "reload"
 * flag reloads page 1. Opening a thread sets needUpdate, which is handed back to this activity's
 * caller on exit.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.pulltorefresh_reload_listview.XListView;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.HttpClientUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBackFragmentActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Sent as the "size" parameter and also used to turn the server's total count into a page
	 * count.
	 */
	private final int PAGE_SIZE = 10;
	private final int TYPE_LOADING = 11;
	/**
	 * Neither 1 nor -1 nor TYPE_LOADING, so the handler routes it to the failure branch, which
	 * shows the no-net view while the list is empty.
	 */
	private final int MSG_NO_NET = 12;
	int pageStart = 0;
	private final int MAX_COUNT = 15;
	XListView feedbackList;
	View loadingView;
	View noNetView;
	View noDataView;
	private Button sendButton;
	private WyxAsyncRunner requestSender;
	private Wyx wyx;
	/**
	 * Last page applied to the list; load-more asks for pageNumber + 1.
	 */
	int pageNumber = 1;
	int totalPages = 1;
	FeedbackAdapter feedbackAdapter;
	List feedbackItems;
	boolean needReload = false;
	boolean needUpdate = false;
	/**
	 * The single worker used by every load path; checking isAlive before replacing it keeps at
	 * most one page request running from here.
	 */
	Thread loadThread = null;
	private AdapterView.OnItemClickListener itemClickListener = new FeedbackItemClickListener(this);
	Handler handler = new FeedbackHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fullscreen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(CommonUtils.getLayout(this, "gamehall_feedback"));
		this.requestSender = new WyxAsyncRunner(this);
		this.wyx = Wyx.getInstance(this);
		this.findViewById(CommonUtils.getId(this, "gamehall_feedback_button_back")).setOnClickListener(this);
		this.sendButton = (Button)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_send"));
		this.sendButton.setVisibility(View.VISIBLE);
		this.sendButton.setText("新建");
		this.sendButton.setOnClickListener(this);
		this.loadingView = this.findViewById(CommonUtils.getId(this, "gamehall_feedback_list_loading"));
		this.feedbackList = (XListView)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_read_listview"));
		this.feedbackList.setOnItemClickListener(this.itemClickListener);
		this.feedbackItems = new ArrayList();
		this.feedbackAdapter = new FeedbackAdapter(this);
		this.feedbackList.setAdapter(this.feedbackAdapter);
		this.feedbackList.setPullLoadEnable(true);
		this.feedbackList.setXListViewListener(new FeedbackListListener(this));
		this.feedbackList.reset();
		this.noNetView = this.findViewById(CommonUtils.getId(this, "gamehall_feedback_nonet"));
		this.noDataView = this.findViewById(CommonUtils.getId(this, "gamehall_feedback_nodata"));
		this.noNetView.setOnClickListener(new FeedbackNoNetClickListener(this));
		this.noDataView.setVisibility(View.GONE);
		this.noNetView.setVisibility(View.GONE);
		this.loadingView.setVisibility(View.GONE);
		// Every content view starts hidden; the first handler message decides which one appears.
		this.feedbackList.setVisibility(View.GONE);
		// With no network the first message is MSG_NO_NET, and because the list is empty the
		// handler shows the no-net view.
		if(!NetWorkHelper.isNetAvailable(this)) {
			this.handler.sendEmptyMessage(MSG_NO_NET);
		} else if(this.loadThread == null || !this.loadThread.isAlive()) {
			this.loadThread = new Thread(new FeedbackLoadTask(this, 1));
			this.loadThread.start();
			return;
		}

	}

	/**
	 * Both machine-id fields come from the IMEI, one as its MD5 and one Base64-encoded.
	 * Base64.DEFAULT wraps lines and ends the output with a newline, so "machineidbase64"
	 * carries a trailing line break.
	 */
	public static Bundle buildRequestBundle(Context context) {
		String IMEI = PhoneUtils.getIMEI(context);
		String base64 = new String(Base64.encode(IMEI.getBytes(), Base64.DEFAULT));
		Bundle data = new Bundle();
		// Each call builds a new Bundle, so callers such as loadTab and feedbackParams can add
		// their own keys without touching each other's parameters.
		data.putString("uid", Wyx.getInstance(context).getUserId());
		data.putString("token", Wyx.getInstance(context).getToken());
		data.putString("machineid", MD5Util.encrypt(IMEI));
		data.putString("machineidbase64", base64);
		data.putString("appkey", Wyx.getInstance(context).getAppKey());
		data.putString("channelid", ChannelUtils.getChannelID(context));
		return data;
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by name on each click. The new-feedback button starts
		// FeedbackSendActivity with request code 0, and its answer returns in onActivityResult.
		if(v.getId() == CommonUtils.getId(this, "gamehall_feedback_button_back")) {
			this.finishWithResult();
		} else if(v.getId() == CommonUtils.getId(this, "gamehall_feedback_send")) {
			Intent intent = new Intent();
			intent.setClass(this, FeedbackSendActivity.class);
			this.startActivityForResult(intent, 0);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// The result is set before the default back handling finishes the activity, so the
			// caller receives needUpdate.
			this.finishWithResult();
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply whose "reload" extra is true reloads page 1; the request code is
		// not checked.
		if(resultCode == RESULT_OK) {
			this.needReload = data.getBooleanExtra("reload", false);
			if(this.needReload) {
				if(!NetWorkHelper.isNetAvailable(this)) {
					this.handler.sendEmptyMessage(MSG_NO_NET);
				} else if(this.loadThread == null || !this.loadThread.isAlive()) {
					this.loadThread = new Thread(new FeedbackLoadTask(this, 1));
					this.loadThread.start();
					return;
				}
			}
		}

	}

	private void finishWithResult() {
		Intent intent = new Intent();
		// true once any thread was opened here, so the caller can refresh its unread indicator.
		intent.putExtra("needUpdate", this.needUpdate);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	void markNeedUpdate() {
		this.needUpdate = true;
	}

	void stopLoading() {
		// Both pull indicators are stopped because either a refresh or a load-more may have
		// started the request.
		this.feedbackList.stopRefresh();
		this.feedbackList.stopLoadMore();
		this.loadingView.setVisibility(View.GONE);
	}

	void showState(boolean noData, boolean noNet) {
		if(noData) {
			this.noDataView.setVisibility(View.VISIBLE);
		} else {
			this.noDataView.setVisibility(View.GONE);
		}
		this.loadingView.setVisibility(View.GONE);
		if(noNet) {
			this.noNetView.setVisibility(View.VISIBLE);
		} else {
			this.noNetView.setVisibility(View.GONE);
		}
	}

	static final String FEEDBACK_URL = "http://game.example/appsvc/sdksvc.php";

	/**
	 * 客服反馈接口的参数：设备参数加上命令
	 */
	static Bundle feedbackParams(Context context, String cmd) {
		// Adds the feedback service keys to the base bundle. The cmd values used across these
		// screens are "list", "record", "reply" and "send".
		Bundle params = buildRequestBundle(context);
		params.putString("sdk_ver", "gamesdk1");
		params.putString("sdk_category", "feedback");
		params.putString("sdk_cmd", cmd);
		return params;
	}

	/**
	 * 上一次加载结束后才开始新的加载
	 */
	static void load(FeedBackFragmentActivity activity, int page) {
		// If a load is still running, the new request is dropped rather than queued, for example a
		// refresh pulled during load-more.
		if (activity.loadThread == null || !activity.loadThread.isAlive()) {
			activity.loadThread = new Thread(new FeedbackLoadTask(activity, page));
			activity.loadThread.start();
		}
	}

	/**
	 * 请求一页反馈：{count, data:[{id, content, addtime, unread}]}，结果为消息1（arg1页码，arg2总数）或-1
	 */
	static class FeedbackLoadTask implements Runnable {
		private final FeedBackFragmentActivity activity;
		private final int page;

		FeedbackLoadTask(FeedBackFragmentActivity activity, int page) {
			this.activity = activity;
			this.page = page;
		}

		@Override
		public void run() {
			// Posted from the worker thread; the handler shows the spinner on the main thread.
			activity.handler.sendEmptyMessage(activity.TYPE_LOADING);
			Bundle params = feedbackParams(activity, "list");
			params.putString("page", String.valueOf(page));
			params.putString("size", String.valueOf(activity.PAGE_SIZE));
			HttpClientUtils.request(activity, FEEDBACK_URL, params, new ResponseListener() {
				@Override
				public void onComplete(String response) {
					JSONObject json = JSONUtils.parse2JSONObject(response);
					JSONArray data = JSONUtils.getJSONArray(json, "data");
					// A reply without a "data" array, including one that fails to parse, is
					// reported as -1.
					if (data == null) {
						activity.handler.sendEmptyMessage(-1);
					} else {
						// arg1 carries the requested page and arg2 the server's total count, which
						// the handler uses to compute totalPages.
						activity.handler.obtainMessage(1, page, JSONUtils.getInt(json, "count"),
								JSONUtils.toList(data)).sendToTarget();
					}
				}

				@Override
				public void onFail(Exception e) {
					activity.handler.sendEmptyMessage(-1);
				}
			});
		}
	}

	static class FeedbackHandler extends Handler {
		private final FeedBackFragmentActivity activity;

		FeedbackHandler(FeedBackFragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == activity.TYPE_LOADING) {
				// The full-screen spinner appears only while nothing is listed; once items are
				// shown, the pull indicators show progress instead.
				if (activity.feedbackItems.isEmpty()) {
					activity.loadingView.setVisibility(View.VISIBLE);
				}
				return;
			}
			// Every result message ends the loading state, successful or not.
			activity.stopLoading();
			if (msg.what == 1) {
				// Page 1 replaces the list, so a refresh drops stale threads; later pages are
				// appended.
				if (msg.arg1 == 1) {
					activity.feedbackItems.clear();
				}
				activity.feedbackItems.addAll((List) msg.obj);
				activity.pageNumber = msg.arg1;
				// This is a rounded-up division. For example, count 23 gives (23+9)/10 = 3 pages,
				// count 20 gives 2 and count 0 gives 0.
				activity.totalPages = (msg.arg2 + activity.PAGE_SIZE - 1) / activity.PAGE_SIZE;
				activity.feedbackAdapter.notifyDataSetChanged();
				activity.feedbackList.setVisibility(View.VISIBLE);
				// Load-more stays enabled while pages remain: page 2 of 3 keeps it, page 3 of 3 or
				// a count of 0 turns it off.
				activity.feedbackList.setPullLoadEnable(activity.pageNumber < activity.totalPages);
				activity.showState(activity.feedbackItems.isEmpty(), false);
			} else if (activity.feedbackItems.isEmpty()) {
				activity.feedbackList.setVisibility(View.GONE);
				activity.showState(false, true);
			} else {
				Toast.makeText(activity, CommonUtils.getString(activity, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 一行反馈：内容（最多MAX_COUNT个字）、时间，有未读回复时显示红点
	 */
	static class FeedbackAdapter extends BaseAdapter {
		private final FeedBackFragmentActivity activity;

		FeedbackAdapter(FeedBackFragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.feedbackItems.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.feedbackItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(CommonUtils.getLayout(activity, "gamehall_feedback_item"), null);
			}
			JSONObject item = (JSONObject) getItem(position);
			String content = JSONUtils.getString(item, "content");
			((TextView) convertView.findViewById(CommonUtils.getId(activity, "gamehall_feedback_item_content")))
					.setText(content.length() > activity.MAX_COUNT ? content.substring(0, activity.MAX_COUNT) + "..." : content);
			((TextView) convertView.findViewById(CommonUtils.getId(activity, "gamehall_feedback_item_time")))
					.setText(JSONUtils.getString(item, "addtime"));
			convertView.findViewById(CommonUtils.getId(activity, "gamehall_feedback_item_reddot"))
					.setVisibility(JSONUtils.getInt(item, "unread") > 0 ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}

	/**
	 * 打开反馈的对话记录；读过回复后，返回时让浮标重新查询红点
	 */
	static class FeedbackItemClickListener implements AdapterView.OnItemClickListener {
		private final FeedBackFragmentActivity activity;

		FeedbackItemClickListener(FeedBackFragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JSONObject item = (JSONObject) parent.getItemAtPosition(position);
			// Positions that have no item, such as non-data rows the list may add, open nothing.
			if (item == null) {
				return;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", JSONUtils.getString(item, "id"));
			map.put("content", JSONUtils.getString(item, "content"));
			map.put("addtime", JSONUtils.getString(item, "addtime"));
			// Set before the thread opens, so returning from this screen reports needUpdate even
			// if nothing was read.
			activity.markNeedUpdate();
			Intent intent = new Intent(activity, FeedbackRecord.class);
			// HashMap is Serializable, so it travels as an extra; FeedbackRecord reads it under
			// "map" and uses its "id".
			intent.putExtra("map", map);
			activity.startActivity(intent);
		}
	}

	static class FeedbackListListener implements XListView.IXListViewListener {
		private final FeedBackFragmentActivity activity;

		FeedbackListListener(FeedBackFragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onRefresh() {
			load(activity, 1);
		}

		@Override
		public void onLoadMore() {
			// Requests the page after the last one applied; load only starts it when no other load
			// is running.
			load(activity, activity.pageNumber + 1);
		}
	}

	static class FeedbackNoNetClickListener implements View.OnClickListener {
		private final FeedBackFragmentActivity activity;

		FeedbackNoNetClickListener(FeedBackFragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Without a network the no-net view stays and only a toast appears; with a network it
			// is hidden and page 1 is requested.
			if (!NetWorkHelper.isNetAvailable(activity)) {
				Toast.makeText(activity, CommonUtils.getString(activity, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
				return;
			}
			activity.noNetView.setVisibility(View.GONE);
			load(activity, 1);
		}
	}
}
