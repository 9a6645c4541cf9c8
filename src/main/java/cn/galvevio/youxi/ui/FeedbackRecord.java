package cn.galvevio.youxi.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.RequestSender;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ResponseListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Conversation view for one feedback thread, identified by the "map" extra. Records flagged as
 * errors are stored in the "feedback" preferences whenever the activity pauses.
 */
public class FeedbackRecord extends FragmentActivity implements View.OnClickListener {
	private final int MSG_LOAD = 10;
	private final int MSG_SAVE = 11;
	int pageIndex;
	private final int MAX_RECORDS = 10000;
	int pageNumber = 1;
	int pageCount = 1;
	Map requestMap = null;
	Wyx wyxSdk;
	RequestSender requestHelper;
	Map recordMap;
	ListView recordList;
	View loadingView;
	Button enterButton;
	EditText sendEdit;
	View noNetView;
	List records;
	FeedbackRecordAdapter recordAdapter;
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
		this.getWindow().setFlags(1024, 1024);
		this.wyxSdk = Wyx.getInstance(this);
		this.requestHelper = new RequestSender(this);
		this.prefs = this.getSharedPreferences("feedback", 0);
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
		this.recordAdapter = new FeedbackRecordAdapter(this, this.records);
		this.recordList.setAdapter(this.recordAdapter);
		this.recordList.setItemsCanFocus(false);
		this.recordAdapter.notifyDataSetChanged();
		this.recordList.setOnScrollListener(this.scrollListener);
		this.requestMap = (Map)this.getIntent().getSerializableExtra("map");
		// Without network message -2 is sent instead of loading. Otherwise page 1 loads on a
		// background thread, unless one is still running.
		if(!NetWorkHelper.isNetAvailable(this)) {
			this.handler.sendEmptyMessage(-2);
		} else if(this.loadThread == null || !this.loadThread.isAlive()) {
			this.loadThread = new Thread(new RecordLoadTask(this, 1));
			this.loadThread.start();
			return;
		}

	}

	/**
	 * Runs on every pause and overwrites the stored value, even with an empty list when no record
	 * is flagged.
	 */
	@Override
	public void onPause() {
		super.onPause();
		List records = this.records;
		ArrayList filtered = new ArrayList();

		// keep only the records flagged with an error
		for(int index = 0; index < records.size(); ++index) {
			// A record counts only if its "error" value prints as "true", ignoring case. Any other
			// value, or a missing key, drops it.
			if(((Map)records.get(index)).containsKey("error") && Boolean.valueOf(((Map)records.get(index)).get("error").toString()).booleanValue()) {
				filtered.add((Map)records.get(index));
			}
		}

		ArrayList feedbackRecords = filtered;
		SharedPreferences.Editor editor = this.prefs.edit();
		// The key is the user id, "_" and the thread's "id": user "42" with id "7" gives "42_7".
		// requestMap must be present and hold "id".
		StringBuilder builder = new StringBuilder(String.valueOf(this.wyxSdk.getUserId())).append("_");
		Map data = this.requestMap;
		editor.putString(builder.append((String)data.get("id")).toString(), encodeRecords(feedbackRecords));
		editor.commit();
	}

	/**
	 * Java serialization, then Base64. Every record and its values must be Serializable. On
	 * failure "" is returned and gets stored.
	 */
	private static String encodeRecords(List records) {
		new ArrayList();
		String result = "";
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(3000);

		try {
			ObjectOutputStream stream = new ObjectOutputStream(byteStream);
			stream.writeObject(records);
			byte[] recordBytes = byteStream.toByteArray();
			byte[] base64Bytes = Base64.encode(recordBytes, 0);
			result = new String(base64Bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Never returns null. Any read failure, including the "" that encodeRecords returns on
	 * failure, yields an empty list.
	 */
	static List decodeRecords(String base64String) {
		byte[] base64Bytes = Base64.decode(base64String.getBytes(), 0);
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
}
