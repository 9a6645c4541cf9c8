/*
 * Opens the SQLite database "AppCache" at schema version 3 and creates the app_cache table that
 * CacheDBHelper uses, plus an app_playgames table. Any version change drops both tables and
 * recreates them, discarding every stored row.
 */
package cn.galvevio.youxi.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Rows are keyed by url and param only, and lastTime defaults to the current local datetime
     * when an insert omits it.
     */
    private final String TABLE_SQL_CACHE = new StringBuffer()
            .append("CREATE TABLE IF NOT EXISTS ").append(CacheDBHelper.TABLE_NAME).append("(")
            .append(CacheDBHelper.FIELD_TYPE).append(" char(5), ")
            .append(CacheDBHelper.FIELD_URL).append(" varchar(30), ")
            .append(CacheDBHelper.FIELD_PARAM).append(" varchar(30), ")
            .append(CacheDBHelper.FIELD_BODY).append(" text, ")
            .append(CacheDBHelper.FIELD_LAST_TIME).append(" TimeStamp NOT NULL DEFAULT (datetime('now','localtime')),")
            .append("PRIMARY KEY (url, param));").toString();

    /**
     * 已玩游戏表
     */
    private final String TABLE_SQL_PLAYED = "CREATE TABLE IF NOT EXISTS app_playgames(" +
            "aid varchar(20) primary key, " +
            "bid varchar(20), " +
            "extid varchar(20), " +
            "size varchar(20), " +
            "name varchar(200), " +
            "logo varchar(200), " +
            "appidentity varchar(200), " +
            "description text, " +
            "downloadurl varchar(1024), " +
            "kind varchar(20), " +
            "score varchar(20), " +
            "promoteHelp text, " +
            "createtime timestamp, " +
            "logo_style varchar(20)" +
            ");";

    public DatabaseHelper(Context context) {
        // Raising this version number triggers onUpgrade on existing installs.
        super(context, "AppCache", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS makes a repeat run after an upgrade harmless.
            db.execSQL(TABLE_SQL_CACHE);
            db.execSQL(TABLE_SQL_PLAYED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS app_cache");
            db.execSQL("DROP TABLE IF EXISTS app_playgames");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recreation runs after the drops, even if a drop failed and was only logged.
        onCreate(db);
    }
}
