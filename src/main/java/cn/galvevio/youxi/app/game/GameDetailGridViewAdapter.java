/*
 * Fills a grid of games from a list of GameModel. getView shows each game's name, its logo through
 * an ImageLoader and a style badge from GameInfoUtils. A click opens GameDetailsActivity with that
 * GameModel passed as a Parcelable, then addStatLog sends a click event for the grid position.
 * setData only swaps the list; the grid redraws when notifyDataSetChanged is called.
 */
package cn.galvevio.youxi.app.game;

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

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GameDetailGridViewAdapter extends BaseAdapter {
	private Activity mInstance = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<GameModel> gameList = null;
	private ImageLoader imageLoader = null;

	static class ViewHolder {
		TextView titleView;
		ImageView logoView;
		ImageView logoStyleView;
	}

	public GameDetailGridViewAdapter(Activity mInstance,
			ArrayList<GameModel> gameList) {
		init(mInstance);
		this.gameList = gameList;
	}

	/**
	 * mContext is the same Activity, used for resource lookups and for the ImageLoader, which gets
	 * a default logo drawable and size 90.
	 */
	private void init(Activity mInstance) {
		this.mInstance = mInstance;
		this.mContext = mInstance;
		mInflater = mInstance.getLayoutInflater();
		imageLoader = new ImageLoader(mContext, CommonUtils.getDrawable(mContext, "gamehall_logo_default_60"), 90);
	}

	public void setData(ArrayList<GameModel> gameList) {
		this.gameList = gameList;
	}

	@Override
	public int getCount() {
		// An empty list gives a count of 0, so getView is not asked for any position.
		return !gameList.isEmpty() ? gameList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return !gameList.isEmpty() ? gameList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					CommonUtils.getLayout(mContext, "gamehall_detail_gridview_item"),
					parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(CommonUtils.getId(mContext, "game_detail_title"));
			holder.logoView = (ImageView) convertView.findViewById(CommonUtils.getId(mContext, "game_detail_logo"));
			holder.logoStyleView = (ImageView) convertView.findViewById(CommonUtils.getId(mContext, "game_detail_logo_style"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position is copied to a final local so the click listener can pass it to addStatLog.
		final int pos = position;
		final GameModel gameModel = gameList.get(position);
		holder.titleView.setText(gameModel.getName());
		imageLoader.displayImage(gameModel.getAid(), gameModel.getLogo(), holder.logoView);
		holder.logoStyleView.setImageResource(GameInfoUtils.getGameLogoStyleID(mContext, gameModel.getLogo_style()));
		// The listener is set on every bind, so a recycled view opens the game it now shows, not
		// the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putParcelable("gameModel", gameModel);
				intent.putExtras(bundle);
				intent.setClass(mInstance, GameDetailsActivity.class);
				mInstance.startActivity(intent);
				// The event is logged after startActivity is called.
				addStatLog(pos);
			}
		});
		return convertView;
	}
	
	/**
	 * Builds a click event from a page id taken from one comma-separated string resource, the
	 * column id, and a location id picked by position from another, plus the current time and
	 * login uid, then hands the map to StatClickAgent.onEvent.
	 */
	private void addStatLog(int position) {
		String pages = CommonUtils.getString(mContext, "gamehall_pages");
		String[] pageArr = StringUtils.split(pages, ",");
		String rmdColumnId = CommonUtils.getString(mContext, "gamehall_columns_detail");
		String rmdLocationIds = CommonUtils.getString(mContext, "gamehall_location_detail");
		String[] locationArr = StringUtils.split(rmdLocationIds, ",");
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
		paramMap.put("type", "location");
		paramMap.put("pageId", pageArr[4]);//游戏详情页
		paramMap.put("columnId", rmdColumnId);
		// Position 0 takes the first location id and position 2 the third, so the list needs at
		// least position plus one entries.
		paramMap.put("locationId", locationArr[position]);
		paramMap.put("currentTime", DateUtils.getCurrentTime());
		paramMap.put("uid", Wyx.getInstance(mContext).getLoginUID(mContext));
		StatClickAgent.onEvent(mContext, paramMap);
	}

}
