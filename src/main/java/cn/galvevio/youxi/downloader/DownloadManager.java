/*
 * Turns user actions on game downloads into inserts and updates of the download table through the
 * ContentResolver; the provider and DownloadService react to those rows. Starting, resuming,
 * restarting and dequeuing all go through putStartState inside a lock on DownloadManager.class.
 * Within this process, counting the active downloads and writing the new state therefore happen as
 * one step. Cancelling only flags the row and broadcasts, leaving removal of the file and row to
 * the receiver.
 */
package cn.galvevio.youxi.downloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 大厅自己的下载管理：在下载表里增改下载记录，DownloadService按记录开始或停止下载。
 * 同时下载的个数由DownloadQueue.CONCURRENTMAX决定，多出的进入排队（is_inqueue=1）。
 */
public class DownloadManager {
	private static final Uri URI = Downloads.ALL_DOWNLOADS_CONTENT_URI;
	private ContentResolver mResolver;
	private String mPackageName;

	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mPackageName = packageName;
	}

	/**
	 * 查询条件：按id、包名，是否去掉已删除的记录
	 */
	public static class Query {
		/**
		 * -1 means no id filter. query adds a condition only for each filter that was set.
		 */
		private long mId = -1;
		private String mPackageName;
		private boolean mWithOutDelete;

		public Query setFilterById(long id) {
			mId = id;
			return this;
		}

		public Query setFilterByPackageName(String packageName) {
			mPackageName = packageName;
			return this;
		}

		public Query setFilterByIsWithOutDelete(boolean withOutDelete) {
			mWithOutDelete = withOutDelete;
			return this;
		}
	}

	/**
	 * Joins the chosen conditions with AND. With no filters the selection is null, so every row
	 * comes back in the provider's default _id order.
	 */
	public Cursor query(Query query) {
		List<String> where = new ArrayList<String>();
		List<String> args = new ArrayList<String>();
		if (query.mId != -1) {
			where.add("_id=?");
			args.add(String.valueOf(query.mId));
		}
		if (query.mPackageName != null) {
			where.add("app_package_name=?");
			args.add(query.mPackageName);
		}
		if (query.mWithOutDelete) {
			where.add("deleted=0");
		}
		return mResolver.query(URI, null, where.isEmpty() ? null : android.text.TextUtils.join(" AND ", where),
				args.toArray(new String[0]), null);
	}

	/**
	 * 新建下载记录，返回下载id
	 */
	public long startDownload(Context context, GameModel model) {
		// Row values come from the game model. The apk path is the apk cache folder plus
		// appidentity + ".apk", so two downloads of the same package share one file.
		ContentValues values = new ContentValues();
		values.put("uri", model.getDownloadUrl());
		values.put("title", model.getName());
		values.put("app_icon_url", model.getLogo());
		values.put("app_package_name", model.getAppidentity());
		values.put("local_uri", Uri.fromFile(new File(FileUtils.getFolderPath(context, AppConfig.CACHE_PATH_APK),
				model.getAppidentity() + ".apk")).toString());
		values.put("media_type", AppConfig.APK_CONTENT_TYPE);
		// Locked so that two concurrent starts in this process can't both count the same free slot
		// and go past CONCURRENTMAX.
		synchronized (DownloadManager.class) {
			putStartState(values);
			return ContentUris.parseId(mResolver.insert(URI, values));
		}
	}

	/**
	 * 正在下载的个数未满时等待下载服务开始，否则排队
	 */
	private void putStartState(ContentValues values) {
		// Counts the rows holding a slot: pending or running, not queued and not deleted. When
		// this count already equals CONCURRENTMAX, the record being written gets is_inqueue=1.
		Cursor c = mResolver.query(URI, new String[] { "_id" }, "status IN (1,2) AND is_inqueue=0 AND deleted=0",
				null, null);
		int running = c.getCount();
		c.close();
		// Status is always pending here; the queue flag alone decides whether
		// DownloadInfo.startIfReady will launch the record. inqueue_state 0 means a queued record
		// is waiting, not paused.
		values.put("status", Downloads.STATUS_PENDING);
		values.put("is_inqueue", running >= DownloadQueue.CONCURRENTMAX ? 1 : 0);
		values.put("inqueue_state", 0);
	}

	private int update(long id, ContentValues values) {
		return mResolver.update(URI, values, "_id=?", new String[] { String.valueOf(id) });
	}

	private int setStatus(long id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		return update(id, values);
	}

	public void pauseDownload(long id) {
		ContentValues values = new ContentValues();
		values.put("status", Downloads.STATUS_PAUSED);
		// Only pending or running rows become paused, so pausing a finished, failed or installed
		// download changes nothing. The running thread notices the pause on its next progress
		// write.
		mResolver.update(URI, values, "_id=? AND status IN (1,2)", new String[] { String.valueOf(id) });
	}

	/**
	 * Writes status pending plus a queue flag taken from the current slot count, so a resumed
	 * download may land back in the queue.
	 */
	public void resumeDownload(Context context, long id) {
		ContentValues values = new ContentValues();
		synchronized (DownloadManager.class) {
			putStartState(values);
			update(id, values);
		}
	}

	/**
	 * 失败后重试或重新下载：删掉已下载的文件，从头开始
	 */
	public void restartDownload(Context context, long id) {
		// Deletes the file first. current_bytes 0 makes the thread start without a Range header,
		// and reason 0 clears the last failure code.
		removeDownloadFile(context, id);
		ContentValues values = new ContentValues();
		values.put("current_bytes", 0);
		values.put("reason", 0);
		synchronized (DownloadManager.class) {
			putStartState(values);
			update(id, values);
		}
	}

	/** 排队中暂停 */
	public void pausePendingDownload(long id) {
		// Only the queue state changes and status stays pending, so startQueuedDownload skips this
		// row while inqueue_state is 1.
		ContentValues values = new ContentValues();
		values.put("inqueue_state", 1);
		update(id, values);
	}

	/** 排队中继续：回到等待，有空位就开始 */
	public void resumePendingDownload(Context context, long id) {
		ContentValues values = new ContentValues();
		values.put("inqueue_state", 0);
		update(id, values);
		// Tries to fill a free slot right away. This may start this record or an earlier queued
		// one, because the oldest waiting id goes first.
		startQueuedDownload(context);
	}

	/**
	 * 标记删除，DownLoadStateReceiver收到DOWNLOAD_DELETE后删除文件和记录
	 */
	public void cancelDownload(Context context, long id) {
		// The package name is read before the row is flagged and is null when no row has this id.
		// The update and the broadcast still run in that case.
		Cursor c = query(new Query().setFilterById(id));
		String packageName = c.moveToFirst() ? c.getString(c.getColumnIndex("app_package_name")) : null;
		c.close();
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		update(id, values);
		Intent intent = new Intent("android.intent.action.DOWNLOAD_DELETE");
		intent.setPackage(mPackageName);
		intent.putExtra("downloadid", id);
		intent.putExtra("packagename", packageName);
		context.sendBroadcast(intent);
	}

	/** 删除下载记录（不删文件） */
	public void remove(long id) {
		mResolver.delete(URI, "_id=?", new String[] { String.valueOf(id) });
	}

	public void removeDownloadFile(Context context, long id) {
		Cursor c = query(new Query().setFilterById(id));
		// Does nothing when the row is absent or local_uri is null. The result of File.delete is
		// ignored.
		if (c.moveToFirst() && c.getString(c.getColumnIndex("local_uri")) != null) {
			new File(Uri.parse(c.getString(c.getColumnIndex("local_uri"))).getPath()).delete();
		}
		c.close();
	}

	/**
	 * 游戏已安装：记录置为已安装；还在下载的由下载线程停下并发DOWNLOAD_FORCEDINSTALLED
	 */
	public void forceDownloadInstalled(long id) {
		// Also clears is_inqueue so the record no longer waits for a slot. A running thread's next
		// write requires status 1 or 2, so that write fails and the thread stops.
		ContentValues values = new ContentValues();
		values.put("status", Downloads.STATUS_INSTALLED);
		values.put("is_inqueue", 0);
		// Zero rows updated means the id is unknown, which is reported as
		// IllegalArgumentException.
		if (update(id, values) == 0) {
			throw new IllegalArgumentException("no download " + id);
		}
	}

	/** 已安装的游戏被卸载，文件还在：回到下载完成 */
	public void setStatusSuccess(long id) {
		setStatus(id, Downloads.STATUS_SUCCESSFUL);
	}

	/**
	 * 有空位时开始排队最早的一个
	 */
	public void startQueuedDownload(Context context) {
		synchronized (DownloadManager.class) {
			ContentValues values = new ContentValues();
			// putStartState is reused here to test for a free slot: is_inqueue 1 means every slot
			// is taken.
			putStartState(values);
			if (values.getAsInteger("is_inqueue") == 1) {
				return;
			}
			// Ordered by _id so that the earliest queued, unpaused, undeleted record is promoted.
			// It gets status pending with is_inqueue 0, and the update notifies observers.
			Cursor c = mResolver.query(URI, new String[] { "_id" }, "is_inqueue=1 AND inqueue_state=0 AND deleted=0",
					null, "_id");
			if (c.moveToFirst()) {
				update(c.getLong(0), values);
			}
			c.close();
		}
	}
}
