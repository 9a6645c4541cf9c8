/*
 * Runs the hall's screens as if built into a game: GameHost reports the game's package name but
 * answers every resource lookup from the hall's package. setUp resets the Wyx and CacheDBHelper
 * singletons, registers the game as installed with version code 1 and opens SettingActivity. The
 * tests check the settings list in this mode and the main screen's start-up, which asks to install
 * a missing hall and records packages in the SD card's game list. They also check
 * Wyx.checkVersion's forced-update dialog, its download progress and the install intent that
 * follows.
 */
package cn.galvevio.youxi.pay.sdk;

import static cn.galvevio.youxi.app.setting.SettingActivityTest.online;
import static cn.galvevio.youxi.app.setting.SettingActivityTest.row;
import static cn.galvevio.youxi.app.setting.SettingActivityTest.text;
import static cn.galvevio.youxi.app.setting.SettingActivityTest.view;
import static cn.galvevio.youxi.downloader.Downloads4Test.idle;
import static cn.galvevio.youxi.downloader.Downloads4Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.manager.ManagerFrameActivity;
import cn.galvevio.youxi.app.setting.SettingActivity;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.UpdateUtil;

import java.lang.reflect.Field;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.StubServer;

/** The hall's code inside a game with the SDK (SDK mode): the application runs under the game's package. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkModeTest.GameHost.class)
public class SdkModeTest {
	public static class GameHost extends BaseApplication {
		/**
		 * Built on the first getResources call and reused, so every caller gets the same object.
		 */
		Resources merged;

		@Override
		public String getPackageName() {
			return "com.example.game02";
		}

		/** the game's resources hold the hall's under the game's package */
		@Override
		public Resources getResources() {
			final Resources base = super.getResources();
			if (merged == null) {
				merged = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public int getIdentifier(String name, String type, String pkg) {
						// The requested package is ignored and the lookup always goes to the
						// hall's package, so names resolve though getPackageName reports the game;
						// every other call uses the base assets, metrics and configuration.
						return base.getIdentifier(name, type, "cn.galvevio.youxi");
					}
				};
			}
			return merged;
		}
	}

	SettingActivity settings;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Field wyx = Wyx.class.getDeclaredField("instance");
		wyx.setAccessible(true);
		wyx.set(null, null);
		CacheDBHelper.instance = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Must run before the activity starts, so anything the activity reads about the host
		// package finds it installed.
		host("1.0");
		settings = Robolectric.setupActivity(SettingActivity.class);
	}

	/** The game's installed version: version code 1, the stand-in's newest is 2 ("1.1"). */
	static void host(String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.game02";
		// Only the version name changes between calls; the code stays 1 unless a test edits it
		// after installing.
		info.versionCode = 1;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static Intent lastStarted(Activity activity) {
		Intent last = null;
		// Drains every started intent and keeps the last, or null when none was started.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			last = i;
		}
		return last;
	}

	@Test
	public void settingsFirstGroupIsTheManagerOnly() {
		// Seven children in the settings container; row "01" is absent and row "00" opens
		// ManagerFrameActivity.
		assertEquals(7, ((LinearLayout) settings.findViewById(CommonUtils.getId(settings, "gamehall_settingcontainer"))).getChildCount());
		assertNull(row(settings, "01"));
		row(settings, "00").performClick();
		assertEquals(ManagerFrameActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	/** the main screen's start-up in the game: config download, version check, game list entry */
	GameHallMainActivity startHall() {
		GameHallMainActivity main = Robolectric.setupActivity(GameHallMainActivity.class);
		// Start-up counts as done once StubServer has seen a checkver request; the 300 ms that
		// follow let any dialog appear.
		waitFor("config read", () -> StubServer.last("cmd=checkver") != null);
		idle(300);
		return main;
	}

	@Test
	public void startUpOffersTheHallWhenMissing() throws Exception {
		// the game is up to date: no version dialog
		shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo("com.example.game02").versionCode = 2;
		// offline on the first start: no config yet, nothing asked
		online(false);
		Robolectric.setupActivity(GameHallMainActivity.class);
		idle(300);
		// Offline on first start, so nothing is fetched and no dialog is shown.
		assertNull(ShadowDialog.getLatestDialog());
		online(true);
		// the hall is installed
		startHall();
		// Online with the hall installed, the client config is fetched and still no dialog.
		assertNotNull(StubServer.last("cmd=clientconfig"));
		assertNull(ShadowDialog.getLatestDialog());

		// With the hall's package removed the next start-up offers to install it; accepting
		// downloads the hall's APK and starts an activity.
		shadowOf(settings.getPackageManager()).deletePackage("cn.galvevio.youxi");
		GameHallMainActivity main = startHall();
		Dialog install = ShadowDialog.getLatestDialog();
		assertEquals("安装游戏大厅，发现更多好玩的游戏", text(install, "dialog_text"));
		view(install, "dialog_yes_btn").performClick();
		waitFor("hall downloaded", () -> lastStarted(main) != null);
		assertNotNull(StubServer.last("/apk/cn.galvevio.youxi.apk"));

		// the main screen entered its package (the activity's own here) in the SD card's game list,
		// which the hall's update check reads; another game adds its own
		UpdateUtil.UpdateFile(settings, "com.example.game05", "3050");
		// The TreeMap sorts the keys, so the printed map does not depend on hash order.
		assertEquals("{cn.galvevio.youxi=0, com.example.game05=3050}", new TreeMap<>(UpdateUtil.getMap(settings)).toString());
	}

	@Test
	public void checkVersionAsksAndDownloads() throws Exception {
		// no newer version: nothing shown
		host("1.0");
		// host reinstalls with code 1, so the code is raised to 2 again to match the newest.
		shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo("com.example.game02").versionCode = 2;
		Wyx.getInstance(settings).checkVersion(settings);
		// Waits for the checkver request naming this host's package, since an earlier one may
		// already be recorded.
		waitFor("answer", () -> StubServer.last("cmd=checkver") != null && "com.example.game02".equals(StubServer.last("cmd=checkver").get("di")));
		idle(300);
		assertNull(ShadowDialog.getLatestDialog());

		// a new major version: no way to decline
		host("0.9");
		Wyx.getInstance(settings).checkVersion(settings);
		waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本1.1，需要更新后才能继续使用", text(dialog, "dialog_text"));
		assertEquals(View.GONE, view(dialog, "dialog_no_btn").getVisibility());
		view(dialog, "dialog_yes_btn").performClick();
		// One or two digits not starting with 0, such as "7%" or "45%", so the download has begun
		// and not yet reached 100%.
		waitFor("progress", () -> text(dialog, "dialog_progress_text").matches("[1-9][0-9]?%"));
		waitFor("done", () -> !dialog.isShowing());
		Intent install = lastStarted(settings);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is pointed at gamehall/gamehall.apk, while the download fetched game02's
		// APK.
		assertTrue(install.getData().getPath().endsWith("/gamehall/gamehall.apk"));
		assertNotNull(StubServer.last("/apk/com.example.game02.apk"));
	}
}
