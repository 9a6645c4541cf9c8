/*
 * Stores download rows in one SQLite table in downloads.db and serves them for any Uri passed in,
 * without looking at the Uri's path. An insert, and any update or delete that changes at least one
 * row, notifies observers of ALL_DOWNLOADS_CONTENT_URI. Query cursors watch that same Uri, so open
 * cursors learn of each such change. Creating the provider and each insert also start
 * DownloadService.
 */
package cn.galvevio.youxi.downloader;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 下载表（Downloads.ALL_DOWNLOADS_CONTENT_URI），每次改动都通知DownloadService
 */
public class DownloadProvider extends ContentProvider {
	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// reason defaults to 0, total_size to -1 until a thread writes the real size, and
				// the queue and deleted flags to 0. A row inserted with only a few values is
				// therefore still a waiting, unqueued download.
				db.execSQL("CREATE TABLE " + Downloads.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,"
						+ " title TEXT, app_icon_url TEXT, app_package_name TEXT, status INTEGER, reason INTEGER DEFAULT 0,"
						+ " total_size INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0, local_uri TEXT,"
						+ " media_type TEXT, is_inqueue INTEGER DEFAULT 0, inqueue_state INTEGER DEFAULT 0,"
						+ " deleted INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// 启动下载服务，继续上次没有完成的下载
		startService(getContext());
		return true;
	}

	private static void startService(Context context) {
		context.startService(new Intent(context, DownloadService.class));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mOpenHelper.getReadableDatabase().query(Downloads.TABLE, projection, selection, selectionArgs,
				null, null, sortOrder == null ? "_id" : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), Downloads.ALL_DOWNLOADS_CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(Downloads.TABLE, null, values);
		notifyChange();
		// Each insert also calls startService, so DownloadService is asked to run whenever a new
		// row appears.
		startService(getContext());
		return ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(Downloads.TABLE, values, selection, selectionArgs);
		// No notification when the selection matched nothing, so a conditional write that didn't
		// apply, such as DownloadThread's progress update, stays silent.
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(Downloads.TABLE, selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Downloads.ALL_DOWNLOADS_CONTENT_URI, null);
	}

	@Override
	public String getType(Uri uri) {
		// One MIME type for every Uri, whatever it names.
		return "vnd.android.cursor.dir/download";
	}
}
