/*
 * Shows one feedback thread as a list of record maps and lets the user post replies to it.
 * RecordLoadTask fetches pages on loadThread and RecordHandler applies them. Page 1 replaces the
 * list and appends replies saved locally under "<userId>_<feedback id>". Later pages, reached by
 * scrolling to the top, are inserted above as older records. A reply appears in the list at once
 * and is sent through requestHelper; RecordResponseListener then marks the map held in recordMap
 * as sent or failed. onPause writes every record flagged "error" to the same preferences key as a
 * Base64 Java-serialized list, so those replies reappear on the next visit.
 */
package cn.galvevio.youxi.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.HttpClientUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ResponseListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackRecord extends FragmentActivity implements View.OnClickListener {
	private final int MSG_LOAD = 10;
	/**
	 * MSG_LOAD carries a fetched page; MSG_SAVE only asks for the list to be redrawn after a send
	 * result.
	 */
	private final int MSG_SAVE = 11;
	int pageIndex;
	private final int MAX_RECORDS = 10000;
	int pageNumber = 1;
	/**
	 * Rounded-up page total computed from the server's count; scrolling to the top loads more only
	 * while pageNumber is below it.
	 */
	int pageCount = 1;
	/**
	 * Comes from the "map" extra; its "id" builds the request parameters, the saved-records key
	 * and each record's fb_id, so it must be present before loading or pausing.
	 */
	Map requestMap = null;
	Wyx wyxSdk;
	WyxAsyncRunner requestHelper;
	/**
	 * The record whose reply is in flight; the response listener writes its result into this map,
	 * so the list row updates without a lookup.
	 */
	Map recordMap;
	ListView recordList;
	View loadingView;
	Button enterButton;
	EditText sendEdit;
	View noNetView;
	List records;
	RecordAdapter recordAdapter;
	private View.OnClickListener clickListener = new RecordSendClickListener(this);
	private AbsListView.OnScrollListener scrollListener = new RecordScrollListener(this);
	Thread loadThread = null;
	SharedPreferences prefs;
	ResponseListener responseListener = new RecordResponseListener(this);
	Handler handler = new RecordHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fullscreen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.wyxSdk = Wyx.getInstance(this);
		this.requestHelper = new WyxAsyncRunner(this);
		this.prefs = this.getSharedPreferences("feedback", MODE_PRIVATE);
		this.setContentView(CommonUtils.getLayout(this, "gamehall_feedback_record"));
		this.findViewById(CommonUtils.getId(this, "gamehall_feedback_button_back")).setOnClickListener(this);
		this.sendEdit = (EditText)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_send_edit"));
		this.enterButton = (Button)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_record_button_enter"));
		this.loadingView = this.findViewById(CommonUtils.getId(this, "gamehall_feedback_list_loading"));
		this.recordList = (ListView)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_record_list"));
		this.enterButton.setOnClickListener(this.clickListener);
		this.noNetView = this.findViewById(CommonUtils.getId(this, "gamehall_feedback_nonet"));
		this.noNetView.setOnClickListener(new RecordNoNetClickListener(this));
		this.records = new ArrayList();
		this.recordAdapter = new RecordAdapter(this, this.records);
		this.recordList.setAdapter(this.recordAdapter);
		this.recordList.setItemsCanFocus(false);
		this.recordAdapter.notifyDataSetChanged();
		this.recordList.setOnScrollListener(this.scrollListener);
		// Must be read before the load thread starts, because RecordLoadTask reads "id" from it.
		this.requestMap = (Map)this.getIntent().getSerializableExtra("map");
		if(!NetWorkHelper.isNetAvailable(this)) {
			// Message -2 always shows the no-net view, whatever the list holds.
			this.handler.sendEmptyMessage(-2);
		} else if(this.loadThread == null || !this.loadThread.isAlive()) {
			this.loadThread = new Thread(new RecordLoadTask(this, 1));
			this.loadThread.start();
			return;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		ArrayList filtered = new ArrayList();

		// keep only the records flagged with an error
		for(int index = 0; index < records.size(); ++index) {
			// Boolean.valueOf on the string form accepts either a Boolean true or the text "true".
			// Records that are sending, sent or from the server have no true "error" and are not
			// saved.
			if(((Map)records.get(index)).containsKey("error") && Boolean.valueOf(((Map)records.get(index)).get("error").toString()).booleanValue()) {
				filtered.add(records.get(index));
			}
		}

		SharedPreferences.Editor editor = this.prefs.edit();
		StringBuilder builder = new StringBuilder(String.valueOf(this.wyxSdk.getUserId())).append("_");
		// Each pause overwrites the saved value for this user and thread, so it always matches the
		// failed records now listed, including those restored on page 1.
		editor.putString(builder.append((String)this.requestMap.get("id")).toString(), encodeRecords(filtered));
		editor.commit();
	}

	/**
	 * Serializes the whole list, so every value in the record maps must be Serializable. On an
	 * IOException the result is left as initialised.
	 */
	private static String encodeRecords(List records) {
		String result = "";
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(3000);

		try {
			ObjectOutputStream stream = new ObjectOutputStream(byteStream);
			stream.writeObject(records);
			byte[] recordBytes = byteStream.toByteArray();
			byte[] base64Bytes = Base64.encode(recordBytes, Base64.DEFAULT);
			result = new String(base64Bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Any decode, stream or class failure falls back to a new empty list, so a missing or
	 * unreadable saved value adds no records.
	 */
	static List decodeRecords(String base64String) {
		byte[] base64Bytes = Base64.decode(base64String.getBytes(), Base64.DEFAULT);
		ByteArrayInputStream is = new ByteArrayInputStream(base64Bytes);

		try {
			ObjectInputStream objectStream = new ObjectInputStream(is);
			List records = (List)objectStream.readObject();
			return records;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return new ArrayList();
	}

	@Override
	public void onClick(View v) {
		this.finish();
	}

	/** 每页的记录数 */
	static final int RECORD_PAGE_SIZE = 10;

	static void load(FeedbackRecord activity, int page) {
		// Same single-worker rule as the feedback list: a load asked for while another runs is
		// dropped.
		if (activity.loadThread == null || !activity.loadThread.isAlive()) {
			activity.loadThread = new Thread(new RecordLoadTask(activity, page));
			activity.loadThread.start();
		}
	}

	/**
	 * 请求一页对话记录：{count, data:[{content, addtime, admin}]}，第1页是最新的
	 */
	static class RecordLoadTask implements Runnable {
		private final FeedbackRecord activity;
		private final int page;

		RecordLoadTask(FeedbackRecord activity, int page) {
			this.activity = activity;
			this.page = page;
		}

		@Override
		public void run() {
			// Read once and copied into each record's "fb_id", giving server records the same keys
			// as replies created locally.
			final String id = (String) activity.requestMap.get("id");
			Bundle params = FeedBackFragmentActivity.feedbackParams(activity, "record");
			params.putString("fb_id", id);
			params.putString("page", String.valueOf(page));
			params.putString("size", String.valueOf(RECORD_PAGE_SIZE));
			HttpClientUtils.request(activity, FeedBackFragmentActivity.FEEDBACK_URL, params, new ResponseListener() {
				@Override
				public void onComplete(String response) {
					JSONObject json = JSONUtils.parse2JSONObject(response);
					JSONArray data = JSONUtils.getJSONArray(json, "data");
					// A reply without a "data" array, including one that fails to parse, is
					// reported as -1.
					if (data == null) {
						activity.handler.sendEmptyMessage(-1);
						return;
					}
					ArrayList list = new ArrayList();
					for (int i = 0; i < data.length(); i++) {
						JSONObject record = data.optJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("content", JSONUtils.getString(record, "content"));
						map.put("addtime", JSONUtils.getString(record, "addtime"));
						map.put("admin", JSONUtils.getString(record, "admin"));
						map.put("fb_id", id);
						list.add(map);
					}
					// arg1 is the page and arg2 the total count; obj is the list of record maps.
					activity.handler.obtainMessage(activity.MSG_LOAD, page, JSONUtils.getInt(json, "count"), list).sendToTarget();
				}

				@Override
				public void onFail(Exception e) {
					activity.handler.sendEmptyMessage(-1);
				}
			});
		}
	}

	/**
	 * MSG_LOAD：第1页替换列表并接上本机保存的未发出的记录，以后的页（更早的记录）插到前面；
	 * MSG_SAVE：发送结果已写入记录；-2无网络；-1加载失败
	 */
	static class RecordHandler extends Handler {
		private final FeedbackRecord activity;

		RecordHandler(FeedbackRecord activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message ends the loading state, including send results.
			activity.loadingView.setVisibility(View.GONE);
			if (msg.what == activity.MSG_LOAD) {
				List list = (List) msg.obj;
				activity.noNetView.setVisibility(View.GONE);
				activity.pageNumber = msg.arg1;
				// This is a rounded-up division. For example, count 25 gives (25+9)/10 = 3 pages,
				// so pages 2 and 3 can still be fetched by scrolling.
				activity.pageCount = (msg.arg2 + RECORD_PAGE_SIZE - 1) / RECORD_PAGE_SIZE;
				if (msg.arg1 == 1) {
					String key = activity.wyxSdk.getUserId() + "_" + activity.requestMap.get("id");
					activity.records.clear();
					activity.records.addAll(list);
					// Locally saved replies go after the newest server page, so they sit at the
					// bottom of the thread.
					activity.records.addAll(decodeRecords(activity.prefs.getString(key, "")));
					activity.recordAdapter.notifyDataSetChanged();
					// Scrolls to the last row so the newest records are in view after a full
					// reload.
					activity.recordList.setSelection(activity.records.size() - 1);
				} else {
					activity.records.addAll(0, list);
					activity.recordAdapter.notifyDataSetChanged();
					// Older records go in front. For example, inserting 10 selects index 10, which
					// is the row that was on top before, so the view does not jump.
					activity.recordList.setSelection(list.size());
				}
			} else if (msg.what == activity.MSG_SAVE) {
				activity.recordAdapter.notifyDataSetChanged();
			} else if (msg.what == -2 || activity.records.isEmpty()) {
				activity.noNetView.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(activity, CommonUtils.getString(activity, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 发送输入的内容，先作为“发送中”的记录显示；无网络时直接标为未发出，可点图标重发
	 */
	static class RecordSendClickListener implements View.OnClickListener {
		private final FeedbackRecord activity;

		RecordSendClickListener(FeedbackRecord activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			String content = activity.sendEdit.getText().toString().trim();
			// Trimmed empty input is ignored without sending or adding a row.
			if (content.length() == 0) {
				return;
			}
			HashMap<String, Object> record = new HashMap<String, Object>();
			record.put("content", content);
			record.put("addtime", DateUtils.getCurrentTime());
			record.put("fb_id", activity.requestMap.get("id"));
			// The record is listed before any network work, so it shows at once with its "sending"
			// or "error" flag.
			activity.records.add(record);
			activity.sendEdit.setText("");
			if (!NetWorkHelper.isNetAvailable(activity)) {
				// Without a network nothing is sent; the "error" flag makes onPause store it for
				// the next visit.
				record.put("error", true);
			} else {
				record.put("sending", true);
				// recordMap is replaced by each send, so the listener marks the most recently sent
				// record.
				activity.recordMap = record;
				Bundle params = FeedBackFragmentActivity.feedbackParams(activity, "reply");
				params.putString("fb_id", (String) record.get("fb_id"));
				params.putString("content", content);
				activity.requestHelper.request(FeedBackFragmentActivity.FEEDBACK_URL, params, activity.responseListener);
			}
			activity.recordAdapter.notifyDataSetChanged();
			activity.recordList.setSelection(activity.records.size() - 1);
		}
	}

	/**
	 * 发送结果写到正在发送的记录上
	 */
	static class RecordResponseListener implements ResponseListener {
		private final FeedbackRecord activity;

		RecordResponseListener(FeedbackRecord activity) {
			this.activity = activity;
		}

		@Override
		public void onComplete(String response) {
			// The reply counts as sent only when JSONUtils.getBoolean reports true for "result" on
			// the parsed reply.
			done(JSONUtils.getBoolean(JSONUtils.parse2JSONObject(response), "result"));
		}

		@Override
		public void onFail(Exception e) {
			done(false);
		}

		private void done(boolean sent) {
			// Clearing "sending" and setting "error" to the inverse of success decides whether
			// onPause will store this record.
			activity.recordMap.put("error", !sent);
			activity.recordMap.put("sending", false);
			activity.handler.sendEmptyMessage(activity.MSG_SAVE);
		}
	}

	/**
	 * 滚到最上面时加载更早的一页
	 */
	static class RecordScrollListener implements AbsListView.OnScrollListener {
		private final FeedbackRecord activity;

		RecordScrollListener(FeedbackRecord activity) {
			this.activity = activity;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next older page when scrolling stops with the first row visible. For
			// example, pageNumber 1 of pageCount 3 requests page 2.
			if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0
					&& activity.pageNumber < activity.pageCount) {
				load(activity, activity.pageNumber + 1);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	static class RecordNoNetClickListener implements View.OnClickListener {
		private final FeedbackRecord activity;

		RecordNoNetClickListener(FeedbackRecord activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!NetWorkHelper.isNetAvailable(activity)) {
				Toast.makeText(activity, CommonUtils.getString(activity, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
				return;
			}
			activity.noNetView.setVisibility(View.GONE);
			// The loading view is shown by hand because, unlike the feedback list, this task posts
			// no loading message.
			activity.loadingView.setVisibility(View.VISIBLE);
			load(activity, 1);
		}
	}
}
