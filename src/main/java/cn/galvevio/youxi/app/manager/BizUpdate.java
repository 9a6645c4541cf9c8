/*
 * Sends a request describing each app returned by InstalledUtils.getAllApps and turns the JSON
 * reply into a filtered list of GameModel objects. getModel first calls getBundle, which packs the
 * installed package names, version codes and a per-package code into one request Bundle. That
 * Bundle goes through CommonUtils.requestUrl, and the JSON array in the reply is parsed item by
 * item. One instance is shared through getInstance.
 */
package cn.galvevio.youxi.app.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MapUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.UpdateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BizUpdate {

	private static BizUpdate mBiz;

	private Context mContext;

	/**
	 * Creates the shared instance lazily; the Context passed on the first call is the one kept,
	 * and Contexts passed on later calls are ignored.
	 */
	public static BizUpdate getInstance(Context context) {
		if (mBiz == null) {
			mBiz = new BizUpdate(context);
		}
		return mBiz;
	}

	private BizUpdate(Context context) {
		mContext = context;
	}

	/**
	 * Returns an empty list, never null, when the reply carries an errorCode, has a blank response
	 * or fails to parse. An exception partway through discards the entries already collected
	 * instead of returning a partial list. Items rejected by DownloadCommon.thisGameShouldBeShown
	 * are dropped.
	 */
	public List<GameModel> getModel(){
		Bundle bundle = getBundle();
		String jsonString = null;
		// encodeUrl is applied to the Bundle before it is sent; its return value is not used.
		CommonUtils.encodeUrl(bundle);
		HashMap<String, String> map = CommonUtils.requestUrl(mContext, bundle);
		String errorCode = MapUtils.getString(map, "errorCode");
		// A non-blank errorCode leaves jsonString null, which leads to the empty-list branch
		// below.
		if(StringUtils.isBlank(errorCode)){
			jsonString = MapUtils.getString(map, "response");
		}
		if(!StringUtils.isBlank(jsonString)){
			JSONArray array = null;
			List<GameModel> list;
			try {
				array = JSONUtils.parse2JSONArray(jsonString);
				list = new ArrayList<GameModel>();
				if(array != null){
					int count = array.length();
					for(int i = 0; i < count; i++){
						JSONObject object = array.getJSONObject(i);
						GameModel model = GameInfoUtils.getGameModel(mContext,object);
						if(DownloadCommon.thisGameShouldBeShown(model)){
							list.add(model);
						}
					}
				}
			} catch (Exception e) {
				list = new ArrayList<GameModel>();
			}
			return list;
		}else{
			return new ArrayList<GameModel>();
		}
	}

	/**
	 * Builds three pipe-separated strings that stay index-aligned, so position i in each refers to
	 * the same package. For packages a and b with version codes 3 and 7, where only a has the
	 * entry "2" in the UpdateUtil map, this gives packagename "a|b", versioncode "3|7" and fcodes
	 * "2|0".
	 */
	private Bundle getBundle(){
		StringBuilder strPackage = new StringBuilder();
		StringBuilder strVersion = new StringBuilder();
		StringBuilder strFcode = new StringBuilder();
		ArrayList<PackageInfo> list = InstalledUtils.getAllApps(mContext);
		Map<String, String> map = UpdateUtil.getMap(mContext);
		for(int i = 0; i < list.size(); i++){
			// The separator goes before every entry but the first, so there is no leading or
			// trailing pipe; with no installed apps all three strings are empty.
			if(i != 0){
				strPackage.append("|");
				strVersion.append("|");
				strFcode.append("|");
			}
			strPackage.append(list.get(i).packageName);
			strVersion.append(list.get(i).versionCode);
			if(map.containsKey(list.get(i).packageName)){
				strFcode.append(map.get(list.get(i).packageName));
			} else {
				strFcode.append("0");
			}
		}
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "gameupdate");
		bundle.putString("fcode", ChannelUtils.getChannelID(mContext));
		bundle.putString("bid", String.valueOf(13));
		bundle.putString("versioncode", strVersion.toString());
		bundle.putString("packagename", strPackage.toString());
		bundle.putString("fcodes", strFcode.toString());
		return bundle;
	}
}
