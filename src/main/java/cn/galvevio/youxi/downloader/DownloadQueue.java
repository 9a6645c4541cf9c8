/*
 * Passes download commands from the UI to one background worker thread through a mailbox that
 * holds a single command. enqueueCmd holds the worker thread's own monitor while it works. It
 * limits commands to one per GAP milliseconds, checks storage and network for commands that start
 * or resume a transfer, and drops a repeat of the last action for the same app unless that action
 * is restart. It then fills the mailbox and notifies the worker, which runs the command on the
 * application's download manager and empties the mailbox. A static set of UI listeners is
 * refreshed by notifyAdaptersToUpdate when download data changes.
 */
package cn.galvevio.youxi.downloader;

import android.content.Context;
import android.os.Handler;
import android.widget.BaseAdapter;
import android.widget.Toast;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.manager.DownloadAdapter;
import cn.galvevio.youxi.util.FileHelper;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadQueue {

	private static String TAG = "DownloadQueue";
	/**
	 * 负责读取处理命令队列中的命令。被唤醒后执行当前入队的命令。
	 */
	public class LoopQueueThread extends Thread {
		@Override
		public void run() {

			// 不断读取命令队列中的命令，直到线程被强制结束
			for (;;) {
				// The worker locks on itself, and that thread object is the same monitor
				// enqueueCmd locks through loopQueueThread, so filling and reading the mailbox
				// never overlap.
				synchronized (this) {
					Log.i(TAG, "进入LoopQueueThread");
					try {
						// 等待新命令入队；已入队的命令不再等待
						while (mEnqueuedAction == DownloadQueueActions.INITIALIZEACTION)
							wait();
					} catch (InterruptedException e) {
						// destroy()结束线程
						e.printStackTrace();
						// An interrupt that arrives while a command is running leaves the
						// interrupt flag set, so the next wait throws and the thread still ends
						// here.
						return;
					}
					Log.i(TAG, "LoopQueueThread被唤醒，开始执行命令");
					// Codes without a case here run nothing and only reach the reset below.
					switch (mEnqueuedAction) {
					// Only START uses the game model; every other branch acts on mDownloadId.
					case DownloadQueueActions.STARTDOWNLOADACTION: {
						Log.i(TAG,
								"进入DownloadQueueActions.STARTDOWNLOADACTION的命令分支，开始调用startDownload函数");
						// The manager call runs while the monitor is held, so a caller of
						// enqueueCmd blocks until the current command has finished.
						BaseApplication
								.getInstance()
								.getDownloadManager()
								.startDownload(mContext, mEnqueuedGameModel);
						Log.i(TAG,
								"进入DownloadQueueActions.STARTDOWNLOADACTION的命令分支，startDownload执行完毕");
					}
					break;
					case DownloadQueueActions.PAUSEDOWNLOADACTION: {
						Log.i(TAG,
								"进入DownloadQueueActions.PAUSEDOWNLOADACTION的命令分支，开始调用pauseDownload函数");
						BaseApplication.getInstance().getDownloadManager()
								.pauseDownload(mDownloadId);
						Log.i(TAG,
								"进入DownloadQueueActions.PAUSEDOWNLOADACTION的命令分支，pauseDownload执行完毕");
					}
					break;
					case DownloadQueueActions.RESTARTDOWNLOADACTION: {
						Log.i(TAG,
								"进入DownloadQueueActions.RESTARTDOWNLOADACTION的命令分支，开始调用restartDownload函数");
						BaseApplication.getInstance().getDownloadManager()
								.restartDownload(mContext, mDownloadId);
						Log.i(TAG,
								"进入DownloadQueueActions.RESTARTDOWNLOADACTION的命令分支，restartDownload执行完毕，mDownloadId为"
										+ mDownloadId);
					}
					break;
					case DownloadQueueActions.RESUMEDOWNLOADACTION: {
						Log.i(TAG,
								"进入DownloadQueueActions.RESUMEDOWNLOADACTION的命令分支，开始调用resumeDownload函数");
						BaseApplication.getInstance().getDownloadManager()
								.resumeDownload(mContext, mDownloadId);
						Log.i(TAG,
								"进入DownloadQueueActions.RESUMEDOWNLOADACTION的命令分支，resumeDownload执行完毕，mDownloadId为"
										+ mDownloadId);
					}
					break;
					case DownloadQueueActions.PENDINGPAUSEACTION: {
						Log.i(TAG,
								"进入DownloadQueueActions.PENDINGPAUSEACTION的命令分支，开始调用pausePendingDownload函数");
						BaseApplication.getInstance().getDownloadManager()
								.pausePendingDownload(mDownloadId);
						Log.i(TAG,
								"进入DownloadQueueActions.PENDINGPAUSEACTION的命令分支，pausePendingDownload执行完毕，mDownloadId为"
										+ mDownloadId);
					}
					break;
					case DownloadQueueActions.PENDINGRESUMEACTION: {
						Log.i(TAG,
								"进入DownloadQueueActions.PENDINGRESUMEACTION的命令分支，开始调用resumePendingDownload函数");
						BaseApplication.getInstance().getDownloadManager()
								.resumePendingDownload(mContext, mDownloadId);
						Log.i(TAG,
								"进入DownloadQueueActions.PENDINGRESUMEACTION的命令分支，resumePendingDownload执行完毕，mDownloadId为"
										+ mDownloadId);
					}
					break;
					case DownloadQueueActions.CANCELDOWNLOAD: {
						Log.i(TAG,
								"进入DownloadQueueActions.CANCELDOWNLOAD的命令分支，开始调用cancelDownload函数");
						BaseApplication.getInstance().getDownloadManager()
								.cancelDownload(mContext, mDownloadId);
						Log.i(TAG,
								"进入DownloadQueueActions.CANCELDOWNLOAD的命令分支，cancelDownload执行完毕，mDownloadId为"
										+ mDownloadId);
					}
					break;
					}

					// 将命令队列恢复初始化
					mEnqueuedAction = DownloadQueueActions.INITIALIZEACTION;
					// Reset after each command, so the worker waits again until a new command is
					// enqueued. Because the id returns to 0, a later command enqueued without an id
					// runs with id 0.
					mEnqueuedGameModel = null;
					mDownloadId = 0;
					Log.i(TAG, "命令执行完毕，更新数据库完毕，将会进入"
							+ "MyContentObserver");
				}
			}
		}
	}

	/**
	 * 构造函数，负责初始化loopQueueThread线程
	 * 
	 * @param context
	 */
	private DownloadQueue(Context context) {
		// loopQueueThread is static, so the worker and the adapters set are created only when no
		// thread exists yet; a freshly built thread is in state NEW, so it is started at once.
		if (loopQueueThread == null) {
			loopQueueThread = new LoopQueueThread();
			if (loopQueueThread.getState() == Thread.State.NEW
					|| loopQueueThread.getState() == Thread.State.TERMINATED) {
				loopQueueThread.start();
				adapters = new HashSet<Object>();
			}

		}
	}

	/**
	 * Defaults to 1; this class itself never reads or changes it.
	 */
	protected static int CONCURRENTMAX = 1;
	// 设置几个状态
	public static final int PENDINGSTATUS_PENDING = 10;
	public static final int PENDINGSTATUS_PAUSED = 20;

	// 下载队列持有一个该成员的引用，其目的是为了循环读取命令队列中待进行的命令
	public static LoopQueueThread loopQueueThread = null;
	private static DownloadQueue downloadQueue = null;
	/**
	 * Set once from the first context passed to getInstance; later contexts are ignored.
	 */
	private static Context mContext;
	// 该map用于记录相同包名上一条命令的值。
	public HashMap<String, Integer> lastActionMap = new HashMap<String, Integer>();

	// 该成员用于记录最近一次命令进入命令锁的时间
	private long lastEnqueueCmdTime = -1;
	// 命令之间进入的最小的时间间隔
	public static long GAP = 500;

	/**
	 * 判断命令是否符合要求，即是否在一定的时限内进入命令队列。只有符合要求的命令，才可以进入命令队列 ,action为下载命令的具体内容
	 * ,gameModel为响应当前命令的游戏信息。
	 * 
	 * @param gameModel
	 * @param action
	 * @return
	 */
	public boolean enqueueCmd(GameModel gameModel, int action,
			long... downloadId) {
		// Every enqueue step runs under the worker's monitor so the mailbox fields are written
		// together.
		synchronized (loopQueueThread) {
			// 假如lastEnqueueCmd不是初始的值，与当前时间进行比较。否则只考虑该命令是否在一定的时间范围内。
			if (lastEnqueueCmdTime == -1
					|| (systemFacade.currentTimeMillis() - lastEnqueueCmdTime >= GAP)) {
				// The window is measured from the last attempt, not the last success; with GAP
				// 500, calls at 1000 (accepted), 1300 (rejected), 1700 (rejected, only 400 after
				// 1300) and 2300 (accepted) show how rapid tapping keeps being refused.
				lastEnqueueCmdTime = systemFacade.currentTimeMillis();

				switch (action) {
				// Only commands that start or resume a transfer need the SD card and the network;
				// pause, pending-pause and cancel skip these checks and fall straight through.
				case DownloadQueueActions.STARTDOWNLOADACTION:
				case DownloadQueueActions.PENDINGRESUMEACTION:
				case DownloadQueueActions.RESUMEDOWNLOADACTION:
				case DownloadQueueActions.RESTARTDOWNLOADACTION:
					if (FileHelper.getInstance(mContext).SDCardPath() == null) {
						Toast.makeText(mContext, "未检测到SD卡", 1000).show();
						return false;
					}
					if (!NetWorkHelper.isNetAvailable(mContext)) {
						Toast.makeText(
								mContext,
								mContext.getString(2131099697),
								1000).show();
						return false;
					}
				default:
					break;
				}
				// 将命令、游戏信息放入队列
				if (!new Integer(action).equals(lastActionMap.get(gameModel
						.getAppidentity()))){
					lastActionMap.put(gameModel.getAppidentity(), action);
				} else if (action != DownloadQueueActions.RESTARTDOWNLOADACTION)
					return false;
				// Reached when this action differs from the one last recorded for the app, or when
				// it is a restart; for example pause twice in a row is refused the second time,
				// while pause then resume passes.
				mEnqueuedAction = action;
				mEnqueuedGameModel = gameModel;
				Log.i(TAG,
						"进入命令队列的命令合法，包名为："
								+ mEnqueuedGameModel.getAppidentity());
				Log.i(TAG,
						"当前命令为："
								+ DownloadQueueActions.getActionName(action));
				// 假如downloadId非空，则用参数里面的值初始化下载游戏的id
				if (downloadId != null && downloadId.length > 0) {
					mDownloadId = downloadId[0];
					Log.i(TAG, "当前downloadId为：" + mDownloadId);
				}
				// notify only marks the worker as runnable; it cannot read the mailbox until this
				// method leaves the synchronized block, so all fields are set first.
				Log.i(TAG, "唤醒loopQueueThread进行命令执行");
				// 唤醒线程，进行命令的执行
				loopQueueThread.notify();
				return true;

			} else {
				// A rejected attempt still moves the timestamp, which pushes the next allowed time
				// further out.
				lastEnqueueCmdTime = systemFacade.currentTimeMillis();
				return false;
			}
		}
	}

	// 将命令放入命令队列使用的成员变量
	private volatile int mEnqueuedAction = DownloadQueueActions.INITIALIZEACTION;
	private volatile GameModel mEnqueuedGameModel = null;
	private long mDownloadId;

	public void destroy() {
		loopQueueThread.interrupt();
		loopQueueThread = null;
	}

	static SystemFacade systemFacade;

	static DownloadManager mDownloadManager;

	/**
	 * The first call builds the queue, the time source, the context and a DownloadManager from
	 * that context's resolver and package name; later calls return the same instance.
	 */
	public static synchronized DownloadQueue getInstance(Context context) {
		if (downloadQueue == null) {
			downloadQueue = new DownloadQueue(context);
			systemFacade = new RealSystemFacade(context);
			mContext = context;
			mDownloadManager = new DownloadManager(
					mContext.getContentResolver(), mContext.getPackageName());
		}
		return downloadQueue;
	}

	private static Lock lock = new ReentrantLock();

	/**
	 * Holds Handler, BaseAdapter or DownloadAdapter objects that want refresh callbacks; objects
	 * of other types are kept but ignored.
	 */
	public static HashSet<Object> adapters;

	public void removeAllAdapter() {
		lock.lock();
		try {
			if (adapters != null && adapters.size() != 0)
				adapters.clear();
		} finally {
			lock.unlock();
		}

	}

	public void addAdapter(Object adapter) {
		adapters.add(adapter);
	}

	public void addAdapters(ArrayList<Object> adapters) {

		// The parameter shadows the static set, hence the qualified name below; null entries are
		// skipped.
		if (adapters == null){
			return;
		}
		for (int i = 0; i < adapters.size(); i++) {
			if (adapters.get(i) != null) {
				DownloadQueue.adapters.add(adapters.get(i));
			}
		}
	}

	public void removeAdapter(Object adapter) {
		lock.lock();
		try {
			if (adapters.contains(adapter))
				adapters.remove(adapter);
		} finally {
			lock.unlock();
		}
	}

	public static final int NOTIFY_GAMEDETAIL_UPDATE = 2;

	/**
	 * Each listener is matched against the types in order, so an object that is a Handler only
	 * receives message NOTIFY_GAMEDETAIL_UPDATE and is not also treated as an adapter.
	 */
	public static void notifyAdaptersToUpdate() {
		lock.lock();
		try {
			Log.i(TAG, "进入notifyAdaptersToUpdate()函数，马上通知各个adapter进行更新");
			if (adapters == null){
				return;
			}
			Iterator<Object> iterator = adapters.iterator();
			Object adapter;
			while (iterator.hasNext()) {
				adapter = iterator.next();
				if (adapter instanceof Handler) {
					Log.i(TAG, "下载队列通知详情页更新");
					((Handler) adapter).sendEmptyMessage(NOTIFY_GAMEDETAIL_UPDATE);
				} else if (adapter instanceof BaseAdapter) {
					((BaseAdapter) adapter).notifyDataSetChanged();
				} else if (adapter instanceof DownloadAdapter) {
					((DownloadAdapter) adapter).UpdateUI();
				}
			}
		} finally {
			lock.unlock();
		}
	}
}
