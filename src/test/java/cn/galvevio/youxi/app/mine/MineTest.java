/*
 * Exercises the mine tab (MineFragment), the played-games list, the standalone-games screens and
 * the played-games content provider under Robolectric, with requests answered by StubServer.
 * Helpers install launchable packages, log plays through GamePlayUtils.addPlayLog, and block until
 * a grid shows an exact list of titles, so each assertion reads what the UI finally rendered.
 * Plays are logged in a chosen order because the played grid, the top card and the provider
 * queries all rank games newest first. The nested OtherApp provider lets the sync test feed
 * another package's rows into PlayedGameSyncThread and see which URI it asked for.
 */
package cn.galvevio.youxi.app.mine;

import static cn.galvevio.youxi.app.home.HomeMainFragmentTest.login;
import static cn.galvevio.youxi.app.home.HomeMainFragmentTest.setOnline;
import static cn.galvevio.youxi.app.home.HomeMainFragmentTest.show;
import static cn.galvevio.youxi.app.home.HomeMainFragmentTest.view;
import static cn.galvevio.youxi.downloader.Downloads4Test.game;
import static cn.galvevio.youxi.downloader.Downloads4Test.idle;
import static cn.galvevio.youxi.downloader.Downloads4Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.ui.DownloadButtonView;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MineTest {
	/**
	 * The activity each test shows its fragment in; its queue of started intents is what the
	 * assertions pop.
	 */
	BaseActivity host;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Dropping the cached singletons makes each test build fresh ones against its own
		// Robolectric application.
		CacheDBHelper.instance = null;
		// Clears the private static instance field of both classes by reflection, the same reset
		// CacheDBHelper gets through its visible field.
		for (Class<?> c : new Class<?>[] { Wyx.class, PlayGamesDBHelper.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Set before the activity starts so it is created online; offline tests switch this
		// afterwards.
		setOnline(true);
		host = Robolectric.setupActivity(BaseActivity.class);
	}

	/** an installed package with a launcher activity */
	public static void install(String pkg) {
		// The launcher activity is always the package name plus .Main, which is the class the
		// start assertions expect, for example com.example.game02.Main.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// addActivityIfNotPresent leaves an existing entry alone, so calling install twice for one
		// package adds it once.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		// A MAIN intent filter with the LAUNCHER category is what Android's launch-intent lookup
		// for a package matches against.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	void play(String aid) throws Exception {
		// Logs one play of the game with this aid, looked up through Downloads4Test.game.
		GamePlayUtils.addPlayLog(host, game(host, aid));
		// Keeps consecutive plays apart in time, which the newest-first orderings asserted in
		// these tests depend on.
		Thread.sleep(3);
	}

	static List<String> names(GridView grid) {
		List<String> names = new ArrayList<>();
		// Only the children the grid has laid out are read, in child order.
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) view(grid.getChildAt(i), "game_title")).getText().toString());
		}
		return names;
	}

	/**
	 * Blocks until the grid is visible and its titles print exactly as names, written in
	 * List.toString form such as "[a, b, c, 更多]"; the id and the names together label the wait.
	 */
	static GridView grid(View root, String id, String names) {
		GridView grid = (GridView) view(root, id);
		waitFor(id + " " + names, () -> grid.getVisibility() == View.VISIBLE && names(grid).toString().equals(names));
		return grid;
	}

	/** the next started activity: its class and the aid of the game it was given */
	String next() {
		// Pops the next started activity; the lines below throw NullPointerException if none was
		// started.
		Intent i = shadowOf(host).getNextStartedActivity();
		// Native games carry the model under gameModel and web games under webgamemodel; with
		// neither extra g is null and only the class name is returned, as in
		// .app.mine.MineListActivity.
		GameModel g = i.getParcelableExtra(i.hasExtra("gameModel") ? "gameModel" : "webgamemodel");
		// getShortClassName drops the package prefix, giving strings such as
		// ".app.game.GameDetailsActivity 104".
		return i.getComponent().getShortClassName() + (g != null ? " " + g.getAid() : "");
	}

	@Test
	public void mineTabTopCardPlayedGridAndHotRow() throws Exception {
		install("com.example.game02");
		install("com.example.game03");
		// 103 is logged before 102, so 102 is the newer play.
		play("103");
		play("102");
		MineFragment tab = show(host, new MineFragment());
		View mine = tab.getView();
		// few played: ranking games fill the grid; the newest played game is the top card
		GridView played = grid(mine, "played_games_view", "[极速赛车, 星际守卫, 三国英雄传, 开心消消乐]");
		GridView hot = grid(mine, "hot_games_view", "[塔防联盟, 疯狂钓鱼, 天天跑酷, 主页]");
		// StubServer.last returns the parameters of the newest matching request: the ranking was
		// asked for with s=3 and the hot row with lid=15.
		assertEquals("3", StubServer.last("cmd=getlist").get("s"));
		assertEquals("15", StubServer.last("cmd=listinbiz").get("lid"));
		TextView title = (TextView) view(mine, "game_title");
		assertEquals("水果连连看", title.getText().toString());

		// The top card's game has an installed package, so its start button launches that
		// package's Main activity.
		view(mine, "mine_game_start_btn").performClick();
		assertEquals("com.example.game02.Main", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		// Cell 2 holds a game with no installed package, which opens its details instead of
		// launching.
		played.getChildAt(2).performClick();
		assertEquals("not installed: details", ".app.game.GameDetailsActivity 104", next());
		hot.getChildAt(0).performClick();
		assertEquals(".app.game.GameDetailsActivity 109", next());

		// an installed played game starts and becomes the newest: the tab reloads
		played.getChildAt(0).performClick();
		// Launching logs a new play, and the content observer reloads the tab, moving this game
		// onto the top card.
		assertEquals("com.example.game03.Main", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		waitFor("reloaded", () -> title.getText().toString().equals("极速赛车"));

		// a web game on top opens after signing in
		play("117");
		waitFor("web game on top", () -> title.getText().toString().equals("仙剑奇缘"));
		view(mine, "mine_game_start_btn").performClick();
		Intent signIn = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(AccountManageActivity.class.getName(), signIn.getComponent().getClassName());
		// Discards the plain started-activity entry that the sign-in start also left, so next()
		// below sees the web game launch.
		shadowOf(host).getNextStartedActivity();
		// Signing in before RESULT_OK is delivered lets the result handler find a user and go on
		// to the web game.
		login("1001");
		shadowOf(host).receiveResult(signIn, Activity.RESULT_OK, new Intent());
		assertEquals(".app.game.WebGameActivity 117", next());

		// more than 4 played: the fourth cell opens all of them
		install("com.example.game01");
		install("com.example.game04");
		// Five games are now played: 104 takes the top card, the grid shows 101, 117 and 103
		// newest first, and with more than four the fourth cell becomes the more cell, leaving 102
		// unseen.
		play("101");
		play("104");
		grid(mine, "played_games_view", "[星际守卫, 仙剑奇缘, 极速赛车, 更多]");
		assertEquals("三国英雄传", title.getText().toString());
		played.getChildAt(3).performClick();
		assertEquals(".app.mine.MineListActivity", next());

		// the tab goes: it follows the play log no more
		host.getSupportFragmentManager().beginTransaction().remove(tab).commit();
		// Lets the fragment transaction run before the observer list is read.
		idle(50);
		assertTrue(shadowOf(host.getContentResolver()).getContentObservers(GamePlayUtils.getUri(host)).isEmpty());
	}

	@Test
	public void allPlayedGamesListOpensDetailsAndStartsGames() throws Exception {
		install("com.example.game02");
		// 102 is played before 117, so 117 is row 0 and 102 row 1.
		play("102");
		play("117");
		MineListActivity list = Robolectric.setupActivity(MineListActivity.class);
		assertEquals("我玩过的游戏", ((TextView) list.findViewById(CommonUtils.getId(list, "gamehall_pagename"))).getText().toString());
		ListView rows = (ListView) list.findViewById(CommonUtils.getId(list, "gamehall_listView"));
		waitFor("rows", () -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() == 2);
		// A row click opens details for that row's game, here 102.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(GameDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("102", ((GameModel) details.getParcelableExtra("gameModel")).getAid());

		DownloadButtonView start = (DownloadButtonView) view(rows.getChildAt(1), "gamehall_download_btn_view");
		// The installed game's button shows its start label, and clicking it launches the package.
		assertEquals("开始", start.mButtonTextView.getText().toString());
		start.mButtonView.performClick();
		assertEquals("com.example.game02.Main", shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// Starting from the list logs a fresh play, putting 102 ahead of 117 in the cache.
		assertEquals("logged: newest first", "102", GameUtils.getCachePlayGames(list).get(0).getAid());
		login("1001");
		((DownloadButtonView) view(rows.getChildAt(0), "gamehall_download_btn_view")).mButtonView.performClick();
		assertEquals(WebGameActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineStandaloneGamesGridAndListFollowInstalledPackages() throws Exception {
		// Five _sina packages plus game01 are installed, yet the grid lists only the five, showing
		// three of them and a more cell.
		for (int i = 1; i <= 5; i++) {
			install("com.example.chess" + i + "_sina");
		}
		install("com.example.game01");
		// Offline before the fragment is shown, so the tab renders its offline layout.
		setOnline(false);
		View mine = show(host, new MineFragment()).getView();
		assertEquals("您也可以试试本地这些单机游戏~", ((TextView) view(mine, "standalone_games_label_text")).getText().toString());
		GridView local = grid(mine, "standalone_games_view", "[com.example.chess1_sina, com.example.chess2_sina, com.example.chess3_sina, 更多]");
		local.getChildAt(1).performClick();
		assertEquals("com.example.chess2_sina.Main", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		local.getChildAt(3).performClick();
		Intent more = shadowOf(host).getNextStartedActivity();
		assertEquals(StandAloneListActivity.class.getName(), more.getComponent().getClassName());

		// Built from the intent the more cell started, so the list gets whatever extras the tab
		// put on it.
		StandAloneListActivity list = Robolectric.buildActivity(StandAloneListActivity.class, more).setup().get();
		assertEquals("精品单机", ((TextView) list.findViewById(CommonUtils.getId(list, "gamehall_pagename"))).getText().toString());
		GridView all = (GridView) list.findViewById(CommonUtils.getId(list, "gamehall_gridView"));
		waitFor("all five", () -> all.getChildCount() == 5);
		// The package is removed before the broadcast, as the system does, so the reload reads a
		// package manager that no longer lists chess5.
		shadowOf(list.getPackageManager()).removePackage("com.example.chess5_sina");
		list.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chess5_sina")));
		waitFor("removed", () -> all.getChildCount() == 4);
		// Likewise the package is installed before its added broadcast.
		install("com.example.chess6_sina");
		list.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess6_sina")));
		waitFor("added", () -> all.getChildCount() == 5);
		all.getChildAt(4).performClick();
		assertEquals("com.example.chess6_sina.Main", shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/** another app's played-games provider: its rows, newest first */
	public static class OtherApp extends ContentProvider {
		/**
		 * Shared and static: the test adds rows after the provider is created, and every query
		 * returns this same cursor whatever its projection, selection or sort.
		 */
		public static final MatrixCursor rows = new MatrixCursor(new String[] { "aid", "bid", "extid", "size", "name", "logo",
				"appidentity", "description", "downloadurl", "kind", "score", "promoteHelp", "createtime", "logo_style" });
		/**
		 * The URI of the most recent query, read back by the test.
		 */
		static Uri asked;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			asked = uri;
			return rows;
		}

		/**
		 * Only query does anything; the other calls report no type, no URI and no changed rows.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void playedGamesProviderAndSyncFromAnotherApp() throws Exception {
		ContentResolver cr = host.getContentResolver();
		Uri uri = GamePlayUtils.getUri(host);
		install("com.example.game02");
		// 117 is played again after 102, so its second play updates the existing row instead of
		// adding one: 2 rows, 117 newest.
		play("117");
		play("102");
		play("117");
		Cursor c = cr.query(uri, new String[] { "aid" }, null, null, "createtime desc");
		assertEquals("played again: one row, newest first", 2, c.getCount());
		c.moveToFirst();
		assertEquals("117", c.getString(0));
		// An id appended to the URI addresses a single row, which reports the item MIME type.
		assertEquals("vnd.android.cursor.item/app_playgames", cr.getType(ContentUris.withAppendedId(uri, 102)));
		ContentValues name = new ContentValues();
		name.put("name", "水果连连看2");
		assertEquals(1, cr.update(ContentUris.withAppendedId(uri, 102), name, null, null));
		assertEquals(1, cr.delete(ContentUris.withAppendedId(uri, 117), null, null));
		// The five notifications come from inserting 117, inserting 102, updating 117 on replay,
		// the rename and the delete.
		assertEquals("2 inserts, 2 updates, 1 delete", 5, shadowOf(cr).getNotifiedUris().size());
		// With 117 deleted, 102 is the only cached game, now under its new name.
		assertEquals("水果连连看2", GameUtils.getCachePlayGames(host).get(0).getName());

		// a game with the SDK has played 104 lately and 102 before this app did
		install("com.example.game04");
		install("com.example.chess_sina");
		install("com.example.cards_sina"); // no provider: skipped
		// Registers OtherApp under the authority derived from chess_sina's package name, the URI
		// the sync is asserted to query.
		Robolectric.buildContentProvider(OtherApp.class).create("com.example.chess_sina.providers.playedgameprovider");
		// 104 is stamped a second after now, newer than anything played here; 102 is stamped 100
		// seconds before now, older than this app's 102 row.
		long now = System.currentTimeMillis();
		OtherApp.rows.addRow(new Object[] { "104", "13", "", "1024", "三国英雄传", "", "com.example.game04", "", "", "0", "8", "", now + 1000, "0" });
		OtherApp.rows.addRow(new Object[] { "102", "13", "", "1024", "水果连连看", "", "com.example.game02", "", "", "0", "8", "", now - 100000, "0" });
		// Runs the sync on its own thread and joins it, so all its queries and cache writes finish
		// before the asserts.
		Thread sync = new Thread(new PlayedGameSyncThread(host));
		sync.start();
		sync.join();
		assertEquals("content://com.example.chess_sina.providers.playedgameprovider/app_playgames", OtherApp.asked.toString());
		List<GameModel> games = GameUtils.getCachePlayGames(host);
		// Merged result: 104 comes from the other app and ranks first, while 102 keeps this app's
		// newer row and name.
		assertEquals(2, games.size());
		assertEquals("104", games.get(0).getAid());
		assertEquals("ours is newer: kept", "水果连连看2", games.get(1).getName());
	}

	@Test
	public void offlineWithoutSdkShowsTheNoNetworkViewUntilRetryFindsTheNetwork() throws Exception {
		setOnline(false);
		View mine = show(host, new MineFragment()).getView();
		assertEquals(View.VISIBLE, view(mine, "mine_network_error").getVisibility());
		// Every content section stays hidden while the no-network view shows.
		for (String id : new String[] { "gamehall_mine_top_view", "played_games_wrapper", "hot_games_wrapper", "standalone_games_label" }) {
			assertEquals(id, View.GONE, view(mine, id).getVisibility());
		}
		// Retrying while still offline only shows a toast and leaves the error view up.
		view(mine, "gamehall_netpage_retry_btn").performClick();
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(mine, "mine_network_error").getVisibility());

		setOnline(true);
		// Once online, retry hides the error view and loads the tab's rows.
		view(mine, "gamehall_netpage_retry_btn").performClick();
		assertEquals(View.GONE, view(mine, "mine_network_error").getVisibility());
		grid(mine, "hot_games_view", "[塔防联盟, 疯狂钓鱼, 天天跑酷, 主页]");
		// nothing played: the ranking's first game on top, the next ones below
		grid(mine, "played_games_view", "[水果连连看, 极速赛车, 三国英雄传, 开心消消乐]");
		assertEquals("星际守卫", ((TextView) view(mine, "game_title")).getText().toString());
	}
}
