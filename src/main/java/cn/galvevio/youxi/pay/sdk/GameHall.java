/*
 * Gives a game that embeds the SDK a way into the game hall. One shared instance installs the hall
 * package through the shared Downloader. It also merges another app's played-games provider into
 * this app's own. getInstance rebinds the instance to the latest Activity, so install works on
 * whichever screen asked last.
 */
package cn.galvevio.youxi.pay.sdk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import cn.galvevio.youxi.pay.sdk.util.Downloader;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.Log;

/**
 * 带SDK的游戏里的游戏大厅入口
 */
public class GameHall {
	private static GameHall instance;

	private Activity mActivity;

	private GameHall(Activity activity) {
		mActivity = activity;
	}

	public static synchronized GameHall getInstance(Activity activity) {
		if (instance == null) {
			instance = new GameHall(activity);
		}
		// Rebound on every call, not just the first, so install uses the Activity from the most
		// recent getInstance.
		instance.mActivity = activity;
		return instance;
	}

	/**
	 * 下载客户端配置里的大厅安装包，下载完成后安装
	 */
	public void install() {
		StatClickAgent.onInstallHall(mActivity);
		Downloader downloader = Downloader.getInstance();
		downloader.init(mActivity, ClientConfigUtils.getConfig(mActivity).get("downloadurl"));
		downloader.start();
	}

	/**
	 * 把另一个应用的已玩游戏（uri处的ContentProvider）并入本应用的已玩游戏库：
	 * 本地没有的游戏加入，两边都有的取较晚的一次启动
	 */
	public boolean syncPlayedGames(Activity activity, Uri uri) {
		ContentResolver cr = activity.getContentResolver();
		Uri own = GamePlayUtils.getUri(activity);
		Cursor other = null;
		try {
			other = cr.query(uri, null, null, null, null);
			if (other == null) {
				return false;
			}
			while (other.moveToNext()) {
				ContentValues cv = new ContentValues();
				// The whole row is copied, so an insert or update writes every column the other
				// provider returned, not only aid and createtime.
				DatabaseUtils.cursorRowToContentValues(other, cv);
				String[] aid = new String[] { cv.getAsString("aid") };
				Cursor mine = cr.query(own, new String[] { "createtime" }, "aid=?", aid, null);
				if (mine == null || !mine.moveToFirst()) {
					cr.insert(own, cv);
				} else if (mine.getLong(0) < other.getLong(other.getColumnIndex("createtime"))) {
					cr.update(own, cv, "aid=?", aid);
				}
				if (mine != null) {
					mine.close();
				}
			}
			return true;
		} catch (Exception e) {
			Log.e("GameHall", "syncPlayedGames " + uri + ": " + e);
			return false;
		} finally {
			if (other != null) {
				other.close();
			}
		}
	}
}
