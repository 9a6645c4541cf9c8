/*
 * Single shared access point to the app_cache table behind CacheManager, holding one row per
 * cached response. getInstance builds one DatabaseHelper, SQLiteTemplate and Query on first use,
 * and every later call returns them whatever Context is passed. Lookups match type, url and param
 * exactly. getCache logs read failures and reports them as null, while getCacheAll rethrows them.
 */
package cn.galvevio.youxi.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.galvevio.youxi.database.Query;
import cn.galvevio.youxi.database.SQLiteTemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheDBHelper {
    public Query query;
    public SQLiteTemplate template;
    public DatabaseHelper helper;
    public static CacheDBHelper instance;

    private CacheDBHelper(Context ctx) {
        helper = new DatabaseHelper(ctx);
        template = new SQLiteTemplate(helper);
        query = new Query(template.getDb(true));
    }

    public static CacheDBHelper getInstance(Context ctx) {
        // Locking on the class keeps two first callers on different threads from building two
        // database helpers.
        synchronized (CacheDBHelper.class) {
            if (instance == null) {
                instance = new CacheDBHelper(ctx);
            }
            return instance;
        }
    }

    public String getBody(String type, String url, String param) {
        CacheModel cacheModel = getCache(type, url, param);
        // A missing row becomes "", never null.
        return cacheModel != null ? cacheModel.getBody() : "";
    }

    public JSONObject getBodyJson(String type, String url, String param)
            throws JSONException {
        String json = this.getBody(type, url, param);
        // A missing entry gives "", which is not valid JSON, so this throws JSONException rather
        // than returning an empty object.
        JSONObject jo = new JSONObject(json);
        return jo;
    }

    public CacheModel getCache(String type, String url, String param)
            throws RuntimeException {
        CacheModel cacheModel = null;
        String body;
        int index;
        long lastTime;
        Cursor cursor = null;
        try {
            // param must equal the string from CacheConfig.getParamsStr; the same parameters in
            // another order form a different string and miss.
            cursor = query.from(TABLE_NAME).whereEqual(FIELD_TYPE, type).whereEqual(FIELD_URL, url).whereEqual(FIELD_PARAM, param).select();
            // Only the first matching row is read.
            if (cursor != null && cursor.moveToFirst()) {
                // 获取body字段所在列的索引值
                index = cursor.getColumnIndex(FIELD_BODY);
                body = cursor.getString(index);
                index = cursor.getColumnIndex(FIELD_LAST_TIME);
                lastTime = cursor.getLong(index);
                index = cursor.getColumnIndex(FIELD_URL);
                String _url = cursor.getString(index);
                index = cursor.getColumnIndex(FIELD_PARAM);
                String _param = cursor.getString(index);
                cacheModel = new CacheModel();
                // type comes from the argument; url and param come from the row.
                cacheModel.setType(type);
                cacheModel.setUrl(_url);
                cacheModel.setParam(_param);
                cacheModel.setBody(body);
                cacheModel.setLastTime(lastTime);
            }
        } catch (Exception e) {
            // Any exception, including a column index of -1 from a missing column, is logged and
            // yields null, just like a miss.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return cacheModel;
    }

    public List<CacheModel> getCacheAll() {
        List<CacheModel> list = new ArrayList<CacheModel>();
        Cursor cursor = null;
        try {
            cursor = query.from(TABLE_NAME).select();
            String body;
            int index;
            long lastTime;
            CacheModel cacheModel = null;
            // Walks every row in order; an empty table yields an empty list.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // 获取body字段所在列的索引值
                index = cursor.getColumnIndex(FIELD_BODY);
                body = cursor.getString(index);
                index = cursor.getColumnIndex(FIELD_LAST_TIME);
                lastTime = cursor.getLong(index);
                index = cursor.getColumnIndex(FIELD_URL);
                String url = cursor.getString(index);
                index = cursor.getColumnIndex(FIELD_TYPE);
                String type = cursor.getString(index);
                index = cursor.getColumnIndex(FIELD_PARAM);
                String param = cursor.getString(index);

                cacheModel = new CacheModel();
                cacheModel.setType(type);
                cacheModel.setUrl(url);
                cacheModel.setParam(param);
                cacheModel.setBody(body);
                cacheModel.setLastTime(lastTime);
                list.add(cacheModel);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike getCache, failures propagate as RuntimeException, so an error is
            // distinguishable from an empty table.
            throw new RuntimeException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public long add(String type, String url, String param, String body) {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_TYPE, type);
        cv.put(FIELD_URL, url);
        cv.put(FIELD_PARAM, param);
        cv.put(FIELD_BODY, body);
        // lastTime is not written here; DatabaseHelper's schema gives that column a default and
        // keys the table on url and param, leaving type outside the key.
        return query.into(TABLE_NAME).values(cv).replace();
    }

    public long delAll() {
        return query.from(TABLE_NAME).delete();
    }

    /**
     * DatabaseHelper builds its CREATE TABLE from these constants, so the column names live only
     * here.
     */
    public final static String TABLE_NAME = "app_cache";
    public final static String FIELD_TYPE = "type";// 接口的类型
    public final static String FIELD_URL = "url";// 接口的链接地址
    public final static String FIELD_PARAM = "param";
    public final static String FIELD_BODY = "body";// 本地缓存的内容
    public final static String FIELD_LAST_TIME = "lastTime";// 最后更新时间
}
