package cn.galvevio.youxi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.pulltorefresh_reload_listview.XListView;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.RequestSender;
import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list of the user's feedback threads. Its button opens FeedbackSendActivity to write a new
 * one.
 */
public class FeedBackFragmentActivity extends FragmentActivity implements View.OnClickListener {
	private final int PAGE_SIZE = 10;
	private final int TYPE_LOADING = 11;
	private final int MSG_NO_NET = 12;
	int pageStart = 0;
	private final int MAX_COUNT = 15;
	XListView feedbackList;
	View loadingView;
	View noNetView;
	View noDataView;
	private Button sendButton;
	private RequestSender requestSender;
	private Wyx wyx;
	int pageNumber = 1;
	int totalPages = 1;
	FeedbackAdapter feedbackAdapter;
	List feedbackItems;
	boolean needReload = false;
	boolean needUpdate = false;
	Thread loadThread = null;
	private AdapterView.OnItemClickListener itemClickListener = new FeedbackItemClickListener(this);
	Handler handler = new FeedbackHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fullscreen
		this.getWindow().setFlags(1024, 1024);
		this.setContentView(CommonUtils.getLayout(this, "gamehall_feedback"));
		this.requestSender = new RequestSender(this);
		this.wyx = Wyx.getInstance(this);
		this.findViewById(CommonUtils.getId(this, "gamehall_feedback_button_back")).setOnClickListener(this);
		this.sendButton = (Button)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_send"));
		this.sendButton.setVisibility(0);
		this.sendButton.setText("新建");
		this.sendButton.setOnClickListener(this);
		this.loadingView = this.findViewById(CommonUtils.getId(this, "gamehall_feedback_list_loading"));
		this.feedbackList = (XListView)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_read_listview"));
		this.feedbackList.setOnItemClickListener(this.itemClickListener);
		this.feedbackItems = new ArrayList();
		this.feedbackAdapter = new FeedbackAdapter(this);
		this.feedbackList.setAdapter(this.feedbackAdapter);
		this.feedbackList.setLoadMoreEnabled(true);
		this.feedbackList.setRefreshListener(new FeedbackListListener(this));
		this.feedbackList.reset();
		this.noNetView = this.findViewById(CommonUtils.getId(this, "gamehall_feedback_nonet"));
		this.noDataView = this.findViewById(CommonUtils.getId(this, "gamehall_feedback_nodata"));
		this.noNetView.setOnClickListener(new FeedbackNoNetClickListener(this));
		// All content views start hidden. The no-network message or the load task decides which
		// one appears.
		this.noDataView.setVisibility(8);
		this.noNetView.setVisibility(8);
		this.loadingView.setVisibility(8);
		this.feedbackList.setVisibility(8);
		// Without network only message 12 is sent. Otherwise page 1 loads on a background thread,
		// unless a previous load thread is still alive.
		if(!NetWorkHelper.isNetAvailable(this)) {
			this.handler.sendEmptyMessage(12);
		} else if(this.loadThread == null || !this.loadThread.isAlive()) {
			this.loadThread = new Thread(new FeedbackLoadTask(this, 1));
			this.loadThread.start();
			return;
		}

	}

	/**
	 * Both machine-id fields come from the IMEI, one as its MD5 and one Base64-encoded. Flag 0 is
	 * Base64.DEFAULT, which wraps lines and ends the output with a newline, so "machineidbase64"
	 * carries a trailing line break.
	 */
	public static Bundle buildRequestBundle(Context context) {
		String IMEI = PhoneUtils.getIMEI(context);
		String base64 = new String(Base64.encode(IMEI.getBytes(), 0));
		Bundle data = new Bundle();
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
		if(v.getId() == CommonUtils.getId(this, "gamehall_feedback_button_back")) {
			this.finishWithResult();
		} else if(v.getId() == CommonUtils.getId(this, "gamehall_feedback_send")) {
			Intent intent = new Intent();
			intent.setClass(this, FeedbackSendActivity.class);
			// Request code 0. onActivityResult does not check it.
			this.startActivityForResult(intent, 0);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set before the default back handling finishes the activity, so the caller
		// still receives "needUpdate".
		if(keyCode == 4) {
			this.finishWithResult();
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with "reload" true starts a reload from page 1. FeedbackSendActivity
		// sends that result on the back key.
		if(resultCode == -1) {
			this.needReload = data.getBooleanExtra("reload", false);
			if(this.needReload) {
				if(!NetWorkHelper.isNetAvailable(this)) {
					this.handler.sendEmptyMessage(12);
				} else if(this.loadThread == null || !this.loadThread.isAlive()) {
					this.loadThread = new Thread(new FeedbackLoadTask(this, 1));
					this.loadThread.start();
					return;
				}
			}
		}

	}

	/**
	 * Always returns RESULT_OK. The caller learns from "needUpdate" whether anything changed.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("needUpdate", this.needUpdate);
		this.setResult(-1, intent);
		this.finish();
	}

	void markNeedUpdate() {
		this.needUpdate = true;
	}

	/**
	 * Ends both pull-to-refresh and load-more, since either may have started the load.
	 */
	void stopLoading() {
		this.feedbackList.stopRefresh();
		this.feedbackList.stopLoadMore();
		this.loadingView.setVisibility(8);
	}

	/**
	 * The two flags are applied independently, so both messages can show at once. The loading view
	 * is always hidden and the list's visibility is left as it was.
	 */
	void showState(boolean noData, boolean noNet) {
		if(noData) {
			this.noDataView.setVisibility(0);
		} else {
			this.noDataView.setVisibility(8);
		}
		this.loadingView.setVisibility(8);
		if(noNet) {
			this.noNetView.setVisibility(0);
		} else {
			this.noNetView.setVisibility(8);
		}
	}
}
