/*
 * Scans installed packages and, for each other package that passes the CommonUtils game check or
 * equals the hall's fixed package name, asks GameHall to sync played games from that package's
 * provider URI. The syncs run one after another on whichever thread executes run. The elapsed
 * milliseconds then go to the optional Handler under the key "syncTime".
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.galvevio.youxi.pay.sdk.GameHall;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.InstalledUtils;

import java.util.ArrayList;

public class PlayedGameSyncThread implements Runnable {

	private static final String TAG = "PlayedGameSyncThread";
	private Context mContext;
	private Activity mInstance;
	private Handler handler;

	public PlayedGameSyncThread(Activity instance) {
		this.mInstance = instance;
		mContext = instance.getApplicationContext();
	}

	public PlayedGameSyncThread(Activity instance, Handler handler) {
		this.mInstance = instance;
		mContext = instance.getApplicationContext();
		this.handler = handler;
	}

	public void run() {

		long startTime = System.currentTimeMillis();

		GameHall mGameHall = GameHall.getInstance(mInstance);

		ArrayList<PackageInfo> localApps = InstalledUtils.getAllApps(mContext);
		if (localApps != null && localApps.size() > 0) {
			String packageName = null;
			for (int i = 0; i < localApps.size(); i++) {
				packageName = localApps.get(i).packageName;

				// Skips this app itself, so the fixed package name is synced only when the running
				// app has a different package.
				if (!packageName.equals(mContext.getPackageName())
						&& (CommonUtils.isSinaGame(packageName) || packageName
								.equals("cn.galvevio.youxi"))) {
					Log.i(TAG, "PlayedGame Sync Start：" + packageName);
					// A failed sync is only logged, and the loop moves on to the next package.
					boolean success = mGameHall.syncPlayedGames(mInstance,
							getUri(packageName));
					if (success) {
						Log.i(TAG, "PlayedGame Sync Success：" + getUri(packageName));
					} else {
						Log.i(TAG, "PlayedGame Sync Fail：" + getUri(packageName));
					}
				}
			}
		}

		long endTime = System.currentTimeMillis();
		long useTime = endTime - startTime;
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putLong("syncTime", useTime);
		msg.setData(data);
		Log.i(TAG, "PlayedGame Sync Use Time：" + useTime);
		// callback
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	/** 已玩游戏 ContentProvider 的地址 **/
	private Uri getUri(String packageName) {
		StringBuffer sb = new StringBuffer();
		sb.append("content://").append(packageName)
				.append(".providers.playedgameprovider").append("/")
				.append(PlayedGameContentProvider.TABLE_NAME);
		return Uri.parse(sb.toString());
	}

}
