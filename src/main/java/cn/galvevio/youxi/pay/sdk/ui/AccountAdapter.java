/*
 * Shows saved account names in a list and reports taps to a Handler instead of handling them.
 * Tapping a row sends message 1 with selIndex, and tapping its delete icon sends message 2 with
 * delIndex. Each message carries the row position. Rows are recycled through a view holder stored
 * in the view's tag.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;

/**
 * 保存的帐号列表：点击一行发消息1（selIndex），点删除图标发消息2（delIndex）
 */
public class AccountAdapter extends BaseAdapter {
	private final Activity mActivity;
	private final Handler mHandler;
	private final String[] mAccounts;

	public AccountAdapter(Activity activity, Handler handler, String[] accounts) {
		mActivity = activity;
		mHandler = handler;
		mAccounts = accounts;
	}

	public int getCount() {
		return mAccounts.length;
	}

	public Object getItem(int position) {
		return mAccounts[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		AccountViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent; layout and view ids are looked up by name through
			// CommonUtils.
			convertView = mActivity.getLayoutInflater().inflate(
					CommonUtils.getLayout(mActivity, "gamehall_account_item"), null);
			holder = new AccountViewHolder();
			holder.textView = (TextView) convertView.findViewById(CommonUtils.getId(mActivity, "account_name"));
			holder.imageView = (ImageView) convertView.findViewById(CommonUtils.getId(mActivity, "account_delete"));
			convertView.setTag(holder);
		} else {
			holder = (AccountViewHolder) convertView.getTag();
		}
		holder.textView.setText(mAccounts[position]);
		// Listeners are set on every bind, not only at inflation, because a recycled row now shows
		// a different position and must report that one.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send(1, "selIndex", position);
			}
		});
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send(2, "delIndex", position);
			}
		});
		return convertView;
	}

	private void send(int what, String key, int position) {
		Message msg = mHandler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putInt(key, position);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
}
