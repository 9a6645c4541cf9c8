/*
 * Loads event data for the activity screens from a local cache and falls back to the network.
 * downloadActivitDetail and downloadActivitys first read the cache through getCacheDetail or
 * getCache. They only issue requests when that read yields nothing or CacheUtils reports the named
 * cache invalid. getCacheDetail, getCacheForecast and getCache turn cached JSON into maps of
 * string fields for the UI.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.galvevio.youxi.cache.CacheUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动相关的工具类
 * 
 */
public class ActivityUtils {

	public static void downloadActivitDetail(Context context, String url, Bundle params,
			ResponseListener responseListener) {
		ArrayList<HashMap<String, String>> list = getCacheDetail(context, url, params);
		// A request is made only for an empty cache or an expired "activitydetail" entry;
		// otherwise nothing is sent and responseListener is never called.
		if (list == null || list.isEmpty() || CacheUtils.isCacheInvalid(context, "activitydetail")) {
			WyxAsyncRunner wyxAsyncRunner = new WyxAsyncRunner(context);
			wyxAsyncRunner.request(url, params, responseListener);
		}
	}

	public static ArrayList<HashMap<String, String>> getCacheDetail(Context context, String url,
			Bundle params) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		// The cache is looked up under this fixed service URL plus params, so the url argument
		// plays no part in the key.
		String compatibilityCacheURL = "http://game.example/appsvc/appsvc.php";
		String activitydetail = CacheUtils.getCache(context, compatibilityCacheURL, params);
		JSONObject obj = JSONUtils.parse2JSONObject(activitydetail);
		if (obj == null) {
			return result;
		}
		// Without an "eventimgs" array the result stays empty.
		JSONArray imgArray = JSONUtils.getJSONArray(obj, "eventimgs");
		if (imgArray != null) {
			JSONObject activity;
			HashMap<String, String> map = null;
			for (int i = 0; i < imgArray.length(); i++) {
				try {
					// An element that is not a JSON object throws here and is skipped, so the
					// result can be shorter than the array.
					activity = imgArray.getJSONObject(i);
					String file_path = JSONUtils.getString(activity, "file_path");
					String imgdesc = JSONUtils.getString(activity, "imgdesc");
					map = new HashMap<String, String>();
					// The event_id field is exposed under the key "id".
					map.put("id", JSONUtils.getString(activity, "event_id"));
					map.put("imgdesc", imgdesc);
					map.put("file_path", file_path);
					result.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
		return result;
	}

	public static void downloadActivitys(final Activity activity, final String url,
			final Bundle bundle, final ResponseListener listener) {
		if (activity == null) {
			return;
		}
		ArrayList<HashMap<String, String>> list = getCache(activity, url, bundle);
		if (list == null || list.isEmpty() || CacheUtils.isCacheInvalid(activity, "activitylist")) {
			final WyxAsyncRunner wyxAsyncRunner = new WyxAsyncRunner(activity);
			// The list request uses its own Bundle holding only cmd=eventcomming, and this same
			// Bundle is the cache key when saving.
			final Bundle params = new Bundle();
			params.putString("cmd", "eventcomming");
			wyxAsyncRunner.request("http://game.example/appsvc/appsvc.php", params,
					new ResponseListener() {

						@Override
						public void onComplete(String response) {
							if (!TextUtils.isEmpty(response)) {
								JSONObject parse2JSONObject = JSONUtils.parse2JSONObject(response);
								JSONArray parse2JSONArray = JSONUtils.parse2JSONArray(response);
								// The response is stored only when it parses as a JSON object or
								// array; other text leaves the cache as it was.
								if (parse2JSONObject != null || parse2JSONArray != null) {
									String compatibilityCacheURL = "http://game.example/appsvc/appsvc.php";
									CacheUtils.saveCache(activity, compatibilityCacheURL, params,
											response);
								}
							}
							// The caller's own request runs only after the list request completes,
							// whether or not its response was cached; on failure it is never sent
							// and the listener gets onFail instead.
							wyxAsyncRunner.request(url, bundle, listener);
						}

						@Override
						public void onFail(Exception e) {
							e.printStackTrace();
							listener.onFail(e);
						}
					});

		}

	}

	public static HashMap<String, String> getCacheForecast(Context context, String url, Bundle bundle) {
		String activitys_forecast = CacheUtils.getCache(context, url, bundle);
		JSONObject jsonObject = JSONUtils.parse2JSONObject(activitys_forecast);
		// Stays null, not an empty map, when no cached JSON object exists, so callers must check
		// for null.
		HashMap<String, String> map = null;
		if (jsonObject != null) {
			map = new HashMap<String, String>();
			map.put("id", JSONUtils.getString(jsonObject, "id"));
			map.put("evtname", JSONUtils.getString(jsonObject, "evtname"));
			map.put("validfrom", JSONUtils.getString(jsonObject, "validfrom"));
			map.put("validto", JSONUtils.getString(jsonObject, "validto"));
			map.put("evtdesc", JSONUtils.getString(jsonObject, "evtdesc"));
			map.put("link", JSONUtils.getString(jsonObject, "link"));
			map.put("picfullpath", JSONUtils.getString(jsonObject, "picfullpath"));
			map.put("largepicfullpath", JSONUtils.getString(jsonObject, "largepicfullpath"));
		}
		return map;
	}

	public static ArrayList<HashMap<String, String>> getCache(Context context, String url,
			Bundle params) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		String activitys = CacheUtils.getCache(context, url, params);
		JSONArray activityArray = JSONUtils.parse2JSONArray(activitys);
		// A missing, unparseable or empty array gives an empty list, never null.
		if (activityArray == null || activityArray.length() <= 0) {
			return result;
		}
		JSONObject activity;
		HashMap<String, String> map = null;
		for (int i = 0; i < activityArray.length(); i++) {
			try {
				activity = activityArray.getJSONObject(i);
				// Same fields as getCacheForecast except largepicfullpath.
				map = new HashMap<String, String>();
				map.put("id", JSONUtils.getString(activity, "id"));
				map.put("evtname", JSONUtils.getString(activity, "evtname"));
				map.put("validfrom", JSONUtils.getString(activity, "validfrom"));
				map.put("validto", JSONUtils.getString(activity, "validto"));
				map.put("evtdesc", JSONUtils.getString(activity, "evtdesc"));
				map.put("link", JSONUtils.getString(activity, "link"));
				map.put("picfullpath", JSONUtils.getString(activity, "picfullpath"));
				result.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return result;
	}

}
