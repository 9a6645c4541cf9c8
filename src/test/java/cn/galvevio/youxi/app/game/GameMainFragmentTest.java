/*
 * Drives the game hall's tab fragment and its game lists under Robolectric against StubServer.
 * Each test shows a GameMainFragment in a BaseActivity through HomeMainFragmentTest.show, finds
 * views by resource name with view, and waits on the UI with waitFor. shown is the common way into
 * a tab's list, and footer reads the load-more row that the paging checks compare. The tests cover
 * server tab titles and their saved copies, page-by-page loading, row buttons and item clicks, a
 * rebuilt fragment view, an offline start with retry, and failed pages. One test changes the
 * http.proxyPort system property, and tearDown sets it back.
 */
package cn.galvevio.youxi.app.game;

import static cn.galvevio.youxi.app.home.HomeMainFragmentTest.setOnline;
import static cn.galvevio.youxi.app.home.HomeMainFragmentTest.show;
import static cn.galvevio.youxi.app.home.HomeMainFragmentTest.view;
import static cn.galvevio.youxi.downloader.Downloads4Test.row;
import static cn.galvevio.youxi.downloader.Downloads4Test.state;
import static cn.galvevio.youxi.downloader.Downloads4Test.waitFor;
import static cn.galvevio.youxi.downloader.Downloads4Test.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadInfo;
import cn.galvevio.youxi.downloader.DownloadService;
import cn.galvevio.youxi.downloader.Downloads;
import cn.galvevio.youxi.downloader.Downloads4Test;
import cn.galvevio.youxi.downloader.SystemFacade;
import cn.galvevio.youxi.ui.DownloadButtonView;
import cn.galvevio.youxi.util.CommonUtils;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GameMainFragmentTest {
	/**
	 * The activity that hosts the fragment under test; setUp builds a new one for each test.
	 */
	BaseActivity host;

	@Before
	public void setUp() throws Exception {
		Downloads4Test.setUp();
		// Clears the static cache helper instance that an earlier test in the same JVM may have
		// left, before the activity is built.
		CacheDBHelper.instance = null;
		host = Robolectric.setupActivity(BaseActivity.class);
	}

	@After
	public void tearDown() {
		// aFailedPageShowsRetryAndIsLoadedAgainOnATap points the proxy at port 1. Putting the
		// StubServer port back here means a test that fails midway still leaves later requests
		// reaching the server.
		System.setProperty("http.proxyPort", String.valueOf(StubServer.PORT));
		Downloads4Test.tearDown();
	}

	/** the list the tab shows, once its first page is in */
	static GameListView shown(View tabs) {
		ViewGroup container = (ViewGroup) view(tabs, "gamehall_gamelist_container");
		// Waits for exactly one child in the container, the list that getChildAt(0) then takes.
		waitFor("a list", () -> container.getChildCount() == 1);
		GameListView list = (GameListView) container.getChildAt(0);
		// A page counts as in once the adapter has rows or the footer is gone. The second case is
		// how an empty tab ends: the fourth tab gets here with a count of 0 and no footer.
		waitFor("its first page", () -> list.getAdapter().getCount() > 0 || list.listView.getFooterViewsCount() == 0);
		return list;
	}

	static String footer(GameListView list) {
		return ((TextView) view(list.addMoreView, "gamehall_foottextview")).getText().toString();
	}

	@Test
	public void fourTabsWithServerTitlesLoadPageByPageAndOpenDetails() throws Exception {
		View tabs = show(host, new GameMainFragment()).getView();
		GameListView first = shown(tabs);
		String[] titles = {"最新", "最热", "网游", "单机"};
		// Titles arrive from the server after the fragment shows, so the radio buttons are polled;
		// index i maps to gamehall_Button(i + 1).
		waitFor("tab titles", () -> java.util.stream.IntStream.range(0, 4).allMatch(
				i -> titles[i].equals(((RadioButton) view(tabs, "gamehall_Button" + (i + 1))).getText().toString())));
		for (int i = 0; i < 4; i++) {
			// Each title is also stored in the tabName preferences under tabname0 to tabname3, the
			// copy that offlineTabsKeepSavedTitlesAndRetry reads back.
			assertEquals(titles[i], host.getSharedPreferences("tabName", Context.MODE_PRIVATE).getString("tabname" + i, ""));
		}

		// ten a page, the first two rows labelled, then more on a tap of the footer
		assertEquals(10, first.getAdapter().getCount());
		assertEquals("点击加载更多", footer(first));
		assertEquals("\t每日一荐", ((TextView) view(first.listView.getChildAt(0), "gamehall_list_item_header_img")).getText().toString());
		first.addMoreView.performClick();
		// The second page adds four rows (10 + 4 = 14). A page shorter than ten ends the paging,
		// so the footer is removed, and the request carried p=2.
		waitFor("second page", () -> first.getAdapter().getCount() == 14);
		assertEquals("no more pages", 0, first.listView.getFooterViewsCount());
		assertEquals("2", StubServer.last("cmd=listinbizv2").get("p"));

		// a row's button starts its download; a tap on the row opens the details
		View row = row(first.listView, "星际守卫");
		DownloadButtonView button = (DownloadButtonView) view(row, "gamehall_download_btn_view");
		assertEquals("下载", button.mButtonTextView.getText().toString());
		// A tap on the button, not the row, starts the download of the adapter's first game. Its
		// state moves to A7, and the rebound row shows its progress view.
		button.mButtonView.performClick();
		GameModel game = first.getAdapter().getDataSource().get(0);
		waitFor("downloading", () -> state(host, game) == DownloadCommon.A7);
		// The row is looked up again because the list may bind a different view for it after the
		// state change.
		waitFor("row shows progress", () -> ((DownloadButtonView) view(row(first.listView, "星际守卫"), "gamehall_download_btn_view"))
				.mProgressView.getVisibility() == View.VISIBLE);
		// An item click opens GameDetailsActivity with the parcelled GameModel under gameModel,
		// whose aid is 101 here.
		first.listView.performItemClick(row, 0, 0);
		Intent details = shadowOf(host).getNextStartedActivity();
		assertEquals(GameDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("101", ((GameModel) details.getParcelableExtra("gameModel")).getAid());

		// the radio tabs swap the lists; the fourth is empty
		((RadioButton) view(tabs, "gamehall_Button3")).setChecked(true);
		// Checking a radio button swaps the container's child, so shown returns the third tab's
		// list: nine rows, with the web game at index 8.
		GameListView third = shown(tabs);
		assertEquals(9, third.getAdapter().getCount());
		assertTrue("the web game's row", withText(third.getAdapter().getView(8, null, third.listView), "网页游戏") != null);
		((RadioButton) view(tabs, "gamehall_Button4")).setChecked(true);
		GameListView fourth = shown(tabs);
		assertEquals(0, fourth.getAdapter().getCount());
		assertEquals("empty: no footer", 0, fourth.listView.getFooterViewsCount());
	}

	@Test
	public void aRebuiltTabViewTakesBackItsListsAndAWaitingRowActsForNoOtherGame() throws Exception {
		GameMainFragment tabs = show(host, new GameMainFragment());
		GameListView first = shown(tabs.getView());
		// the view is destroyed and made again, as a pager or the back stack does
		host.getSupportFragmentManager().beginTransaction().detach(tabs).commit();
		Downloads4Test.idle(50);
		host.getSupportFragmentManager().beginTransaction().attach(tabs).commit();
		Downloads4Test.idle(50);
		// The rebuilt view holds the very same GameListView object, so the list and its loaded
		// page outlive the view.
		assertSame(first, shown(tabs.getView()));
		((RadioButton) view(tabs.getView(), "gamehall_Button3")).setChecked(true);
		assertEquals(9, shown(tabs.getView()).getAdapter().getCount());
		assertEquals(4, tabs.getGameListView().size());

		// a row shown for one game is reused for a game whose download waits to start
		GameListAdapter rows = first.getAdapter();
		GameModel shown = rows.getDataSource().get(0);
		GameModel waiting = rows.getDataSource().get(1);
		View row = rows.getView(0, null, first.listView);
		// The DownloadInfo is built through its non-public (Context, SystemFacade) constructor
		// with a null facade, only to carry a pending status for the second game.
		Constructor<DownloadInfo> make = DownloadInfo.class.getDeclaredConstructor(Context.class, SystemFacade.class);
		make.setAccessible(true);
		DownloadInfo pending = make.newInstance(host, null);
		pending.mStatusInDownloadManager = Downloads.STATUS_PENDING;
		// DownloadService.mDownloads is static and keyed by app identity, which is why the entry
		// is removed again at the end of the test.
		DownloadService.mDownloads.put(waiting.getAppidentity(), pending);
		// Passing the first game's row as the convert view makes the adapter rebind that same view
		// for position 1.
		assertSame(row, rows.getView(1, row, first.listView));
		DownloadButtonView button = (DownloadButtonView) view(row, "gamehall_download_btn_view");
		assertEquals("等待", button.mButtonTextView.getText().toString());
		button.mButtonView.performClick();
		Downloads4Test.idle(1000);
		// After the tap and a second of idling, the first game is still A12. The reused row's
		// button therefore carries no command for the game it showed before.
		assertEquals("the first game is not downloaded", DownloadCommon.A12, state(host, shown));
		DownloadService.mDownloads.remove(waiting.getAppidentity());
	}

	@Test
	public void offlineTabsKeepSavedTitlesAndRetry() throws Exception {
		host.getSharedPreferences("tabName", Context.MODE_PRIVATE).edit().putString("tabname1", "热门").commit();
		setOnline(false);
		View tabs = show(host, new GameMainFragment()).getView();
		// Offline, the buttons take their titles from the tabName preferences.
		assertEquals("热门", ((RadioButton) view(tabs, "gamehall_Button2")).getText().toString());
		View error = view(tabs, "gamehall_network_error_view");
		assertEquals(View.VISIBLE, error.getVisibility());
		// The retry button, button2 inside the error view, only shows the gamehall_network_null
		// toast while there is no network.
		view(error, "button2").performClick();
		assertEquals(CommonUtils.getString(host, "gamehall_network_null"), ShadowToast.getTextOfLatestToast());

		setOnline(true);
		view(error, "button2").performClick();
		// Online, the same button hides the error view and loads the first tab's ten rows; the
		// server's 最热 then replaces the saved 热门.
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(10, shown(tabs).getAdapter().getCount());
		waitFor("title from the server", () -> "最热".equals(((RadioButton) view(tabs, "gamehall_Button2")).getText().toString()));
	}

	@Test
	public void aFailedPageShowsRetryAndIsLoadedAgainOnATap() throws Exception {
		GameListView first = shown(show(host, new GameMainFragment()).getView());
		// With the proxy on port 1, the load-more request fails; the ten loaded rows stay.
		System.setProperty("http.proxyPort", "1");
		first.addMoreView.performClick();
		waitFor("failed", () -> "加载失败，点击重试".equals(footer(first)));
		assertEquals(10, first.getAdapter().getCount());

		System.setProperty("http.proxyPort", String.valueOf(StubServer.PORT));
		first.addMoreView.performClick();
		waitFor("second page", () -> first.getAdapter().getCount() == 14);

		// a category the server does not know: nothing loads, a tap asks again
		Bundle tag = new Bundle();
		// Category id 99 is one the server has no games for, so the category list's first load
		// fails.
		tag.putString("categoryname", "没有");
		tag.putString("id", "99");
		GameCategoryActivity category = Robolectric.buildActivity(GameCategoryActivity.class,
				new Intent(host, GameCategoryActivity.class).putExtra("tag", tag)).setup().get();
		GameListView list = (GameListView) ((ViewGroup) category.findViewById(CommonUtils.getId(category, "gamehall_categorycontainer"))).getChildAt(0);
		waitFor("failed", () -> "加载失败，点击重试".equals(footer(list)));
		// The request count taken before the tap shows below that the retry asked the server
		// again.
		int asked = StubServer.requests().size();
		list.addMoreView.performClick();
		// Right after the tap, the footer shows the gamehall_loadmore string. The failure then
		// sets the retry wording back, and the adapter stays empty.
		assertEquals(CommonUtils.getString(host, "gamehall_loadmore"), footer(list));
		waitFor("failed again", () -> "加载失败，点击重试".equals(footer(list)) && StubServer.requests().size() > asked);
		assertEquals(0, list.getAdapter().getCount());
	}
}
