package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import cn.galvevio.youxi.cache.ApiCall;
import cn.galvevio.youxi.cache.ApiRequest;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.pulltorefresh_reload_listview.XListView;
import cn.galvevio.youxi.ui.pulltorefresh_reload_listview.XListView.IXListViewListener;
import cn.galvevio.youxi.util.AppMetaUtil;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lists paged messages; on back it returns the ids opened here as result extras "ids" (multi "0")
 * and "ids1" (multi "1").
 */
public class MessageCenterActivity extends Activity implements OnItemClickListener, IXListViewListener {

	private String tag = MessageCenterActivity.class.getSimpleName();
	XListView listView;

	MessageAdapter adapter;
	ArrayList messages = new ArrayList();

	Handler handler = new MessageHandler(this);

	final int MSG_LOAD_MORE_DONE = 3;
	final int MSG_REFRESH_DONE = 4;
	final int MSG_LOAD_FAILED = 5;
	final int MSG_REFRESH_FAILED = 6;

	/**
	 * Comma-terminated ids of opened unread messages whose multi is "1"; sent back as "ids1".
	 */
	StringBuffer readIds1;

	final int firstPage = 1;
	final int PAGE_SIZE = 30;
	int page = firstPage;

	/** 加载更多时使用的每页数量 */
	private int currentPageSize = PAGE_SIZE;

	/**
	 * Comma-terminated ids of opened unread messages whose multi is "0"; sent back as "ids".
	 */
	StringBuffer readIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		readIds = new StringBuffer();
		readIds1 = new StringBuffer();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(CommonUtils.getLayout(this, "gamehall_messagecenter_layout"));

		findViewById(CommonUtils.getId(this, "gamehall_universal_activity_backbtn")).setOnClickListener(
				new MessageCenterBackListener(this));

		listView = (XListView) findViewById(CommonUtils.getId(this, "gamehall_messagecenter_listview"));
		listView.setOnItemClickListener(this);
		adapter = new MessageAdapter(this, messages);
		listView.setAdapter(adapter);

		listView.setPullLoadEnable(true);
		listView.prepareRefresh();
		listView.setXListViewListener(this);

		// Triggers onRefresh, which loads the first page after a 2000 ms delay.
		listView.startRefresh();
	}

	/**
	 * Drops the trailing comma, so "12,15," becomes "12,15". An empty buffer gives "".
	 */
	final void finishWithResult() {
		String ids = "";
		String ids1 = "";
		if (readIds.length() > 0) {
			ids = readIds.toString();

			if (ids.endsWith(",")) {
				ids = ids.substring(0, ids.length() - 1);
			}

		}

		if (readIds1.length() > 0) {
			ids1 = readIds1.toString();

			if (ids1.endsWith(",")) {
				ids1 = ids1.substring(0, ids1.length() - 1);
			}

		}

		Intent intent = new Intent();
		intent.putExtra("ids", ids);
		intent.putExtra("ids1", ids1);

		this.setResult(RESULT_OK, intent);

		this.finish();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Only the first event of a held key finishes, so the result is set once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			finishWithResult();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLoadMore() {

		Runnable run = new LoadMoreTask(this);
		handler.postDelayed(run, 2000);
	}

	@Override
	public void onRefresh() {

		// Paging stays off until the refresh response arrives.
		listView.setPullLoadEnable(false);

		Runnable run = new RefreshTask(this);
		handler.postDelayed(run, 2000);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

		// The list index is pos - 1, so position 0 and any row past the items are ignored.
		if (pos - 1 < 0 || pos - 1 >= this.adapter.getItems().size()) {

			return;
		}

		MessageItem item = (MessageItem) adapter.getItems().get(pos - 1);

		// Status flips to "1", so an id is appended only once even when the row is tapped again.
		if (item.multi.equals("0") && item.status.equals("0")) {
			readIds.append(item.id);
			readIds.append(",");

			item.status = "1";
		}

		if (item.multi.equals("1") && item.status.equals("0")) {
			readIds1.append(item.id);
			readIds1.append(",");

			item.status = "1";
		}

		arg1.findViewById(CommonUtils.getId(this, "unreadreddot")).setVisibility(View.INVISIBLE);

		// Types other than "0", "1" and "2" are only marked read and open nothing.
		if (item.type.equals("0")) {

			Intent intent = new Intent();
			intent.setClass(this, SystemMessageActivity.class);

			intent.putExtra("title", item.title);
			intent.putExtra("time", item.createTime);
			intent.putExtra("body", item.msg);

			startActivity(intent);
		} else if (item.type.equals("1")) {

			Intent intent = new Intent();
			intent.putExtra("tab", 1);
			intent.setClass(this, CardFragmentActivity.class);

			startActivity(intent);
		} else if (item.type.equals("2")) {

			Intent intent = new Intent();
			intent.putExtra("eventid", item.entryId);
			intent.putExtra("title", "活动详情");
			intent.setClass(this, ActDetailActivity.class);

			startActivity(intent);
		}
	}

	public final void loadFirstPage() {

		loadPage(firstPage, PAGE_SIZE, 0);
	}

	public final void loadNextPage() {

		// Uses the page field; the loadPage parameter shadows it.
		loadPage(page, currentPageSize, 1);
	}

	/**
	 * type 0 means first page and 1 means next page; PageResponseListener receives it.
	 */
	private void loadPage(int page, int pageSize, int type) {
		final ApiRequest request = new ApiRequest("https://games.example/appsvc/sdksvc.php");

		request.prepare();
		request.addParam("sdk_ver", "sinasdk1");
		request.addParam("sdk_cmd", "list");
		request.addParam("sdk_category", "message");
		request.addParam("page", Integer.valueOf(page));
		request.addParam("size", Integer.valueOf(pageSize));
		request.addParam("ver", "2");

		String IMEI = PhoneUtils.getIMEI(this);
		// Base64.DEFAULT ends the output with a newline.
		String machineIDBase64 = new String(Base64.encode(IMEI.getBytes(), Base64.DEFAULT));
		String appkey = AppMetaUtil.getMetaData(this, "WYX_APPKEY");

		request.addParam("uid", Wyx.getInstance(this).getLoginUID(this));
		request.addParam("token", Wyx.getInstance(this).getToken());
		request.addParam("machineid", MD5Util.encrypt(IMEI));
		request.addParam("machineidbase64", machineIDBase64);
		request.addParam("appkey", appkey);
		request.addParam("channelid", ChannelUtils.getChannelID(this));

		new ApiCall(this, request, new PageResponseListener(this, type));
	}

	/**
	 * Clears both indicators, because either a refresh or a load-more may be running.
	 */
	static void stopLoading(MessageCenterActivity activity) {
		activity.listView.stopRefresh();
		activity.listView.stopLoadMore();
	}

	static MessageItem parseMessage(MessageCenterActivity activity, JSONObject object) {
		MessageItem item = new MessageItem(activity);
		item.id = JSONUtils.getString(object, "id");
		item.title = JSONUtils.getString(object, "name");
		item.type = JSONUtils.getString(object, "type");
		item.multi = JSONUtils.getString(object, "multi");
		item.entryId = JSONUtils.getString(object, "entryid");
		item.status = JSONUtils.getString(object, "status");
		item.msg = JSONUtils.getString(object, "msg");

		// 列表中只显示消息的前30个字符
		if (item.msg.length() > 30) {
			// A 45-character msg becomes its first 30 characters plus "...", 33 in all.
			item.summary = item.msg.substring(0, 30) + "...";
		} else {
			item.summary = item.msg;
		}

		item.createTime = JSONUtils.getString(object, "createtime");
		return item;
	}

}
