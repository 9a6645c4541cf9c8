/*
 * Application object for the hall. onCreate stores a static instance, makes a main-looper handler
 * and registers lifecycle callbacks that keep mActivities in step with created and destroyed
 * activities. exit uses that list to finish every open screen. showToast posts through the
 * handler, so any thread can call it. The DownloadManager is created on the first request for it.
 * mUpdateList is shared state that other code fills and isUpdate reads.
 */
package cn.galvevio.youxi.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.downloader.DownloadManager;

import com.sina.push.PushSystemMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏大厅的Application：记录打开的界面以便退出，主线程Toast
 */
public class BaseApplication extends Application {
	/**
	 * This is null until onCreate runs, so getInstance returns null before then.
	 */
	private static BaseApplication instance;

	private final ArrayList<Activity> mActivities = new ArrayList<Activity>();
	private Handler mHandler;

	/** 推送，由主界面初始化 */
	public PushSystemMethod pushSystemMethod;

	/** 可更新的游戏，UpdateService和更新页写入 */
	public List<GameModel> mUpdateList = new ArrayList<GameModel>();

	private DownloadManager mDownloadManager;

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mHandler = new Handler(Looper.getMainLooper());
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				mActivities.add(activity);
			}

			public void onActivityDestroyed(Activity activity) {
				mActivities.remove(activity);
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	/**
	 * 启动主界面初始化过的推送服务
	 */
	public void startSinaPushService() {
		if (pushSystemMethod != null) {
			pushSystemMethod.startService();
		}
	}

	/**
	 * The method is synchronized so that two threads asking at once cannot each create a manager.
	 * Later calls return the same instance.
	 */
	public synchronized DownloadManager getDownloadManager() {
		if (mDownloadManager == null) {
			mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());
		}
		return mDownloadManager;
	}

	/**
	 * 游戏在可更新列表中
	 */
	public boolean isUpdate(String packageName) {
		// A linear scan that compares package names. An empty list returns false.
		for (GameModel model : mUpdateList) {
			if (model.getAppidentity().equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 退出程序：关闭所有界面，message不为空时先提示
	 */
	public void exit(Activity activity, String message) {
		if (message != null) {
			showToast(message);
		}
		// The loop runs over a copy, so removals by onActivityDestroyed cannot change the list
		// during the loop. The caller's activity is finished as well, whether it was tracked or
		// not.
		for (Activity a : new ArrayList<Activity>(mActivities)) {
			a.finish();
		}
		activity.finish();
	}

	public void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	public void showToast(final String text, final int duration) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(BaseApplication.this, text, duration).show();
			}
		});
	}
}
