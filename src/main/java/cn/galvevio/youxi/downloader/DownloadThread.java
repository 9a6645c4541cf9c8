/*
 * Runs one download. It marks the row running, opens the URL with a Range header when resuming,
 * and checks the response code, content type and free space. It then appends to the local file,
 * writing progress at most every 200 ms. Every write is conditioned on ACTIVE, so a pause, delete
 * or forced install made elsewhere shows up as a failed write; stopped() then reads the row to
 * choose the broadcast. The finally block clears mHasActiveThread on every exit so DownloadInfo
 * can start the record again.
 */
package cn.galvevio.youxi.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;

import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载一条记录：HTTP下载到local_uri，进度写回下载表；暂停、删除或标为已安装时停下。
 * 结束时发DownLoadStateReceiver处理的android.intent.action.DOWNLOAD_*广播。
 */
class DownloadThread extends Thread {
	private static final String TAG = "DownloadThread";
	/** 下载中且没有被删除：每次写进度都带这个条件，没写进去说明被暂停、删除或标为已安装 */
	private static final String ACTIVE = "_id=? AND status IN (1,2) AND deleted=0";

	private Context mContext;
	private SystemFacade mSystemFacade;
	private DownloadInfo mInfo;
	private long mId;

	DownloadThread(Context context, SystemFacade systemFacade, DownloadInfo info) {
		super("Download " + info.mId);
		mContext = context;
		mSystemFacade = systemFacade;
		mInfo = info;
		mId = info.mId;
	}

	@Override
	public void run() {
		// Background priority keeps the transfer from competing with the UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			// local_uri is a file Uri, and its path is the target file.
			File file = new File(Uri.parse(mInfo.mLocalUri).getPath());
			// 文件里已有记下的current_bytes字节时接着下载，服务器不支持续传（回200）时从头开始
			long current = file.length() >= mInfo.mCurrentBytes ? mInfo.mCurrentBytes : 0;
			// If the row has already left pending or running, or was deleted, the thread exits
			// without broadcasting.
			if (!update(Downloads.STATUS_RUNNING, current)) {
				return;
			}
			conn = (HttpURLConnection) new URL(mInfo.mUri).openConnection();
			// Both timeouts are 20 seconds. A timeout arrives as an IOException and is handled by
			// the catch below.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (current > 0) {
				// For example, with 1,048,576 bytes already on disk the header is bytes=1048576-,
				// which asks for the rest of the file.
				conn.setRequestProperty("Range", "bytes=" + current + "-");
			}
			// A 200 means the whole file is coming, so counting restarts at 0. Any code other than
			// 200 or 206 fails the download with ERROR_UNKNOWN.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				current = 0;
			} else if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				Log.i(TAG, mInfo.mUri + " -> " + conn.getResponseCode());
				finish(Downloads.STATUS_FAILED, Downloads.ERROR_UNKNOWN, "android.intent.action.DOWNLOAD_FAIL");
				return;
			}
			// 未认证的网络（如需要网页登录的WiFi）返回的是网页，不是安装包
			if (String.valueOf(conn.getContentType()).startsWith("text/html")) {
				finish(Downloads.STATUS_PAUSED, 0, "android.intent.action.DOWNLOAD_PAUSE_DUETOUNCERTIFIEDNETWORK");
				return;
			}
			// For a 206 this is the remaining length. It is -1 when the server sends no length,
			// and then the space check below passes.
			long total = conn.getContentLength();
			file.getParentFile().mkdirs();
			// Free space is checked against the bytes still to come, not the whole file.
			if (new StatFs(file.getParent()).getAvailableBytes() < total) {
				finish(Downloads.STATUS_FAILED, Downloads.ERROR_INSUFFICIENT_SPACE, "android.intent.action.DOWNLOAD_FAIL");
				return;
			}
			ContentValues values = new ContentValues();
			// total_size is the full file length: resumed bytes plus the remaining body, e.g.
			// 1,048,576 + 3,145,728 = 4,194,304.
			values.put("total_size", current + total);
			values.put("current_bytes", current);
			if (!update(values)) {
				stopped();
				return;
			}
			InputStream in = conn.getInputStream();
			// Opened in append mode and then truncated to current. On a 200 this empties the file;
			// on a 206 it cuts anything past the resumed offset, so new bytes land right after it.
			out = new FileOutputStream(file, true);
			((FileOutputStream) out).getChannel().truncate(current);
			byte[] buffer = new byte[8192];
			long lastUpdate = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				current += n;
				long now = mSystemFacade.currentTimeMillis();
				// lastUpdate starts at 0, so the first chunk always writes progress. A failed
				// write means the row was paused, deleted or marked installed.
				if (now - lastUpdate >= 200) {
					lastUpdate = now;
					if (!update(Downloads.STATUS_RUNNING, current)) {
						stopped();
						return;
					}
				}
			}
			// Closed before the success write so the file is complete on disk by the time the row
			// says successful.
			out.close();
			values = new ContentValues();
			values.put("status", Downloads.STATUS_SUCCESSFUL);
			values.put("current_bytes", current);
			// total_size becomes the number of bytes actually received, replacing the header-based
			// figure.
			values.put("total_size", current);
			if (!update(values)) {
				stopped();
				return;
			}
			Intent intent = new Intent("android.intent.action.DOWNLOAD_COMPLETE");
			// This broadcast carries the id under extra_download_id as well as under the
			// downloadid that send adds.
			intent.putExtra("extra_download_id", mId);
			send(intent);
		} catch (IOException e) {
			Log.i(TAG, mInfo.mUri + " " + e);
			// 断网时暂停，联网后可继续；其他错误为下载失败
			if (!NetWorkHelper.isNetAvailable(mContext)) {
				finish(Downloads.STATUS_PAUSED, 0, "android.intent.action.DOWNLOAD_PAUSE");
			} else {
				finish(Downloads.STATUS_FAILED, Downloads.ERROR_UNKNOWN, "android.intent.action.DOWNLOAD_FAIL");
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
			// Cleared on every exit path, including the early returns, so startIfReady can launch
			// this record again later.
			mInfo.mHasActiveThread = false;
		}
	}

	private boolean update(int status, long current) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("current_bytes", current);
		return update(values);
	}

	/**
	 * True only when the row still matches ACTIVE: this id, status 1 or 2, and deleted 0.
	 */
	private boolean update(ContentValues values) {
		return mContext.getContentResolver().update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values, ACTIVE,
				new String[] { String.valueOf(mId) }) > 0;
	}

	/**
	 * 以status结束这次下载，记录还在下载中时发出action广播
	 */
	private void finish(int status, long reason, String action) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("reason", reason);
		// The action is broadcast only if the row was still active. Otherwise stopped() reports
		// the state that was set elsewhere.
		if (update(values)) {
			send(new Intent(action));
		} else {
			stopped();
		}
	}

	/**
	 * 记录已不在下载中：用户暂停时通知继续排队的下载；下载中被标为已安装时删除文件和记录
	 */
	private void stopped() {
		Cursor c = mContext.getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, new String[] { "status" },
				"_id=? AND deleted=0", new String[] { String.valueOf(mId) }, null);
		// A deleted or missing row reads as 0, so nothing is broadcast for it; cancelDownload
		// already announces deletion.
		int status = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		if (status == Downloads.STATUS_PAUSED) {
			send(new Intent("android.intent.action.DOWNLOAD_PAUSE"));
		} else if (status == Downloads.STATUS_INSTALLED) {
			send(new Intent("android.intent.action.DOWNLOAD_FORCEDINSTALLED"));
		}
	}

	private void send(Intent intent) {
		// Restricted to this app's package, and each broadcast carries downloadid and packagename
		// for the receiver.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("downloadid", mId);
		intent.putExtra("packagename", mInfo.mAppPackageName);
		mSystemFacade.sendBroadcast(intent);
	}
}
