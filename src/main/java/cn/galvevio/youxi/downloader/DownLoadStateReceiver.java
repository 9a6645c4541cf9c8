/*
 * Handles download-state broadcasts and keeps DownloadQueue's shared lastActionMap in step, keyed
 * by the "packagename" extra. A completed download is looked up by id and, if successful, opened
 * with an ACTION_VIEW intent. Pauses record PAUSEDOWNLOADACTION; deletes, forced installs and
 * failures drop the package's entry, and the first two also remove the file and record. Every path
 * except the early return on a missing manager ends by calling startQueuedDownload, so the queue
 * can move to its next task.
 */
package cn.galvevio.youxi.downloader;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.Log;

public class DownLoadStateReceiver extends BroadcastReceiver {
	private final String TAG = "DownLoadStateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Checked before the action dispatch, so any of these broadcasts can carry the
		// slow-network toast.
		if (intent.getBooleanExtra("showtoastduetoslownetspeedextra", false)) {
			((BaseApplication) context.getApplicationContext()).showToast("您的网速较慢，请尝试切换网络");
		}
		if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
			// 下载完成
			Log.i(TAG, "DownLoadStateReceiver监听到下载完成");
			// Only this branch checks for a missing manager, and returning here also skips
			// startQueuedDownload.
			if (((BaseApplication) context.getApplicationContext()).getDownloadManager() == null) {
				return;
			}
			// A missing extra yields id 0, which the query then filters on.
			long downloadId = intent.getLongExtra("extra_download_id", 0);
			Log.i(TAG, "downloadId->" + downloadId);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Log.i(TAG, "query->" + query.toString());
			Cursor c = ((BaseApplication) context.getApplicationContext()).getDownloadManager().query(query);
			Log.i(TAG, "Cursor c->" + c.toString());
			try {
				if (c != null && c.getCount() > 0) {
					// Only the first row is read.
					if (c.moveToFirst()) {
						Log.i(TAG, "in c.moveToFirst()");
						int status = c.getInt(c.getColumnIndex("status"));
						Log.i(TAG, "status->" + status);
						// The installer is launched only for STATUS_SUCCESSFUL; any other status
						// is just logged.
						if (status == Downloads.STATUS_SUCCESSFUL) { // 下载成功了，我才启动安装
							String filePath = c.getString(c
									.getColumnIndex("local_uri"));
							Uri localUri = Uri.parse(filePath);
							Intent installIntent = new Intent(Intent.ACTION_VIEW);
							// The MIME type comes from the row's media_type column, so the viewer
							// is picked by the stored type.
							installIntent.setDataAndType(localUri,
									c.getString(c
											.getColumnIndex("media_type")));
							// NEW_TASK is needed because the activity is started from the
							// application context, and the read grant lets the viewer open the
							// local URI.
							installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							installIntent.putExtra("apkpath", localUri.toString());
							try {
								((BaseApplication) context.getApplicationContext()).startActivity(installIntent);
							} catch (ActivityNotFoundException e) {
								((BaseApplication) context.getApplicationContext()).showToast("不能安装");
							}
						} else {
							Log.i(TAG, "下载失败");
						}
					}
				}
			} finally {
				// The finally block closes the cursor on every path, including exceptions from
				// startActivity other than ActivityNotFoundException.
				if (c != null) {
					c.close();
				}
			}
		} else if ("android.intent.action.DOWNLOAD_PAUSE".equals(action)) {
			Log.i(TAG, "DownLoadStateReceiver监听到下载暂停");
			// Recording the pause lets A8Common1 in DownloadCommon see that the last action for
			// the package was a pause.
			DownloadQueue.getInstance(context).lastActionMap.put(intent.getExtras().getString("packagename"), DownloadQueueActions.PAUSEDOWNLOADACTION);
		} else if ("android.intent.action.DOWNLOAD_PAUSE_DUETOUNCERTIFIEDNETWORK".equals(action)) {
			Toast.makeText(context.getApplicationContext(),
					CommonUtils.getString(context, "gamehall_paused_duetouncertifiednetwork"), 1000).show();
			DownloadQueue.getInstance(context).lastActionMap.put(intent.getExtras().getString("packagename"), DownloadQueueActions.PAUSEDOWNLOADACTION);
			Log.i(TAG, "DownLoadStateReceiver监听到因为未验证网络导致的下载暂停");
		} else if ("android.intent.action.DOWNLOAD_DELETE".equals(action)) {
			Log.i(TAG, "DownLoadStateReceiver监听到下载删除");
			// 删除本任务
			long mDownloadId = intent.getExtras().getLong("downloadid");
			// The file is removed before the record, and both calls use the same id from the
			// "downloadid" extra.
			BaseApplication.getInstance().getDownloadManager().removeDownloadFile(context, mDownloadId);
			BaseApplication.getInstance().getDownloadManager().remove(mDownloadId);
			DownloadQueue.getInstance(context).lastActionMap.remove(intent.getExtras().getString("packagename"));
		} else if ("android.intent.action.DOWNLOAD_FORCEDINSTALLED".equals(action)) {
			// Same cleanup as the delete branch, without its log line.
			long mDownloadId = intent.getExtras().getLong("downloadid");
			BaseApplication.getInstance().getDownloadManager().removeDownloadFile(context, mDownloadId);
			BaseApplication.getInstance().getDownloadManager().remove(mDownloadId);
			DownloadQueue.getInstance(context).lastActionMap.remove(intent.getExtras().getString("packagename"));
		} else if ("android.intent.action.DOWNLOAD_FAIL".equals(action)) {
			Log.i(TAG, "DownLoadStateReceiver监听到下载失败");
			// Only the map entry is cleared here; the failed record stays for the UI to offer a
			// retry.
			DownloadQueue.getInstance(context).lastActionMap.remove(intent.getExtras().getString("packagename"));
		}
		((BaseApplication) context.getApplicationContext()).getDownloadManager().startQueuedDownload(context);
	}
}
