/*
 * Robolectric tests for the launcher GameHallMainActivity. They cover how tabs, pager and title
 * stay in sync, the title-bar buttons, the update badge fed by broadcast, the page extra of a new
 * intent, exit on a second back press, the offline start on the mine tab, start-up work, the web
 * tab with its encrypted device parameter and its timeout and retry, and statistics records
 * reaching the server. setUp resets Downloads4Test, the cache database and the Wyx singleton so no
 * state leaks in from earlier tests, and it starts online. start builds the activity and waits
 * until the pager has its adapter, which is set only after the first layout.
 */
package cn.galvevio.youxi.app;

import static cn.galvevio.youxi.app.home.HomeMainFragmentTest.setOnline;
import static cn.galvevio.youxi.app.home.HomeMainFragmentTest.view;
import static cn.galvevio.youxi.downloader.Downloads4Test.idle;
import static cn.galvevio.youxi.downloader.Downloads4Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.webkit.WebView;
import android.widget.TextView;

import cn.galvevio.youxi.app.manager.ManagerFrameActivity;
import cn.galvevio.youxi.app.mine.MineTest;
import cn.galvevio.youxi.app.mine.StatThread;
import cn.galvevio.youxi.app.manager.UpdateService;
import cn.galvevio.youxi.app.setting.SettingActivity;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.downloader.Downloads4Test;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.PhoneUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StatRoutes;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	ActivityController<GameHallMainActivity> controller;
	GameHallMainActivity main;
	ViewPager pager;

	@Before
	public void setUp() throws Exception {
		Downloads4Test.setUp();
		CacheDBHelper.instance = null;
		// Wyx keeps its singleton in a private static field, so reflection is needed to clear it.
		java.lang.reflect.Field wyx = Wyx.class.getDeclaredField("instance");
		wyx.setAccessible(true);
		wyx.set(null, null);
		setOnline(true);
	}

	@After
	public void tearDown() {
		Downloads4Test.tearDown();
	}

	/** the launcher, once its tabs and pager are set up after the first layout */
	void start(Intent intent) {
		controller = Robolectric.buildActivity(GameHallMainActivity.class, intent).setup();
		main = controller.get();
		pager = (ViewPager) view(main.getWindow().getDecorView(), "main_tab_content");
		// Up to 50 steps of 100 ms of looper time, 5 s in all, before the assertion fails.
		for (int i = 0; i < 50 && pager.getAdapter() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue("tabs set up", pager.getAdapter() != null);
	}

	String title() {
		return ((TextView) view(main.getWindow().getDecorView(), "gamehall_pagename")).getText().toString();
	}

	RadioButton tab(int i) {
		return (RadioButton) GameHallMainActivity.mainTab.getChildAt(i);
	}

	View find(String id) {
		return view(main.getWindow().getDecorView(), id);
	}

	/** a key press as the user makes it */
	void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startsOnHomeTabAndItsButtonsTabsAndBackWork() throws Exception {
		start(new Intent());
		assertEquals(0, pager.getCurrentItem());
		assertTrue(tab(0).isChecked());
		assertEquals("首页", title());
		assertEquals(View.GONE, find("gamehall_leftBtn").getVisibility());

		tab(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		waitFor("title", () -> title().equals("游戏"));
		// Setting the pager directly stands in for a swipe, and the checked tab must follow it.
		pager.setCurrentItem(3); // a swipe
		assertTrue(tab(3).isChecked());
		waitFor("title", () -> title().equals("我的"));
		find("gamehall_leftBtn").performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// the mine tab's home cell picks tab 0
		View hot = find("hot_games_view");
		// The mine tab's hot-games area fills with four cells from the server, and the fourth
		// switches the pager to tab 0.
		waitFor("hot games", () -> ((android.view.ViewGroup) hot).getChildCount() == 4);
		((android.view.ViewGroup) hot).getChildAt(3).performClick();
		assertEquals(0, pager.getCurrentItem());
		waitFor("title", () -> title().equals("首页"));
		find("gamehall_left_manager").performClick();
		assertEquals(ManagerFrameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// the badge shows the count UpdateService broadcasts
		main.sendBroadcast(new Intent("cn.galvevio.youxi.UpdateBroadCastReceiver").putExtra("count", 3));
		idle(20);
		assertEquals(View.VISIBLE, find("gamehall_main_update_icon").getVisibility());
		assertEquals("3", ((TextView) find("gamehall_main_update_count")).getText().toString());

		// the "page" extra of a new intent
		controller.newIntent(new Intent().putExtra("page", 2));
		assertEquals(2, pager.getCurrentItem());

		back();
		// The first back press only shows the exit toast and does not finish.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back();
		assertTrue("second back within 2 s exits", main.isFinishing());
	}

	@Test
	public void startUpWorkRuns() throws Exception {
		// The current log size is recorded so that only uploads made from now on count.
		int uploaded = StatRoutes.log().size();
		// a game with the SDK has played a game this app has not
		MineTest.install("com.example.chess_sina");
		MineTest.install("com.example.game04");
		Robolectric.buildContentProvider(MineTest.OtherApp.class).create("com.example.chess_sina.providers.playedgameprovider");
		MineTest.OtherApp.rows.addRow(new Object[] { "104", "13", "", "1024", "三国英雄传", "", "com.example.game04", "", "", "0", "8", "",
				System.currentTimeMillis(), "0" });
		start(new Intent());
		waitFor("played-games sync", () -> GameUtils.getCachePlayGames(main).size() == 1);
		// the version check: the stand-in has a newer hall
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(((TextView) view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "dialog_text")).getText().toString().contains("2.4.0"));
		java.util.List<String> services = new java.util.ArrayList<String>();
		// Drains every service the activity started so that UpdateService can be found among them.
		for (Intent i; (i = shadowOf(main).getNextStartedService()) != null;) {
			services.add(i.getComponent().getClassName());
		}
		assertTrue(services.toString(), services.contains(UpdateService.class.getName()));
		assertTrue("push started", BaseApplication.getInstance().pushSystemMethod.isStarted());
		// the statistics upload: the "enter" record reaches the stand-in
		waitFor("upload", () -> StatRoutes.log().size() > uploaded);
		assertTrue(StatRoutes.log().get(StatRoutes.log().size() - 1).startsWith("enter|"));
	}

	@Test
	public void offlineStartsOnMineTabWithToast() throws Exception {
		// Without a network the launcher starts on the mine tab (item 3) and toasts.
		setOnline(false);
		start(new Intent());
		assertEquals(3, pager.getCurrentItem());
		assertEquals("我的", title());
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webTabLoadsItsPageWithTheDeviceParameterTimesOutAndStepsBack() throws Exception {
		start(new Intent());
		tab(2).performClick();
		WebView web = (WebView) find("webView");
		assertFalse("no password kept from its forms", web.getSettings().getSavePassword());
		String url = shadowOf(web).getLastLoadedUrl();
		// The param query value decrypts to '|'-separated fields, and the first field is the
		// device IMEI.
		String device = StatRoutes.decrypt(Uri.parse(url).getQueryParameter("param"));
		assertEquals(PhoneUtils.getIMEI(main), device.split("\\|")[0]);
		// A real request to the page URL checks that the server decodes the same IMEI.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertTrue("the stand-in reads it back", new String(page.getInputStream().readAllBytes(), "UTF-8")
				.contains(PhoneUtils.getIMEI(main)));

		// the page does not finish within the timeout: the retry view
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
		// Progress 10 marks the page as loading. Seven seconds of looper time pass the load
		// timeout, and the retry view appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		View error = view((View) web.getParent().getParent(), "gamehall_network_error_view");
		assertEquals(View.VISIBLE, error.getVisibility());
		// Loading about:blank first makes it visible that the retry loads the original URL again.
		web.loadUrl("about:blank");
		view(error, "button2").performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// back steps back in the page before it counts towards leaving
		shadowOf(web).setCanGoBack(true);
		back();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(main.isFinishing());
	}

	@Test
	public void leavingWhileTheWebTabLoadsEndsItsTimeout() throws Exception {
		start(new Intent());
		tab(2).performClick();
		WebView web = (WebView) find("webView");
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
		// The activity is destroyed while the page is still loading. The idle that follows only
		// has to run the pending timeout without a crash.
		controller.pause().stop().destroy();
		// the 6 s timeout would show its retry view on a screen that is gone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
	}

	@Test
	public void tabTapsAndGameStartsReachTheStandInOnTheNextUpload() throws Exception {
		start(new Intent());
		// The start-up upload has finished once the log has entries and the gzipped local log file
		// is gone.
		waitFor("start-up upload", () -> StatRoutes.log().size() > 0 && !new java.io.File(main.getFilesDir(),
				cn.galvevio.youxi.stat.StatClickAgent.LOG_NAME + ".gz").exists());
		tab(1).performClick();
		pager.setCurrentItem(3);
		View start = find("mine_game_start_btn");
		waitFor("top game", () -> start.isShown());
		start.performClick();
		waitFor("the start record", () -> StatRoutes.log().get(StatRoutes.log().size() - 1).startsWith("onstartgame|"));

		// StatThread runs synchronously here so the tab tap and start records are uploaded before
		// the log is checked.
		new StatThread(main).run();
		String log = StatRoutes.log().toString();
		assertTrue(log, log.contains("location|1002||"));
		assertTrue("the mine tab's start button", log.contains("location|1004|"));
	}
}
