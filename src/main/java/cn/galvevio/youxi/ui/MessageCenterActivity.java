/*
 * Shows a paged, pull-to-refresh list of messages fetched from a web service, opens a detail
 * screen chosen by each message's type, and reports back which unread messages the user opened.
 * Refresh and load-more callbacks post delayed tasks that call loadPage. PageResponseListener
 * parses each JSON page and sends a done or failed message to MessageHandler. The handler then
 * replaces or extends the shared messages list, advances page and toggles load-more. Ids of tapped
 * unread messages build up in readIds and readIds1, and finishWithResult returns them as
 * comma-joined extras when the screen is closed by the back key or the back button.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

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
import cn.galvevio.youxi.util.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCenterActivity extends Activity implements OnItemClickListener, IXListViewListener {

	private String tag = MessageCenterActivity.class.getSimpleName();
	XListView listView;

	MessageCenterAdapter adapter;
	/**
	 * The adapter is built on this same list, so MessageHandler changing it and then calling
	 * notifyDataSetChanged is how the rows update.
	 */
	ArrayList messages = new ArrayList();

	/**
	 * Created when the activity is constructed on the main thread, so both the delayed load tasks
	 * and the page results are handled on the UI thread, where the list and adapter may be
	 * touched.
	 */
	Handler handler = new MessageHandler(this);

	/**
	 * Message codes for the handler. It checks only for 3 and 4, so every other code, including 5
	 * and 6, shows the network toast.
	 */
	final int MSG_LOAD_MORE_DONE = 3;
	final int MSG_REFRESH_DONE = 4;
	final int MSG_LOAD_FAILED = 5;
	final int MSG_REFRESH_FAILED = 6;

	/**
	 * Collects ids of tapped unread messages whose multi is "1", each followed by a comma; readIds
	 * does the same for multi "0".
	 */
	StringBuffer readIds1;

	final int firstPage = 1;
	final int PAGE_SIZE = 30;
	/**
	 * The next page to request. After a refresh is handled it becomes 2, and each successful
	 * load-more adds one.
	 */
	int page = firstPage;

	/** 加载更多时使用的每页数量 */
	private int currentPageSize = PAGE_SIZE;

	StringBuffer readIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		readIds = new StringBuffer();
		readIds1 = new StringBuffer();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(CommonUtils.getLayout(this, "gamehall_messagecenter_layout"));

		findViewById(CommonUtils.getId(this, "gamehall_universal_activity_backbtn")).setOnClickListener(
				new MessageCenterBackListener(this));

		listView = (XListView) findViewById(CommonUtils.getId(this, "gamehall_messagecenter_listview"));
		listView.setOnItemClickListener(this);
		adapter = new MessageCenterAdapter(this, messages);
		listView.setAdapter(adapter);

		listView.setPullLoadEnable(true);
		listView.prepareRefresh();
		listView.setXListViewListener(this);

		listView.startRefresh();
	}

	/**
	 * Strips one trailing comma from each buffer, so "12,15," becomes "12,15". An empty buffer
	 * yields "". Both extras are always set, together with RESULT_OK.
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

		// Only the first key-down of a back press closes the screen with a result. Repeated events
		// from holding the key go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			finishWithResult();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLoadMore() {

		Runnable run = new LoadMoreTask(this);
		// The request starts 2000 ms after the pull gesture.
		handler.postDelayed(run, 2000);
	}

	@Override
	public void onRefresh() {

		// Load-more stays off while a refresh is pending, so the two loads cannot overlap. Only a
		// successful page re-enables it, through arg1. After a failed refresh it stays off until a
		// later refresh succeeds.
		listView.setPullLoadEnable(false);

		Runnable run = new RefreshTask(this);
		handler.postDelayed(run, 2000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// List positions are one ahead of the data index. Position 0, and any position past the
		// last data item, is ignored.
		if (pos - 1 < 0 || pos - 1 >= this.adapter.getDataSource().size()) {

			return;
		}

		MessageCenterModel item = adapter.getDataSource().get(pos - 1);

		// Only unread ("0") items are recorded. Setting status to "1" stops a second tap from
		// adding the same id again.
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

		// The row's red dot is hidden on every tap, whether the item was unread or not.
		view.findViewById(CommonUtils.getId(this, "unreadreddot")).setVisibility(View.INVISIBLE);

		// Type "0" opens the message text, "1" opens the card screen on tab 1, and "2" opens the
		// event detail for entryId. Any other type opens nothing.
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

		loadPage(page, currentPageSize, 1);
	}

	/**
	 * The page parameter hides the field of the same name. Type 0 marks a first-page load and 1 a
	 * next-page load.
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
		// The device id is sent twice: once as an MD5 hash and once Base64-encoded.
		String machineIDBase64 = new String(Base64.encode(IMEI.getBytes(), Base64.DEFAULT));
		String appkey = AppMetaUtil.getMetaData(this, "WYX_APPKEY");

		request.addParam("uid", Wyx.getInstance(this).getLoginUID(this));
		request.addParam("token", Wyx.getInstance(this).getToken());
		request.addParam("machineid", MD5Util.encrypt(IMEI));
		request.addParam("machineidbase64", machineIDBase64);
		request.addParam("appkey", appkey);
		request.addParam("channelid", ChannelUtils.getChannelID(this));

		// The listener carries type, so its result comes back as a refresh code or a load-more
		// code.
		new ApiCall(this, request, new PageResponseListener(this, type));
	}

	/**
	 * Stops both indicators, so whichever load was running ends its spinner on success or failure
	 * alike.
	 */
	static void stopLoading(MessageCenterActivity activity) {
		activity.listView.stopRefresh();
		activity.listView.stopLoadMore();
	}

	static MessageCenterModel parseMessage(MessageCenterActivity activity, JSONObject object) {
		MessageCenterModel item = new MessageCenterModel();
		item.id = JSONUtils.getString(object, "id");
		item.title = JSONUtils.getString(object, "name");
		item.type = JSONUtils.getString(object, "type");
		item.multi = JSONUtils.getString(object, "multi");
		item.entryId = JSONUtils.getString(object, "entryid");
		item.status = JSONUtils.getString(object, "status");
		item.msg = JSONUtils.getString(object, "msg");

		// 列表中只显示消息的前30个字符
		if (item.msg.length() > 30) {
			item.summary = item.msg.substring(0, 30) + "...";
		} else {
			item.summary = item.msg;
		}

		item.createTime = JSONUtils.getString(object, "createtime");
		return item;
	}

	/**
	 * 一条消息。status为"0"时未读；multi为"1"的是发给所有人的消息
	 */
	static class MessageCenterModel {
		String id;
		String title;
		String type;
		String multi;
		String entryId;
		String status;
		String msg;
		String summary;
		String createTime;
	}

	/**
	 * 3、4：加载更多、刷新得到一页消息（obj），arg1为1时还有下一页；5、6：加载更多、刷新失败
	 */
	static class MessageHandler extends Handler {
		private final MessageCenterActivity activity;

		MessageHandler(MessageCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, before the code is checked.
			stopLoading(activity);
			if (msg.what == activity.MSG_REFRESH_DONE || msg.what == activity.MSG_LOAD_MORE_DONE) {
				if (msg.what == activity.MSG_REFRESH_DONE) {
					activity.messages.clear();
					// The page is reset to 1 here, and the increment below moves it to 2, ready
					// for the next load-more.
					activity.page = activity.firstPage;
				}
				activity.messages.addAll((List) msg.obj);
				activity.page++;
				activity.adapter.notifyDataSetChanged();
				activity.listView.setPullLoadEnable(msg.arg1 == 1);
			} else {
				Toast.makeText(activity, CommonUtils.getString(activity, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	static class MessageCenterBackListener implements View.OnClickListener {
		private final MessageCenterActivity activity;

		MessageCenterBackListener(MessageCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finishWithResult();
		}
	}

	static class LoadMoreTask implements Runnable {
		private final MessageCenterActivity activity;

		LoadMoreTask(MessageCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.loadNextPage();
		}
	}

	static class RefreshTask implements Runnable {
		private final MessageCenterActivity activity;

		RefreshTask(MessageCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.loadFirstPage();
		}
	}

	/**
	 * 一页消息：{count, data:[消息]}；type 0为第一页，1为下一页
	 */
	static class PageResponseListener implements ResponseListener {
		private final MessageCenterActivity activity;
		private final int type;

		PageResponseListener(MessageCenterActivity activity, int type) {
			this.activity = activity;
			this.type = type;
		}

		@Override
		public void onComplete(String response) {
			JSONObject json = JSONUtils.parse2JSONObject(response);
			JSONArray data = JSONUtils.getJSONArray(json, "data");
			// A response with no "data" array is reported as a failure of the same kind (refresh
			// or load-more).
			if (data == null) {
				onFail(null);
				return;
			}
			ArrayList<MessageCenterModel> items = new ArrayList<MessageCenterModel>();
			for (int i = 0; i < data.length(); i++) {
				items.add(parseMessage(activity, data.optJSONObject(i)));
			}
			int loadedPage = type == 0 ? activity.firstPage : activity.page;
			// Example with count 75: after page 2, 2*30=60 < 75, so more pages exist. After page
			// 3, 90 >= 75, so load-more is switched off.
			boolean more = loadedPage * activity.PAGE_SIZE < JSONUtils.getInt(json, "count");
			// arg1 carries the more-pages flag and obj carries the parsed list. The handler reads
			// both.
			activity.handler.obtainMessage(type == 0 ? activity.MSG_REFRESH_DONE : activity.MSG_LOAD_MORE_DONE,
					more ? 1 : 0, 0, items).sendToTarget();
		}

		@Override
		public void onFail(Exception e) {
			// Sends 6 for a failed refresh and 5 for a failed load-more. The handler treats both
			// the same way.
			activity.handler.sendEmptyMessage(type == 0 ? activity.MSG_REFRESH_FAILED : activity.MSG_LOAD_FAILED);
		}
	}
}
