/*
 * Keeps a local SQLite table of played games, mapping each GameModel field to a column. One shared
 * instance wraps a DatabaseHelper, and each operation first obtains the database through
 * getDatabase, which retries until opening succeeds. getAllGames reads rows newest first and drops
 * invalid rows. For kind "0" rows it also checks whether the package is installed, deleting the
 * rows of packages that are missing while it reads. The add, update and delete methods write
 * through the same helper and need no particular call order.
 */
package cn.galvevio.youxi.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;

public class PlayGamesDBHelper {

	public static final String TABLE_NAME = "app_playgames";
	public static final String FIELD_AID = "aid";
	public static final String FIELD_BID = "bid";
	public static final String FIELD_EXTID = "extid";
	public static final String FIELD_SIZE = "size";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_LOGO = "logo";
	public static final String FIELD_APPIDENTITY = "appidentity";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_DOWNLOADURL = "downloadurl";
	public static final String FIELD_KIND = "kind";
	public static final String FIELD_SCORE = "score";
	public static final String FIELD_PROMOTEHELP = "promoteHelp";
	public static final String FIELD_CREATED_TIME = "createtime";
	public static final String FIELD_LOGO_STYLE = "logo_style";
	
	/**
	 * Process-wide singleton; the Context passed on the first getInstance call builds the helper,
	 * and later contexts are ignored.
	 */
	private static PlayGamesDBHelper instance;
	private DatabaseHelper helper;
	
	private PlayGamesDBHelper(Context ctx){
		helper = new DatabaseHelper(ctx);
	}
	
	/**
	 * Locking on the class object makes concurrent first calls create exactly one instance.
	 */
	public static PlayGamesDBHelper getInstance(Context ctx) {
		synchronized (PlayGamesDBHelper.class) {
			if (instance == null) {
				instance = new PlayGamesDBHelper(ctx);
			}
			return instance;
		}
	}
	
    /**
     * Loops until the helper opens the database, retrying every 10 ms after each SQLiteException,
     * so it never returns null but can block indefinitely if opening keeps failing. An interrupt
     * during the sleep is only printed and the loop continues.
     */
    public SQLiteDatabase getDatabase(boolean writeable) {
    	SQLiteDatabase db = null;
    	
    	while (true) {
    		try {
    			if (writeable) {
					db = helper.getWritableDatabase();
				} else {
					db = helper.getReadableDatabase();
				}
				return db;
    		}catch (SQLiteException e) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
    	
    }
	
    public ArrayList<GameModel> getAllGames(Context context){
    	ArrayList<GameModel> games = new ArrayList<GameModel>();
    	SQLiteDatabase db = getDatabase(false);
    	Cursor cursor = null;
    	GameModel gameModel = null;
    	
    	StringBuffer sbSql = new StringBuffer();
        // Produces "select * from app_playgames order by createtime desc", so the list comes back
        // newest first.
        sbSql.append("select * from ").append(TABLE_NAME).append(" order by ").append(FIELD_CREATED_TIME).append(" desc");
        
		try {
			cursor = db.rawQuery(sbSql.toString(), null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						long createTime= cursor.getLong(cursor.getColumnIndex(FIELD_CREATED_TIME));
						String aid = cursor.getString(cursor.getColumnIndex(FIELD_AID));
						String bid = cursor.getString(cursor.getColumnIndex(FIELD_BID));
						String extid = cursor.getString(cursor.getColumnIndex(FIELD_EXTID));
						String size= cursor.getString(cursor.getColumnIndex(FIELD_SIZE));
						String name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
						String logo = cursor.getString(cursor.getColumnIndex(FIELD_LOGO));
						String appidentity= cursor.getString(cursor.getColumnIndex(FIELD_APPIDENTITY));
						String description= cursor.getString(cursor.getColumnIndex(FIELD_DESCRIPTION));
						String downloadurl= cursor.getString(cursor.getColumnIndex(FIELD_DOWNLOADURL));
						String kind = cursor.getString(cursor.getColumnIndex(FIELD_KIND));
						String score = cursor.getString(cursor.getColumnIndex(FIELD_SCORE));
						String promoteHelp = cursor.getString(cursor.getColumnIndex(FIELD_PROMOTEHELP));
						String logoStyle = cursor.getString(cursor.getColumnIndex(FIELD_LOGO_STYLE));
						
						//跳过无效的游戏数据
						if(StringUtils.isBlank(aid) || "1".equals(aid) || "0".equals(aid)){
							 // The cursor must be advanced before continue, otherwise the loop
							 // would re-read the same row forever. Rows whose aid is blank, "1" or
							 // "0" are skipped.
							 cursor.moveToNext();
							 continue;
						}
						
						// Rows of any kind other than "0" are always kept; only kind "0" depends
						// on the installed-package check.
						boolean isAdd=true;
						//判断本地是否安装过
		                if("0".equals(kind)){
		                   isAdd=InstalledUtils.isPackageInstalled(context, appidentity);
		                   if(!isAdd){//本地没安装时就删除该条记录
		                	    // Removes every row with this package name, not just the current
		                	    // one. This row is kept out of the result because isAdd is false.
		                	    deletebyPackage(appidentity);
		                   }
		                }
		                
		                if(isAdd){
		                	gameModel = new GameModel();
							gameModel.setAid(aid);
							gameModel.setBizid(bid);
							gameModel.setExtid(extid);
							gameModel.setSize(size);
							gameModel.setName(name);
							gameModel.setLogo(logo);
							gameModel.setAppidentity(appidentity);
							gameModel.setDescription(description);
							gameModel.setDownloadUrl(downloadurl);
							gameModel.setKind(kind);
							gameModel.setScore(score);
							gameModel.setPromoteHelp(promoteHelp);
							gameModel.setCreateTime(createTime);
							
							// Falls back to 0 when the column is blank or unparseable. For
							// example, "abc" makes parseInt throw, the exception is caught, and 0
							// is stored.
							int logo_style = 0;
							try {
								if (!StringUtils.isBlank(logoStyle)) {
									logo_style = Integer.parseInt(logoStyle);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							gameModel.setLogo_style(logo_style);
		                    games.add(gameModel);
		                }
		                cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the read early, but the games collected up to that point are still
			// returned. The finally block closes the cursor on both paths.
			e.printStackTrace();
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
    	
		return games;
    }
    
	/**
	 * Writes every model field as a new row, using the same column set that update uses. The
	 * return value of insert is not inspected.
	 */
	public void add(GameModel gameModel) {
		SQLiteDatabase db = getDatabase(true);
		ContentValues cv = new ContentValues();
		cv.put(FIELD_AID, gameModel.getAid());
		cv.put(FIELD_BID, gameModel.getBizid());
		cv.put(FIELD_EXTID, gameModel.getExtid());
		cv.put(FIELD_SIZE, gameModel.getSize());
		cv.put(FIELD_NAME, gameModel.getName());
		cv.put(FIELD_LOGO, gameModel.getLogo());
		cv.put(FIELD_APPIDENTITY, gameModel.getAppidentity());
		cv.put(FIELD_DESCRIPTION, gameModel.getDescription());
		cv.put(FIELD_DOWNLOADURL, gameModel.getDownloadUrl());
		cv.put(FIELD_KIND, gameModel.getKind());
		cv.put(FIELD_SCORE, gameModel.getScore());
		cv.put(FIELD_PROMOTEHELP, gameModel.getPromoteHelp());
		cv.put(FIELD_CREATED_TIME, gameModel.getCreateTime());
		cv.put(FIELD_LOGO_STYLE, gameModel.getLogo_style());
		db.insert(TABLE_NAME, null, cv);
	}
	
	/**
	 * Matches rows by aid and overwrites all columns, including aid itself with the same value.
	 * When no row has that aid, nothing is changed and no row is created.
	 */
	public void update(GameModel gameModel){
		SQLiteDatabase db = getDatabase(true);
		ContentValues cv = new ContentValues();
		cv.put(FIELD_AID, gameModel.getAid());
		cv.put(FIELD_BID, gameModel.getBizid());
		cv.put(FIELD_EXTID, gameModel.getExtid());
		cv.put(FIELD_SIZE, gameModel.getSize());
		cv.put(FIELD_NAME, gameModel.getName());
		cv.put(FIELD_LOGO, gameModel.getLogo());
		cv.put(FIELD_APPIDENTITY, gameModel.getAppidentity());
		cv.put(FIELD_DESCRIPTION, gameModel.getDescription());
		cv.put(FIELD_DOWNLOADURL, gameModel.getDownloadUrl());
		cv.put(FIELD_KIND, gameModel.getKind());
		cv.put(FIELD_SCORE, gameModel.getScore());
		cv.put(FIELD_PROMOTEHELP, gameModel.getPromoteHelp());
		cv.put(FIELD_CREATED_TIME, gameModel.getCreateTime());
		cv.put(FIELD_LOGO_STYLE, gameModel.getLogo_style());
	    String whereClause = FIELD_AID + " = ?";
		db.update(TABLE_NAME, cv, whereClause, new String[]{gameModel.getAid()});
	}
    
	/**
	 * Removes every row whose aid equals the argument; the value is passed as a bound parameter
	 * rather than spliced into the SQL.
	 */
	public void deletebyAid(String aid){
		SQLiteDatabase db = getDatabase(true);
		StringBuffer sbSql = new StringBuffer();
		
		sbSql.append("delete from ").append(TABLE_NAME).append(" where ").append(FIELD_AID).append(" = ?");
		db.execSQL(sbSql.toString(), new String[]{aid});
	}
	
	/**
	 * Deletes by package name; getAllGames calls this when a kind "0" package is no longer
	 * installed.
	 */
	public void deletebyPackage(String appidentity){
		SQLiteDatabase db = getDatabase(true);
		
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("delete from ").append(TABLE_NAME).append(" where ").append(FIELD_APPIDENTITY).append(" =?");
		db.execSQL(sbSql.toString(), new String[]{appidentity});
	}
	
    /**
     * Empties the table but leaves its schema in place.
     */
    public void delAll(){
       SQLiteDatabase db=getDatabase(true);
       StringBuffer stringBuffer = new StringBuffer();
       stringBuffer.append("delete from ").append(TABLE_NAME);
       db.execSQL(stringBuffer.toString());
    }
	
}
