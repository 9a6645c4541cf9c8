/*
 * Binds a feedback conversation held in mTalkList to list rows. Maps with a non-blank "admin"
 * value use the official left-hand layout, and all others use the user's right-hand layout. User
 * rows show an error icon and a spinner, driven by the map's "error" and "sending" flags. Tapping
 * the error icon opens a ReSendDialog, and confirming it sets "sending" and posts the reply
 * through WyxAsyncRunner. The result passes through a Handler, which writes the outcome back into
 * the same map and calls notifyDataSetChanged so that getView redraws the row.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.WyxAsyncRunner;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 反馈记录适配器
 */
class RecordAdapter extends BaseAdapter {
	/**
	 * Backing data shared by reference with the caller; the adapter writes "error" and "sending"
	 * into these maps, so the caller's list holds those updates too.
	 */
	private List<Map<String, Object>> mTalkList;
	private Activity mContext;
	private WyxAsyncRunner mAsyncRunner;

	public RecordAdapter(Activity context, List<Map<String, Object>> list) {
		mTalkList = list;
		mContext = context;
		// One runner per adapter serves every resend request from every row.
		mAsyncRunner = new WyxAsyncRunner(context);

	}

	@Override
	public int getCount() {
		return mTalkList.size();
	}

	@Override
	public Object getItem(int position) {
		return mTalkList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		final Map<String, Object> itemMap = mTalkList.get(position);
		// Handler() binds to the looper of the thread running getView, normally the UI thread, so
		// the toast and notifyDataSetChanged run there even though the runner's callbacks post to
		// it; what 0 means the resend failed, 1 that the server answered with result true.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					Toast.makeText(mContext,
							CommonUtils.getString(mContext, "gamehall_feedback_fail"), Toast.LENGTH_LONG)
							.show();
					// Clearing "sending" and setting "error" makes the next bind hide the spinner
					// and show the retry icon again.
					itemMap.put("error", true);
					itemMap.put("sending", false);
					notifyDataSetChanged();
					break;
				case 1:
					Toast.makeText(mContext,
							CommonUtils.getString(mContext, "gamehall_feedback_success"),
							Toast.LENGTH_LONG).show();
					itemMap.put("error", false);
					itemMap.put("sending", false);
					notifyDataSetChanged();
					break;
				}

			}
		};
		// Because getViewTypeCount returns 2, ListView hands back a convertView only from a row of
		// the same type, so its tag holds a ViewHolder with matching fields.
		if (convertView == null) {

			// Only user rows fill error and loading; official rows leave them null, which is why
			// all flag handling below is limited to FEEDBACK_ME.
			if (getItemViewType(position) == FEEDBACK_ME) {
				convertView = mContext.getLayoutInflater().inflate(
						CommonUtils.getLayout(mContext, "gamehall_feedback_record_right"), null);
				viewHolder = new ViewHolder();
				viewHolder.time = (TextView) convertView.findViewById(CommonUtils.getId(mContext,
						"gamehall_feedback_record_item_time_text"));
				viewHolder.text = (TextView) convertView.findViewById(CommonUtils.getId(mContext,
						"gamehall_feedback_record_right_text"));
				viewHolder.error = (ImageView) convertView.findViewById(CommonUtils.getId(mContext,
						"gamehall_feedback_record_right_error"));
				viewHolder.loading = (ProgressBar) convertView.findViewById(CommonUtils.getId(mContext,
						"gamehall_feedback_record_progressbar"));

			} else {
				convertView = mContext.getLayoutInflater().inflate(
						CommonUtils.getLayout(mContext, "gamehall_feedback_record_left"), null);
				viewHolder = new ViewHolder();
				viewHolder.time = (TextView) convertView.findViewById(CommonUtils.getId(mContext,
						"gamehall_feedback_record_item_time_text"));
				viewHolder.text = (TextView) convertView.findViewById(CommonUtils.getId(mContext,
						"gamehall_feedback_record_left_text"));
			}

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// content and addtime must be present and non-null, otherwise toString throws.
		viewHolder.text.setText(itemMap.get("content").toString());
		viewHolder.time.setText(itemMap.get("addtime").toString());
		if (getItemViewType(position) == FEEDBACK_ME) {
			// The listener is set on every bind, not only on inflation, so a recycled view acts on
			// the map of its current position.
			viewHolder.error.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ReSendDialog dialog = new ReSendDialog(mContext,
							new ReSendDialog.OnDialogListener() {

								@Override
								public void OnComplete() {
									Bundle bundle = FeedBackFragmentActivity.buildRequestBundle(mContext);
									// fb_id must be stored as a String or be absent; any other
									// type fails this cast.
									bundle.putString("fb_id", (String) itemMap.get("fb_id"));
									bundle.putString("content", itemMap.get("content").toString());
									// Flags are set and the list redrawn before the request, so
									// the spinner shows and the error icon hides while the reply
									// is in flight.
									itemMap.put("sending", true);
									itemMap.put("error", false);
									notifyDataSetChanged();
									mAsyncRunner.request(
											"http://game.example/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=feedback&sdk_cmd=reply",
											bundle, new ResponseListener() {

												@Override
												public void onFail(Exception e) {
													handler.sendEmptyMessage(0);

												}

												@Override
												public void onComplete(String response) {
													JSONObject jsonObject = JSONUtils
															.parse2JSONObject(response);
													// Only a true "result" sends 1; anything else takes
													// the same path as a network failure in onFail.
													if (JSONUtils.getBoolean(jsonObject, "result"))
														handler.sendEmptyMessage(1);
													else
														handler.sendEmptyMessage(0);

												}
											});
								}
							});

					dialog.show();
				}
			});

			// Flags are read through toString, so both Boolean true and the string "true" count,
			// and a missing key counts as false.
			if (itemMap.containsKey("error")
					&& Boolean.valueOf(itemMap.get("error").toString()))
				viewHolder.error.setVisibility(View.VISIBLE);
			else
				viewHolder.error.setVisibility(View.GONE);

			// A row that is not sending hides the spinner, whatever a recycled view showed before.
			if (itemMap.containsKey("sending")
					&& Boolean.valueOf(itemMap.get("sending").toString()))
				viewHolder.loading.setVisibility(View.VISIBLE);
			else {
				viewHolder.loading.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	class ViewHolder {
		TextView time;
		TextView text;
		ImageView error;
		ProgressBar loading;
	}

	/**
	 * View type ids must stay within 0 to getViewTypeCount() - 1 for the ListView recycler.
	 */
	final int FEEDBACK_ME = 0;
	final int FEEDBACK_OFFICIAL = 1;

	@Override
	public int getItemViewType(int position) {
		super.getItemViewType(position);
		Map<String, Object> map = mTalkList.get(position);
		// A non-blank "admin" value marks a reply from the official side; a missing or blank one
		// marks the user's own message.
		if (map.containsKey("admin") && !StringUtils.isBlank(map.get("admin").toString())) {
			return FEEDBACK_OFFICIAL;
		} else
			return FEEDBACK_ME;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

}
