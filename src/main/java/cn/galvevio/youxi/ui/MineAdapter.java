/*
 * Adapts OtherFragment's menu entries for a list view, one row per MineModel with a title, a
 * red-dot badge and an arrow. A row whose name equals the message-center or feedback string
 * resource puts its badge view into FloatView.redDotViews. The key is this class's full name plus
 * an indicator suffix, so code holding that map can show or hide those dots. Every other row hides
 * its badge.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.app.FloatView;
import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;

public class MineAdapter extends BaseAdapter {

	String TAG = "MineAdapter";

	Context mContext;
	ArrayList<OtherFragment.MineModel> mTitles;

	/**
	 * Suffixes appended to the class name to form the redDotViews keys; for example, the
	 * message-center badge is stored under this class's full name followed by "messagecenter".
	 */
	public static String MESSAGECENTERINDICATOR = "messagecenter";
	public static String CUSTOMERSERVICEINDICATOR = "customerservice";

	public MineAdapter(Context context, ArrayList<OtherFragment.MineModel> titles) {
		this.mContext = context;
		mTitles = titles;
	}

	@Override
	public int getCount() {

		// A null list counts as empty.
		if (null == mTitles) {
			return 0;
		}
		return mTitles.size();
	}

	@Override
	public Object getItem(int position) {

		// A null list gives an empty string, while a position at or past the end gives null.
		if (mTitles == null) {
			return "";
		}

		if (mTitles.size() > 0 && position < mTitles.size()) {
			return mTitles.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		OtherFragment.MineModel mineModel = mTitles.get(position);

		ViewHolder holdView = new ViewHolder();

		// Child views are looked up only for a newly inflated row; recycled rows take their holder
		// from the tag.
		if (null == convertView) {
			holdView = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					CommonUtils.getLayout(mContext, "gamehall_mine_item_layout"),
					null);
			holdView.titleView = (TextView) convertView.findViewById(CommonUtils.getId(
					mContext, "title"));
			holdView.redDotView = (TextView) convertView.findViewById(CommonUtils.getId(
					mContext, "reddot"));
			holdView.goView = (ImageView) convertView.findViewById(CommonUtils.getId(
					mContext, "go"));
			convertView.setTag(holdView);
		} else {
			holdView = (ViewHolder) convertView.getTag();
		}
		// Titles are cut to 8 chars. A 10-char name shows chars 0 to 7, and a 5-char name shows in
		// full.
		if (mineModel.name.length() > 8) {
			holdView.titleView.setText(mineModel.name.substring(0, 8));
		} else {
			holdView.titleView.setText(mineModel.name.substring(0,
					mineModel.name.length()));
		}
		// 注册消息中心、客服的redDot
		if (mineModel.name.equals(CommonUtils.getString(mContext,
				"gamehall_messagecenter_title"))) {
			// The map is written only after FloatView has created it. A later row with the same
			// name, such as a recycled one, replaces the earlier badge view under that key.
			if (null != FloatView.redDotViews) {
				FloatView.redDotViews.put(MineAdapter.class.getName()
						+ MESSAGECENTERINDICATOR, holdView.redDotView);
			}
		} else if (mineModel.name.equals(CommonUtils.getString(mContext,
				"gamehall_feedback_title"))) {
			if (null != FloatView.redDotViews) {
				FloatView.redDotViews.put(MineAdapter.class.getName()
						+ CUSTOMERSERVICEINDICATOR, holdView.redDotView);
			}
		}else{
			// Only rows without a registered badge hide their dot here; badge rows keep the
			// visibility that the layout or earlier use gave them.
			holdView.redDotView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Holds a row's child views so that reusing the row needs no further lookups.
	 */
	public static class ViewHolder {

		TextView titleView;
		TextView redDotView;
		ImageView goView;
	}
}
