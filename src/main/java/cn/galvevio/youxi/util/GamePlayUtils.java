/*
 * Records game launches in a content provider table of played games, with one row per game.
 * addPlayLog looks the game up by aid when its kind is "1" and by appidentity otherwise. It then
 * updates the matching rows or inserts a new one. getUri supplies the provider address, built from
 * the running app's package name, for both the query and the write.
 */
package cn.galvevio.youxi.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.galvevio.youxi.app.game.GameModel;

public class GamePlayUtils {

	/**
	 * 记录游戏启动：已有记录则更新，否则插入
	 * 
	 * @param context
	 * @param gameModel
	 */
	public static void addPlayLog(Context context, GameModel gameModel) {

		// A null model is ignored. Past this point getAid() and getKind() must return non-null
		// strings, or equals throws.
		if (gameModel == null) {
			return;
		}
		if (gameModel.getAid().equals("1") ||gameModel.getAid().equals("0")) {
			//apk类型的游戏启动不记录
			return;
		}
		Uri url = getUri(context);
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		// 查询是否存在该Aid项
		if (gameModel.getKind().equals("1")) {
			cursor = cr.query(url, new String[] { "aid" },
					"aid=?",
					new String[] { gameModel.getAid() }, null);
		} else {
			cursor = cr.query(url, new String[] { "appidentity"},
					"appidentity=?",
					new String[] { gameModel.getAppidentity() }, null);
		}
		
		// Any matching row leads to an update. A null cursor is treated like no match and leads to
		// an insert.
		if (cursor != null && cursor.getCount() > 0) {// update,update createtime
			ContentValues cv = new ContentValues();
			cv.put("aid", gameModel.getAid());
			cv.put("bid", gameModel.getBizid());
			cv.put("extid", gameModel.getExtid());
			cv.put("size", gameModel.getSize());
			cv.put("name", gameModel.getName());
			cv.put("logo", gameModel.getLogo());
			cv.put("appidentity", gameModel.getAppidentity());
			cv.put("description",
					gameModel.getDescription());
			cv.put("downloadurl",
					gameModel.getDownloadUrl());
			cv.put("kind", gameModel.getKind());
			cv.put("score", gameModel.getScore());
			cv.put("promoteHelp",
					gameModel.getPromoteHelp());
			// createtime is rewritten on every launch, so an update moves the existing row's time
			// to now.
			cv.put("createtime",
					System.currentTimeMillis());
			cv.put("logo_style",
					String.valueOf(gameModel.getLogo_style()));
			// The update uses the same key column as the lookup above: a kind "1" game is matched
			// by aid and any other kind by appidentity.
			if(gameModel.getKind().equals("1")) {
				cr.update(url, cv, "aid=?",
						new String[] { gameModel.getAid()});
			} else {
				cr.update(url, cv, "appidentity=?",
						new String[] { gameModel.getAppidentity()});
			}
			
		} else {// insert
			ContentValues cv = new ContentValues();
			cv.put("aid", gameModel.getAid());
			cv.put("bid", gameModel.getBizid());
			cv.put("extid", gameModel.getExtid());
			cv.put("size", gameModel.getSize());
			cv.put("name", gameModel.getName());
			cv.put("logo", gameModel.getLogo());
			cv.put("appidentity", gameModel.getAppidentity());
			cv.put("description",
					gameModel.getDescription());
			cv.put("downloadurl",
					gameModel.getDownloadUrl());
			cv.put("kind", gameModel.getKind());
			cv.put("score", gameModel.getScore());
			cv.put("promoteHelp",
					gameModel.getPromoteHelp());
			cv.put("createtime",
					System.currentTimeMillis());
			cv.put("logo_style",
					String.valueOf(gameModel.getLogo_style()));
			cr.insert(url, cv);
		}

		// The cursor is closed only after the update or insert, so it stays open during the write.
		if (cursor != null ) {
			cursor.close();
		}

	}

	/**
	 * 获取url
	 * 
	 * @param context
	 * @return
	 */
	public static Uri getUri(Context context) {
		StringBuffer url = new StringBuffer();
		url.append("content://").append(context.getPackageName())
				.append(".providers.playedgameprovider").append("/")
				.append("app_playgames");
		return Uri.parse(url.toString());
	}

}
