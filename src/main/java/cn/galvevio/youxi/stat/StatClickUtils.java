/*
 * Supports the statistics agent. It writes a device description line, deflate-compresses a log
 * file into a sibling ".gz" file, and posts those bytes, DES-encoded when asked. Both files are
 * deleted only when the server's JSON reply has success true. It also builds the upload URLs and a
 * timestamp string. The boolean from post is what StatClickAgent uses to decide whether to log the
 * event again.
 */
package cn.galvevio.youxi.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.util.BaseHttpPost;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.DesUtils;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StreamUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

public class StatClickUtils {
	private static final String TAG = "StatClickUtils";

	/**
	 * The existence test is made on the log directory from getLogPath. The given file is then
	 * read, and the method returns early if its text contains "device" anywhere.
	 */
	public static void addDeviceLog(Context context, String filePath,String fileName){
		//如果文件中已经存在当前设备的日志，就不用再记录了
		String logUrl = StatClickAgent.getLogPath(context);
		File file = new File(logUrl);
		if(file!=null && file.exists()){
			String logs = FileUtils.readString(context,filePath, fileName);
			if(logs.contains("device")){
				return;
			}
		}

		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
		// The insertion order fixes the line layout:
		// device|imei|phoneNumber|manufacturer|model|version|versionCode|versionName|channel|package|time.
		paramMap.put("type","device");
		paramMap.put("imei",PhoneUtils.getIMEI(context));
		paramMap.put("phoneNumber",PhoneUtils.getMobileNumber(context));
		paramMap.put("manufacturer",Build.MANUFACTURER);
		paramMap.put("model",Build.MODEL);
		paramMap.put("version",Build.VERSION.RELEASE);
		PackageInfo packageInfo = PhoneUtils.getPackageInfo(context);
		paramMap.put("versionCode",String.valueOf(packageInfo.versionCode));
		paramMap.put("versionName",packageInfo.versionName);
		paramMap.put("channel",ChannelUtils.getChannelID(context));
		paramMap.put("package",context.getPackageName());
		paramMap.put("currentTime",getCurrentTime());
		StatClickAgent.onEvent(context, paramMap,filePath,fileName);
	}
	/**
	 * Returns null when the file is missing or I/O fails. post treats null as a reason to stop,
	 * which leaves the log file for a later upload.
	 */
	public static byte[] getGzipBytes(Context context, String filePath,String fileName){
		byte[] bytes = null;
		String gzipUrl = getGzipPath(filePath, fileName);
		BufferedReader in = null;
		BufferedWriter out = null;
		InputStream zipIn = null;
		try {
			File file0 = new File(filePath,fileName);
			if(file0==null || !file0.exists()) return null;
			in = new BufferedReader(new InputStreamReader(
					new FileInputStream(filePath+fileName), "UTF-8"));
			// 字符经编码器写出，代理对的两半合成一个字符编码
			out = new BufferedWriter(new OutputStreamWriter(
					new DeflaterOutputStream(new FileOutputStream(gzipUrl)), "UTF-8"));
			int c;
			// Copies one char at a time, re-encoding it as UTF-8 into the DeflaterOutputStream,
			// which writes zlib-wrapped deflate data.
			while ((c = in.read()) != -1) {
				out.write(c);
			}
			// out must be closed before the compressed file is read, because closing finishes the
			// deflater and flushes its last block.
			StreamUtils.close(in);
			StreamUtils.close(out);
			
			File file = new File(gzipUrl);
			zipIn = new FileInputStream(file);
			bytes = StreamUtils.toByte(zipIn);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			//如果设备不支持,即返回时,返回bytes为null,log文件不会被删除,以期下次继续上传
			bytes = null;
		} catch (IOException e) {
			e.printStackTrace();
			bytes = null;
		}finally{
			StreamUtils.close(in);
			StreamUtils.close(out);
			StreamUtils.close(zipIn);
		}
		
		return bytes;
	}
	
	/**
	 * 返回值为boolean类型，true表示上传成功，false表示上传失败。
	 * 调用端需要的是这样一个值，用于判断上传的log文件能不能再次写入log文件，会使用到。
	 * log上传时只能传一次，如果失败不需要继续上传
	 */
	public static boolean post(Context context, String url,String filePath,String fileName,int encrypt){
		boolean result = false;
		byte[] bytes = getGzipBytes(context, filePath, fileName);
		//当文件被压缩后,如果bytes=null,则不能继续执行上传
		if(bytes==null) return false;
		String response = "";
		// Any encrypt value other than 0 takes the DES path. getLogUrl puts the same number into
		// the query string.
		if(encrypt==0){
			response = BaseHttpPost.post(url, bytes);
		}else{
			byte[] encodeBytes = null;
			try {
				encodeBytes = DesUtils.encode("YOUR_DES_KEY", bytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			response = BaseHttpPost.post(url, encodeBytes);		
		}
		
		// A blank reply or success false returns false and keeps both files.
		if(!StringUtils.isBlank(response)){
			JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
			boolean success = JSONUtils.getBoolean(jsonObj, "success");
			if(success){
				// The raw log and its compressed copy are removed only after a confirmed success.
				FileUtils.deleteFiles(filePath+fileName);
				FileUtils.deleteFiles(getGzipPath(filePath, fileName));
				result = true;
				Log.i(TAG, response+",error log upload success.");
			}else{
				Log.e(TAG, response);
			}
		}
		return result;
	}
	
	/**
	 * For example, "dir/" and "register" give "dir/register.gz".
	 */
	public static String getGzipPath(String filePath,String fileName){
		StringBuffer sb = new StringBuffer();
		sb.append(filePath).append(fileName).append(".gz");
		return sb.toString();
	}
	
	/**
	 * The query carries the command from AppConfig.Log, the encrypt flag and the IMEI as dev.
	 */
	public static String getLogUrl(Context context, int encrypt) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://game.example/appsvc/appsvc.php").append("?cmd="+AppConfig.Log)
				.append("&encrypt=").append(encrypt).append("&dev=").append(PhoneUtils.getIMEI(context));
		return sb.toString();
	}

	/**
	 * Unlike getLogUrl, this URL carries no device parameter.
	 */
	public static String getErrorUrl(int encrypt) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://game.example/appsvc/appsvc.php").append("?cmd=elog&encrypt=").append(encrypt);
		return sb.toString();
	}
	
	public static String getCurrentTime() {
		Date d = Calendar.getInstance().getTime();
		// A new formatter is built on each call, because SimpleDateFormat is not thread-safe and
		// the hook threads may call this at the same time. It uses a 24-hour clock in the default
		// time zone.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentTime = sf.format(d);
		return currentTime;
	}
	
}
