/*
 * Keeps an in-memory map of the download provider's rows, keyed by app package name, in step with
 * the database. The content observer and every onStartCommand call updateFromProvider, which sets
 * a pending flag and starts an UpdateThread only if none is running. That thread repeats passes
 * until no change is pending: each pass reads all rows, updates or creates a DownloadInfo for each
 * row and calls startIfReady on it, then swaps in the new map and posts to a handler, which asks
 * DownloadQueue to refresh its UI listeners.
 */
package cn.galvevio.youxi.downloader;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.galvevio.youxi.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Performs the background downloads requested by applications that use the
 * Downloads provider.
 */
public class DownloadService extends Service {
	/**
	 * Receives notifications when the data in the content provider changes
	 */
	private class DownloadManagerContentObserver extends ContentObserver {

		public DownloadManagerContentObserver() {
			// A Handler built without a looper uses the creating thread's looper, and onCreate
			// runs on the main thread, so onChange is delivered there.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.i(TAG, "DownloadService里面的DownloadManagerContentObserver onChange 发生");
			Log.i(TAG, "开始调用updateFromProvider()");
			updateFromProvider();
		}

	}

	/** Observer to get notified when the content observer's data changes */
	public DownloadManagerContentObserver mObserver;

	private static String TAG = "DownloadService";

	/**
	 * The thread that updates the internal download list from the content
	 * provider.
	 */
	UpdateThread mUpdateThread;

	/**
	 * Whether the internal download list should be updated from the content
	 * provider.
	 */
	private boolean mPendingUpdate;

	/** Collection of download info objects currently being managed. */
	public static Map<String, DownloadInfo> mDownloads;
	/**
	 * Double buffer: each pass fills this map with only the rows it saw, so entries whose row has
	 * disappeared are dropped. For example, if the map holds A and C and the provider has A and B,
	 * the pass produces A (updated) and B (inserted), and C is gone after the swap.
	 */
	private Map<String, DownloadInfo> mDownloadsBackup = new HashMap<String, DownloadInfo>();
	private Map<String, DownloadInfo> tempMap;

	SystemFacade mSystemFacade;

	@Override
	public IBinder onBind(Intent i) {
		// The service works only through startService; binding is refused.
		throw new UnsupportedOperationException(
				"Cannot bind to Download Manager Service");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The map is static, so it outlives a service instance; each new instance starts it empty.
		if (mDownloads == null) {
			mDownloads = new HashMap<String, DownloadInfo>();
		} else {
			mDownloads.clear();
		}
		if (mSystemFacade == null) {
			mSystemFacade = new RealSystemFacade(this);
		}
		mObserver = new DownloadManagerContentObserver();
		Log.i(TAG, "下载服务的mObserver初始化完毕");
		getContentResolver().registerContentObserver(
				Downloads.ALL_DOWNLOADS_CONTENT_URI, true, mObserver);
		Log.i(TAG, "下载服务 onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int returnValue = super.onStartCommand(intent, flags, startId);
		if (Constants.LOGVV) {
			Log.v("DownloadManager", "Service onStart");
		}
		Log.i(TAG, "下载服务 onStartCommand()");
		updateFromProvider();
		return returnValue;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		if (Constants.LOGVV) {
			Log.v("DownloadManager", "Service onDestroy");
		}
		Log.i(TAG, "下载服务 onDestroy()");
		super.onDestroy();
	}

	/**
	 * Responds to a change in the content provider
	 */
	private void updateFromProvider() {
		// The flag is set before the thread check, so several changes arriving during one pass are
		// merged into a single extra pass run by the existing thread.
		synchronized (this) {
			mPendingUpdate = true;
			if (mUpdateThread == null) {
				Log.i(TAG, "开始执行updateFromProvider()，激活mUpdateThread线程");
				mUpdateThread = new UpdateThread();
				mSystemFacade.startThread(mUpdateThread);
			}
		}
	}

	/**
	 * Reads the current contents of the download provider and starts or stops
	 * downloads as necessary
	 */
	private class UpdateThread extends Thread {
		public UpdateThread() {
			super("Download Service");
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			Log.i(TAG, "进入了mUpdateThread的run()");
			for (;;) {
				Log.i(TAG, "进入了mUpdateThread的for(;;)死循环");
				synchronized (DownloadService.this) {
					// mUpdateThread is only replaced after the running thread has cleared it, so a
					// mismatch here means a second thread was started.
					if (mUpdateThread != this) {
						throw new IllegalStateException(
								"multiple UpdateThreads in DownloadService");
					}
					Log.i(TAG,
							"for(;;)死循环最开头的mPendingUpdate为"
									+ mPendingUpdate);
					// Clearing mUpdateThread under the same lock that updateFromProvider uses lets
					// the next change start a fresh thread without a gap.
					if (!mPendingUpdate) {
						Log.i(TAG, "mPendingUpdate为" + mPendingUpdate);
						Log.i(TAG, "即将跳出for(;;)死循环");
						mUpdateThread = null;
						return;
					}
					// The flag is cleared before the query, so a change made during this pass
					// schedules another one.
					mPendingUpdate = false;
				}
				// A single timestamp is shared by every row of the pass.
				long now = mSystemFacade.currentTimeMillis();
				Cursor c = getContentResolver().query(
						Downloads.ALL_DOWNLOADS_CONTENT_URI, null, null,
						null, null);
				Log.i(TAG, "从数据库里面取得所有下载项");
				if (c != null) {
					try {
						DownloadInfo.Reader reader = new DownloadInfo.Reader(
								getContentResolver(), c);
						int pkgNmColumn = c.getColumnIndexOrThrow("app_package_name");
						Log.i(TAG, "开始用数据库里面的下载项更新mDownloads");
						for (c.moveToFirst(); !c.isAfterLast(); c
								.moveToNext()) {
							String pkgNm = c.getString(pkgNmColumn);
							DownloadInfo info = mDownloads.get(pkgNm);
							if (info != null) {
								Log.i(TAG, "开始执行updateDownload");
								updateDownload(reader, info, now);
								mDownloadsBackup.put(info.mAppPackageName, info);
							} else {
								Log.i(TAG, "开始执行insertDownload");
								info = insertDownload(reader, now);
								mDownloadsBackup.put(info.mAppPackageName, info);
							}
						}
						// 交换当前表与备份表，旧表清空后留作下次的备份表
						tempMap = mDownloads;
						mDownloads = mDownloadsBackup;
						Log.i(TAG, "数据库发生了改变，发送handler通知");
						// The handler belongs to the main thread, so listeners are refreshed
						// there; the message code is not examined.
						handler.sendEmptyMessage(1);
						tempMap.clear();
						mDownloadsBackup = tempMap;

					} finally {
						if (c != null) {
							c.close();
						}
					}
				}
			}
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "数据库发生了改变，通知各个adapter更新");
			DownloadQueue.notifyAdaptersToUpdate();
			super.handleMessage(msg);
		};
	};

	/**
	 * Keeps a local copy of the info about a download, and initiates the
	 * download if appropriate.
	 */
	private DownloadInfo insertDownload(DownloadInfo.Reader reader, long now) {
		// This also puts the entry into the map that is cleared at the swap; the copy that
		// survives is the one the loop stores in mDownloadsBackup.
		DownloadInfo info = reader.newDownloadInfo(DownloadService.this,
				mSystemFacade);
		mDownloads.put(info.mAppPackageName, info);

		info.startIfReady(now);

		return info;
	}

	/**
	 * Updates the local copy of the info about a download.
	 */
	private void updateDownload(DownloadInfo.Reader reader, DownloadInfo info, long now) {
		// The old status is captured before the reader overwrites the fields, so completion can be
		// detected as a transition.
		int oldStatus = info.mStatus;
		Log.i(TAG, "进入了updateDownload()");
		reader.updateFromDatabase(info);
		Log.i(TAG, "在updateDownload()里面，用数据库更新info完毕");
		// This is true only on the pass where the status first becomes completed; later passes see
		// completed to completed and do not cancel the notification again.
		boolean justCompleted = !Downloads.isStatusCompleted(oldStatus)
				&& Downloads.isStatusCompleted(info.mStatus);

		if (justCompleted) {
			Log.i(TAG, String.valueOf(info.mVisibility));
			Log.i(TAG, "取消通知 mSystemFacade.cancelNotification(info.mId) in updateDownload ");
			mSystemFacade.cancelNotification(info.mId);
		}

		Log.i(TAG, "在updateDownload()里面，开始执行startIfReady");
		// Called on every pass for every existing row, whatever its status; startIfReady decides
		// whether to act.
		info.startIfReady(now);
	}
}
