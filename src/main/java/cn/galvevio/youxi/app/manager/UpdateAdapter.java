/*
 * Fills each row of the update list with a game's icon, name, a status line and one command
 * button. When canUpdate finds no live download record, a row shows the update size and an 更新
 * button. Otherwise it shows the download's state, progress and matching action, all read from one
 * DownloadCommon that getView queries row by row. startUpdate is also called directly by
 * UpdateFragment's one-tap button, so it must be run on the UI thread as the fragment does.
 */
package cn.galvevio.youxi.app.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.DownloadService;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

public class UpdateAdapter extends BaseAdapter {
	/**
	 * This is the same list object the fragment passes in; setList replaces the reference rather
	 * than its contents.
	 */
	private List<GameModel> mList;
	private ImageLoader mImageLoader;
	private LayoutInflater minflater;
	private Activity mActivity;
	/**
	 * One instance serves all rows: getView reads its info field right after
	 * getCurrentDownloadState, so each row must take progress, id and path before the next row is
	 * bound.
	 */
	private DownloadCommon downloadState;
	private DownloadManager mDownloadManager;

	public UpdateAdapter(Activity activity, List<GameModel> list,
			LayoutInflater inflater) {
		this.mList = list;
		this.minflater = inflater;
		mActivity = activity;
		mImageLoader = new ImageLoader(mActivity);
		downloadState = new DownloadCommon();
		mDownloadManager = BaseApplication.getInstance().getDownloadManager();
	}

	public int getCount() {
		return this.mList.size();
	}

	public Object getItem(int position) {
		return this.mList.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// Views are inflated and looked up only for a fresh row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = minflater.inflate(CommonUtils.getLayout(mActivity,
					"gamehall_manager_update_item"), null);
			mViewHolder = new ViewHolder();
			mViewHolder.icon = (ImageView) convertView.findViewById(CommonUtils
					.getId(mActivity, "manager_update_imageview_icon"));
			mViewHolder.name = (TextView) convertView.findViewById(CommonUtils
					.getId(mActivity, "manager_update_textview_name"));
			mViewHolder.pro = (ProgressBar) convertView.findViewById(CommonUtils
					.getId(mActivity, "manager_update_progressbar_pro"));
			mViewHolder.state = (TextView) convertView
					.findViewById(CommonUtils.getId(mActivity,
							"manager_update_textview_state"));
			mViewHolder.command = (Button) convertView.findViewById(CommonUtils
					.getId(mActivity, "manager_update_button_command"));
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		final GameModel gameModel = this.mList.get(position);

		mImageLoader.displayImage("", gameModel.getLogo(), mViewHolder.icon);
		mViewHolder.name.setText(gameModel.getName());

		if (canUpdate(gameModel)) {
			// The size text is parsed as a float, and "#.##" keeps at most two decimals and drops
			// trailing zeros: "15.50" shows as "15.5 M" and "20" as "20 M". Text that is not a
			// number throws NumberFormatException here.
			float size = Float.parseFloat(gameModel.getSize());
			DecimalFormat fnum = new DecimalFormat("#.##");
			String size2 = fnum.format(size);
			mViewHolder.state.setText(new StringBuilder(size2).append(" M")
					.toString());
			mViewHolder.pro.setVisibility(View.GONE);
			mViewHolder.command.setText("更新");
			// The listener is set again on every bind, replacing the one a recycled row kept from
			// its previous game.
			mViewHolder.command.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startUpdate(gameModel);
				}
			});
		} else {
			mViewHolder.pro.setVisibility(View.VISIBLE);
			final int status = downloadState.getCurrentDownloadState(mActivity,
					gameModel);
			// With no record, progress is 0 and the id is -1, and the click handlers below receive
			// that -1.
			final int progress = (downloadState.info == null) ? 0
					: this.downloadState.getProgressValue(
							downloadState.info.mTotalBytes,
							downloadState.info.mCurrentBytes);
			final long downloadId = (downloadState.info == null) ? -1
					: downloadState.info.mId;
			// The numeric status stays on the button only when no case below handles that status.
			mViewHolder.command.setText(String.valueOf(status));

			switch (status) {
			case 3:
				mViewHolder.command.setText("继续");
				mViewHolder.state.setText(new StringBuilder(
						String.valueOf(progress)).append("% 暂停中").toString());
				mViewHolder.command.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								downloadState.A3Common(mActivity, gameModel,downloadId);
							}
						});
				break;
			case 4:
			case 9:
				mViewHolder.command.setText("暂停");
				mViewHolder.state.setText(new StringBuilder(
						String.valueOf(progress)).append("% 等待中").toString());
				mViewHolder.command.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								downloadState.A4Common( mActivity,gameModel,downloadId);
							}
						});
				break;
			case 5:
				mViewHolder.command.setText("重试");
				mViewHolder.state.setText(new StringBuilder(
						String.valueOf(progress)).append("% 已暂停").toString());
				mViewHolder.command.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								downloadState.A5Common(mActivity, gameModel,downloadId);
							}
						});
				break;
			case 6:
				mViewHolder.pro.setVisibility(View.GONE);
				mViewHolder.command.setText("安装");
				// The size here comes from the record's byte total rather than the model, e.g.
				// 52428800 bytes / 1048576 = 50, shown as "50 M".
				Long total_size = downloadState.info.mTotalBytes;
				DecimalFormat df = new DecimalFormat("#.##");
				double M = (double) total_size / (1024 * 1024);
				mViewHolder.state.setText(new StringBuilder(df.format(M))
						.append(" M").toString());
				// the shared download state is overwritten by later rows, so keep this row's file
				final String filePath = downloadState.info.mLocalUri;
				mViewHolder.command.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(filePath),
										"application/vnd.android.package-archive");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mActivity.startActivity(intent);
							}
						});
				break;
			case 7:
				mViewHolder.command.setText("暂停");
				mViewHolder.state.setText(new StringBuilder(
						String.valueOf(progress)).append("% 下载中").toString());
				mViewHolder.command.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								downloadState.A7Common(mActivity, gameModel,downloadId);
							}
						});
				break;
			case 8:
				mViewHolder.command.setText("继续");
				mViewHolder.state.setText(new StringBuilder(
						String.valueOf(progress)).append("% 已暂停").toString());
				mViewHolder.command.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The model's update flag is refreshed from BaseApplication before
								// resuming, and when A8Common2 returns false the whole list is
								// redrawn.
								gameModel.setUpdate(BaseApplication.getInstance()
										.isUpdate(gameModel.getAppidentity()));
								if (!downloadState.A8Common2(mActivity,
										gameModel, downloadId)) {
									notifyDataSetChanged();
								}
							}
						});
				break;
			default:
				break;
			}

			// This also runs for status 6, where the bar has just been hidden.
			mViewHolder.pro.setProgress(progress);
		}

		return convertView;
	}

	/**
	 * No download record, or an installed one (A10), which no longer describes a download.
	 */
	boolean canUpdate(GameModel gameModel) {
		// The check queries a new DownloadCommon rather than the downloadState field, so it leaves
		// the instance whose info getView reads untouched.
		return !DownloadCommon.downloadIsInDB(gameModel) || new DownloadCommon()
				.getCurrentDownloadState(mActivity, gameModel) == DownloadCommon.A10;
	}

	/**
	 * Removes the game's own old record, then starts the update's download.
	 */
	void startUpdate(GameModel gameModel) {
		// Both removals key on getAppidentity, and the lookup relies on DownloadService.mDownloads
		// holding an entry whenever downloadIsInDB is true.
		if (DownloadCommon.downloadIsInDB(gameModel)) {
			mDownloadManager.remove(DownloadService.mDownloads.get(gameModel.getAppidentity()).mId);
			DownloadQueue.getInstance(mActivity).lastActionMap.remove(gameModel.getAppidentity());
		}
		// A12Common receives the model already flagged as an update.
		gameModel.setUpdate(true);
		DownloadCommon.A12Common(mActivity, gameModel);
	}

	class ViewHolder {
		public ImageView icon;
		public TextView name;
		public ProgressBar pro;
		public TextView state;
		public Button command;
	}

	/**
	 * Only the reference changes; notifyDataSetChanged must follow, as UpdateFragment's
	 * onPostExecute does.
	 */
	public void setList(List<GameModel> list) {
		mList = list;
	}
}
