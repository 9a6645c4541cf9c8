/*
 * Reader copies one download-table row, column by column, into a DownloadInfo, either building a
 * new one or refreshing an existing one in place. startIfReady uses those copied fields to decide
 * whether to launch a DownloadThread through the SystemFacade. mHasActiveThread is the flag shared
 * with that thread: it is set here before the start and cleared by the thread when it ends, so a
 * record already being downloaded is not started again.
 */
package cn.galvevio.youxi.downloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

/**
 * 一条下载记录在内存中的副本，由DownloadService按下载表更新；轮到它时开始下载线程
 */
public class DownloadInfo {
	/**
	 * 从下载表的游标读出DownloadInfo
	 */
	public static class Reader {
		private ContentResolver mResolver;
		private Cursor mCursor;

		public Reader(ContentResolver resolver, Cursor cursor) {
			mResolver = resolver;
			mCursor = cursor;
		}

		public DownloadInfo newDownloadInfo(Context context, SystemFacade systemFacade) {
			DownloadInfo info = new DownloadInfo(context, systemFacade);
			updateFromDatabase(info);
			return info;
		}

		/**
		 * Each getter uses getColumnIndexOrThrow, so a cursor missing any of these columns throws
		 * IllegalArgumentException. The cursor must already be positioned on a row.
		 */
		public void updateFromDatabase(DownloadInfo info) {
			info.mId = getLong("_id");
			info.mUri = getString("uri");
			info.mTitle = getString("title");
			info.mAppPackageName = getString("app_package_name");
			info.mStatus = getInt("status");
			// Copied straight from status, so both fields hold the same code after every read.
			info.mStatusInDownloadManager = info.mStatus;
			info.mReason = getLong("reason");
			info.mTotalBytes = getLong("total_size");
			info.mCurrentBytes = getLong("current_bytes");
			info.mLocalUri = getString("local_uri");
			info.mMimeType = getString("media_type");
			info.mIsInqueue = getInt("is_inqueue");
			info.mInqueueState = getInt("inqueue_state");
			// Any value other than 1 counts as not deleted.
			info.mDeleted = getInt("deleted") == 1;
		}

		private String getString(String column) {
			return mCursor.getString(mCursor.getColumnIndexOrThrow(column));
		}

		private int getInt(String column) {
			return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
		}

		private long getLong(String column) {
			return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
		}
	}

	public long mId;
	public String mUri;
	public String mTitle;
	public String mAppPackageName;
	/** 下载表里的状态 */
	public int mStatus;
	/** DownloadManager的状态码：1等待 2下载中 4暂停 8完成 16失败 32已安装 */
	public int mStatusInDownloadManager;
	/** 失败原因，1006为空间不足 */
	public long mReason;
	public long mTotalBytes;
	public long mCurrentBytes;
	public String mLocalUri;
	public String mMimeType;
	/** 1：在大厅的下载队列中排队 */
	public int mIsInqueue;
	/** 排队中的状态：0等待 1暂停 */
	public int mInqueueState;
	public int mVisibility;
	public boolean mDeleted;

	private Context mContext;
	private SystemFacade mSystemFacade;
	/** 已有下载线程在下载这一条 */
	volatile boolean mHasActiveThread;

	private DownloadInfo(Context context, SystemFacade systemFacade) {
		mContext = context;
		mSystemFacade = systemFacade;
	}

	/**
	 * 等待下载（或上次进程结束时还在下载）且没有排队的记录，开始下载线程
	 */
	public void startIfReady(long now) {
		// Returns early when a thread is already running, the record is deleted or queued, or its
		// status is anything other than pending (1) or running (2). For example, a paused record
		// with status 4 returns here.
		if (mHasActiveThread || mDeleted || mIsInqueue == 1
				|| (mStatus != Downloads.STATUS_PENDING && mStatus != Downloads.STATUS_RUNNING)) {
			return;
		}
		// Set before the thread starts so that a second call arriving in the meantime sees it and
		// returns.
		mHasActiveThread = true;
		mSystemFacade.startThread(new DownloadThread(mContext, mSystemFacade, this));
	}
}
