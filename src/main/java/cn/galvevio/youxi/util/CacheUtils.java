/*
 * Stores game images and API responses locally and finds them again. Each image file sits in the
 * image cache folder and is named by encodeFileName as the game ID, an underscore, and the Base64
 * of the URL's last path segment; getDrawable decodes it scaled down and getOriginalDrawable at
 * full size. saveCache runs a request through CommonUtils.requestUrl and stores the body in
 * CacheDBHelper, keyed by the URL-encoded Bundle. getCache builds the same key from the same
 * Bundle to read it back. getGameLocalPath maps a download URL to a path under the external APK
 * folder.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.cache.CacheDBHelper;

import java.io.File;
import java.util.HashMap;

/**
 * @class CacheUtils
 * @description 图片与数据缓存
 */
public class CacheUtils {

	/**
	 * 获取图片Drawable资源
	 * @param mContext
	 * @param gameID
	 * @param imageUrl
	 * @return
	 */
	public static Drawable getDrawable(Context mContext, String gameID, String imageUrl) {
		if(StringUtils.isBlank(imageUrl)) return null;
		// Integer.parseInt throws NumberFormatException for a non-numeric gameID; an ID of zero or
		// below yields null.
		if(!(Integer.parseInt(gameID) > 0)) return null;
		// The file name here comes from the encoded URL, while getOriginalDrawable passes the URL
		// as given, so the two find the same file only when encoding leaves the URL unchanged.
		imageUrl = StringUtils.encodeUrl(imageUrl);
		Drawable logo = null;
		String fileName = encodeFileName(gameID, imageUrl);
		String localPath = FileUtils.getFolderPath(mContext, AppConfig.CACHE_PATH_IMAGE);
		File file = new File(localPath, fileName);
		if(file != null && file.exists() && file.length() > 0) {
			Bitmap bitmap = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode reads only the dimensions into opts and returns no pixels, so the
			// real decode can pick a sample size first.
			opts.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			opts.inJustDecodeBounds = false;
			float H = 200f;
			// Aims for about 200 px of height: a 650 px image gives be = 3, and one under 200 px
			// gives 0, which is raised to 1 (no scaling).
			int be = (int)(opts.outHeight / H);
			if (be <= 0) be = 1;
			opts.inSampleSize = be;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			if(bitmap != null) {
				logo = new BitmapDrawable(bitmap);
			} else logo = null;
			bitmap = null;
		}
		return logo;
	}
	
	/**
	 * 获取原始图片Drawable资源
	 * @param gameID
	 * @param imageUrl
	 * @return
	 */
	public static Drawable getOriginalDrawable(Context mContext, String gameID, String imageUrl) {
		Drawable logo = null;
		String fileName = encodeFileName(gameID, imageUrl);
		String localPath = FileUtils.getFolderPath(mContext, AppConfig.CACHE_PATH_IMAGE);
		File file = new File(localPath, fileName);
		if(file != null && file.exists() && file.length() > 0) {
			Bitmap bitmap = null;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			logo = new BitmapDrawable(bitmap);
			bitmap = null;
		}
		return logo;
	}
	
	/**
	 * 下载游戏本地路径
	 * @param downloadUrl
	 */
	public static String getGameLocalPath(String downloadUrl) {
		StringBuffer fullPath = new StringBuffer();
		if(!StringUtils.isBlank(downloadUrl)) {
			if(downloadUrl.contains("?")) { /* 去掉'?'后面参数 */
				downloadUrl = downloadUrl.substring(0, downloadUrl.lastIndexOf('?'));
			}
			/* path+filename+/ */
			fullPath.append(Environment.getExternalStorageDirectory()).append(File.separator)
					.append(AppConfig.CACHE_PATH_APK).append(File.separator)
					.append(downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1)).append(File.separator);
		}
		return fullPath.toString();
	}

	/**
	 * @method getAbsolutePath
	 * @description
	 * @param originUrl
	 * @return 本地存储文件绝对路径
	 */
	public static String getAbsolutePath(Context mContext, String gameID, String originUrl) {
		// Returns null when SDCardUtils reports external storage as not mounted.
		if (!SDCardUtils.isMounted()) return null;
		String name = encodeFileName(gameID, originUrl);
		String localPath = FileUtils.getFolderPath(mContext, AppConfig.CACHE_PATH_IMAGE);
		return new StringBuilder(String.valueOf(localPath)).append(name).toString();
	}

	/**
	 * @method encodeFileName
	 * @description
	 * @param originUrl
	 * @return 编码后的文件名
	 */
	public static String encodeFileName(String gameID, String originUrl) {
		if(StringUtils.isBlank(originUrl)) {
			// With no URL the name is just the ID and an underscore; a null gameID gives "null_".
			return new StringBuilder(String.valueOf(gameID)).append("_").toString();
		}
		String temp = originUrl.substring(originUrl.lastIndexOf('/') + 1, originUrl.length());
		String gameIDStr = gameID + "_";
		return new StringBuilder(gameIDStr).append(encodeFileName(temp)).toString();
	}

	/**
	 * @method encodeFileName
	 * @description
	 * @param originUrl
	 * @return
	 */
	public static String encodeFileName(String originUrl) {
		// getBytes() uses the platform default charset, so the same URL encodes the same way only
		// under the same charset.
		return Base64.encode(originUrl.getBytes(), 0, originUrl.getBytes().length);
	}

	/**
	 * @method encodeFileName
	 * @description
	 * @param params
	 * @return
	 */
	public static String encodeFileName(Bundle params) {
		String param = CommonUtils.encodeUrl(params);
		return encodeFileName(param);
	}

	/**
	 * 缓存数据
	 * @param context
	 * @param params
	 */
	public static boolean saveCache(Context context, Bundle params) {
		CacheDBHelper cbdb = CacheDBHelper.getInstance(context);
		// The key must match the one getCache builds, so both derive it from the Bundle through
		// CommonUtils.encodeUrl.
		String key = CommonUtils.encodeUrl(params);
		HashMap<String, String> resMap = CommonUtils.requestUrl(context, ChannelUtils.getChannelID(context), params);
		String status = MapUtils.getString(resMap, "errorCode");
		// Any non-blank errorCode counts as failure, and nothing is written.
		if(!StringUtils.isBlank(status)) return false;
		String value = MapUtils.getString(resMap, "response");
		// Blank bodies and bodies starting with an HTML doctype are never stored.
		if(!StringUtils.isBlank(value) && !value.startsWith("<!DOCTYPE html")) {
			cbdb.add("get", "", key, value);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 获取缓存
	 * @param context
	 * @param params
	 * @return
	 */
	public static String getCache(Context context, Bundle params) {
		CacheDBHelper cbdb = CacheDBHelper.getInstance(context);
		String key = CommonUtils.encodeUrl(params);
		return cbdb.getBody("get", "", key);
	}

}
