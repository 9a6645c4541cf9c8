/*
 * Checks for game updates in the background and tells the rest of the app. Each start spawns a
 * thread that, when the network is available, fetches the list into BaseApplication.mUpdateList
 * and posts it to a main-thread handler. That handler shows or cancels the update notification and
 * broadcasts the count to UpdateFragment. The same handler is registered with DownloadQueue from
 * onCreate to onDestroy to show the download notification.
 */
package cn.galvevio.youxi.app.manager;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.List;

public class UpdateService extends Service {

	private BaseApplication app;

	public static final String UpdateBroadCastReceiver="cn.galvevio.youxi.UpdateBroadCastReceiver";//更新广播的Action
	private final int UPDATE = 0;
	/******************* 记录当前开发的版本是否为sdk模式 **************/
	private boolean isSDK = false;
	/**
	 * This is when the update notification was last shown; it is 0 until the first one and starts
	 * again at 0 whenever the service is recreated.
	 */
	private long startTime = 0;
	final Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE:
				if(!isSDK){//单机版才做通知
					if (app.mUpdateList.size() > 0) {
						// The notification appears at most once per four days: elapsed ms
						// /1000/60/60/24 gives days, so after 3.5 days (302400000 ms) nothing is
						// shown.
						if(startTime==0 || ((float)(System.currentTimeMillis()-startTime)/1000/60/60/24)>=4){
							DownloadNotificationManager.getInstance(UpdateService.this).showUpdateNotification(
									(List<GameModel>) msg.obj);
							startTime = System.currentTimeMillis();
						}
					} else {
						DownloadNotificationManager.getInstance(UpdateService.this)
								.cancelUpdateNotification();
					}
				}
				// The broadcast is sent in SDK mode too, and also when the list is empty.
				sendCustomBroadCast(app.mUpdateList.size());//发送广播
				break;
			case DownloadQueue.NOTIFY_GAMEDETAIL_UPDATE:
				DownloadNotificationManager.getInstance(UpdateService.this)
						.showDownLoadNotification();
				break;
			}
		}
	};
	
	/**
	 * 广播给更新fragment，有更新包
	 * @param count 更新数量
	 */
	private void sendCustomBroadCast(int count){//更新广播发送
		Intent mUpAppsIntent=new Intent(UpdateBroadCastReceiver);
		mUpAppsIntent.putExtra("count", count);
		sendBroadcast(mUpAppsIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (BaseApplication) getApplication();
		isSDK = CommonUtils.isSDKMode(getApplicationContext());
		DownloadQueue.getInstance(getApplicationContext()).addAdapter(handler);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		new Thread(){
			@Override
			public void run() {
				super.run();
				// Without network, the list, notification and broadcast are left as they were.
				if(NetWorkHelper.isNetAvailable(UpdateService.this)){
					app.mUpdateList = BizUpdate.getInstance(
							UpdateService.this).getModel();
					Message msg = Message.obtain();
					msg.obj = app.mUpdateList;
					msg.what = UPDATE;
					handler.sendMessage(msg);
				}
			}
		}.start();
		
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default implementation calls onStart, which starts the check.
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	public void onDestroy() {
		DownloadQueue.getInstance(getApplicationContext()).removeAdapter(handler);
		super.onDestroy();
	}

}
