/*
 * Adapts a list of message-center models for a list view and reuses row views through a ViewHolder
 * stored as each row's tag. The constructor keeps the caller's list itself, so changes made
 * through getDataSource show once the adapter is notified. Each row shows the title, time and
 * summary, plus a dot for unread messages.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;

public class MessageCenterAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<MessageCenterActivity.MessageCenterModel> mMessages;

	public MessageCenterAdapter(Context context,
			ArrayList<MessageCenterActivity.MessageCenterModel> messages) {
		this.mContext = context;
		mMessages = messages;
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of failing.
		if (null == mMessages) {
			return 0;
		}
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list gives an empty string, while a position at or past the end gives null, so
		// callers see two different values for these cases.
		if (mMessages == null) {
			return "";
		}

		if (mMessages.size() > 0 && position < mMessages.size()) {
			return mMessages.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageCenterActivity.MessageCenterModel messageCenterModel = mMessages.get(position);
		ViewHolder holdView = new ViewHolder();
		// A row is inflated and its child views cached in the tag only when no recycled view is
		// offered; recycled rows reuse the holder stored in their tag.
		if (null == convertView) {
			holdView = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					CommonUtils.getLayout(mContext,
							"gamehall_messagecenter_item_layout"), null);
			holdView.unreadreddot = (ImageView) convertView
					.findViewById(CommonUtils.getId(mContext, "unreadreddot"));
			holdView.title = (TextView) convertView
					.findViewById(CommonUtils.getId(mContext, "title"));
			holdView.time = (TextView) convertView
					.findViewById(CommonUtils.getId(mContext, "time"));
			holdView.content = (TextView) convertView.findViewById(CommonUtils
					.getId(mContext, "content"));
			convertView.setTag(holdView);
		} else {
			holdView = (ViewHolder) convertView.getTag();
		}

		// Status "0" marks an unread message. Any other value hides the dot with INVISIBLE, so the
		// row keeps its layout space.
		if (messageCenterModel.status.equals("0")) {// 未读状态
			holdView.unreadreddot.setVisibility(View.VISIBLE);
		} else {
			holdView.unreadreddot.setVisibility(View.INVISIBLE);
		}
		holdView.title.setText(messageCenterModel.title);
		holdView.time.setText(messageCenterModel.createTime);
		holdView.content.setText(messageCenterModel.summary);
		return convertView;
	}

	/**
	 * Returns the very list being displayed, so edits to it appear after notifyDataSetChanged.
	 */
	public ArrayList<MessageCenterActivity.MessageCenterModel> getDataSource() {
		return mMessages;
	}

	/**
	 * Holds the row's child views so reuse doesn't search the layout again.
	 */
	public static class ViewHolder {
		ImageView unreadreddot;
		TextView title;
		TextView time;
		TextView content;
	}
}
