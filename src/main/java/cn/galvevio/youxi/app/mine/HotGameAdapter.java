/*
 * Fills a grid with up to three played games plus a fixed home tile. getCount turns any list of
 * three or more games into four cells, and getView renders position 3 as the home entry while the
 * other positions bind models from mGameList. Clicking a game opens GameDetailsActivity with the
 * model as a parcelable, and clicking home switches the main activity to tab 0. Both clicks report
 * a location statistic indexed by the cell position.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class HotGameAdapter extends BaseAdapter {
	private Activity mInstance;
	private Context mContext;
	private ImageLoader mImageLoader = null;
	private LayoutInflater mLayoutInflater;
	private ArrayList<GameModel> mGameList = null;

	public HotGameAdapter(Activity instance, ArrayList<GameModel> list) {
		this.mInstance = instance;
		this.mContext = instance.getApplicationContext();
		mLayoutInflater = LayoutInflater.from(instance);
		mImageLoader = new ImageLoader(instance.getApplicationContext());
		mGameList = list;
	}

	/**
	 * Replaces the list reference and redraws; passing null makes getCount return 0.
	 */
	public void updateData(ArrayList<GameModel> list) {
		mGameList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int counter = 0;
		if (mGameList != null) {
			counter = mGameList.size();
		}
		// 三个游戏之后追加"主页"入口
		if (counter >= 3) {
			// Example: 7 games give 4 cells (games 0–2 plus home), while 2 games give 2 cells and
			// no home tile.
			counter = 4;
		}
		return counter;
	}

	@Override
	public Object getItem(int position) {
		// Returns mGameList.get(position) directly, so it does not reflect the home tile shown at
		// position 3.
		return mGameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int pos = position;
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(CommonUtils.getLayout(mContext, "gamehall_mine_gridview_item"), null);
			holder.logo = (ImageView) convertView.findViewById(CommonUtils.getId(mContext, "game_logo"));
			holder.logoStyle = (ImageView) convertView.findViewById(CommonUtils.getId(mContext, "game_logo_style"));
			holder.name = (TextView) convertView.findViewById(CommonUtils.getId(mContext, "game_title"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Position 3 exists only when getCount reached 4, which needs at least three games, so
		// lists of one or two games never show home.
		if (position == 3) {
			holder.name.setText("主页");
			holder.logo.setImageResource(CommonUtils.getDrawable(mContext, "gamehall_mine_home"));
			// Click listeners are reset on every bind so a recycled cell never keeps the action of
			// the item it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameHallMainActivity.setTab(0, false);
					addStatLog(pos);
				}
			});
		} else {
			final GameModel gameModel = mGameList.get(position);
			holder.name.setText(gameModel.getName());

			mImageLoader.displayImage(gameModel.getAid(), gameModel.getLogo(), holder.logo);
			holder.logoStyle.setImageResource(GameInfoUtils.getGameLogoStyleID(mContext, gameModel.getLogo_style()));

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// The detail screen receives the model as a Parcelable under the "gameModel"
					// key.
					bundle.putParcelable("gameModel", gameModel);
					intent.putExtras(bundle);

					intent.setClass(mInstance.getApplicationContext(), GameDetailsActivity.class);
					mInstance.startActivity(intent);
					addStatLog(pos);
				}
			});
		}
		return convertView;
	}

	class ViewHolder {
		public ImageView logo;
		public ImageView logoStyle;
		public TextView name;
	}

	/**
	 * Builds one click event. The page id is the fourth entry of the comma-separated
	 * gamehall_pages string and the column is the mine-bottom column. locationCode indexes the
	 * mine-bottom location list, so the home tile at position 3 sends locationArr[3]. The
	 * LinkedHashMap keeps the keys in insertion order.
	 */
	private void addStatLog(int locationCode) {
		// 页面统计
		String pages = CommonUtils.getString(mContext, "gamehall_pages");
		String[] pageArr = StringUtils.split(pages, ",");
		// 版块编号
		String columnId = CommonUtils.getString(mContext, "gamehall_columns_mine_bottom");
		// 位置编号
		String locationIds = CommonUtils.getString(mContext, "gamehall_location_mine_bottom");
		String[] locationArr = StringUtils.split(locationIds, ",");

		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
		paramMap.put("type", "location");
		paramMap.put("pageId", pageArr[3]);
		paramMap.put("columnId", columnId);
		paramMap.put("locationId", locationArr[locationCode]);
		paramMap.put("currentTime", DateUtils.getCurrentTime());
		paramMap.put("uid", Wyx.getInstance(mContext).getLoginUID(mContext));
		StatClickAgent.onEvent(mContext, paramMap);
	}
}
