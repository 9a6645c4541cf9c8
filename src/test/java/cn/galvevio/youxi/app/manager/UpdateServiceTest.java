/*
 * Drives UpdateService, the download path and BootReceiver end to end under Robolectric for one
 * package, com.example.game01. Each broadcast on UpdateService.UpdateBroadCastReceiver appends its
 * count to counts, so the test waits on the list's size and then reads the newest entry. The
 * single test runs in a fixed order: an update check against an outdated install, the update
 * download and its notification, the package-added event, a rerun check that finds nothing,
 * removal of the APK once autodelapk is on, and finally package removal. Downloads4Test.setUp and
 * tearDown bracket every test.
 */
package cn.galvevio.youxi.app.manager;

import static cn.galvevio.youxi.downloader.Downloads4Test.game;
import static cn.galvevio.youxi.downloader.Downloads4Test.idle;
import static cn.galvevio.youxi.downloader.Downloads4Test.queue;
import static cn.galvevio.youxi.downloader.Downloads4Test.state;
import static cn.galvevio.youxi.downloader.Downloads4Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.downloader.BootReceiver;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadService;
import cn.galvevio.youxi.downloader.Downloads4Test;
import cn.galvevio.youxi.util.GamePlayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
	Application app;
	/**
	 * Filled by the receiver registered in setUp, one entry per broadcast, with -1 when an intent
	 * carries no count extra.
	 */
	final List<Integer> counts = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Downloads4Test.setUp();
		// the main screen's badge reads this broadcast
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				counts.add(intent.getIntExtra("count", -1));
			}
		}, new IntentFilter(UpdateService.UpdateBroadCastReceiver));
	}

	@After
	public void tearDown() {
		Downloads4Test.tearDown();
	}

	/**
	 * Throws NullPointerException if the notification was built without EXTRA_TEXT.
	 */
	static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** As the system delivers it; by hand, as Robolectric drops the package scheme of manifest filters. */
	void packageEvent(String action) {
		new BootReceiver().onReceive(app, new Intent(action, Uri.parse("package:com.example.game01")));
	}

	@Test
	public void updateCheckNotificationsAndPackageEvents() throws Exception {
		ManagerFrameActivityTest.install("com.example.game01", 0, "星际守卫");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE));
		// Version 0 is installed, so the check should count exactly one game to update, shown as
		// notification id 20 whose tap intent carries id 2.
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 0);
		waitFor("update count", () -> counts.size() == 1);
		assertEquals(1, (int) counts.get(0));
		Notification update = notifications.getNotification(20);
		assertEquals("有1个游戏需要更新,点击查看", text(update));
		assertEquals(2, shadowOf(update.contentIntent).getSavedIntent().getIntExtra("id", -1));

		// downloading the update shows the downloading notification until it is done
		BaseActivity activity = Robolectric.setupActivity(BaseActivity.class);
		queue(activity);
		GameModel game = BaseApplication.getInstance().mUpdateList.get(0);
		// The game is marked as an update before A12Common starts its download.
		game.setUpdate(true);
		DownloadCommon.A12Common(activity, game);
		waitFor("downloading notification", () -> notifications.getNotification(10) != null);
		assertEquals("有1个游戏正在下载,点击查看", text(notifications.getNotification(10)));
		assertEquals(0, shadowOf(notifications.getNotification(10).contentIntent).getSavedIntent().getIntExtra("id", -1));
		// Waiting for state A6 first and only then for notification 10 to go checks the
		// notification after the download state has changed.
		waitFor("done", () -> state(activity, game) == DownloadCommon.A6);
		waitFor("downloading notification gone", () -> notifications.getNotification(10) == null);

		// installed: the row is marked installed, and the update check runs again
		String apk = Uri.parse(DownloadService.mDownloads.get(game.getAppidentity()).mLocalUri).getPath();
		// Drains every service start queued so far, so the getNextStartedService call further down
		// returns only what the package-added event started.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// autodelapk is still unset here, so the downloaded APK has to survive this event.
		packageEvent(Intent.ACTION_PACKAGE_ADDED);
		waitFor("installed", () -> state(activity, game) == DownloadCommon.A10);
		assertTrue(new File(apk).exists());
		// the check it restarts finds nothing left to update
		ManagerFrameActivityTest.install("com.example.game01", 1, "星际守卫");
		Intent check = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), check.getComponent().getClassName());
		// Built from the captured intent, so the service runs exactly as the receiver asked.
		Robolectric.buildService(UpdateService.class, check).create().startCommand(0, 0);
		waitFor("update count 0", () -> counts.size() == 2);
		assertEquals(0, (int) counts.get(1));
		// With nothing left to update, notification 20 is gone as well.
		assertNull(notifications.getNotification(20));
		// with the setting on, the APK goes too
		app.getSharedPreferences("settingSP", 0).edit().putBoolean("autodelapk", true).commit();
		packageEvent(Intent.ACTION_PACKAGE_ADDED);
		waitFor("row removed", () -> state(activity, game) == DownloadCommon.A1);
		assertFalse(new File(apk).exists());

		// uninstalled: dropped from the played games
		packageEvent(Intent.ACTION_PACKAGE_REMOVED);
		// Lets the removal handling run before the content resolver's recorded deletes are read.
		idle(100);
		List<ShadowContentResolver.DeleteStatement> deletes = shadowOf(app.getContentResolver()).getDeleteStatements();
		// Only the newest recorded delete is checked, since it is the one issued for the removal.
		ShadowContentResolver.DeleteStatement delete = deletes.get(deletes.size() - 1);
		assertEquals(GamePlayUtils.getUri(app), delete.getUri());
		assertEquals("com.example.game01", delete.getSelectionArgs()[0]);
	}
}
