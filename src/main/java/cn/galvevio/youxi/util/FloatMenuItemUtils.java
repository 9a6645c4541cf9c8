/*
 * Builds the floating menu's item list from a JSON config kept in the "gamehall_account"
 * preferences, and fetches that config in the background. downloadConfig requests the module list,
 * caches each item's two icons under names made by CommonUtils.encodeFileName, and stores the raw
 * response as "menuConfigTemp". refresh then copies that value to "menuConfig", so a download only
 * takes effect on the next refresh. getConfig reads "menuConfig" back and loads the icons by the
 * same encoded names. getFilterConfig and getPageIndex work on that list with clean-memory items
 * removed.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.pay.sdk.exception.WyxIOException;
import cn.galvevio.youxi.pay.sdk.exception.WyxOtherException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatMenuItemUtils {
	/**
	 * Number of entries a config must have; downloadConfig and getConfig both reject an array of
	 * any other length, so a five-item config yields an empty list.
	 */
	public static final int MAX_COUNT = 6;
	private static final String TAG = "FloatMenuActivity";

	/**
	 * Index 2 is reused by DEFAULT_DETAIL_URLS, so reordering this array changes the detail page's
	 * web address.
	 */
	public static String[] DEFAULT_URLS = new String[] {
			"http://i.game.weibo.cn/appsvc/sdksvc.php?sdk_ver=sinasdk1&sdk_category=card&sdk_cmd=list",
			"http://lewan.cn/weiyouxi/guide/list?package_name=",
			"http://lewan.cn/shequ" };
	public static final String[] DEFAULT_MENU_IDS = new String[] { "-1", "-2",
			"-3", "-4", "-5", "-6" };
	/**
	 * Detail ids and titles line up by index and leave out the "-5" entry and its title, which the
	 * menu arrays hold at index 4.
	 */
	public static final String[] DEFAULT_DETAIL_IDS = new String[] { "-1", "-2",
			"-3", "-4", "-6" };

	public static final String[] DEFAULT_MENU_TITLES = new String[] {
			"礼包卡", "攻略",
			"论坛", "活动", "加速", "我的" };
	public static final String[] DEFAULT_DETAIL_TITLES = new String[] {
			"礼包卡", "攻略",
			"论坛", "活动", "我的" };
	/** 默认详情页中的网页（论坛），礼包卡、攻略、活动、我的是本地页面 */
	public static final String[] DEFAULT_DETAIL_URLS = new String[] { DEFAULT_URLS[2] };

	/**
	 * Caches one remote image in the image cache folder, naming the file with
	 * CommonUtils.encodeFileName of the image path so getConfig can find it again from the same
	 * path. Download failures are only printed.
	 */
	private static void downloadBitmap(Context context, String id,
			String imagePath) {
		String filePath = FileUtils.getFolderPath(context,
				AppConfig.CACHE_PATH_IMAGE);
		File folder = new File(filePath);
		// mkdir creates only the last folder level, so this relies on the parent of the cache path
		// already existing.
		if (!folder.exists()) {
			folder.mkdir();
		}
		String encodeName = CommonUtils.encodeFileName(imagePath);
		File file = new File(filePath, encodeName);
		try {
			BitmapUtils.download(
					context,
					file,
					id,
					imagePath,
					CommonUtils.getDrawable(context,
							"gamehall_popup_menu_gl_normal"));
		} catch (WyxIOException e) {
			e.printStackTrace();
		} catch (WyxOtherException e) {
			e.printStackTrace();
		}
	}

	public static void downloadConfig(final Context context) {

		WyxAsyncRunner wyxAsyncRunner = new WyxAsyncRunner(context);
		final Bundle params = WyxUtil.getBaseParam(context);
		params.putString("sdk_ver", "sinasdk1");
		params.putString("sdk_category", "module");
		params.putString("sdk_cmd", "modulelist");

		// The request runs on a WyxAsyncRunner worker thread, so this method returns at once and
		// the listener below does the parsing and caching.
		wyxAsyncRunner.request("http://i.game.weibo.cn/appsvc/sdksvc.php",
				params, new ResponseListener() {
					@Override
					public void onComplete(String response) {
						JSONArray jsonArr = JSONUtils.parse2JSONArray(response);
						// A missing or wrong-sized list sets the temp key to an empty string;
						// after refresh, that empty value makes getConfig return an empty list.
						if (jsonArr == null
								|| jsonArr.length() != MAX_COUNT) {
							saveConfig(context, "menuConfigTemp", "");
							Log.i(TAG, "download menuConfig error or no config.");
							return;
						}
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObj;
							try {
								jsonObj = jsonArr.getJSONObject(i);
								String id = JSONUtils.getString(jsonObj, "id");
								String picon = JSONUtils.getString(jsonObj,
										"picon");
								String picdown = JSONUtils.getString(jsonObj,
										"picdown");
								// Each item's normal and pressed icons are cached under names
								// derived from their paths. An item whose JSON can't be read is
								// skipped, but the whole response is still saved below.
								downloadBitmap(context, id, picon);
								downloadBitmap(context, id, picdown);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						saveConfig(context, "menuConfigTemp", response);
					}

					@Override
					public void onFail(Exception e) {
						e.printStackTrace();
					}

				});

	}

	/**
	 * 启用上次下载的配置：menuConfigTemp成为getConfig读取的menuConfig
	 */
	public static void refresh(Context context) {
		String temp = context.getSharedPreferences("gamehall_account",
				Context.MODE_PRIVATE).getString("menuConfigTemp", null);
		// A null temp means no download has ever finished, so the current menuConfig is kept; the
		// empty string left by a failed download is still copied.
		if (temp != null) {
			saveConfig(context, "menuConfig", temp);
		}
	}

	public static void saveConfig(Context context, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(
				"gamehall_account", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the caller waits until the value is stored.
		editor.commit();
	}

	/**
	 * Decodes the cached file through BitmapUtils, passing defId along, and wraps the bitmap with
	 * the app's resources so it is drawn at the display density.
	 */
	private static Drawable getDrawable(Context context, String filePath,
			String fileName, int defId) {
		File file = new File(filePath, fileName);
		Bitmap bm = BitmapUtils
				.decodeSampledBitmapFromFile(context, file, defId);
		Drawable drawable = new BitmapDrawable(context.getResources(), bm);
		return drawable;
	}

	/**
	 * Rebuilds the menu from "menuConfig" on every call, decoding both icons for each item.
	 * Entries are added in JSON order and then sorted by FloatMenuItemBean's own ordering.
	 */
	public static ArrayList<FloatMenuItemBean> getConfig(Context context) {
		// 读取配置文件
		SharedPreferences preferences = context.getSharedPreferences(
				"gamehall_account", Context.MODE_PRIVATE);
		String menuConfig = preferences.getString("menuConfig", "");

		ArrayList<FloatMenuItemBean> list = new ArrayList<FloatMenuItemBean>();
		FloatMenuItemBean item = null;

		JSONArray jsonArr = JSONUtils.parse2JSONArray(menuConfig);
		if (jsonArr == null || jsonArr.length() != MAX_COUNT) {
			return list;
		}
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject jsonObj;
			try {
				jsonObj = jsonArr.getJSONObject(i);
				String id = JSONUtils.getString(jsonObj, "id");
				String name = JSONUtils.getString(jsonObj, "name");
				String position = JSONUtils.getString(jsonObj, "position");
				String picon = JSONUtils.getString(jsonObj, "picon");
				String picdown = JSONUtils.getString(jsonObj, "picdown");
				String url = JSONUtils.getString(jsonObj, "url");
				String type = JSONUtils.getString(jsonObj, "type");

				// url is not required. The first entry missing any other field ends the loop, so
				// later valid entries are dropped too: if the third entry lacks a name, only the
				// first two are returned.
				if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)
						|| TextUtils.isEmpty(position)
						|| TextUtils.isEmpty(picon)
						|| TextUtils.isEmpty(picdown)
						|| TextUtils.isEmpty(type)) {
					break;
				}

				item = new FloatMenuItemBean();
				item.id = String.valueOf(id);
				item.title = name;
				item.position = position;
				String filePath = FileUtils.getFolderPath(context,
						AppConfig.CACHE_PATH_IMAGE);
				item.logoNor = getDrawable(
						context,
						filePath,
						CommonUtils.encodeFileName(picon),
						CommonUtils.getDrawable(context,
								"gamehall_popup_menu_gl_normal"));
				item.logoSel = getDrawable(
						context,
						filePath,
						CommonUtils.encodeFileName(picdown),
						CommonUtils.getDrawable(context,
								"gamehall_popup_menu_gl_normal"));
				item.type = String.valueOf(type);
				item.url = url;

				list.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Collections.sort(list);
		return list;

	}

	/**
	 * Returns getConfig's list without the entries whose type equals TYPE_CLEANMEMORY.
	 */
	public static ArrayList<FloatMenuItemBean> getFilterConfig(Context context) {
		ArrayList<FloatMenuItemBean> list = getConfig(context);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).type.equals(String.valueOf(FloatMenuItemBean.TYPE_CLEANMEMORY))) {
				list.remove(i);
				// stay on this index, the next item has moved into it
				i--;
			}
		}
		return list;
	}

	/**
	 * Finds the item's position by id in the filtered list. An unknown id gives 0, the same as the
	 * first item, so callers can't tell the two apart.
	 */
	public static int getPageIndex(Context context, FloatMenuItemBean itemBean) {
		ArrayList<FloatMenuItemBean> list = getFilterConfig(context);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).id.equals(itemBean.id)) {
				return i;
			}
		}
		return 0;
	}
}
