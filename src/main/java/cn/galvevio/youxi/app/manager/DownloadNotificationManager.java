/*
 * Keeps two system notifications: one counts games that need an update and one counts downloads
 * under way, and each opens ManagerFrameActivity with its own id extra. A single instance is
 * created from the first Service passed to getInstance and builds both notification builders once;
 * later calls only change their text and then post or cancel them. showDownLoadNotification can be
 * called repeatedly, since it recounts active downloads from the DownloadManager and reposts only
 * when that count changes.
 */
package cn.galvevio.youxi.app.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadManager;

import java.util.List;

public class DownloadNotificationManager {
	    /**
	     * Each constant serves as both the notification id and the PendingIntent request code, so
	     * the two content intents stay separate even though both target the same activity with
	     * FLAG_UPDATE_CURRENT.
	     */
	    private final int UPDATE = 20;
	    private final int DOWNLOAD = 10;
	    private NotificationCompat.Builder mUpdateNotification;
	    private NotificationCompat.Builder mDownloadNotification;
	    private Context mContext;
	    final CharSequence mUpdateContentTitle = "微游戏更新";
	    final CharSequence mDownloadContentTitle = "微游戏下载";
	    NotificationManager mNotificationManager;
		PendingIntent mDownloadContentIntent;
		PendingIntent mUpdateContentIntent;
	    /**
	     * Count last shown; because it starts at 0, a first call that finds no active downloads
	     * posts and cancels nothing.
	     */
	    private int mDownloadCount=0;
	    private DownloadManager mDownloadManager;
		private static DownloadNotificationManager mDownloadNotificationManager;			
	    private DownloadNotificationManager(Context  context) {
	        mContext = context;
	        mDownloadManager = ((BaseApplication) mContext.getApplicationContext()).getDownloadManager();
	    	initNotification();
          
	    }

	    /**
	     * Not synchronized; the first service passed is kept as the context for all later calls.
	     */
	    public static DownloadNotificationManager getInstance(Service  service){
	    	if (mDownloadNotificationManager==null) {
				mDownloadNotificationManager=new DownloadNotificationManager(service);
			}
	    	return mDownloadNotificationManager;

	    }

	    private void initNotification() {
			mNotificationManager =(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);   
	    	// Both notifications use the application's own icon, set as the small icon and decoded
	    	// as the large icon.
	    	int iconID=BaseApplication.getInstance().getApplicationInfo().icon;
	    	final Bitmap icon=BitmapFactory.decodeResource(mContext.getResources(),  iconID);
	        mUpdateNotification = new NotificationCompat.Builder(mContext)
	    	.setSmallIcon(iconID)
	    	.setLargeIcon(icon)
	    	.setContentTitle(mUpdateContentTitle);
	        Intent updateNotificationIntent = new Intent(mContext, ManagerFrameActivity.class);
	    	// ManagerFrameActivity receives id 2 from the update notification and id 0 from the
	    	// download one.
	    	updateNotificationIntent.putExtra("id", 2);
	    	mUpdateContentIntent = PendingIntent.getActivity(mContext, UPDATE,updateNotificationIntent,PendingIntent.FLAG_UPDATE_CURRENT );
	    	mUpdateNotification.setAutoCancel(true);
	        mUpdateNotification.setContentIntent(mUpdateContentIntent);
	        
	    	
	    	mDownloadNotification = new NotificationCompat.Builder(mContext)
	    	.setSmallIcon(iconID)
	    	.setLargeIcon(icon)
	    	.setContentTitle(mDownloadContentTitle);
	        Intent downloadNotificationIntent = new Intent(mContext, ManagerFrameActivity.class);
	        downloadNotificationIntent.putExtra("id", 0);
	        mDownloadNotification.setAutoCancel(true);
	    	mDownloadContentIntent = PendingIntent.getActivity(mContext, DOWNLOAD,downloadNotificationIntent,PendingIntent.FLAG_UPDATE_CURRENT );
	        mDownloadNotification.setContentIntent(mDownloadContentIntent);
			  
	           

	    }


		public void showUpdateNotification(List<GameModel> updateList) {
			// The text counts the whole list, e.g. three models give a message saying 3 games need
			// updating.
			CharSequence contentText="有"+updateList.size()+"个游戏需要更新,点击查看";			
			mUpdateNotification.setContentTitle(mUpdateContentTitle).setContentText(contentText);
	        mNotificationManager.notify(UPDATE, mUpdateNotification.getNotification());
		}
		
		public void showDownLoadNotification() {
	        // An empty query walks every download record.
	        DownloadManager.Query  PendQuery = new DownloadManager.Query();
	        Cursor PendCursor=null;
			try {
				PendCursor = mDownloadManager.query(PendQuery);
		        DownloadCommon downloadState =  new DownloadCommon();
				int PendCount=0;
		        PendCursor.moveToFirst();
				while (!PendCursor.isAfterLast()) {
					String packagename = PendCursor
							.getString(PendCursor.getColumnIndex("app_package_name"));
					final GameModel model = new GameModel();
					model.setKind( "0");
			        model.setAppidentity(packagename);
			        int status = downloadState.getCurrentDownloadState(mContext, model);
			        // Only statuses 4, 7 and 9 count as active, the ones the download list labels
			        // waiting or downloading; any other status is skipped.
			        switch (status) {
			            case 4:					
			            case 7:
			            case 9:
				            PendCount++;
			            	break;
			            
					}
					PendCursor.moveToNext();
				}
				// The notification is touched only when the count changes: 2 followed by 2 does
				// nothing, 2 followed by 3 reposts with the new number, and 2 followed by 0
				// cancels it.
				if (mDownloadCount != PendCount) {
					mDownloadCount = PendCount;
					if (mDownloadCount>0) {			
						CharSequence contentText="有"+PendCount+"个游戏正在下载,点击查看";			
						mDownloadNotification.setContentTitle(mDownloadContentTitle).setContentText(contentText);
				        mNotificationManager.notify(DOWNLOAD, mDownloadNotification.getNotification());
					}else{
						mNotificationManager.cancel(DOWNLOAD);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// Runs on every path, so the cursor is closed even after an exception.
				if(PendCursor!=null){
					PendCursor.close();
					PendCursor = null;
				}
			}
		}

		public void cancelUpdateNotification() {
			// Removes only the update notification; the download notification follows its own
			// count.
			mNotificationManager.cancel(UPDATE);			
		}	
}
