/*
 * Downloads an APK to one fixed file in two phases. start() runs a probe request on a thread with
 * its own Looper to read the ETag, Content-Type and length, and sizes TEMP_FILE to fit. Only when
 * Content-Type equals AppConfig.APK_CONTENT_TYPE does it fill DownloadInfo and start a
 * DownloadThread. That thread asks for the remaining byte range, writes it at the matching offset
 * and reports progress to the notification and the caller's Handler. It ends with a success
 * notification and VerUpdateUtils.openFile, or with an error notification. The eTag, contentType
 * and fileSize fields carry the probe's results into the handler that starts the download.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.GameHallMainActivity;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 文件下载
 */
public class Downloader {
	
	private static final String TAG = "Downloader";
	
	private Activity mInstance = null;
	
	private Context mContext = null;
	
	private Handler mHandler = null;
	
	private NotificationManager mNotificationMgr = null;
	
	private NotificationCompat.Builder mBuilder = null;
	
	private DownloadInfo info = null;
	
	/**
	 * Filled from the probe's response headers; stays empty when the header is absent.
	 */
	private String eTag = "";
	
	private String contentType = "";
	
	/**
	 * Set from getContentLength(), which is -1 when the server sends no length.
	 */
	private int fileSize = 0;
	
	// 文件路径固定
	public static final String TEMP_FILE = Environment
			.getExternalStorageDirectory() + File.separator + AppConfig.CACHE_PATH_APK + File.separator + "gamehall.apk";
	
	public Downloader(Activity instance, DownloadInfo down, Handler handler) {
		this.mHandler = handler;
		
		this.mInstance = instance;
		this.mContext = instance.getApplicationContext();
		
		this.info = down;
		this.mNotificationMgr = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap bitmap = BitmapUtils.getBitmap(mInstance, CommonUtils
				.getDrawable(mContext, "gamehall_ic_launcher"));

		mBuilder = new NotificationCompat.Builder(mContext);
		// The builder is kept and reused for every progress, success and error notification,
		// starting from "0%".
		mBuilder.setContentTitle(down.getGameTitle()).setContentText("0%")
				.setSmallIcon(
						CommonUtils.getDrawable(mContext,
								"gamehall_notification_logo"))
				.setLargeIcon(bitmap).getNotification();
	}
	
	/**
	 * @method getHttpResponseHeaderParams
	 * @description 获取Http请求下载缺失参数
	 * @param conn
	 */
	public void getHttpResponseHeaderParams(HttpURLConnection conn) {
		LinkedHashMap<String, String> headerMap = HttpClientUtils.getHttpResponseHeader(conn);
		for (Map.Entry<String, String> entry : headerMap.entrySet())  {
			// A null header key is turned into "" so the comparisons below cannot throw.
			String key = entry.getKey() != null ? entry.getKey() : "";
			String value = "";
			// ETag is matched case-sensitively and Content-Type case-insensitively; when an entry
			// repeats, the last one wins.
			if (key.equals("ETag")) {
				value = entry.getValue();
				eTag = value;
			} else if (key.equalsIgnoreCase("Content-Type")) {
				value = entry.getValue();
				contentType = value;
			}
		}
	}

	/**
	 * 文件下载
	 */
	public void start() {
		new Thread() {
			@Override
			public void run() {
				// Gives this thread a Looper so the no-argument Handler below binds to it, and so
				// the failure Toast can be shown from here.
				Looper.prepare();
                Handler finalHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            info.seteTag(eTag);
                            // HTTP ranges are inclusive, so a 1,048,576-byte file has endPos
                            // 1,048,575.
                            int endPos = fileSize - 1;
                            info.setEndPos(endPos);
                            info.setGameSize(fileSize);
                            new DownloadThread(info).start();
                            // 下载线程已开始，结束消息循环；失败时的提示框还要用它，不结束
                            getLooper().quit();
                        } else {
                            Toast.makeText(mContext, "新版本下载失败", Toast.LENGTH_SHORT).show(); // 提示用户
                        }
                    }
                };
				HttpURLConnection conn = null;
				RandomAccessFile itemfile = null;
				try {
					URL url = new URL(info.getGameUrl());
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(20 * 1000);
					conn.setRequestMethod("GET");
					// Asks for an uncompressed body so that Content-Length matches the bytes that
					// will be written.
					conn.setRequestProperty("Accept-Encoding", "identity");
					// 读取响应头中的ETag与Content-Type
					getHttpResponseHeaderParams(conn);
					fileSize = conn.getContentLength();
					// 初始化缓存文件
					File downLoadFile = new File(TEMP_FILE);
					// 文件不存在则创建
					if (!downLoadFile.exists()) {
						downLoadFile.createNewFile();
					}
					itemfile = new RandomAccessFile(
							downLoadFile, "rwd");
					// Pre-sizes the file to the full length so DownloadThread can seek to any
					// offset; with a length of -1, setLength throws and the catch runs.
					itemfile.setLength(fileSize);
					itemfile.close();
					conn.disconnect();
				} catch (Exception e) {
					// Errors are only logged; the Content-Type check below decides whether the
					// download goes ahead.
					e.printStackTrace();
					android.util.Log.e(TAG, new StringBuilder("download file error:")
							.append(android.util.Log.getStackTraceString(e)).toString());
					StreamUtils.close(itemfile);
					if (conn != null) conn.disconnect();
				}
				// 检查资源类型是否为安装包
				if (AppConfig.APK_CONTENT_TYPE.equals(contentType)) {
					finalHandler.sendEmptyMessage(1);
				} else {
					finalHandler.sendEmptyMessage(-1);
				}
				// Blocks until the handler calls quit(); the message sent just above waits in the
				// queue until the loop starts.
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Copies its values from DownloadInfo once, at construction; later changes to info do not
	 * reach a running thread.
	 */
	private class DownloadThread extends Thread {
		private int gameID;
		private int fileSize;//下载文件大小
		private String gameTitle;
		private String gameUrl;
		private String eTag;
		private int startPos;
        private int endPos;
        private int compeleteSize;
        
		// 文件下载线程构造
		public DownloadThread(DownloadInfo down) {
			this.gameID = down.getGameID();
			this.gameTitle = down.getGameTitle();
			this.gameUrl = down.getGameUrl();
			this.eTag = down.geteTag();
			this.startPos = down.getStartPos();
			this.endPos = down.getEndPos();
			this.compeleteSize = down.getCompeleteSize();
			this.fileSize = down.getGameSize();
		}

		@Override
		public void run() {
			// Nothing is fetched when the completed count already equals the size.
			if (compeleteSize == fileSize)
				return;
			Intent intent = new Intent(mContext, GameHallMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			HttpURLConnection conn = null;
			RandomAccessFile randomAccessFile = null;
			InputStream is = null;
			// Starts as true so that any exception reports failure; it is cleared only after the
			// stream is read to its end.
			boolean hasError = true;
			try {
				URL url = new URL(gameUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(20 * 1000);
				conn.setRequestMethod("GET");
				// 设置范围，格式为Range：bytes x-y
				int curPos = startPos + compeleteSize;
				conn.setRequestProperty("Range","bytes=" + curPos + "-" +endPos);
				// Under HTTP If-Range, the server sends the whole resource instead of the range
				// when the ETag no longer matches.
				conn.setRequestProperty("If-Range", eTag);
				randomAccessFile = new RandomAccessFile(TEMP_FILE, "rwd");
				randomAccessFile.seek(curPos);// 设置从什么位置进行写入
				is = conn.getInputStream();

				byte[] buf = new byte[4096];
				int len = -1;
				long time = System.currentTimeMillis();
				while (true) {
					if ((len = is.read(buf)) == -1) {
						break;
					}
					randomAccessFile.write(buf, 0, len);
					compeleteSize += len;
					// The cap keeps the percentage at 100 or below.
					if (compeleteSize > fileSize) {
						// 如果文件下载发生错误（Range范围超过最大文件大小），则强制设为全部下载完毕
						compeleteSize = fileSize; 
                    }
					// Float division avoids integer truncation: 524,288 of 1,048,576 gives 50.
					int currentRate = Math.round((compeleteSize * 1.0f / fileSize) * 100);
					long nowTime = System.currentTimeMillis();
					// Updates at most every 500 ms, but the final chunk is always reported.
					if (nowTime < time + 500 && compeleteSize != fileSize) {
						// 500ms更新一次视图
						continue;
					}
					time = nowTime;
					mBuilder.setContentText(new StringBuilder(String.valueOf(currentRate)).append("%").toString());
					mBuilder.setOngoing(true);
					// Uses gameID as the notification id, so each update replaces the same
					// notification.
					mNotificationMgr.notify(gameID, mBuilder.getNotification());
					Message msg = Message.obtain();
					// Both values are in whole KB by integer division; 1,048,576 bytes gives 1024.
					msg.arg1 = compeleteSize / 1024;// 当前进度
					msg.arg2 = fileSize / 1024;// 总进度
					msg.what = 0;

					mHandler.sendMessage(msg);
				}
				is.close();
				randomAccessFile.close();
				conn.disconnect();
				hasError = false;
			} catch (Exception e) {
				hasError = true;
				e.printStackTrace();
				android.util.Log.e(TAG, new StringBuilder("download file error:")
						.append(android.util.Log.getStackTraceString(e)).toString());
			} finally {
				StreamUtils.close(is);
				StreamUtils.close(randomAccessFile);
				if (conn != null) conn.disconnect();
				// Exactly one of the two outcome handlers runs, on this background thread.
				if (hasError) {
					dealFailture();
				} else {
					dealSuccess();
				}
			}
		}

		// 下载成功
		private void dealSuccess() {
			setSuccessNotification(gameID, gameTitle);

			// 下载完成
			File f = new File(TEMP_FILE);
			// Hands the finished TEMP_FILE to VerUpdateUtils.openFile together with the activity.
			VerUpdateUtils.openFile(mInstance, f);
		}

		// 下载失败
		private void dealFailture() {
			setErrorNotification(gameID);
		}
	}

	/**
	 * 处理成功状态的通知
	 * 
	 * @param gameID
	 * @param gameTitle
	 */
	private void setSuccessNotification(int gameID, String gameTitle) {
		// 处理下载完成状态
		Intent successIntent;// 安装程序
		successIntent = new Intent(Intent.ACTION_VIEW);
		successIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(TEMP_FILE);
		// The Android package-archive MIME type makes tapping the notification open the installer
		// for TEMP_FILE.
		successIntent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0,
				successIntent, 0));

		// After finishing, the notification can be swiped away and disappears once tapped.
		mBuilder.setOngoing(false);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentText("下载成功，点击安装");
		mNotificationMgr.notify(gameID, mBuilder.getNotification());
	}

	/**
	 * 处理错误的状态通知
	 * 
	 * @param gameID
	 */
	private void setErrorNotification(int gameID) {
		Intent intent = new Intent(mContext, GameHallMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0,
				intent, 0));
		mBuilder.setOngoing(false);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentText("下载失败");
		mNotificationMgr.notify(gameID, mBuilder.getNotification());
	}
}
