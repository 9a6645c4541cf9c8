/*
 * Downloads an installer package to a fixed file on external storage and reports progress by
 * broadcasting an intent. Its "rate" extra is a percentage, or -1 on failure. init must run first
 * to set the activity and URL. start then runs a probe request on a new thread; it records the
 * ETag and content length, pre-sizes the file, and posts a message to its own looper that launches
 * a DownloadThread. The DownloadThread fetches the remaining byte range, writes it at the matching
 * file offset, and on success broadcasts 100 and opens the file. All threads share progress and
 * cancel state through the single instance.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.util.HttpClientUtils;
import cn.galvevio.youxi.util.StreamUtils;
import cn.galvevio.youxi.util.VerUpdateUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

	// 广播对象
	private static final String BROADCAST = "android.intent.action.GAMEHALL_UPDATE";
	// 传入的Context对象
	private Activity mInstance = null;
	// 下载地址
	private String downloadUrl = "";
	// 用于验证文件是否发生变化
	private String eTag = "";
	// 用于区分标记最后的请求范围
	private int startPos = 0;
	/**
	 * endPos is the inclusive last byte, fileSize - 1, so the Range header
	 * bytes=(startPos+compeleteSize)-endPos covers the rest of the file.
	 */
	private int endPos = 0;
	// 完成情况
	private int compeleteSize = 0;
	// 文件大小
	private int fileSize = 0;

	// 文件临时存放目录
	private static final String TEMP_FOLDER = Environment.getExternalStorageDirectory() + File.separator + AppConfig.CACHE_PATH_ROOT;
	// 文件临时存放文件
	private static final String TEMP_FILE = Environment.getExternalStorageDirectory()
			+ File.separator + AppConfig.CACHE_PATH_ROOT + File.separator + "gamehall.apk";

	public final static int STATUS_INIT = 200;
	public final static int STATUS_CANCEL = 201;
	/**
	 * Static and volatile so the DownloadThread loop sees a cancel made from another thread; init
	 * sets it back to STATUS_INIT.
	 */
	private static volatile int state = STATUS_INIT;

	// 单例实例
	private static Downloader downloader = null;
	 // tag
	 private static final String TAG = "Downloader";

	// 获取实例
	public static Downloader getInstance() {
		// Double-checked creation; every caller then shares this one instance and its progress
		// fields.
		if (downloader == null) {
			synchronized (Downloader.class) {
				if (downloader == null) {
					downloader = new Downloader();
				}
			}
		}
		return downloader;
	}

	// 构造函数
	private Downloader() {
	}

	// 初始化
	public void init(Activity instance, String downloadUrl) {
		this.mInstance = instance;
		this.downloadUrl = downloadUrl;
		// Clears the cancel flag only; the size and progress fields are overwritten later by the
		// probe in start.
		state = STATUS_INIT;
	}

	// 定制化取消操作
	public void cancel() {
		// The running loop checks this after each buffer is written and stops without a success or
		// failure broadcast, leaving the partial file in place.
		state = STATUS_CANCEL;
		downloadUrl = "";
		eTag = "";
		startPos = 0;
		endPos = 0;
		compeleteSize = 0;
		fileSize = 0;
	}

	// 开始下载
	public void start() {
		new Thread() {

			@Override
			public void run() {
				// A Looper is needed here because the Handler below binds to the current thread's
				// looper; handleMessage quits it after the single message so this thread can end.
				Looper.prepare(); 
				                                                                       
				Handler handler = new Handler() {  
				    public void handleMessage(Message msg) {
				    	if(msg.what == 1)
				    		new DownloadThread().start();                                                           
				    	getLooper().quit();
				    }  
				};  
				try {
					URL url = new URL(downloadUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(20000);
					connection.setRequestMethod("GET");
					// Identity encoding keeps the body uncompressed, so the content length matches
					// the number of bytes written to the file.
					connection.setRequestProperty("Accept-Encoding", "identity");
					connection.connect();
					eTag = HttpClientUtils.getETag(connection);
					fileSize = connection.getContentLength();
					// Example: a length of 1000 gives endPos 999, so the first range request is
					// bytes=0-999.
					endPos = fileSize - 1;
					startPos = 0;
					compeleteSize = 0;
					// 创建目录
					File folder = new File(TEMP_FOLDER);
					if(!folder.exists()) {
						folder.mkdir();
					}
					File file = new File(TEMP_FILE);
					if(!file.exists()) {
						file.createNewFile();
					}
					RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");  
					// Sizing the file up front lets DownloadThread seek to any offset and write
					// there.
					randomFile.setLength(fileSize);  
					randomFile.close(); 
					connection.disconnect();
				} catch(Exception e) {
					e.printStackTrace();
					Log.e(TAG, "download file error:" + e.getStackTrace());
					// 发送广播
					Intent intent = new Intent();
					intent.putExtra("rate", -1);
					intent.setAction(BROADCAST);
					mInstance.sendBroadcast(intent);
				}
				// Sent even after a failed probe, so DownloadThread still starts after a -1
				// broadcast.
				handler.sendEmptyMessage(1);  
				Looper.loop();  
			}

		}.start();

	}

	private class DownloadThread extends Thread {

		@Override
		public void run() {
			// Nothing left to fetch, so it returns without any broadcast.
			if(compeleteSize == fileSize)
				return;
			URL url = null;
			HttpURLConnection connection = null;
			RandomAccessFile randomAccessFile = null;
			InputStream in = null;
			boolean downSucc = false;
			boolean isCanceled  = false;
			try {
				url = new URL(downloadUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(20000);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setRequestProperty("Range", "bytes=" + (startPos + compeleteSize) + "-" + endPos);
				// If-Range with the stored ETag asks for the partial range only while the file on
				// the server is unchanged.
				connection.setRequestProperty("If-Range", eTag);
				randomAccessFile = new RandomAccessFile(TEMP_FILE, "rwd");
				randomAccessFile.seek(startPos + compeleteSize);
				in = connection.getInputStream();  
				byte[] buffer = new byte[4096];
				int length = -1;
				long oldTime = System.currentTimeMillis();  
				while((length = in.read(buffer)) != -1) {
					randomAccessFile.write(buffer, 0, length);
					compeleteSize += length;
					// The clamp keeps the percentage from exceeding 100 when more bytes arrive
					// than announced.
					if(compeleteSize > fileSize) compeleteSize = fileSize;
					// Example: 2048 of 4096 bytes gives round(0.5 * 100) = 50.
					int newRate = Math.round(compeleteSize/(float)fileSize*100);
					long newTime = System.currentTimeMillis();
					// Broadcasts at most about once a second, plus once when the last byte
					// arrives.
					if(newTime >= oldTime + 1000 || compeleteSize == fileSize) {
						oldTime = newTime;
						Log.i(TAG, "download file newRate:" + newRate);
						Intent intent = new Intent();
						intent.putExtra("rate", newRate);
						intent.setAction(BROADCAST);
						mInstance.sendBroadcast(intent);
					}
					if(state == Downloader.STATUS_CANCEL) {
						isCanceled = true;
						break;
					}
				}
				in.close();
				randomAccessFile.close();
				connection.disconnect();
				// Also reached after a cancel break; the finally block keeps that case silent
				// through isCanceled.
				downSucc = true;
			} catch(Exception e) {
				downSucc = false;
				e.printStackTrace();
				Log.e(TAG, "download file error:" + e.getStackTrace());
				StreamUtils.close(in);
				StreamUtils.close(randomAccessFile);
				if(connection != null) connection.disconnect();
			} finally {
				// A cancelled download reports nothing; otherwise exactly one of the two handlers
				// runs.
				if(!isCanceled) {
					if(downSucc) {
						dealSuccess();
					} else {
						dealFailture();
					}
				}
			}
		}

		// 处理下载成功
		private void dealSuccess() {
			// 发送广播
			Intent intent = new Intent();
			// Broadcasts 100 whatever the last progress rate was, then hands the file to
			// VerUpdateUtils.openFile.
			intent.putExtra("rate", 100);
			intent.setAction(BROADCAST);
			mInstance.sendBroadcast(intent);
			// 打开下载的安装包
			VerUpdateUtils.openFile(mInstance, new File(TEMP_FILE));
		}
		
		// 处理下载失败
		private void dealFailture() {
			// 发送广播
			Intent intent = new Intent();
			intent.putExtra("rate", -1);
			intent.setAction(BROADCAST);
			mInstance.sendBroadcast(intent);
		}

	}

}
