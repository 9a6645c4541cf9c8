/*
 * Feeds a grid of installed games, showing each package's icon and label from the PackageManager
 * and launching the game on tap through CommonUtils.openGame. In limited mode the grid shows at
 * most four cells. When more than four games exist, the fourth cell becomes a "more" tile that
 * opens StandAloneListActivity; unlimited mode shows every game. setData swaps the list, and the
 * caller then calls notifyDataSetChanged.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;

public class StandAloneAdapter extends BaseAdapter {

	private ArrayList<PackageInfo> standAloneGames;
	/**
	 * Size recorded when the list is set, in the constructor or setData; getView compares against
	 * it to decide on the "more" tile.
	 */
	private int standAloneCounter = 0;
	private LayoutInflater mLayoutInflater;
	private Activity mInstance;
	private PackageManager pManager = null;
	/**
	 * True by default; only the three-argument constructor can turn the cap off.
	 */
	private boolean isLimitCounter = true;

	public StandAloneAdapter(Activity instance,
			ArrayList<PackageInfo> standAloneGames) {
		this.mInstance = instance;
		mLayoutInflater = LayoutInflater.from(instance);
		pManager = instance.getPackageManager();
		this.standAloneGames = standAloneGames;
		this.standAloneCounter = (standAloneGames != null) ? standAloneGames
				.size() : 0;
	}

	public StandAloneAdapter(Activity instance,
			ArrayList<PackageInfo> standAloneGames, boolean isLimitCounter) {
		this(instance, standAloneGames);
		this.isLimitCounter = isLimitCounter;
	}

	public void setData(ArrayList<PackageInfo> standAloneGames) {
		this.standAloneGames = standAloneGames;
		this.standAloneCounter = (standAloneGames != null) ? standAloneGames
				.size() : 0;
	}

	public int getCount() {
		int counter = (standAloneGames == null) ? 0 : standAloneGames.size();
		if (isLimitCounter) {
			// Caps the cell count: 2 games give 2 cells, 4 give 4, and 7 give 4.
			counter = (counter > 3) ? 4 : counter;
		}
		return counter;
	}

	public Object getItem(int position) {
		return standAloneGames.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(CommonUtils.getLayout(
					mInstance, "gamehall_mine_gridview_item"), null);
			holder.logo = (ImageView) convertView.findViewById(CommonUtils
					.getId(mInstance, "game_logo"));
			holder.name = (TextView) convertView.findViewById(CommonUtils
					.getId(mInstance, "game_title"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final PackageInfo packageInfo = standAloneGames.get(position);
		// Icon and label are loaded for every position, including the "more" tile, where they are
		// then overwritten.
		final Drawable icon = pManager.getApplicationIcon(packageInfo.applicationInfo);
		final String label = pManager.getApplicationLabel(
				packageInfo.applicationInfo).toString();

		holder.name.setText(label);
		holder.logo.setImageDrawable(icon);

		// With exactly 4 games, position 3 stays a normal game because the count is not above 4.
		// With 5 games, positions 0 to 2 are games and position 3 becomes the "more" tile.
		if (isLimitCounter && position == 3 && standAloneCounter > 4) {
			holder.name.setText("更多");
			holder.logo.setImageResource(CommonUtils.getDrawable(mInstance,
					"gamehall_mine_more"));
			// Both branches set a listener because a recycled view keeps its previous one; a view
			// that was once the "more" tile would otherwise still open the list.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mInstance.getApplicationContext(),
							StandAloneListActivity.class);
					mInstance.startActivity(intent);
				}
			});
		} else {
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CommonUtils.openGame(mInstance, "",
							packageInfo.applicationInfo.packageName);
				}
			});
		}
		
		return convertView;
	}

	/**
	 * Holds the two child views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public ImageView logo;
		public TextView name;
	}

}
