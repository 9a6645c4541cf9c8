/*
 * Turns game entries from server JSON into GameModel objects, and maps a numeric logo style to a
 * drawable id. The three builders read the name, score, size and other display fields from one
 * JSON object, then call getGameInfo to pull the package kind, download URL, app identity, version
 * and logo style from the first entry of an "apks" array. GameUtils.getDownloadUrl combines the
 * ids, kind and raw URL into the stored download URL. The builders share no state, so they can be
 * called in any order.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

import cn.galvevio.youxi.app.game.GameModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoUtils {

	
	/**
	 * Expects a list item whose "aid" and "bizid" sit at the top level while every other field,
	 * including "apks" and "version", sits inside its nested "info" object, because getGameInfo is
	 * given that inner object.
	 */
	public static GameModel getListGameModel(Context context, JSONObject itemObj){
		GameModel gamemodel = null;

		JSONObject jsonObject = itemObj.optJSONObject("info");
		int aid = JSONUtils.getInt(itemObj, "aid");
		int bizid = JSONUtils.getInt(itemObj, "bizid");
		String score = JSONUtils.getString(jsonObject, "score");
		String extid = JSONUtils.getString(jsonObject, "extid");
		String size = JSONUtils.getString(jsonObject, "size");
		String name = JSONUtils.getString(jsonObject, "name");
		String logo = JSONUtils.getString(jsonObject, "logo");
		String description = JSONUtils.getString(jsonObject, "description");
		String count = JSONUtils.getString(jsonObject, "count");

		// The model's size comes from "info" above, not from the apk size that getGameInfo also
		// reads, since only the apk's url, identity, kind, version and logo style are copied
		// across.
		GameModel info=getGameInfo(context, jsonObject);

		String gameUrl = info.getDownloadUrl();
		String appidentity = info.getAppidentity();
		String kind = info.getKind();
		int versionCode = info.getVersion();
		int logo_style = info.getLogo_style();

		gamemodel = new GameModel();
		gamemodel.setAid(String.valueOf(aid));
		gamemodel.setBizid(String.valueOf(bizid));
		gamemodel.setExtid(extid);
		gamemodel.setSize(size);
		gamemodel.setName(name);
		gamemodel.setLogo(logo);
		gamemodel.setAppidentity(appidentity);
		gamemodel.setDescription(description);
		gamemodel.setCount(count);
		// The stored URL is whatever GameUtils.getDownloadUrl derives from the numeric ids, the
		// apk kind and the raw apk URL, so the apk URL alone is never stored here.
		gamemodel.setDownloadUrl(GameUtils.getDownloadUrl(context, aid, bizid, kind, gameUrl));
		// kind is a String, so String.valueOf resolves to the Object overload and turns a null
		// kind into the text "null".
		gamemodel.setKind(String.valueOf(kind));
		gamemodel.setVersion(versionCode);
		gamemodel.setScore(score);
		gamemodel.setLogo_style(logo_style);
		return gamemodel;
	}
	
	/**
	 * Same as getListGameModel, except every field, including apks, is read straight from the item.
	 */
	public static GameModel getDetailGameModel(Context context, JSONObject itemObj){
		GameModel gamemodel = null;

		int aid = JSONUtils.getInt(itemObj, "aid");
		int bizid = JSONUtils.getInt(itemObj, "bizid");
		String score = JSONUtils.getString(itemObj, "score");
		String extid = JSONUtils.getString(itemObj, "extid");
		String size = JSONUtils.getString(itemObj, "size");
		String name = JSONUtils.getString(itemObj, "name");
		String logo = JSONUtils.getString(itemObj, "logo");
		String description = JSONUtils.getString(itemObj, "description");
		String count = JSONUtils.getString(itemObj, "count");

		// Passing the item itself means "apks" and "version" are looked up at the top level here,
		// unlike the list form.
		GameModel info=getGameInfo(context, itemObj);

		String gameUrl = info.getDownloadUrl();
		String appidentity = info.getAppidentity();
		String kind = info.getKind();
		int versionCode = info.getVersion();
		int logo_style = info.getLogo_style();

		gamemodel = new GameModel();
		gamemodel.setAid(String.valueOf(aid));
		gamemodel.setBizid(String.valueOf(bizid));
		gamemodel.setExtid(extid);
		gamemodel.setSize(size);
		gamemodel.setName(name);
		gamemodel.setLogo(logo);
		gamemodel.setAppidentity(appidentity);
		gamemodel.setDescription(description);
		gamemodel.setCount(count);
		gamemodel.setDownloadUrl(GameUtils.getDownloadUrl(context, aid, bizid, kind, gameUrl));
		gamemodel.setKind(String.valueOf(kind));
		gamemodel.setVersion(versionCode);
		gamemodel.setScore(score);
		gamemodel.setLogo_style(logo_style);
		return gamemodel;
	}
	
	
    /**
     * Same as getDetailGameModel, plus the "promote_help" field.
     */
    public static GameModel getGameModel(Context context, JSONObject itemObj){
    	GameModel gamemodel = null;
		
		int aid = JSONUtils.getInt(itemObj, "aid");
		int bizid = JSONUtils.getInt(itemObj, "bizid");
		String score = JSONUtils.getString(itemObj, "score");
		String extid = JSONUtils.getString(itemObj, "extid");
		String size = JSONUtils.getString(itemObj, "size");
		String name = JSONUtils.getString(itemObj, "name");
		String logo = JSONUtils.getString(itemObj, "logo");
		String description = JSONUtils.getString(itemObj, "description");
		String count = JSONUtils.getString(itemObj, "count");
		// Only this builder reads "promote_help"; models from the other two builders never have
		// setPromoteHelp called.
		String promoteHelp = JSONUtils.getString(itemObj, "promote_help");
		
		GameModel info=getGameInfo(context, itemObj);
		
		String gameUrl = info.getDownloadUrl();
		String appidentity = info.getAppidentity();
		String kind = info.getKind();
		int versionCode = info.getVersion();
		int logo_style = info.getLogo_style();
		
		gamemodel = new GameModel();
		gamemodel.setAid(String.valueOf(aid));
		gamemodel.setBizid(String.valueOf(bizid));
		gamemodel.setExtid(extid);
		gamemodel.setSize(size);
		gamemodel.setName(name);
		gamemodel.setLogo(logo);
		gamemodel.setAppidentity(appidentity);
		gamemodel.setDescription(description);
		gamemodel.setCount(count);
		gamemodel.setPromoteHelp(promoteHelp);
		gamemodel.setDownloadUrl(GameUtils.getDownloadUrl(context, aid, bizid, kind, gameUrl));
		gamemodel.setKind(String.valueOf(kind));
		// This is the item's "version" value, set by getGameInfo.
		gamemodel.setVersion(versionCode);
		gamemodel.setScore(score);
		gamemodel.setLogo_style(logo_style);
		return gamemodel;
    }
    
    /**
     * Returns a new GameModel that holds only the apk-related fields. With a null item, no "apks"
     * key or an empty array, no setter is called and the model keeps GameModel's defaults.
     */
    public static GameModel getGameInfo(Context context, JSONObject itemObj){
    	GameModel gameModel = new GameModel();
    	JSONArray apks = null;
    	try {
    		if(itemObj!=null&&itemObj.has("apks")){
    			apks = (JSONArray) itemObj.get("apks");
    		}
			// Only the first apk is used; any further entries in the array are ignored.
			if(apks!=null && apks.length()>0){
				JSONObject obj = apks.getJSONObject(0);
				String kind = JSONUtils.getString(obj, "kind");
				String downloadurl = JSONUtils.getString(obj, "downloadurl");
				String appidentity = JSONUtils.getString(obj, "appidentity");
				
				gameModel.setKind(kind);
				gameModel.setDownloadUrl(downloadurl);
				gameModel.setAppidentity(appidentity);
				gameModel.setSize(JSONUtils.getString(obj, "size"));
				gameModel.setLogo_style(JSONUtils.getInt(obj, "logo_style"));//游戏logo
				// Version is taken from the item that holds "apks", not from the apk entry, unlike
				// the other fields set here.
				gameModel.setVersion(JSONUtils.getInt(itemObj, "version"));
			}
		} catch (JSONException e1) {
			// A JSONException is printed and the model is still returned, with whatever setters
			// ran before the failure.
			e1.printStackTrace();
		}
		
		return gameModel;
    }
    
    /**
     * Maps styles 1 to 3 to the "issue" icons, 4 to 6 to the "new" icons and 7 to 9 to the "hot"
     * icons, each resolved by name through CommonUtils.getDrawable. For example, style 5 looks up
     * "gamehall_icon_new2".
     */
    public static int getGameLogoStyleID(Context mContext, int logo_style){
    	// Any style outside 1 to 9, including 0 or a negative value, matches no case and returns
    	// 0.
    	int Result = 0;
    	 switch (logo_style) {
	    case 1:
	    	Result = CommonUtils.getDrawable(mContext, "gamehall_icon_issue1");
	      break;
	    case 2:
	    	Result = CommonUtils.getDrawable(mContext, "gamehall_icon_issue2");
	  	  break;
	    case 3:
	    	Result = CommonUtils.getDrawable(mContext, "gamehall_icon_issue3");
	  	  break;
	    case 4:
	    	Result = CommonUtils.getDrawable(mContext, "gamehall_icon_new1");
	  	  break;
	    case 5:
	    	Result = CommonUtils.getDrawable(mContext, "gamehall_icon_new2");
	  	  break;
	    case 6:
	    	Result = CommonUtils.getDrawable(mContext, "gamehall_icon_new3");
	  	  break;
	    case 7:
	    	Result = CommonUtils.getDrawable(mContext, "gamehall_icon_hot1");
	  	  break;
	    case 8:
	    	Result = CommonUtils.getDrawable(mContext, "gamehall_icon_hot2");
	 	  break;
	    case 9:
	    	Result = CommonUtils.getDrawable(mContext, "gamehall_icon_hot3");
	 	  break;
    	 }
    	return Result;
    }
}
