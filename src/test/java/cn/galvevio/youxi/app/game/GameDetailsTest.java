/*
 * Robolectric tests for GameDetailsActivity and WebGameActivity against StubServer. They cover
 * loading a game by apid with its stars, shortened description, screenshots and recommendations,
 * the single button that follows a download, offline games, server failure and retry, and a web
 * game started with the signed-in player's uid and token, with error and retry when the network
 * drops. setUp clears the cache database and Wyx singletons. The server-failure test breaks the
 * HTTP proxy port, and tearDown always restores it so later tests can still reach the server.
 */
package cn.galvevio.youxi.app.game;

import static cn.galvevio.youxi.app.home.HomeMainFragmentTest.login;
import static cn.galvevio.youxi.app.home.HomeMainFragmentTest.setOnline;
import static cn.galvevio.youxi.downloader.Downloads4Test.game;
import static cn.galvevio.youxi.downloader.Downloads4Test.idle;
import static cn.galvevio.youxi.downloader.Downloads4Test.state;
import static cn.galvevio.youxi.downloader.Downloads4Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.Downloads4Test;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Downloads4Test.setUp();
		CacheDBHelper.instance = null;
		java.lang.reflect.Field wyx = Wyx.class.getDeclaredField("instance");
		wyx.setAccessible(true);
		wyx.set(null, null);
	}

	@After
	public void tearDown() {
		// Points the proxy back at StubServer even if a test failed while the port was set to 1.
		System.setProperty("http.proxyPort", String.valueOf(StubServer.PORT));
		Downloads4Test.tearDown();
	}

	static ActivityController<GameDetailsActivity> details(Intent intent) {
		// The given intent is retargeted at GameDetailsActivity, so callers only add extras.
		return Robolectric.buildActivity(GameDetailsActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), GameDetailsActivity.class)).setup();
	}

	/**
	 * The generic return lets callers assign the result to any View type without a cast.
	 */
	static <T extends View> T view(Activity activity, String id) {
		return activity.findViewById(CommonUtils.getId(activity, id));
	}

	static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	@Test
	public void detailsByApidShowTheGameAndTheirButtonFollowsTheDownload() throws Exception {
		ActivityController<GameDetailsActivity> controller = details(new Intent().putExtra("apid", "103"));
		GameDetailsActivity page = controller.get();
		waitFor("the game", () -> "极速赛车".equals(text(page, "game_title")));
		assertEquals("游戏详情", text(page, "gamehall_pagename"));
		assertEquals("5.12M", text(page, "game_size"));
		int full = CommonUtils.getDrawable(page, "gamehall_rank_full");
		ViewGroup rank = view(page, "game_rank");
		int stars = 0;
		// Counts the star images whose drawable was made from the full-star resource.
		for (int i = 0; i < rank.getChildCount(); i++) {
			stars += shadowOf(((ImageView) rank.getChildAt(i)).getDrawable()).getCreatedFromResId() == full ? 1 : 0;
		}
		assertEquals("score 7 of 10", 4, stars);
		assertEquals("http://game.example/img/logo_103.png", view(page, "game_logo").getTag());
		String text = text(page, "game_description");
		// The short description is 80 characters plus "...", 83 in all, and expanding it shows the
		// full 86.
		assertEquals(83, text.length());
		assertTrue(text.endsWith("..."));
		view(page, "game_description_indicate").performClick();
		assertEquals(86, text(page, "game_description").length());

		Gallery gallery = view(page, "game_detail_gallery");
		waitFor("screenshots", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
		GridView recommended = view(page, "game_detail_recommend");
		waitFor("recommended games", () -> recommended.getAdapter() != null && recommended.getAdapter().getCount() == 8);
		// Building and clicking the first recommended cell has to open the details of a different
		// game.
		recommended.getAdapter().getView(0, null, recommended).performClick();
		GameModel other = shadowOf(page).getNextStartedActivity().getParcelableExtra("gameModel");
		assertNotEquals("103", other.getAid());

		// the one button: download, then pause, also after the page was paused and resumed
		Button button = view(page, "gamehall_apk_btn");
		assertEquals("下载", button.getText().toString());
		button.performClick();
		waitFor("downloading", () -> "暂停".equals(button.getText().toString()));
		assertEquals(View.VISIBLE, view(page, "game_down_progress_view").getVisibility());
		// After the page is paused and resumed, the button still has to follow the download and
		// pause it on click.
		controller.pause().resume();
		idle(500);
		button.performClick();
		waitFor("paused", () -> "继续".equals(button.getText().toString()));
		assertEquals(DownloadCommon.A8, state(page, game(app, "103")));
	}

	@Test
	public void offlineGameAndServerErrorOnTheApidPath() throws Exception {
		GameDetailsActivity offline = details(new Intent().putExtra("apid", "118")).get();
		// Game 118 is offline: the loading view stays visible with the offline text and its
		// spinner hidden.
		waitFor("offline", () -> CommonUtils.getString(app, "gamehall_game_offline").equals(text(offline, "gamehall_loading_view_textView")));
		assertEquals(View.VISIBLE, view(offline, "progress_view").getVisibility());
		assertEquals(View.GONE, view(offline, "gamehall_loading_view_progressBar").getVisibility());

		// Pointing the HTTP proxy at port 1 makes the details request fail, so the error view
		// replaces the loading view.
		System.setProperty("http.proxyPort", "1");
		GameDetailsActivity page = details(new Intent().putExtra("apid", "104")).get();
		View error = view(page, "gamehall_network_error_view");
		waitFor("no answer", () -> error.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(page, "progress_view").getVisibility());
		System.setProperty("http.proxyPort", String.valueOf(StubServer.PORT));
		// With the port restored, retry loads the game and hides the error view again.
		error.findViewById(CommonUtils.getId(app, "button2")).performClick();
		waitFor("the game", () -> "三国英雄传".equals(text(page, "game_title")));
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void webGameFromItsDetailsLoadsItsUrlForTheSignedInPlayer() throws Exception {
		// Signs in as player 1001, whose uid and token must appear in the web game's URL.
		login("1001");
		GameModel web = game(app, "117");
		GameDetailsActivity page = details(new Intent().putExtra("gameModel", web)).get();
		assertEquals("网页游戏", text(page, "game_size"));
		Button button = view(page, "gamehall_apk_btn");
		assertEquals("开始", button.getText().toString());
		button.performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(WebGameActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<WebGameActivity> controller = Robolectric.buildActivity(WebGameActivity.class, intent).setup();
		WebGameActivity game = controller.get();
		WebView webView = view(game, "webView1");
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://game.example/startaid.php?aid=117&bid=13&fcode=" + ChannelUtils.getChannelID(app)));
		assertTrue(url, url.contains("&uid=1001&token=token1001"));
		// Progress 100 shows the web view and hides the loading view.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.GONE, view(game, "loadingView").getVisibility());
		assertFalse("passwords typed in the page are not stored", webView.getSettings().getSavePassword());

		// the network drops while the page loads: the error view's retry loads it again
		View error = view(game, "networkErrorView");
		setOnline(false);
		// A progress update while offline switches to the error view.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
		assertEquals(View.VISIBLE, error.getVisibility());
		setOnline(true);
		error.findViewById(CommonUtils.getId(app, "button2")).performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.VISIBLE, view(game, "loadingView").getVisibility());

		setOnline(false);
		// Resuming while offline shows the error view again. A retry then only toasts until the
		// network is back, and after that it reloads the same URL.
		controller.pause().resume();
		assertEquals(View.VISIBLE, error.getVisibility());
		error.findViewById(CommonUtils.getId(app, "button2")).performClick();
		assertEquals(CommonUtils.getString(app, "gamehall_network_null"), ShadowToast.getTextOfLatestToast());
		setOnline(true);
		error.findViewById(CommonUtils.getId(app, "button2")).performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.VISIBLE, view(game, "loadingView").getVisibility());
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
	}
}
