/*
 * Reads game lists from a local response cache, turns their JSON into GameModel objects and opens
 * finished downloads. Each cache reader builds a Bundle of request parameters, and
 * CommonUtils.encodeUrl turns it into the key that CacheDBHelper looks up. The cached body is
 * parsed either as a top-level array or as the "apps" array of an object. parse2List and
 * getServerGames pass each entry through getGameModel, which relies on GameInfoUtils for the
 * download and kind fields and on getDownloadUrl to swap in a start page for kind "1" games.
 * getInitList then merges recently played and ranked games into one grid page.
 */
package cn.galvevio.youxi.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装游戏相关获取的方法工具类，
 * 依赖于GameInfoUtils
 */
public class GameUtils {

	/**
	 * 判断在list中是否存在aid指定的游戏
	 * @param list
	 * @param aid
	 * @return
	 */
	public static boolean contains(ArrayList<GameModel> list, String aid) {
		// Comparison is by aid alone with String.equals, so every element must have a non-null
		// aid. A null list or a blank aid returns false without scanning.
		if (list == null || StringUtils.isBlank(aid)) {
			return false;
		}
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).getAid().equals(aid)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * 判断在list中是否存在与t的aid相同的游戏
	 * @param list
	 * @param t
	 * @return
	 */
	public static boolean contains(ArrayList<GameModel> list, GameModel t) {
		// Uses the same aid-only match as the String overload. Two models with the same aid but
		// different other fields count as equal, which the duplicate checks in getInitList and
		// getServerGames rely on.
		if (list == null || t == null) {
			return false;
		}
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).getAid().equals(t.getAid())) {
				return true;
			}
		}

		return false;
	}


	/**
	 * 初始化android平台游戏列表，
	 * @return
	 */
	public static ArrayList<GameModel> getInitList(Context ctx,ArrayList<GameModel> bangdangames,ArrayList<GameModel> playedgames) {
		//先添加正在玩的游戏再添加榜单游戏
		ArrayList<GameModel> totalList = new ArrayList<GameModel>();

		// Null lists count as empty.
		int bangdanCount = bangdangames != null ? bangdangames.size() : 0;
		int playedCount = playedgames != null ? playedgames.size() : 0;
		// For example, 6 played games are cut to the first 4.
		if(playedCount> MAX_PLAYED_GAMES)
			playedCount = MAX_PLAYED_GAMES;

		// With no played games, ranked games pass only through the thisGameShouldBeShown filter.
		// They are not capped at MAX_GAMES or checked for duplicates.
		if (playedgames == null || playedgames.size() == 0) {
			for (int i = 0; i < bangdanCount; i++) {
					if(DownloadCommon.thisGameShouldBeShown(bangdangames.get(i))) {
						totalList.add(bangdangames.get(i));
					}
			}
			return totalList;
		}

		//Gridview每页16个游戏，前4个是最近玩过的游戏，后面12个是热门排行榜中的游戏，排行榜中的游戏和最近玩过的游戏不重复
		for (int i = 0; i < playedCount; i++) {
			GameModel gameModel = playedgames.get(i);
			totalList.add(gameModel);


		}
		
		// Fills the rest of the page. With 4 played games and 20 ranked games, 2 of which share an
		// aid with a played one, those 2 are skipped. Ranked games are added until the list holds
		// 16, which means 12 ranked entries.
		for (int i = 0; i < bangdanCount && totalList.size()<MAX_GAMES; i++) {
				if(!contains(totalList, bangdangames.get(i))) {
					totalList.add(bangdangames.get(i));
				}
		}
		

		return totalList;
	}

	/**
	 * MAX_GAMES is the page size in getInitList and also the request size in getCachBangdanGames.
	 */
	public static final int MAX_GAMES = 16;
	//Gridview中，最近玩过的游戏最大数目
	public static final int MAX_PLAYED_GAMES = 4;

	/**
	 * Starts at MAX_GAMES and is read as the page size in getCachedRecommandedGames. It is
	 * volatile, so a value written on one thread is seen by a reader on another.
	 */
	public static volatile int gameInGridviewCnt=MAX_GAMES;

	/**
	 * 从本地缓存获取游戏list
	 * 
	 * @param type
	 * @param page
	 * @param category
	 * @param bid
	 * @return
	 */
	public static JSONArray getCacheGames(Context mContext,String type, int page,int category,int bid) {
		// 请求数据
		Bundle params = new Bundle();
		// The parameter set must match the one used when the response was stored, because the
		// encoded bundle is the cache key. Changing any value, including the fixed page size of
		// 16, misses the cache.
		params.putString("cmd", "getlist");
		params.putString("ver", String.valueOf(1));
		params.putString("sid", "54");
		params.putString("bid", String.valueOf(bid));
		params.putString("d", PhoneUtils.getIMEI(mContext));
		params.putString("type", type);
		params.putString("fcode", ChannelUtils.getChannelID(mContext));
		params.putString("p", String.valueOf(page));
		params.putString("s", String.valueOf(16));
		// c is added only for a positive category, so 0 or a negative value requests the
		// unfiltered list.
		if(category >0)
			params.putString("c", String.valueOf(category));
		// 从本地数据库中读取
		return getCacheList(mContext,params);
	}
/**
 * 将游戏信息转换成GameModel对象
 */
private static GameModel getGameModel(Context ctx,JSONObject jsonObj){
	GameModel gameModel = new GameModel();
	// Entries without an isgroup value are single games and an isgroup of "1" is a group. Any
	// other non-empty value leaves the model with only its defaults.
	if (TextUtils.isEmpty(jsonObj.optString("isgroup"))) {
		JSONObject appInfoObj = null;
		// Game fields may be nested under "info" or sit directly on the entry, and both layouts
		// are read the same way below.
		if (!jsonObj.has("info")) {
			appInfoObj = jsonObj;
		}else{
			try {
				appInfoObj = jsonObj.getJSONObject("info");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// aid and bizid always come from the outer entry, even when the other fields come from
		// "info".
		int aid = JSONUtils.getInt(jsonObj, "aid");
		int bizid = JSONUtils.getInt(jsonObj, "bizid");
		String score = JSONUtils.getString(appInfoObj, "score");
		String promoteHelp = JSONUtils.getString(appInfoObj, "promote_help");
		String extid = JSONUtils.getString(appInfoObj, "extid");
		String size = JSONUtils.getString(appInfoObj, "size");
		String name = JSONUtils.getString(appInfoObj, "name");
		String logo = JSONUtils.getString(appInfoObj, "logo");
		String description = JSONUtils.getString(appInfoObj, "description");
		String count = JSONUtils.getString(appInfoObj, "count");
		// GameInfoUtils derives the download URL, package identity, kind, version and logo style
		// from the same info object. The kind must be non-null because getDownloadUrl calls equals
		// on it.
		GameModel gameInfo = GameInfoUtils.getGameInfo(ctx, appInfoObj);
		String downloadUrl = gameInfo.getDownloadUrl();
		String appidentity = gameInfo.getAppidentity();
		String kind = gameInfo.getKind();
		int versionCode = gameInfo.getVersion();
		int logo_style = gameInfo.getLogo_style();
		gameModel.setAid(String.valueOf(aid));
		gameModel.setBizid(String.valueOf(bizid));
		gameModel.setExtid(extid);
		gameModel.setSize(size);
		gameModel.setName(name);
		gameModel.setLogo(logo);
		gameModel.setAppidentity(appidentity);
		gameModel.setDescription(description);
		gameModel.setCount(count);
		// The stored download URL is the start page for kind "1" and the info URL for any other
		// kind.
		gameModel.setDownloadUrl(getDownloadUrl(ctx, aid, bizid, kind, downloadUrl));
		gameModel.setKind(String.valueOf(kind));
		gameModel.setScore(score);
		gameModel.setPromoteHelp(promoteHelp);
		gameModel.setVersion(versionCode);
		gameModel.setLogo_style(logo_style);
	}else{
		if (jsonObj.optString("isgroup").equals("1")) {
			gameModel.setIsgroup("1");
			// For a group, the "id" field is stored as aid, so contains and other aid lookups
			// treat groups like games.
			gameModel.setAid(String.valueOf(JSONUtils.getInt(jsonObj, "id")));
			gameModel.setName(JSONUtils.getString(jsonObj, "name"));
			gameModel.setLogo(JSONUtils.getString(jsonObj, "logo"));
		}
	}
	return gameModel;
} 

/**
 * 获取每个游戏的区分游戏大厅跳转游戏下载地址的downloadurl地址
 * @param ctx
 * @param aid
 * @param bizid
 * @param kind
 * @param downloadUrl
 * @return
 */
public static String getDownloadUrl(Context ctx,long aid,long bizid,String kind,String downloadUrl){
	// Kind "1" games get a URL built from a fixed start page with aid, bid and channel code as
	// query parameters. For example, aid 5 and bizid 13 give "?aid=5&bid=13&fcode=" followed by
	// the channel ID. Any other kind returns downloadUrl unchanged.
	if(kind.equals("1")){
		StringBuffer url = new StringBuffer();
		url.append("http://game.example/startaid.php").append("?aid=")
				.append(aid).append("&bid=").append(bizid)
				.append("&fcode=").append(ChannelUtils.getChannelID(ctx));
		return url.toString();
	}else{
		return downloadUrl;
	}
}

/**
 * 将游戏信息由json解析成GameModel工具方法
 * @param jsonArray
 * @return
 */
public static  ArrayList<GameModel> parse2List(Context ctx,JSONArray jsonArray) {

	ArrayList<GameModel> gameList = new ArrayList<GameModel>();
	// A null array yields an empty list.
	int resultCounter = jsonArray != null ? jsonArray.length() : 0;
	// A JSONException stops the loop, so the list holds only the entries parsed before the bad
	// one.
	try {
		for (int i = 0; i < resultCounter; i++) {
			JSONObject jsonapp = jsonArray.getJSONObject(i);
			GameModel gameModel = getGameModel(ctx,jsonapp);
			gameList.add(gameModel);
		}
	} catch (JSONException e) {
		Log.e("JSONObject error", "parse2List error,"+e.getStackTrace());
		e.printStackTrace();
	}

	return gameList;
}
//每个排行榜显示游戏数不大于指定的个数
public static  ArrayList<GameModel> parse2List(Context ctx,JSONArray jsonArray,int listSize) {

	ArrayList<GameModel> gameList = new ArrayList<GameModel>();
	int resultCounter = jsonArray != null ? jsonArray.length() : 0;
	// For example, 30 entries with a listSize of 10 parse only the first 10. A listSize of 0 or
	// less yields an empty list.
	if (resultCounter > listSize) {
		resultCounter = listSize;
	}
	try {
		for (int i = 0; i < resultCounter; i++) {
			JSONObject jsonapp = jsonArray.getJSONObject(i);
			GameModel gameModel = getGameModel(ctx,jsonapp);
			gameList.add(gameModel);
		}
	} catch (JSONException e) {
		Log.e("JSONObject error", "parse2List error,"+e.getStackTrace());
		e.printStackTrace();
	}

	return gameList;
}


	/**
	 * 从本地缓存获取指定bid下kind为0的游戏列表，不含重复的aid
	 * @return
	 */
	public static ArrayList<GameModel> getServerGames(Context mContext,int bizid){
		// 请求数据
		Bundle params = new Bundle();
		params.putString("cmd", "getlist");
		params.putString("ver", String.valueOf(1));
		params.putString("bid", String.valueOf(bizid));
		params.putString("d", PhoneUtils.getIMEI(mContext));
		params.putString("type", "morder");
		params.putString("fcode", ChannelUtils.getChannelID(mContext));
		params.putString("p", String.valueOf(1));
		params.putString("s", String.valueOf(10000));
		// Requests page 1 with size 10000 so that one cached body covers the whole category. The
		// games are read from the "apps" array of that object.
		JSONArray jsonArray = getCacheAppsList(mContext,params);
		ArrayList<GameModel> gameList = new ArrayList<GameModel>();
		int resultCounter = jsonArray != null ? jsonArray.length() : 0;
		try {
			for (int i = 0; i < resultCounter; i++) {
				JSONObject jsonapp = jsonArray.getJSONObject(i);
				GameModel gameModel = getGameModel(mContext,jsonapp);
				String kind = gameModel.getKind();
				// Games of any other kind are dropped, and so are later entries that repeat an
				// aid, so the first occurrence wins.
				if (kind.equals("0")) {//仅有0的游戏才呈现
					if(!contains(gameList, gameModel))
						gameList.add(gameModel);
				}
			}
		} catch (JSONException e) {
			Log.e("JSONObject error", "parse2List error,"+e.getStackTrace());
			e.printStackTrace();
		}

		return gameList;
	}
	/**
	 * 从本地缓存读取请求参数对应的数据，解析为JSONArray
	 * @param mContext
	 * @param params
	 * @return
	 */
	private static JSONArray getCacheList(Context mContext,Bundle params) {
		// getBody is called with method "get" and an empty second argument, keyed by the encoded
		// parameters. Whatever it returns is parsed as a top-level JSON array.
		String url = CommonUtils.encodeUrl(params);
		CacheDBHelper dbHelper = CacheDBHelper.getInstance(mContext);
		String req = dbHelper.getBody("get", "", url);
		JSONArray jsonArray = JSONUtils.parse2JSONArray(req);
		return jsonArray;
	}
	/**
	 * 获取缓存的游戏列表，取其中"apps"数组
	 * @param mContext
	 * @param params
	 * @return
	 */
	private static JSONArray getCacheAppsList(Context mContext,Bundle params) {
		CacheDBHelper dbHelper = CacheDBHelper.getInstance(mContext);
		String url = CommonUtils.encodeUrl(params);
		String req =dbHelper.getBody("get", "", url);
		JSONObject jsonObj = JSONUtils.parse2JSONObject(req);
		JSONArray jsonArray = null;
		// A missing cache entry or an unparsable body gives a null object and therefore a null
		// array. A missing "apps" key throws inside getJSONArray and also ends with null.
		if (jsonObj != null) {
			try {
				jsonArray =jsonObj.getJSONArray("apps");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}
	
	/** 
	 * 获取缓存中的热门游戏榜中的游戏列表,精品
	 * @param context
	 * @param params
	 * @return
	 */
	private static JSONArray getHotCacheList(Context context,Bundle params) {
		String url = CommonUtils.encodeUrl(params);
		CacheDBHelper dbHelper = CacheDBHelper.getInstance(context);
		String req = dbHelper.getBody("get", "", url);
		JSONObject jsonObj = JSONUtils.parse2JSONObject(req);
		JSONArray jsonArray = null;
		if (jsonObj != null) {
			try {
				// Unlike getCacheAppsList, the has check returns null for a missing "apps" key
				// without going through the exception.
				jsonArray = jsonObj.has("apps")  ? jsonObj.getJSONArray("apps") : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}
	
	
	

	/**
	 * @param mContext
	 * @return
	 */
	public static ArrayList<GameModel> getCachBangdanGames(Context mContext,int lid){
		Bundle params = new Bundle();
		// Ranked lists are requested with listinbiz for the list id, asking for the first page of
		// MAX_GAMES entries with details. The result is read as a top-level array.
		params.putString("cmd", "listinbiz");
		params.putString("lid", String.valueOf(lid));
		params.putString("p", String.valueOf(1));
		params.putString("s", String.valueOf(MAX_GAMES));
		params.putString("detail", String.valueOf(1));
		params.putString("fcode", ChannelUtils.getChannelID(mContext));

		JSONArray jsonArr = getCacheList(mContext,params);

		return parse2List(mContext, jsonArr);
	}
	public static ArrayList<GameModel> getCachedRecommandedGames(Context context,int lid){
		// 请求数据
		Bundle params = new Bundle();
		params.putString("cmd", "getlist");
		// Uses a fixed bid of 13 and topic 1, with the page size taken from gameInGridviewCnt at
		// call time. A changed count therefore changes the cache key.
		params.putString("bid", String.valueOf(13));
		params.putString("type", "morder");
		params.putString("topic", String.valueOf(1));
		params.putString("p", String.valueOf(1));
		params.putString("s", String.valueOf(gameInGridviewCnt));
		
		params.putString("fcode", ChannelUtils.getChannelID(context));
		JSONArray jsonArr = getCacheAppsList(context,params);
		return parse2List(context,jsonArr);
	}
	
	public static ArrayList<GameModel> getCacheHotListGames(Context mContext){
		// 请求数据
		Bundle params = new Bundle();
		params.putString("cmd", "getlist");
		// Version, page and size come from AppConfig, so they must match the values used when the
		// hot list was cached.
		params.putString("ver", String.valueOf(AppConfig.MINE_HOT_LIST_VER));
		params.putString("bid", String.valueOf(13));
		params.putString("d", PhoneUtils.getIMEI(mContext));
		params.putString("type", "hot");
		params.putString("fcode", ChannelUtils.getChannelID(mContext));
		params.putString("p", String.valueOf(AppConfig.MINE_HOT_LIST_P));
		
		params.putString("s", String.valueOf(AppConfig.MINE_HOT_LIST_S));
		JSONArray jsonArr = getHotCacheList(mContext,params);
		return parse2List(mContext,jsonArr);
	}
	
	public static ArrayList<GameModel> getCachePlayGames(Context context) {
		PlayGamesDBHelper dbHelper = PlayGamesDBHelper.getInstance(context);
		// Played games come from PlayGamesDBHelper, not from the response cache the other readers
		// use.
		return dbHelper.getAllGames(context);

	}
	
	/**
	 * 打开当前已经完成的下载的任务
	 * @param context
	 * @param adapterCacheInfo
	 */
	public static boolean openCurrentDownload(BaseActivity context,DownloadInfo adapterCacheInfo){
		Uri localUri = Uri.parse(adapterCacheInfo.mLocalUri);

		/*
		 * If the file is not found, show a toast and return false.
		 */
		try {
			// Opening and closing a read descriptor only checks that the file exists and is
			// readable. Any failure shows the missing-file toast and returns false.
			context.getContentResolver().openFileDescriptor(localUri, "r").close();
		} catch (FileNotFoundException exc) {
			context.getBaseApplication().showToast(CommonUtils.getString(context, "gamehall_file_missing"));

			return false;
		} catch (IOException exc) {
			exc.printStackTrace();
			context.getBaseApplication().showToast(CommonUtils.getString(context, "gamehall_file_missing"));

			return false;
		}catch (Exception e) {
			context.getBaseApplication().showToast(CommonUtils.getString(context, "gamehall_file_missing"));

			return false;
		}
		// ACTION_VIEW with the download's MIME type lets the system pick a handler. The read grant
		// lets that app open the URI, and NEW_TASK allows the launch outside the activity's task.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(localUri, adapterCacheInfo.mMimeType);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

		// If no app handles the type, a long toast is shown but the method still returns true. So
		// true means the file was found, not that an app opened it.
		try {            
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			context.getBaseApplication().showToast(CommonUtils.getString(context, "gamehall_no_application"),Toast.LENGTH_LONG);
		}
		
		return true;
	}

}
