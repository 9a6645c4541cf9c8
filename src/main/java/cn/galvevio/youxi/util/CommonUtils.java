/*
 * Looks up resources by name in the running package and tells the hall app apart from SDK, plugin
 * and stand-alone modes. It also holds small helpers for hall server requests, game list display
 * and launching games. Each resource getter goes through getIdentifier with the current package
 * name, so a name absent from that package yields 0. encodeUrl builds sorted query strings.
 * requestUrl sends GET requests to SERVER_URL with a channel code. The display helpers turn raw
 * server strings into size text and star counts.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.exception.WyxException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * 按名字查找资源（getIdentifier），以及大厅通用的请求、游戏启动等方法
 */
public class CommonUtils {
	/** 游戏大厅自身的包名，其他包名下运行时为SDK模式 */
	public static final String HALL_PACKAGE = "cn.galvevio.youxi";
	/** 大厅接口地址 */
	public static final String SERVER_URL = "http://game.example/appsvc/appsvc.php";
	/** 合作单机游戏包名中的标记 */
	private static final String SINA_GAME_MARK = "_sina";

	private static int getIdentifier(Context context, String name, String type) {
		// Resolves against context.getPackageName(), so in SDK mode the resources must exist in
		// the host game's package.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayout(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getDrawable(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getStringID(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getDimen(Context context, String name) {
		return getIdentifier(context, name, "dimen");
	}

	public static int getStyle(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	public static int getAnim(Context context, String name) {
		return getIdentifier(context, name, "anim");
	}

	public static String getString(Context context, String name) {
		int id = getStringID(context, name);
		// A missing name yields an empty string rather than an exception.
		return id == 0 ? "" : context.getString(id);
	}

	public static String getString(Context context, String name, Object... args) {
		// With an unknown name the format string is empty, so the result is empty whatever args
		// are given.
		return String.format(getString(context, name), args);
	}

	/**
	 * 颜色值（不是资源id）
	 */
	public static int getColor(Context context, String name) {
		// An unknown name resolves to id 0, which getColor rejects with
		// Resources.NotFoundException.
		return context.getResources().getColor(getIdentifier(context, name, "color"));
	}

	public static boolean isSDKMode(Context context) {
		// Any package other than HALL_PACKAGE counts as SDK mode.
		return !HALL_PACKAGE.equals(context.getPackageName());
	}

	/**
	 * 插件模式：大厅代码由宿主程序加载，应用对象不是大厅自己的BaseApplication
	 */
	public static boolean isPluginMode(Context context) {
		return !(context.getApplicationContext() instanceof BaseApplication);
	}

	/**
	 * 单机版：SDK所在游戏是合作单机游戏
	 */
	public static boolean isStandAlone(Context context) {
		return isSinaGame(context.getPackageName());
	}

	public static boolean isSinaGame(String packageName) {
		// A plain substring check, so the mark may appear anywhere in the name; a null name never
		// matches.
		return packageName != null && packageName.contains(SINA_GAME_MARK);
	}

	public static String getAppName(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		return info.loadLabel(context.getPackageManager()).toString();
	}

	public static Drawable getAppIcon(Context context) {
		return context.getApplicationInfo().loadIcon(context.getPackageManager());
	}

	/**
	 * 请求参数按key排序后编码，作为缓存的key
	 */
	public static String encodeUrl(Bundle params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			// Sorting the keys makes equal parameter sets give the same string whatever order they
			// were added in, which a cache key needs. Example: {b=2, a="x y"} gives a=x+y&b=2.
			for (String key : new TreeSet<String>(params.keySet())) {
				Object value = params.get(key);
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Null values are encoded as an empty value, so the key still appears.
				sb.append(StringUtils.encodeUrl(key)).append('=')
						.append(StringUtils.encodeUrl(value == null ? "" : value.toString()));
			}
		}
		return sb.toString();
	}

	public static String encodeFileName(String url) {
		// Null is treated as the empty string; the url's bytes in the default charset go to
		// Base64.encode.
		byte[] bytes = (url == null ? "" : url).getBytes();
		return Base64.encode(bytes, 0, bytes.length);
	}

	/**
	 * 请求大厅接口，结果放在"response"，出错时"errorCode"不为空
	 */
	public static HashMap<String, String> requestUrl(Context context, String channelId, Bundle params) {
		// Works on a copy, so adding fcode does not change the caller's bundle.
		Bundle bundle = new Bundle(params);
		// A caller-supplied fcode takes priority over the channel id.
		if (!bundle.containsKey("fcode")) {
			bundle.putString("fcode", channelId);
		}
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			result.put("response", WyxUtil.openUrl(SERVER_URL, "GET", bundle));
		} catch (IOException e) {
			Log.e("CommonUtils", "requestUrl " + e);
			result.put("errorCode", WyxException.CONNECTED_ERROR);
		}
		return result;
	}

	public static HashMap<String, String> requestUrl(Context context, Bundle params) {
		return requestUrl(context, ChannelUtils.getChannelID(context), params);
	}

	/**
	 * 页游（kind为1）不显示大小，其他按字节数显示为M
	 */
	public static String getGameSizeText(String kind, String size) {
		if ("1".equals(kind)) {
			return "网页游戏";
		}
		try {
			// Example: "1572864" bytes is 1.5, shown as "1.50M". A null or non-numeric size falls
			// into the catch and gives an empty string.
			double mb = Long.parseLong(size.trim()) / 1024.0 / 1024.0;
			return new DecimalFormat("0.00").format(mb) + "M";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 10分制评分换算成0到5颗星
	 */
	public static int getGameRank(String score) {
		try {
			// Example: "7.4" gives 3.7, which rounds to 4 stars, and "9.8" gives 5. The result is
			// clamped to 0..5, and a null or unparsable score gives 0.
			int rank = Math.round(Float.parseFloat(score) / 2);
			return Math.max(0, Math.min(5, rank));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 页游地址加上登录用户和渠道
	 */
	public static String getWebGameUrl(Context context, String url) {
		Wyx wyx = Wyx.getInstance(context);
		StringBuilder sb = new StringBuilder(url == null ? "" : url);
		sb.append(sb.indexOf("?") >= 0 ? '&' : '?');
		sb.append("uid=").append(StringUtils.encodeUrl(wyx.getLoginUID(context)));
		sb.append("&token=").append(StringUtils.encodeUrl(wyx.getToken()));
		sb.append("&fcode=").append(StringUtils.encodeUrl(ChannelUtils.getChannelID(context)));
		return sb.toString();
	}

	public static void setGameDescription(TextView view, String text) {
		view.setText(Html.fromHtml(text == null ? "" : text));
	}

	/**
	 * 启动已安装的游戏
	 */
	public static void openGame(Context context, String aid, String packageName) {
		PackageManager pm = context.getPackageManager();
		// A null package name, or a package that is not installed or has no launcher entry, ends
		// in the toast.
		Intent intent = packageName == null ? null : pm.getLaunchIntentForPackage(packageName);
		if (intent == null) {
			Toast.makeText(context, getString(context, "gamehall_no_application"), Toast.LENGTH_SHORT).show();
			return;
		}
		// NEW_TASK lets a non-Activity context start the game's activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 打开系统的网络设置
	 */
	public static void openSetting(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
