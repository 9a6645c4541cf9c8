/*
 * Backs a list of GameModel rows, each showing a logo, name, description, size and a start button.
 * getView inflates a row only when no recycled view is given and caches its views in a
 * GameViewHolder tag, then rebinds every field and rewires the button on each call. When kind is
 * "0" the button launches the game directly; for any other kind it opens WebGameActivity, first
 * running Wyx authorization when the user is not logged in. Each successful launch records a play
 * log.
 */
package cn.galvevio.youxi.app.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.GameViewHolder;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.WyxAuthListener;
import cn.galvevio.youxi.ui.DownloadButtonView;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GameListAdapter extends BaseAdapter {
	private BaseActivity mContext;
	private LayoutInflater layoutInflater;
	private List<GameModel> dataSource;
	private ImageLoader mImageLoader;

	public GameListAdapter(BaseActivity context) {
		mContext = context;
		layoutInflater = LayoutInflater.from(mContext);
		dataSource = new ArrayList<GameModel>();
		mImageLoader=new ImageLoader(context);
	}

	public List<GameModel> getDataSource() {
		return dataSource;
	}

	/**
	 * The caller's list itself is kept rather than a copy, so later addDataSource calls append
	 * into that same list object.
	 */
	public void setDataSource(List<GameModel> dataSource) {
		this.dataSource = dataSource;
		notifyDataSetChanged();
	}

	/**
	 * Appends to whichever list is currently held, then redraws through notifyDataSetChanged.
	 */
	public void addDataSource(List<GameModel> dataSource) {
		this.dataSource.addAll(dataSource);
		notifyDataSetChanged();
	}

	public int getCount() {
		int count = dataSource.size();
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns null rather than an item for an empty list or a position at or beyond size.
		if (dataSource.size() > 0 && position < dataSource.size()) {
			return dataSource.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void openWebGame(GameModel gameModel) {
		mContext.nextPage(WebGameActivity.class, gameModel, "webgamemodel");
	}

	/**
	 * Unlike getItem, this reads dataSource.get(position) without a bounds check and relies on the
	 * ListView asking only for positions below getCount.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final GameModel model = dataSource.get(position);
		final GameViewHolder holder;
		if (convertView == null) {
			holder = new GameViewHolder();
			convertView = layoutInflater.inflate(CommonUtils.getLayout(mContext, "gamehall_gamepage_item"), null);
			holder.logo = (ImageView) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_logo"));
			holder.logo_cover = (ImageView) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_logo_cover"));
			holder.name = (TextView) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_name"));
			holder.description = (TextView) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_description"));
			holder.size = (TextView) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_size"));
			holder.downloadButtonView = (DownloadButtonView) convertView.findViewById(CommonUtils.getId(mContext, "gamehall_download_btn_view"));
			convertView.setTag(holder);
		} else {
			holder = (GameViewHolder) convertView.getTag();
		}
		holder.name.setText(model.getName());
		holder.description.setText(model.getDescription());
		holder.size.setText(CommonUtils.getGameSizeText(model.getKind(), model.getSize()));
		holder.msgSent = model.isMsgSent();

		// The aid is passed to ImageLoader together with the logo URL; the cover overlay is chosen
		// from the model's logo style.
		mImageLoader.displayImage(model.getAid(),model.getLogo(),holder.logo);
		holder.logo_cover.setImageResource(GameInfoUtils.getGameLogoStyleID(mContext, model.getLogo_style()));

		// 设置"start"按钮资源
		if (model.getKind().equals("0")) {
			// Both branches write the start label and progress 100 into the GameModel itself, so
			// that state stays on the model object beyond this row.
			model.setProgressbartext(CommonUtils.getString(mContext, "gamehall_startgame_text"));
			model.setProgress(100);

			// 设置按钮状态
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext, "gamehall_download_btn_start"));
			holder.downloadButtonView.setButtonText("开始");
			// 设置按钮监听
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Native games are launched by aid and package identity with no login check.
					CommonUtils.openGame(mContext, model.getAid(), model.getAppidentity());

					GamePlayUtils.addPlayLog(mContext, model);
				}
			});
		} else {
			// 网游：同样显示"start"按钮
			model.setProgressbartext(CommonUtils.getString(mContext, "gamehall_startgame_text"));
			model.setProgress(100);
			// 设置按钮状态
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext, "gamehall_download_btn_start"));
			holder.downloadButtonView.setButtonText("开始");

			// A new listener is set on every bind, which replaces the one left by the previous row
			// when convertView is recycled.
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Login is checked at click time, not at bind time. When the user is not
					// logged in, the game opens only from onComplete; failure or cancel leave the
					// user on the list and log no play.
					if (Wyx.getInstance(mContext).isLogin(mContext)) {
						openWebGame(model);

						GamePlayUtils.addPlayLog(mContext, model);
					} else {
						// 未登录时先授权，成功后再启动网游
						Wyx.getInstance(mContext).authorize(mContext, new WyxAuthListener() {
							@Override
							public void onComplete(Bundle values) {
								openWebGame(model);

								GamePlayUtils.addPlayLog(mContext, model);
							}

							@Override
							public void onFail(Exception e) {
							}

							@Override
							public void onCancel() {
							}
						});
					}
				}
			});
		}

		return convertView;
	}
}
