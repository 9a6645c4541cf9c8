/*
 * Tests the home tab fragment under Robolectric with StubServer: the ad slots, the grid of a
 * category group and recommended games, the download commands its tiles send, the cache it shows
 * first, and its offline retry. The static helpers here are shared with the other test classes:
 * show adds a fragment to a BaseActivity, view finds a view by resource name, setOnline sets the
 * shadow network, and login saves a user. setUp clears the Wyx and cache singletons and sets the
 * static bar heights before each activity is built. The ad layout follows the ad count in these
 * tests: one ad fills container0, two use container1, and four use container2.
 */
package cn.galvevio.youxi.app.home;

import static cn.galvevio.youxi.downloader.Downloads4Test.state;
import static cn.galvevio.youxi.downloader.Downloads4Test.waitFor;
import static cn.galvevio.youxi.downloader.Downloads4Test.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.game.GameCategoryActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.Downloads4Test;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GameUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeMainFragmentTest {
	/**
	 * The ad endpoint. cacheAds and the failing-ad test key their cache entries on it, together
	 * with the AD_ID and AD_CMD parameters.
	 */
	static final String AD_URL = "http://i.gamehall.example/appsvc/appsvc.php";
	BaseActivity host;

	@Before
	public void setUp() throws Exception {
		Downloads4Test.setUp();
		CacheDBHelper.instance = null;
		// Wyx.instance is private and static, so reflection clears it, and no instance from an
		// earlier test carries over.
		java.lang.reflect.Field wyx = Wyx.class.getDeclaredField("instance");
		wyx.setAccessible(true);
		wyx.set(null, null);
		// Fixed static bar heights, set before the activity is built, so every run starts from the
		// same numbers whatever an earlier test left.
		GameHallMainActivity.TOPBARHEIGHT = 50;
		GameHallMainActivity.BOTTOMBARHEIGHT = 60;
		host = Robolectric.setupActivity(BaseActivity.class);
	}

	@After
	public void tearDown() {
		Downloads4Test.tearDown();
	}

	/** a tab fragment shown in a plain hall screen */
	public static <T extends Fragment> T show(BaseActivity host, T fragment) {
		// The fragment goes into android.R.id.content. commit is asynchronous, so the 50 ms idle
		// lets the transaction attach the fragment and create its view before the caller uses
		// getView.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		Downloads4Test.idle(50);
		return fragment;
	}

	public static View view(View root, String id) {
		// The id is resolved by resource name through CommonUtils.getId in the root's context.
		return root.findViewById(CommonUtils.getId(root.getContext(), id));
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online installs a connected Wi-Fi network as the active one; offline sets no active
		// network at all.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
	}

	public static void login(String uid) {
		// Name and token are built from the id: login("1001") saves user player1001 with token
		// token1001.
		UserBean user = new UserBean();
		user.userName = "player" + uid;
		user.userId = uid;
		user.token = "token" + uid;
		TokenUtil.saveUserInfo(RuntimeEnvironment.getApplication(), user);
	}

	/** the shown home grid, once bound */
	static GridView grid(HomeMainFragment home) {
		GridView grid = home.getGridView();
		// Visible with at least one child means the adapter has bound some tiles.
		waitFor("home grid", () -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0);
		return grid;
	}

	/** the icon of the grid tile named so */
	static View icon(GridView grid, String name) {
		// A tile is found by its name text; its parent holds the logo view that takes the taps and
		// long presses.
		return view((View) withText(grid, name).getParent(), "logo");
	}

	static void answer(String text) {
		// Clicks the view with this text in the latest dialog, as a user picks an answer.
		withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
	}

	/** cached ads, as the ad request's cache entry */
	void cacheAds(int count) throws Exception {
		// The cache key is built the same way as the ad request's: the URL plus id and cmd, with
		// getParamsStr as the stored parameter string.
		CacheConfig config = new CacheConfig(AD_URL);
		config.addParams("id", AppConfig.AD_ID);
		config.addParams("cmd", AppConfig.AD_CMD);
		JSONArray pictures = new JSONArray();
		for (int i = 0; i < count; i++) {
			pictures.put(new JSONObject().put("ad_content", "http://game.example/img/ad_1_" + i + ".png").put("ad_link", "game://10" + i));
		}
		CacheDBHelper.getInstance(host).add("get", AD_URL, config.getParamsStr(), new JSONObject().put("pictures", pictures).toString());
	}

	@Test
	public void adsAndRecommendedGridOpenDetailsBrowserCategoryAndWebGameAfterLogin() throws Exception {
		HomeMainFragment home = show(host, new HomeMainFragment());
		GridView grid = grid(home);
		View main = home.getView();
		// The server sends four ads here, so the two-row container2 shows and the single-ad
		// container0 stays gone.
		assertEquals("four ads take two rows", View.VISIBLE, view(main, "gamehall_adview_container2").getVisibility());
		assertEquals(View.GONE, view(main, "gamehall_adview_container0").getVisibility());
		List<View> slots = new ArrayList<>();
		for (String id : new String[] {"container1_imageview0", "container1_imageview1", "container2_imageview0", "container2_imageview1"}) {
			slots.add(view(main, "gamehall_adview_" + id));
		}
		// A slot is ready once it has both a click listener and a background picture.
		waitFor("ad pictures", () -> slots.stream().allMatch(v -> v.hasOnClickListeners() && v.getBackground() != null));
		List<String> opened = new ArrayList<>();
		for (View slot : slots) {
			slot.performClick();
			Intent next = shadowOf(host).getNextStartedActivity();
			if (next != null) {
				// Browser links are recorded as action plus URI, details screens as short class
				// name plus the apid extra. A slot that starts nothing adds no entry.
				opened.add(next.getData() != null ? next.getAction() + " " + next.getData() : next.getComponent().getShortClassName() + " " + next.getStringExtra("apid"));
			}
		}
		// Sorting makes the check independent of which slot opened what. Three entries for four
		// slots means one slot started no activity.
		opened.sort(null);
		assertEquals("[.app.game.GameDetailsActivity 103, .app.game.GameDetailsActivity 117, android.intent.action.VIEW http://www.example/news/1]",
				opened.toString());

		// the grid: the category group first, then the recommended games as rows fit
		assertEquals(0, grid.getAdapter().getCount() % 4);
		assertEquals("排行", ((TextView) view(grid.getChildAt(0), "name")).getText().toString());
		icon(grid, "排行").performClick();
		// The category tap opens GameCategoryActivity with a tag bundle whose id is 15.
		Intent category = shadowOf(host).getNextStartedActivity();
		assertEquals(GameCategoryActivity.class.getName(), category.getComponent().getClassName());
		Bundle tag = category.getBundleExtra("tag");
		assertEquals("15", tag.getString("id"));
		// That same intent is built into an activity to check its title and its eight games, which
		// fit one page, so there is no footer.
		GameCategoryActivity list = Robolectric.buildActivity(GameCategoryActivity.class, category).setup().get();
		assertEquals("排行", ((TextView) list.findViewById(CommonUtils.getId(list, "gamehall_pagename"))).getText().toString());
		ListView rows = (ListView) list.findViewById(CommonUtils.getId(list, "gamehall_listView"));
		waitFor("category games", () -> rows.getAdapter().getCount() == 8);
		assertEquals("all of them, no footer", 0, rows.getFooterViewsCount());
		assertTrue(withText(rows, "星际守卫") != null);

		// the web game asks to sign in first and opens once signed in
		icon(grid, "仙剑奇缘").performClick();
		// Before sign-in, the tap starts AccountManageActivity for a result. The shadow lists it
		// both in the for-result queue and in the plain queue, and nothing else is started.
		Intent signIn = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(AccountManageActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertNull("not before signing in", shadowOf(host).getNextStartedActivity());
		login("1001");
		// After login, the RESULT_OK result makes the fragment open WebGameActivity with the game
		// (aid 117) under webgamemodel.
		shadowOf(host).receiveResult(signIn, Activity.RESULT_OK, new Intent());
		Intent web = shadowOf(host).getNextStartedActivity();
		assertEquals(WebGameActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("117", ((GameModel) web.getParcelableExtra("webgamemodel")).getAid());
		icon(grid, "仙剑奇缘").performClick();
		assertEquals("signed in: at once", WebGameActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gridTapsAndLongPressesSendDownloadCommandsAndLaunchInstalledGames() throws Exception {
		ComponentName launcher = new ComponentName("com.example.game02", "com.example.game02.Main");
		// Registering a MAIN/LAUNCHER activity for com.example.game02 lets the package manager
		// resolve its launch intent, and a tap on that tile starts it.
		shadowOf(host.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		GridView grid = grid(show(host, new HomeMainFragment()));
		// Tile 2 holds 星际守卫, the game whose download the rest of the test drives.
		GameModel game = (GameModel) grid.getAdapter().getItem(2);
		assertEquals("星际守卫", game.getName());

		icon(grid, "水果连连看").performClick();
		assertEquals("installed: launched", launcher, shadowOf(host).getNextStartedActivity().getComponent());

		// A long press asks first. Answering 下载 starts the download, and the tile's status text
		// then ends in a percentage.
		icon(grid, "星际守卫").performLongClick();
		answer("下载");
		waitFor("downloading", () -> state(host, game) == DownloadCommon.A7);
		waitFor("tile shows progress", () -> ((TextView) view((View) withText(grid, "星际守卫").getParent(), "game_status_text"))
				.getText().toString().endsWith("%"));
		Downloads4Test.idle(500); // the queue takes one command per 500 ms
		icon(grid, "星际守卫").performLongClick();
		// During a download, the long press asks 是否取消下载？ instead, and 是 brings the state back to
		// A12.
		assertTrue(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "是否取消下载？") != null);
		answer("是");
		waitFor("cancelled", () -> state(host, game) == DownloadCommon.A12);

		Downloads4Test.idle(500);
		// Plain taps step the state: from A12 a tap downloads (A7), and from A7 a tap pauses (A8),
		// each after the 500 ms the queue needs.
		icon(grid, "星际守卫").performClick();
		waitFor("a tap downloads again", () -> state(host, game) == DownloadCommon.A7);
		Downloads4Test.idle(500);
		icon(grid, "星际守卫").performClick();
		waitFor("a tap on a download pauses it", () -> state(host, game) == DownloadCommon.A8);

		// finished: a long press offers no cancel
		Downloads4Test.idle(500);
		// From A8 a tap resumes the download until the tile reads 安装.
		icon(grid, "星际守卫").performClick();
		waitFor("tile shows 安装", () -> "安装".equals(((TextView) view((View) withText(grid, "星际守卫").getParent(),
				"game_status_text")).getText().toString()));
		android.app.Dialog asked = ShadowDialog.getLatestDialog();
		icon(grid, "星际守卫").performLongClick();
		// A long press on the finished game opens no dialog: the latest one is still the earlier
		// dialog.
		assertSame(asked, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aHeldPressOnlyAsksAndRebindingTheGridLeavesNoLayoutListenersBehind() throws Exception {
		GridView grid = grid(show(host, new HomeMainFragment()));
		// The baseline count of global layout listeners on the grid's tree observer, taken before
		// any rebind.
		int listeners = globalLayoutListeners(grid);
		for (int i = 0; i < 3; i++) {
			((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
			Downloads4Test.idle(50);
		}
		// After three rebinds the count is at most the baseline, so a rebind leaves no listener
		// behind.
		assertTrue(globalLayoutListeners(grid) + " > " + listeners, globalLayoutListeners(grid) <= listeners);

		// a press held past the long-press time on a game to download, then lifted: only the question
		GameModel game = (GameModel) grid.getAdapter().getItem(2);
		View icon = icon(grid, game.getName());
		long down = SystemClock.uptimeMillis();
		// Down at (5, 5), then the clock runs past the long-press timeout plus the tap timeout,
		// then up at the same point.
		icon.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout()));
		icon.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		// Only the long-press question shows and the state stays A12, so lifting the finger did
		// not also count as a tap that downloads.
		Downloads4Test.idle(1000);
		assertTrue(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "是否开始下载游戏？") != null);
		assertEquals("not downloaded before the answer", DownloadCommon.A12, state(host, game));
	}

	static int globalLayoutListeners(View view) throws Exception {
		// Reads ViewTreeObserver's private mOnGlobalLayoutListeners and calls size on that
		// object's own class through reflection.
		java.lang.reflect.Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
		field.setAccessible(true);
		Object list = field.get(view.getViewTreeObserver());
		java.lang.reflect.Method size = list.getClass().getDeclaredMethod("size");
		size.setAccessible(true);
		return (Integer) size.invoke(list);
	}

	@Test
	public void cachedGamesAndAdsShowFirstThenTheCacheIsRefreshed() throws Exception {
		Bundle params = new Bundle();
		// These are the recommended-games request's parameters, page 1 of size 16 with this
		// channel's fcode. The cache entry uses the same encoding, so the fragment can find it.
		for (String kv : new String[] {"cmd=getlist", "bid=13", "type=morder", "topic=1", "p=1", "s=16", "fcode=" + cn.galvevio.youxi.util.ChannelUtils.getChannelID(host)}) {
			// The split with a limit of 2 keeps any later = inside the value: fcode=a=b gives key
			// fcode and value a=b.
			params.putString(kv.split("=")[0], kv.split("=", 2)[1]);
		}
		String one = new JSONObject().put("apps", new JSONArray().put(new JSONObject(
				stub.GameData.item(stub.GameData.game("105")).toString()))).toString();
		// One cached game, 105, stored under an empty URL and the encoded parameters.
		CacheDBHelper.getInstance(host).add("get", "", CommonUtils.encodeUrl(params), one);
		cacheAds(1);
		// The request count from before the fragment shows; it proves below that the fragment
		// still asks the server after showing the cache.
		int asked = StubServer.requests().size();
		HomeMainFragment home = show(host, new HomeMainFragment());
		GridView grid = grid(home);
		assertEquals("the cached game", 1, grid.getAdapter().getCount());
		assertTrue(withText(grid, "开心消消乐") != null);
		View ad = view(home.getView(), "gamehall_adview_container0_imageview0");
		assertEquals("one ad: the full-width slot", View.VISIBLE, view(home.getView(), "gamehall_adview_container0").getVisibility());
		// The single ad's slot is as wide as the display.
		assertEquals(host.getWindowManager().getDefaultDisplay().getWidth(), ad.getLayoutParams().width);
		// The refresh writes a full page of 16 games to the cache, yet the grid keeps the one
		// cached game it already shows.
		waitFor("refreshed", () -> GameUtils.getCachedRecommandedGames(host, 2).size() == 16);
		assertTrue(StubServer.requests().size() > asked);
		assertEquals("the grid keeps what it shows", 1, grid.getAdapter().getCount());

		cacheAds(2);
		// A second activity and fragment read the refreshed cache: two ads use the half-width
		// container1, and the grid now shows 星际守卫.
		BaseActivity second = Robolectric.setupActivity(BaseActivity.class);
		HomeMainFragment again = show(second, new HomeMainFragment());
		grid(again);
		assertEquals("two ads: two half slots", View.VISIBLE, view(again.getView(), "gamehall_adview_container1").getVisibility());
		assertEquals(View.GONE, view(again.getView(), "gamehall_adview_container2").getVisibility());
		assertEquals(View.GONE, view(again.getView(), "gamehall_adview_container0").getVisibility());
		assertTrue(withText(again.getGridView(), "星际守卫") != null);
	}

	@Test
	public void aFailingAdPictureIsTriedNoMoreOnceTheHomeTabIsGone() throws Exception {
		CacheConfig config = new CacheConfig(AD_URL);
		config.addParams("id", AppConfig.AD_ID);
		config.addParams("cmd", AppConfig.AD_CMD);
		String gone = "/img/no_such_ad.png";
		CacheDBHelper.getInstance(host).add("get", AD_URL, config.getParamsStr(), new JSONObject().put("pictures",
				new JSONArray().put(new JSONObject().put("ad_content", "http://game.example" + gone))).toString());
		HomeMainFragment home = show(host, new HomeMainFragment());
		// At least two requests for the picture's path show that the fragment tries the failing
		// picture again.
		waitFor("a second try", () -> tries(gone) >= 2);
		host.getSupportFragmentManager().beginTransaction().remove(home).commit();
		Downloads4Test.idle(2000); // a try already under way may still come in
		// The count after the fragment's removal and the two-second grace must stay the same over
		// the next three seconds.
		long tried = tries(gone);
		Downloads4Test.idle(3000);
		assertEquals(tried, tries(gone));
	}

	static long tries(String path) {
		// The number of StubServer requests whose path equals this one exactly.
		return StubServer.requests().stream().filter(r -> path.equals(r.path)).count();
	}

	@Test
	public void offlineShowsTheRetryViewUntilTheNetworkIsBack() throws Exception {
		setOnline(false);
		HomeMainFragment home = show(host, new HomeMainFragment());
		View error = view(home.getView(), "gamehall_network_error_view");
		View slot = view(home.getView(), "gamehall_adview_container2_imageview1");
		// The ads bind offline too, so the slot gets its listener while the error view is up.
		waitFor("the ads, which need no network check", () -> slot.hasOnClickListeners());
		assertEquals(View.VISIBLE, error.getVisibility());
		// Offline, the main view is gone. A retry shows the gamehall_network_null toast and keeps
		// the error view.
		assertEquals(View.GONE, view(home.getView(), "gamehall_main_view").getVisibility());
		view(error, "button2").performClick();
		assertEquals(CommonUtils.getString(host, "gamehall_network_null"), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, error.getVisibility());

		setOnline(true);
		// Online, the retry hides the error view, and the grid binds the recommended games.
		view(error, "button2").performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertTrue(withText(grid(home), "星际守卫") != null);
	}
}
