/*
 * Fills a grid with at most four recently played games and turns the fourth cell into a "more"
 * tile when the caller reports more than four. That flag comes from the count passed to the
 * constructor or updateData, not from the list size, while getCount caps the list at MAX_COUNTER.
 * Tapping a web game (kind "1") opens WebGameActivity after a Wyx login check. Tapping another
 * game opens its details if it is not installed and launches it otherwise, and tapping "more"
 * opens MineListActivity. Every tap sends a location statistic.
 */
package cn.galvevio.youxi.app.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.WyxAuthListener;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MineAdapter extends BaseAdapter {
	/**
	 * This is the cell cap for the grid and also the statistic location index sent by the more
	 * tile.
	 */
	private static final int MAX_COUNTER = 4;
	private BaseActivity mContext = null;
	private ImageLoader mImageLoader = null;
	private final LayoutInflater mLayoutInflater;
	private ArrayList<GameModel> mTheLatest = null;
	private boolean mIsShowMore = false;

	public MineAdapter(BaseActivity context, ArrayList<GameModel> theLatest, int theLatestCounter) {
		this.mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		mImageLoader = new ImageLoader(mContext);
		mTheLatest = theLatest;
		// Example: a total of 6 with four listed games sets the flag, so cell 3 becomes "more"; a
		// total of exactly 4 leaves all four cells as games.
		if (theLatestCounter > MAX_COUNTER) {
			mIsShowMore = true;
		} else {
			mIsShowMore = false;
		}
	}

	/**
	 * Uses the same flag rule as the constructor; the list reference is replaced, not copied.
	 */
	public void updateData(ArrayList<GameModel> theLatest, int theLatestCounter) {
		mTheLatest = theLatest;
		if (theLatestCounter > MAX_COUNTER) {
			mIsShowMore = true;
		} else {
			mIsShowMore = false;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int counter = 0;
		if (mTheLatest != null) {
			counter = mTheLatest.size();
		}
		// Example: 10 games yield 4 cells, and 2 games yield 2.
		if (counter > MAX_COUNTER) {
			counter = MAX_COUNTER;
		}
		return counter;
	}

	@Override
	public Object getItem(int position) {
		return mTheLatest.get(position);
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
		// Both conditions are needed: with four or fewer total games, cell 3 shows the fourth game
		// instead.
		if (mIsShowMore && position == 3) {
			holder.name.setText("更多");
			holder.logo.setImageResource(CommonUtils.getDrawable(mContext, "gamehall_mine_more"));
			// Resource 0 clears any style overlay a recycled cell may still show from a game.
			holder.logoStyle.setImageResource(0);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext.getApplicationContext(), MineListActivity.class);
					mContext.startActivity(intent);
					addStatLog(MAX_COUNTER);
				}
			});
		} else {
			final GameModel gameModel = mTheLatest.get(position);
			holder.name.setText(gameModel.getName());
			mImageLoader.displayImage(gameModel.getAid(), gameModel.getLogo(), holder.logo);
			holder.logoStyle.setImageResource(GameInfoUtils.getGameLogoStyleID(mContext, gameModel.getLogo_style()));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The application context is used for the install check and for the play log
					// of a native launch; activity starts go through mContext.
					final Context context = mContext.getApplicationContext();
					if (gameModel.getKind().equals("1")) {// web game
						if (Wyx.getInstance(mContext).isLogin(mContext)) {
							Intent intent = new Intent();
							intent.putExtra("webgamemodel", gameModel);
							intent.setClass(mContext, WebGameActivity.class);
							mContext.startActivity(intent);
							GamePlayUtils.addPlayLog(mContext, gameModel);
						} else {
							Wyx.getInstance(mContext).authorize(mContext, new WyxAuthListener() {

								@Override
								public void onComplete(Bundle values) {
									Intent intent = new Intent();
									intent.putExtra("webgamemodel", gameModel);
									intent.setClass(mContext, WebGameActivity.class);
									mContext.startActivity(intent);
									GamePlayUtils.addPlayLog(mContext, gameModel);
								}

								@Override
								public void onFail(Exception e) {
								}

								@Override
								public void onCancel() {
								}

							});
						}
					} else {// download
						// A game that is not installed goes to its detail page without a play log;
						// only an actual launch records one.
						if (!InstalledUtils.isPackageInstalled(context, gameModel.getAppidentity())) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putParcelable("gameModel", gameModel);
							intent.putExtras(bundle);
							intent.setClass(mContext.getApplicationContext(), GameDetailsActivity.class);
							mContext.startActivity(intent);
						} else {
							CommonUtils.openGame(mContext, gameModel.getAid(), gameModel.getAppidentity());

							GamePlayUtils.addPlayLog(context, gameModel);// 启动日志
						}
					}
					// Game cells 0–3 send location indexes 1–4, and the more tile also sends 4.
					// This runs right after the branch, so a web game tap is counted even while
					// authorization is still pending.
					addStatLog(pos + 1);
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
	 * Uses the same event layout as the bottom grid's statistic but with the mine-top column and
	 * location strings; locationCode must lie within the split location list.
	 */
	private void addStatLog(int locationCode) {
		// 页面统计
		String pages = CommonUtils.getString(mContext, "gamehall_pages");
		String[] pageArr = StringUtils.split(pages, ",");
		// 版块编号
		String columnId = CommonUtils.getString(mContext, "gamehall_columns_mine_top");
		// 位置编号
		String locationIds = CommonUtils.getString(mContext, "gamehall_location_mine_top");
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
