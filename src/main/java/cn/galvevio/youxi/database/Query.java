/*
 * Builds one SQLite statement at a time. from or into returns a fresh Query on the same database,
 * whereEqual appends AND-joined placeholders with matching bound args, and select, replace or
 * delete runs the statement. Conditions accumulate on the returned instance, so reusing it keeps
 * the earlier conditions.
 */
package cn.galvevio.youxi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 链式的SQL构造：from/into开始一条新语句，条件的值都以参数绑定
 */
public class Query {
	private final SQLiteDatabase db;
	private String table;
	private final StringBuilder where = new StringBuilder();
	private final ArrayList<String> args = new ArrayList<String>();
	private ContentValues values;

	public Query(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Returns a new instance instead of changing this one, so each statement starts with no
	 * conditions and no values.
	 */
	public Query from(String table) {
		Query query = new Query(db);
		query.table = table;
		return query;
	}

	public Query into(String table) {
		return from(table);
	}

	public Query whereEqual(String field, String value) {
		if (where.length() > 0) {
			where.append(" AND ");
		}
		where.append(field).append(" = ?");
		// A null value binds as the empty string, so it matches '' and not SQL NULL.
		args.add(value == null ? "" : value);
		return this;
	}

	public Query values(ContentValues values) {
		this.values = values;
		return this;
	}

	/**
	 * With no conditions both helpers return null, which makes select read every row and delete
	 * remove every row.
	 */
	private String whereClause() {
		return where.length() == 0 ? null : where.toString();
	}

	private String[] whereArgs() {
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}

	public Cursor select() {
		return db.query(table, null, whereClause(), whereArgs(), null, null, null);
	}

	public long replace() {
		return db.replace(table, null, values);
	}

	public int delete() {
		return db.delete(table, whereClause(), whereArgs());
	}
}
