/*
 * Returns the helper's writable or readable database depending on the flag, leaving opening and
 * creation to the SQLiteOpenHelper.
 */
package cn.galvevio.youxi.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteTemplate {
	private final SQLiteOpenHelper helper;

	public SQLiteTemplate(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public SQLiteDatabase getDb(boolean writable) {
		return writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
	}
}
