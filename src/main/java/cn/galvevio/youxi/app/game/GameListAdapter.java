/*
 * Binds a list of games to list rows, each showing name, description, download count, size, a logo
 * with an optional cover, and a download button whose look and click action follow the game's
 * download state. getView inflates a row once and caches its child views in a GameViewHolder kept
 * as the view tag. On every bind it asks DownloadCommon for a state code and branches on it to set
 * the button text and background, the progress stored on the model, and a click listener that
 * hands the action back to DownloadCommon. The adapter adds itself to the shared DownloadQueue
 * when constructed. Failed downloads raise a toast once per game, guarded by the model's msgSent
 * flag.
 */
package cn.galvevio.youxi.app.game;

import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadInfo;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.Downloads;
import cn.galvevio.youxi.ui.DownloadButtonView;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GameListAdapter extends BaseAdapter {

	private static String TAG = GameListAdapter.class.getSimpleName();
	private BaseActivity mContext;
	private LayoutInflater layoutInflater;
	private List<GameModel> dataSource;
	private ImageLoader mImageLoader;
	/**
	 * Read on every bind; when true, rows 0 and 1 carry section labels.
	 */
	private boolean hasheader;
	private DownloadQueue downloadQueue;

	public GameListAdapter(BaseActivity mContext) {
		this.mContext = mContext;

		// Obtains the queue for this context and adds this adapter to it; nothing in this class
		// removes it again.
		downloadQueue = DownloadQueue.getInstance(mContext);
		downloadQueue.addAdapter(this);

		layoutInflater = LayoutInflater.from(mContext);
		this.dataSource = new ArrayList<GameModel>();
		this.mImageLoader = new ImageLoader(mContext);
	}

	/**
	 * Returns the live list, not a copy, so caller edits change getCount and getView but need
	 * notifyDataSetChanged to redraw.
	 */
	public List<GameModel> getDataSource() {
		return dataSource;
	}

	/**
	 * Stores the caller's list reference without copying, so later addDataSource calls append to
	 * that same list object.
	 */
	public void setDataSource(List<GameModel> dataSource) {
		this.dataSource = dataSource;
		notifyDataSetChanged();
	}

	/**
	 * Appends to whichever list is current and redraws; an empty argument still triggers a
	 * refresh.
	 */
	public void addDataSource(List<GameModel> dataSource) {
		this.dataSource.addAll(dataSource);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null past the end instead of throwing, e.g. position 5 on a list of 5 entries.
		if (dataSource.size() > 0 && position < dataSource.size())
			return dataSource.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list is replaced or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Unlike getItem, this reads the list directly, so position must be below getCount.
		final GameModel mGameModel = dataSource.get(position);
		GameViewHolder holder = null;
		// Only a fresh row is inflated and searched for child views; a recycled row reuses its
		// holder, so each bind below must reset anything a previous game may have set.
		if (convertView == null) {
			holder = new GameViewHolder();
			// The layout and view ids are resolved by resource name at runtime through
			// CommonUtils.
			convertView = layoutInflater.inflate(
					CommonUtils.getLayout(mContext, "gamehall_gamepage_item"),
					null);
			holder.gamehall_list_item_layout = (RelativeLayout) convertView
					.findViewById(CommonUtils.getId(mContext,
							"gamehall_list_item_layout"));
			holder.gamehall_list_item_header_img = (TextView) convertView
					.findViewById(CommonUtils.getId(mContext,
							"gamehall_list_item_header_img"));
			holder.logo = (ImageView) convertView.findViewById(CommonUtils
					.getId(mContext, "gamehall_logo"));
			holder.logo_cover = (ImageView) convertView.findViewById(CommonUtils
					.getId(mContext, "gamehall_logo_cover"));
			holder.name = (TextView) convertView.findViewById(CommonUtils.getId(
					mContext, "gamehall_name"));
			holder.description = (TextView) convertView
					.findViewById(CommonUtils.getId(mContext,
							"gamehall_description"));
			holder.size = (TextView) convertView.findViewById(CommonUtils.getId(
					mContext, "gamehall_size"));
			holder.gamehall_downloadcnt = (TextView) convertView
					.findViewById(CommonUtils.getId(mContext,
							"gamehall_downloadcnt"));

			holder.downloadButtonView = (DownloadButtonView) convertView.findViewById(CommonUtils.getId(mContext,
							"gamehall_download_btn_view"));
			
			convertView.setTag(holder);
		} else {
			holder = (GameViewHolder) convertView.getTag();
		}

		// With a header, the first two rows carry section labels. Without it, every row hides the
		// label.
		if (hasheader) {
			if (position == 0) {
				holder.gamehall_list_item_header_img.setVisibility(View.VISIBLE);
				holder.gamehall_list_item_header_img.setText("\t每日一荐");
				holder.gamehall_list_item_header_img.setTextColor(Color.rgb(255, 155, 0));
				holder.gamehall_list_item_header_img.setBackgroundResource(CommonUtils.getDrawable(mContext,"gamehall_list_item_position_header"));
			} else if (position == 1) {
				holder.gamehall_list_item_header_img.setVisibility(View.VISIBLE);
				holder.gamehall_list_item_header_img.setText("\t编辑推荐");
				holder.gamehall_list_item_header_img.setTextColor(Color.rgb(255,255, 255));
				holder.gamehall_list_item_header_img.setBackgroundResource(CommonUtils.getDrawable(mContext,"gamehall_list_item_position_header"));
			} else {
				holder.gamehall_list_item_header_img.setVisibility(View.GONE);
			}
		} else {
			holder.gamehall_list_item_header_img.setVisibility(View.GONE);
		}

		holder.name.setText(mGameModel.getName());
		holder.description.setText(mGameModel.getDescription());
		holder.gamehall_downloadcnt.setText(mGameModel.getCount());
		holder.size.setText(CommonUtils.getGameSizeText(mGameModel.getKind(), mGameModel.getSize()));
		
		// Copies the model's flag into the holder so the failure branch can toast once per game,
		// even though rows are rebound many times.
		holder.msgSent = mGameModel.isMsgSent();

		mImageLoader.displayImage(mGameModel.getAid(), mGameModel.getLogo(),
				holder.logo);

		// An id of 0 means no cover drawable, so the cover is cleared; otherwise a recycled row
		// would keep the previous game's cover.
		int iconCover= GameInfoUtils.getGameLogoStyleID(mContext, mGameModel.getLogo_style());
		if (iconCover == 0) {
		       holder.logo_cover.setImageBitmap(null);   
		} else {
			holder.logo_cover.setImageResource(iconCover);
		}

		// A fresh DownloadCommon is made per bind, and the listeners below capture it together
		// with the final model, so a click acts on the game bound at that moment.
		final DownloadCommon downloadState = new DownloadCommon();
		int status = downloadState.getCurrentDownloadState(mContext, mGameModel);
		// With no download record, the id falls back to -1 and progress to 0.
		final long downloadId = downloadState.info == null ? -1: downloadState.info.mId;
		int progress = downloadState.info == null ? 0:downloadState.getProgressValue(downloadState.info.mTotalBytes, downloadState.info.mCurrentBytes);

		// Each branch stores progress text and value on the model, styles the button and sets its
		// click handler; the meaning of each code is given in its log line. Only codes 5, 7 and 8
		// store the computed progress; the others that set progress store 100.
		switch (status) {
		case 1:
			Log.i(TAG, TAG+ "的status为apk已经安装，点击需要直接打开的状态");
			mGameModel.setProgressbartext(CommonUtils.getString(mContext,"gamehall_startgame_text"));
			mGameModel.setProgress(100);
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext,"gamehall_download_btn_start"));
			holder.downloadButtonView.setButtonText(CommonUtils.getString(mContext, "gamehall_startgame_text"));
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A false return from A1Common triggers a full redraw, so getView queries the
					// download state again for every row.
					if (!downloadState.A1Common(mContext, mGameModel)){
						notifyDataSetChanged();
					}
				}
			});
			break;
		case 2:
			Log.i(TAG, TAG + "的status为html5游戏，需要直接打开的状态");
			mGameModel.setProgressbartext(CommonUtils.getString(mContext,"gamehall_startgame_text"));
			mGameModel.setProgress(100);
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext,"gamehall_download_btn_start"));
			holder.downloadButtonView.setButtonText(CommonUtils.getString(mContext, "gamehall_startgame_text"));
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadState.A2Common(mContext, mGameModel);
				}
			});
			break;
		case 3:
			Log.i(TAG, TAG+"的status为排队中暂停的状态");
			mGameModel.setProgressbartext(CommonUtils.getString(mContext,"gamehall_pause_text"));
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext,"gamehall_download_btn_continue"));
			holder.downloadButtonView.setButtonText(CommonUtils.getString(mContext, "gamehall_resume_text"));
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadState.A3Common(mContext, mGameModel, downloadId);
				}
			});
			mGameModel.setProgress(100);
			break;
		case 4:
			Log.i(TAG,TAG+ "的status为排队中等待的状态");
			mGameModel.setProgressbartext(CommonUtils.getString(mContext, "gamehall_waiting_text"));
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext,"gamehall_download_btn_watting"));
			holder.downloadButtonView.setButtonText(CommonUtils.getString(mContext, "gamehall_waiting_text"));
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadState.A4Common(mContext, mGameModel, downloadId);
				}
			});
			mGameModel.setProgress(100);
			break;
		case 5:
			Log.i(TAG, TAG + "的status为下载失败，需要重试的状态");
			mGameModel.setProgressbartext(CommonUtils.getString(mContext, "gamehall_retry_text"));
			mGameModel.setProgress(progress);
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext,"gamehall_download_btn_download"));
			holder.downloadButtonView.setButtonText(CommonUtils.getString(mContext, "gamehall_retry_text"));
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadState.A5Common(mContext, mGameModel, downloadId);
				}
			});
			// The toast fires only while the model's flag is unset; the flag is then set on the
			// model, and the holder copy picks it up on the next bind.
			if (!holder.msgSent) {
				// For codes without a specific message the text comes from getUnknownErrorMessage.
				mContext.getBaseApplication().showToast(getErrorMessage(downloadState.info));
				mGameModel.setMsgSent(true);
			}
			break;
		case 6:
			Log.i(TAG,TAG + "的status为下载成功需要安装的状态");
			mGameModel.setProgressbartext(CommonUtils.getString(mContext,"gamehall_install_text"));
			mGameModel.setProgress(100);
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext,"gamehall_download_btn_install"));
			holder.downloadButtonView.setButtonText(CommonUtils.getString(mContext, "gamehall_install_text"));
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadState.A6Common(mContext, mGameModel, downloadId);
				}
			});
			break;
		case 7:
			Log.i(TAG, TAG+ "的status为正在运行，点击需要暂停的状态");			
			mGameModel.setProgress(progress);
			// E.g. a computed progress of 42 is stored as 42 and shown as the text "42%".
			mGameModel.setProgressbartext(String.valueOf(progress) + "%");
			holder.downloadButtonView.setProgressText(progress);
			// Only the running state attaches its handler to the progress view instead of the
			// button view, and it sets no button background or text.
			holder.downloadButtonView.mProgressView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadState.A7Common(mContext, mGameModel, downloadId);
				}
			});
			break;
		case 8:
			Log.i(TAG,TAG+ "的status为已经暂停的状态，点击需要继续");
			mGameModel.setProgress(progress);
			mGameModel.setProgressbartext(CommonUtils.getString(mContext, "gamehall_pause_text"));
			// Runs during the bind itself, before the button is styled, not on click.
			downloadState.A8Common1(mContext, mGameModel, downloadId);
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext,"gamehall_download_btn_continue"));
			holder.downloadButtonView.setButtonText(CommonUtils.getString(mContext, "gamehall_resume_text"));
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// As in code 1, a false return forces a redraw so the row reflects the new
					// state.
					if (!downloadState.A8Common2(mContext, mGameModel, downloadId)){
						notifyDataSetChanged();
					}
				}
			});
			break;
		case 9:
			Log.i(TAG, TAG + "的status为正在等待中");
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext,"gamehall_download_btn_watting"));
			holder.downloadButtonView.setButtonText(CommonUtils.getString(mContext, "gamehall_waiting_text"));
			// A recycled row must not keep another game's action.
			holder.downloadButtonView.mButtonView.setOnClickListener(null);
			break;
		case 10:
			Log.i(TAG, TAG + "的status为在大厅下载并且已经安装的状态");
			mGameModel.setProgressbartext(CommonUtils.getString(mContext,"gamehall_startgame_text"));
			mGameModel.setProgress(100);
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext,"gamehall_download_btn_start"));
			holder.downloadButtonView.setButtonText(CommonUtils.getString(mContext, "gamehall_startgame_text"));
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadState.A10Common(mContext, mGameModel, downloadId);
				}
			});
			break;
		case 12:
			Log.i(TAG,TAG+ "的status为需要点击进行下载的状态");
			mGameModel.setProgressbartext(CommonUtils.getString(mContext,"gamehall_download_text"));
			mGameModel.setProgress(100);
			holder.downloadButtonView.setButtonBackground(CommonUtils.getDrawable(mContext,"gamehall_download_btn_download"));
			holder.downloadButtonView.setButtonText(CommonUtils.getString(mContext, "gamehall_download_text"));
			holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A static call, unlike the other branches, which go through the per-bind
					// instance.
					if (!DownloadCommon.A12Common(mContext, mGameModel)){
						notifyDataSetChanged();
					}
				}
			});
			break;
		// Codes not listed, such as 11, leave the button and the model untouched.
		default:
			break;
		}

		return convertView;
	}

	/**
	 * True only when the local URI is non-null, uses the file scheme and its path starts with the
	 * external storage root; e.g. path /storage/emulated/0/a.apk with root /storage/emulated/0
	 * gives true.
	 */
	private boolean isOnExternalStorage(DownloadInfo adapterCacheInfo) {
		String localUriString = adapterCacheInfo.mLocalUri;
		if (localUriString == null) {
			return false;
		}
		Uri localUri = Uri.parse(localUriString);
		if (!localUri.getScheme().equals("file")) {
			return false;
		}
		String path = localUri.getPath();
		String externalRoot = Environment.getExternalStorageDirectory().getPath();
		// A plain string prefix test on the two paths.
		return path.startsWith(externalRoot);
	}

	// Maps the failure reason of a download to a user-facing message.
	private String getErrorMessage(DownloadInfo adapterCacheInfo) {
		// The reason field is narrowed to int before matching; codes 1009, 1008 and 1007 are
		// matched as literals, while insufficient space uses the Downloads constant.
		switch ((int) adapterCacheInfo.mReason) {
		case 1009:
			// For this code the already-exists message is used only when the file sits on external
			// storage; elsewhere the fallback message applies.
			if (isOnExternalStorage(adapterCacheInfo)) {
				return CommonUtils.getString(mContext,"gamehall_file_already_exists");
			} else {
				return getUnknownErrorMessage();
			}
		case Downloads.ERROR_INSUFFICIENT_SPACE:
			// The message names external storage or the cache, depending on where the file was to
			// be written.
			if (isOnExternalStorage(adapterCacheInfo)) {
				return CommonUtils.getString(mContext,"gamehall_insufficient_space_on_external");
			} else {
				return CommonUtils.getString(mContext,"gamehall_insufficient_space_on_cache");
			}
		case 1008:
			return CommonUtils.getString(mContext, "gamehall_cannot_resume");

		case 1007:
			return CommonUtils.getString(mContext, "gamehall_media_not_found");

		default:
			return getUnknownErrorMessage();
		}
	}

	/**
	 * Fallback for reasons with no specific message and for code 1009 off external storage.
	 */
	private String getUnknownErrorMessage() {
		return "";
	}

	public boolean isHasheader() {
		return hasheader;
	}

	/**
	 * Does not redraw; the flag takes effect on the next getView, so set it before data arrives or
	 * call notifyDataSetChanged afterwards.
	 */
	public void setHasheader(boolean hasheader) {
		this.hasheader = hasheader;
	}

}
