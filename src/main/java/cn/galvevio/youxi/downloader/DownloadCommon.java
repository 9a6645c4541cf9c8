/*
 * Maps a GameModel to one of the A-codes by looking it up in DownloadService.mDownloads by
 * appidentity, and offers one handler per code that opens a game, opens a web game after login, or
 * posts a command to DownloadQueue. getCurrentDownloadState stores the found DownloadInfo in the
 * info field, which A6Common and A10Common read, so it must run on the same instance first. A
 * per-package "no sufficient space" flag in SharedPreferences makes that toast appear once per
 * package until A5Common resets it on retry. URL eligibility and progress percentage helpers are
 * static or stateless.
 */
package cn.galvevio.youxi.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.WyxAuthListener;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DownloadCommon {
	// 此项游戏未下载，但已安装
	public static final int A1 = 1;
	// 此项为网页游戏
	public static final int A2 = 2;
	// 此项下载的状态为：队列中并且暂停
	public static final int A3 = 3;
	// 此项下载的状态为：队列中并且等待
	public static final int A4 = 4;
	// 此项下载的状态为：下载失败
	public static final int A5 = 5;
	// 此项下载的状态为：下载完成
	public static final int A6 = 6;
	// 此项下载的状态为：下载中
	public static final int A7 = 7;
	// 此项下载的状态为：已暂停
	public static final int A8 = 8;
	// 此项下载的状态为：待下载
	public static final int A9 = 9;
	/**
	 * Returned for Downloads.STATUS_INSTALLED.
	 */
	public static final int A10 = 10;
	/**
	 * Returned for raw status 64.
	 */
	public static final int A11 = 11;
	/**
	 * Returned for raw status 128 and as the fallback whenever no other case matches, including a
	 * kind "0" game that is not installed.
	 */
	public static final int A12 = 12;

	private static String TAG = "DownloadCommon";

	/**
	 * Set only when the model is in the map; otherwise it keeps whatever an earlier call stored.
	 */
	public DownloadInfo info;

	//判断下载的游戏是否已在数据库中
	public static boolean downloadIsInDB(GameModel model) {
		// A null map counts as "not in DB", so callers get false rather than an exception.
		if (DownloadService.mDownloads != null
				&& DownloadService.mDownloads.containsKey(model
						.getAppidentity())) {
			return true;
		}
		return false;
	}

	public int getCurrentDownloadState(Context mContext, GameModel model) {
		Log.i(TAG, "进入了getCurrentDownloadState函数取得此项下载的状态");
		if (downloadIsInDB(model)) {
			info = DownloadService.mDownloads.get(model.getAppidentity());
			// Queue flags take priority over the manager status; an mInqueueState other than 0 or
			// 1 falls through to the status switch.
			if (info.mIsInqueue == 1) {
				if (info.mInqueueState == 1) {
					Log.i(TAG, "此项下载的状态为：队列中并且暂停");
					return A3;
				} else if (info.mInqueueState == 0) {
					Log.i(TAG, "此项下载的状态为：队列中并且等待");
					return A4;
				}
			}
			switch (info.mStatusInDownloadManager) {
			case Downloads.STATUS_PENDING:
				return A9;
			case Downloads.STATUS_RUNNING:
				return A7;
			case Downloads.STATUS_PAUSED:
				return A8;
			case Downloads.STATUS_SUCCESSFUL:
				return A6;
			case Downloads.STATUS_FAILED:
				long reason = info.mReason;
				// Only insufficient-space failures show a toast; every failure still returns A5.
				if (reason == Downloads.ERROR_INSUFFICIENT_SPACE) {
					if (isNoSufficientSpaceToastShown(mContext,
							model.getAppidentity()).equals(NOTSHOWN)) {
						// One Toast is created lazily per instance and reused, and setText
						// replaces its empty initial text.
						if (toast == null) {
							toast = Toast
									.makeText(
											mContext,
											"",
											2500);
						}
						toast.setText(CommonUtils.getString(mContext, "gamehall_no_sufficient_space"));
						toast.show();
						// Marking the flag right after showing keeps repeated state checks, for
						// example on each list refresh, from showing the toast again.
						setNoSufficientSpaceToastShown(mContext,
								model.getAppidentity());
					}
				}
				return A5;
			case Downloads.STATUS_INSTALLED:
				return A10;
			case 64:
				return A11;
			case 128:
				return A12;
			default:
				break;
			}
		} else {
			// 如果没在数据库中，说明还【没下载】但是可能【已安装】
			if (model.getKind().equals("0")) {
				if (InstalledUtils.isPackageInstalled(mContext, model.getAppidentity())) {
					return A1;
				}
			} else if (model.getKind().equals("1")) {
				return A2;
			}
		}
		return A12;
	}

	private Toast toast;
	
	public static String SHOWN="shown";
	public static String NOTSHOWN="notshown";
	/**
	 * Returns NOTSHOWN when the package was never recorded; the same preferences file backs the
	 * two setters below.
	 */
	public static String isNoSufficientSpaceToastShown(Context context,String pkgNm)
	{
		SharedPreferences preferences=context.getSharedPreferences("isNoSufficientSpaceToastShown", Context.MODE_PRIVATE);
		String sign=preferences.getString(pkgNm, NOTSHOWN);
		return sign;
	}
	public static void setNoSufficientSpaceToastShown(Context context,String pkgNm)
	{
		SharedPreferences preferences=context.getSharedPreferences("isNoSufficientSpaceToastShown", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString(pkgNm, SHOWN);
		// commit writes synchronously, so a read straight after sees the new value.
		editor.commit();
	}
	public static void resetNoSufficientSpaceToastShown(Context context,String pkgNm)
	{
		SharedPreferences preferences=context.getSharedPreferences("isNoSufficientSpaceToastShown", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString(pkgNm, NOTSHOWN);
		editor.commit();
	}
	private static boolean downLoadUrlIsEligible(String url)
	{
		if (TextUtils.isEmpty(url))
			return false;

		if (!url.contains(".apk"))
			return false;

		// i is the index just past the first ".apk". For example "game.apk" ends there and passes,
		// "game.apk?v=2" passes on '?', and "game.apk.zip" fails on '.'.
		int i = url.indexOf(".apk") + ".apk".length();

		if (i == url.length())
			return true;
		if (url.charAt(i) == '?')
			return true;
		else
			return false;
	}

	/**
	 * Groups are always shown. Kind "0" needs a download URL, an appidentity and an eligible URL.
	 * An empty kind is hidden, and any other kind is shown.
	 */
	public static boolean thisGameShouldBeShown(GameModel model) {
		//合集应该显示
		if (model.getIsgroup().equals("1")) {
			return true;
		}
		if (model.getKind().equals("0")) {
			if (TextUtils.isEmpty(model.getDownloadUrl())
					|| TextUtils.isEmpty(model.getAppidentity())) {
				return false;
			}
			// 这里不允许下载的条件是：URL不包含“.apk”、URL包含“.apk”但是在“.apk”后面的字符不是“？”、是空的，除此之外都允许下载
			else {
				if (!downLoadUrlIsEligible(model.getDownloadUrl()))
					return false;
			}
		} else if (TextUtils.isEmpty(model.getKind())) {
			return false;
		}
		return true;
	}

	public static void openWebGame(GameModel gameModel, BaseActivity mContext) {
		mContext.nextPage(WebGameActivity.class, gameModel, "webgamemodel");
	}
	
	/**
	 * 打开一个游戏，这个游戏必须是本地已安装的游戏
	 */
	public boolean A1Common(Activity mContext, GameModel mGameModel) {
		// Returns false without logging play when the package is gone, leaving the fallback to the
		// caller.
		if (InstalledUtils.isPackageInstalled(mContext, mGameModel.getAppidentity())) {
			CommonUtils.openGame(mContext, mGameModel.getAid(), mGameModel.getAppidentity());
			GamePlayUtils.addPlayLog(mContext, mGameModel);
			return true;
		}else {
			return false;
		}
	}

	public void A2Common(final BaseActivity mContext,final GameModel mGameModel) {
		// If the user is not logged in, the game opens only from onComplete; cancel and failure do
		// nothing.
		if(Wyx.getInstance(mContext).isLogin(mContext))
		{	
			openWebGame(mGameModel,mContext);
			GamePlayUtils.addPlayLog(mContext, mGameModel);
		}
		else
		{
			Wyx.getInstance(mContext).authorize(mContext, new WyxAuthListener() {
				
				@Override
				public void onCancel() {
				}
				@Override
				public void onFail(Exception e) {
				}

				@Override
				public void onComplete(Bundle values) {
					openWebGame(mGameModel,mContext);
					GamePlayUtils.addPlayLog(mContext, mGameModel);
				}
			});
		}
	}

	/**
	 * 继续下载
	 */
	public void A3Common(Activity mContext,GameModel mGameModel, long downloadId) {
		DownloadQueue.getInstance(mContext).enqueueCmd(mGameModel, DownloadQueueActions.PENDINGRESUMEACTION, downloadId);
	}
	
	public void A4Common(Activity mContext, GameModel mGameModel, long downloadId) {
		DownloadQueue.getInstance(mContext).enqueueCmd(mGameModel, DownloadQueueActions.PENDINGPAUSEACTION, downloadId);
	}
	
	/**
	 * 重试下载
	 */
	public void A5Common(Activity mContext,GameModel mGameModel, long downloadId) {
		resetNoSufficientSpaceToastShown(mContext, mGameModel.getAppidentity());
		DownloadQueue.getInstance(mContext).enqueueCmd(mGameModel, DownloadQueueActions.RESTARTDOWNLOADACTION, downloadId);
	}
	
	public void A6Common(BaseActivity mContext,GameModel mGameModel, long downloadId) {
		// Uses info from the last getCurrentDownloadState. If opening fails, the record and its
		// lastActionMap entry are dropped.
		if (!GameUtils.openCurrentDownload(mContext, info)) {
			mContext.getBaseApplication().getDownloadManager().remove(downloadId);
			DownloadQueue.getInstance(mContext).lastActionMap.remove(mGameModel.getAppidentity());
		}
	}
	
	/**
	 * 暂停下载
	 */
	public void A7Common(Activity mContext,GameModel mGameModel, long downloadId) {
		Log.i("暂停ID "+downloadId);
		DownloadQueue.getInstance(mContext).enqueueCmd(mGameModel, DownloadQueueActions.PAUSEDOWNLOADACTION, downloadId);
	}
	
	public void A8Common1(BaseActivity mContext,GameModel mGameModel, long downloadId) {
		// The pause command is re-sent only when the map has an entry for the package that is not
		// PAUSEDOWNLOADACTION; with no entry nothing is sent.
		if (DownloadQueue.getInstance(mContext).lastActionMap.containsKey(mGameModel.getAppidentity()) && 
				!DownloadQueue.getInstance(mContext).lastActionMap.get(mGameModel.getAppidentity()).equals(DownloadQueueActions.PAUSEDOWNLOADACTION))
		{
			Log.i("现在已经处于暂停状态了，但是lastaction却不是PAUSEDOWNLOADACTION", "现在已经处于暂停状态了，但是lastaction却不是PAUSEDOWNLOADACTION");
			DownloadQueue.getInstance(mContext).enqueueCmd(mGameModel, DownloadQueueActions.PAUSEDOWNLOADACTION, downloadId);
		}
	}
	
	/**
	 * 开始下载
	 */
	public boolean A8Common2(Activity mContext, GameModel mGameModel, long downloadId) {
		Log.i("下载ID "+downloadId);
		// An installed kind "0" game without an update is not enqueued, and false is returned;
		// otherwise the enqueue result is passed back.
		if (mGameModel.getKind().equals("0") && InstalledUtils.isPackageInstalled(mContext, mGameModel.getAppidentity())
				&& !mGameModel.isUpdate()) {
			return false;
		}
		return DownloadQueue.getInstance(mContext).enqueueCmd(mGameModel, DownloadQueueActions.RESUMEDOWNLOADACTION, downloadId);
	}

	public void A10Common(BaseActivity mContext, GameModel mGameModel, long downloadId) {
		if (InstalledUtils.isPackageInstalled(mContext, mGameModel.getAppidentity())) {
			CommonUtils.openGame(mContext, mGameModel.getAid(), mGameModel.getAppidentity());
			GamePlayUtils.addPlayLog(mContext, mGameModel);
		} else {
			// The file is checked by opening its descriptor from info.mLocalUri. If it is missing,
			// the record and map entry are removed; if present, a toast is shown and
			// setStatusSuccess is called on the record.
			Uri localUri = Uri.parse(info.mLocalUri);
			try {    
				// The descriptor is closed at once, since only the open's success matters.
				mContext.getContentResolver().openFileDescriptor(localUri, "r").close();
            } catch (FileNotFoundException exc) {
            	mContext.getBaseApplication().getDownloadManager().remove(downloadId);
            	DownloadQueue.getInstance(mContext).lastActionMap.remove(mGameModel.getAppidentity());
            	Toast.makeText(mContext, CommonUtils.getString(mContext, "gamehall_file_missing"), 1000).show();
            	return;
            } catch (IOException exc) {
            	mContext.getBaseApplication().getDownloadManager().remove(downloadId);
            	DownloadQueue.getInstance(mContext).lastActionMap.remove(mGameModel.getAppidentity());
            	Toast.makeText(mContext, CommonUtils.getString(mContext, "gamehall_file_missing"), 1000).show();
            	return;
            }
			Toast.makeText(mContext, CommonUtils.getString(mContext, "gamehall_application_already_uninstalled"), 1000).show();
			mContext.getBaseApplication().getDownloadManager().setStatusSuccess(downloadId);
		}
	}

	/**
	 * Unlike the other handlers this one is static and returns true whatever enqueueCmd does,
	 * using the overload without a download id.
	 */
	public static boolean A12Common(Activity mContext, GameModel mGameModel) {
		if (mGameModel.getKind().equals("0") && InstalledUtils.isPackageInstalled(mContext, mGameModel.getAppidentity())
				&& !mGameModel.isUpdate()) {
			return false;
		}
		DownloadQueue.getInstance(mContext).enqueueCmd(mGameModel, DownloadQueueActions.STARTDOWNLOADACTION);
		return true;
	}

	public int getProgressValue(long totalBytes, long currentBytes) {
		// An unknown (-1) or zero total gives 0 instead of dividing by zero. For example, 512 of
		// 2048 bytes gives 100*512/2048 = 25; the product is computed in long before the division.
		if (totalBytes == -1 || totalBytes == 0) {
			return 0;
		} else {
			return (int) (100 * currentBytes / totalBytes);
		}
	}
}
