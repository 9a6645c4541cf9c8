/*
 * Exposes the played-games SQLite table through a ContentProvider that accepts two URI shapes: the
 * whole table, or the table followed by a numeric row id. onCreate has to run first. It builds the
 * static UriMatcher under an authority read via CommonUtils.getString, and it gets the
 * PlayGamesDBHelper singleton that every other method uses. For the single-row shape, each method
 * turns the trailing id into an "aid" condition and joins it with any caller selection. delete,
 * insert and update notify observers of the passed URI after writing, while query returns the
 * SQLiteDatabase cursor directly.
 */
package cn.galvevio.youxi.app.mine;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.util.CommonUtils;

/**
 * 已玩游戏库<BR>
 */
public class PlayedGameContentProvider extends ContentProvider {

	/** 数据库表名 **/
	public static final String TABLE_NAME = "app_playgames";

	/** 游戏列表类型 **/
	public static final String GAMES_TYPE = "vnd.android.cursor.dir/"
			+ TABLE_NAME;

	/** 单条游戏记录类型 **/
	public static final String GAMES_ITEM_TYPE = "vnd.android.cursor.item/"
			+ TABLE_NAME;

	/** 游戏列表 **/
	public static final int GAMEINFOS = 1;

	/** 单条游戏记录 **/
	public static final int GAMEINFO = 2;
	/**
	 * Static and rebuilt by every onCreate; every match in the methods below depends on onCreate
	 * having set it.
	 */
	private static UriMatcher uriMatcher;

	private PlayGamesDBHelper dbHelper = null;

	@Override
	public boolean onCreate() {
		String authorities = CommonUtils.getString(getContext(),
				"gamehall_authorities_playedgame");
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authorities, TABLE_NAME, GAMEINFOS);
		uriMatcher.addURI(authorities, TABLE_NAME + "/#", GAMEINFO);
		dbHelper = PlayGamesDBHelper.getInstance(getContext());
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Write paths pass true to getDatabase, while query passes false.
		SQLiteDatabase db = dbHelper.getDatabase(true);
		int delete = 0;
		switch (uriMatcher.match(uri)) {
		case GAMEINFOS:
			delete = db.delete(TABLE_NAME, selection, selectionArgs);
			break;
		case GAMEINFO:
			long id = ContentUris.parseId(uri);
			// The caller's selection is wrapped in parentheses so an OR inside it stays bound to
			// the id filter. For example, id 12 with selection "name=? or x=1" becomes "aid=12 and
			// (name=? or x=1)", and selectionArgs still bind its placeholders.
			String where = "aid=" + id;
			where += !TextUtils.isEmpty(selection) ? " and (" + selection + ")"
					: "";
			delete = db.delete(TABLE_NAME, where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Fires for the exact URI passed, even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return delete;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case GAMEINFOS:
			return GAMES_TYPE;
		case GAMEINFO:
			return GAMES_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getDatabase(true);
		long insertId = 0;
		switch (uriMatcher.match(uri)) {
		case GAMEINFOS:
			// SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that -1 is
			// then appended to the returned URI.
			insertId = db.insert(TABLE_NAME, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, insertId);
		case GAMEINFO:
			// 禁止插入指定id
			insertId = db.insert(TABLE_NAME, null, values);
			// The id in the URI is not stored; the new row id replaces the last path segment
			// instead. Inserting via .../app_playgames/7 into row 15 returns .../app_playgames/15.
			String path = uri.toString();
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.parse(path.substring(0, path.lastIndexOf("/") + 1)
					+ insertId);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getDatabase(false);
		switch (uriMatcher.match(uri)) {
		case GAMEINFOS:
			return db.query(TABLE_NAME, projection, selection, selectionArgs,
					null, null, sortOrder);
		case GAMEINFO:
			long id = ContentUris.parseId(uri);
			String where = "aid=" + id;
			where += !TextUtils.isEmpty(selection) ? " and (" + selection + ")"
					: "";
			return db.query(TABLE_NAME, projection, where, selectionArgs, null,
					null, sortOrder);
		default:
			break;
		}
		// Unlike the other methods, an unmatched URI here yields a null cursor instead of an
		// exception.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getDatabase(true);
		int update = 0;
		switch (uriMatcher.match(uri)) {
		case GAMEINFOS:
			update = db.update(TABLE_NAME, values, selection, selectionArgs);
			break;
		case GAMEINFO:
			long id = ContentUris.parseId(uri);
			String where = "aid=" + id;
			where += !TextUtils.isEmpty(selection) ? " and (" + selection + ")"
					: "";
			update = db.update(TABLE_NAME, values, where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies with the URI as given. A single-row update reaches observers of the table URI
		// only if they registered for descendants.
		getContext().getContentResolver().notifyChange(uri, null);
		return update;
	}
}
