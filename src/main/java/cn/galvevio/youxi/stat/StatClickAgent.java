/*
 * Records statistics events as '|'-joined lines appended to files in the app's private files
 * directory, and uploads them. Each lifecycle hook checks for a network, writes a device line and
 * the event into a per-event file, and posts that file through StatClickUtils.post. If the post
 * fails, the event is written again with a fresh timestamp into the shared LOG_NAME file.
 * onRegister runs on the caller's thread, and the other hooks each start their own thread. onError
 * writes the event fields and then the extra info text into the ERROR_NAME file.
 */
package cn.galvevio.youxi.stat;

import android.content.Context;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.Base64;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.StringUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatClickAgent {
	/**
	 * Both names are computed once at class load from fixed words through encodeFileName.
	 */
	public static final String LOG_NAME = encodeFileName("log");
	public static final String ERROR_NAME = encodeFileName("error");
	
	public static String encodeFileName(String name){
		return Base64.encode(name.getBytes(), 0, name.length());
	}

	/**
	 * The info text is appended raw after the field line, with no line break added here.
	 */
	public static void onError(Context context, LinkedHashMap<String, String> paramMap,String info) {
		onEvent(context, paramMap, getLogPath(context), ERROR_NAME);
		FileUtils.appendFile(info, getLogPath(context), ERROR_NAME);
	}

	public static void onEvent(Context context, LinkedHashMap<String, String> paramMap) {
		onEvent(context, paramMap, getLogPath(context), LOG_NAME);
	}

	/**
	 * The method is synchronized on the class, so hook threads calling through this overload
	 * append one at a time. The direct appendFile in onError and calls to EventRunnable do not
	 * take this lock.
	 */
	public synchronized static void onEvent(final Context context,
			final LinkedHashMap<String, String> paramMap, final String filePath,
			final String fileName) {
		EventRunnable(paramMap, filePath, fileName);
	}

	/**
	 * Only the values are written, in the map's insertion order, and the keys are dropped. For
	 * example, {type=enter, currentTime=T, uid=U} becomes "enter|T|U\r\n". A null value is written
	 * as "null".
	 */
	public static void EventRunnable(LinkedHashMap<String, String> paramMap,
			final String filePath, final String fileName) {

		StringBuffer sb = new StringBuffer();
		Iterator<Map.Entry<String, String>> iter = paramMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String value = entry.getValue();
			sb.append(value).append("|");
		}
		// The loop leaves a '|' after the last value, and trimTail with '|' is applied before CRLF
		// ends the line.
		StringUtils.trimTail(sb, '|');
		sb.append("\r\n");

		FileUtils.appendFile(sb.toString(), filePath, fileName);
	}

	public static void onRegister(final Context context) {
		// Offline calls record nothing at all, not even locally.
		if(!NetWorkHelper.isNetAvailable(context)) return;
		final String logPath = StatClickAgent.getLogPath(context);
		final String tempName = "register";
		// The device line is written first, so it comes before the event in the per-event file.
		StatClickUtils.addDeviceLog(context, logPath, tempName);
			LinkedHashMap<String, String> enterMap = new LinkedHashMap<String, String>();
			enterMap.put("type","enter");
			enterMap.put("currentTime",DateUtils.getCurrentTime());
			enterMap.put("uid",Wyx.getInstance(context).getLoginUID(context));
			StatClickAgent.onEvent(context, enterMap, logPath, tempName);
		// post deletes the per-event file and its .gz only on success. On failure both files stay,
		// and a new entry goes to LOG_NAME as well.
		boolean ret = StatClickUtils.post(context,StatClickUtils.getLogUrl(context,1),logPath,tempName,1);
		if(!ret){
			// 如果log上传不成功,把数据再次重新记入log文件
			LinkedHashMap<String, String> itemMap = new LinkedHashMap<String, String>();
			itemMap.put("type","enter");
			itemMap.put("currentTime",DateUtils.getCurrentTime());
			itemMap.put("uid",Wyx.getInstance(context).getLoginUID(context));
			StatClickAgent.onEvent(context, itemMap);
		}
	}
	
	/**
	 * Same flow as onRegister, but it runs on a new thread.
	 */
	public static void onLoginTry(final Context context) {
		if(!NetWorkHelper.isNetAvailable(context)) return;
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String logPath = StatClickAgent.getLogPath(context);
				final String tempName = "logintry";
				StatClickUtils.addDeviceLog(context, logPath, tempName);
					LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
					paramMap.put("type","logintry");
					paramMap.put("currentTime",StatClickUtils.getCurrentTime());
					paramMap.put("uid",Wyx.getInstance(context).getLoginUID(context));
					StatClickAgent.onEvent(context, paramMap, logPath, tempName);
				boolean ret = StatClickUtils.post(context,StatClickUtils.getLogUrl(context,1),logPath,tempName,1);
				if(!ret){
					// 如果log上传不成功,把数据再次重新记入log文件
					LinkedHashMap<String, String> itemMap = new LinkedHashMap<String, String>();
					itemMap.put("type","logintry");
					itemMap.put("currentTime",DateUtils.getCurrentTime());
					itemMap.put("uid",Wyx.getInstance(context).getLoginUID(context));
					StatClickAgent.onEvent(context, itemMap);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Same flow as onLoginTry, with its own file name and type.
	 */
	public static void onLoginSuccess(final Context context) {
		if(!NetWorkHelper.isNetAvailable(context)) return;
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String logPath = StatClickAgent.getLogPath(context);
				final String tempName = "loginsuccess";
				StatClickUtils.addDeviceLog(context, logPath, tempName);
					LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
					paramMap.put("type","loginsuccess");
					paramMap.put("currentTime",StatClickUtils.getCurrentTime());
					paramMap.put("uid",Wyx.getInstance(context).getLoginUID(context));
					StatClickAgent.onEvent(context, paramMap, logPath, tempName);
				boolean ret = StatClickUtils.post(context,StatClickUtils.getLogUrl(context,1),logPath,tempName,1);
				if(!ret){
					// 如果log上传不成功,把数据再次重新记入log文件
					LinkedHashMap<String, String> itemMap = new LinkedHashMap<String, String>();
					itemMap.put("type","loginsuccess");
					itemMap.put("currentTime",DateUtils.getCurrentTime());
					itemMap.put("uid",Wyx.getInstance(context).getLoginUID(context));
					StatClickAgent.onEvent(context, itemMap);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Same flow as onLoginTry, with its own file name and type.
	 */
	public static void onInstallHall(final Context context) {
		if(!NetWorkHelper.isNetAvailable(context)) return;
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String logPath = StatClickAgent.getLogPath(context);
				final String tempName = "oninstallhall";
				StatClickUtils.addDeviceLog(context, logPath, tempName);
					LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
					paramMap.put("type","oninstallhall");
					paramMap.put("currentTime",StatClickUtils.getCurrentTime());
					paramMap.put("uid",Wyx.getInstance(context).getLoginUID(context));
					StatClickAgent.onEvent(context, paramMap, logPath, tempName);
				boolean ret = StatClickUtils.post(context,StatClickUtils.getLogUrl(context,1),logPath,tempName,1);
				if(!ret){
					// 如果log上传不成功,把数据再次重新记入log文件
					LinkedHashMap<String, String> itemMap = new LinkedHashMap<String, String>();
					itemMap.put("type","oninstallhall");
					itemMap.put("currentTime",DateUtils.getCurrentTime());
					itemMap.put("uid",Wyx.getInstance(context).getLoginUID(context));
					StatClickAgent.onEvent(context, itemMap);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * tempName doubles as the type value, and packageName is added as a fourth field in both the
	 * uploaded and the fallback entries.
	 */
	public static void onStartGame(final Context context) {
		if(!NetWorkHelper.isNetAvailable(context)) return;
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String logPath = StatClickAgent.getLogPath(context);
				final String tempName = "onstartgame";
				StatClickUtils.addDeviceLog(context, logPath, tempName);
					LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
					paramMap.put("type",tempName);
					paramMap.put("currentTime",StatClickUtils.getCurrentTime());
					paramMap.put("uid",Wyx.getInstance(context).getLoginUID(context));
					paramMap.put("packageName",context.getPackageName());
					StatClickAgent.onEvent(context, paramMap, logPath, tempName);
				boolean ret = StatClickUtils.post(context,StatClickUtils.getLogUrl(context,1),logPath,tempName,1);
				if(!ret){
					// 如果log上传不成功,把数据再次重新记入log文件
					LinkedHashMap<String, String> itemMap = new LinkedHashMap<String, String>();
					itemMap.put("type",tempName);
					itemMap.put("currentTime",DateUtils.getCurrentTime());
					itemMap.put("uid",Wyx.getInstance(context).getLoginUID(context));
					itemMap.put("packageName",context.getPackageName());
					StatClickAgent.onEvent(context, itemMap);
				}
			}
		});
		thread.start();
	}

	/**
	 * Ends with a separator, so callers join it to a file name by plain concatenation, as in
	 * filePath+fileName.
	 */
	public static String getLogPath(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(context.getFilesDir()).append(File.separator);
		return sb.toString();
	}

}
