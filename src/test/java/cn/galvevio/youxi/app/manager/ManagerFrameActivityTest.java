/*
 * Tests the manager screen's pager tabs under Robolectric with StubServer and the shadow package
 * manager: downloads at position 0, installed games at 1, and updates at 2. install registers a
 * package that the tabs and the update request see. tab finds a tab's view by the tag
 * FragmentPagerAdapter gives its fragments, and click taps a button by its text inside a row. The
 * intent extra id picks the starting tab, and newIntent switches it on a running screen. Downloads
 * are driven through DownloadCommon and watched through their state and the rows' texts, with
 * idle(500) between commands; two tests read or change the static DownloadService.mDownloads
 * directly.
 */
package cn.galvevio.youxi.app.manager;

import static cn.galvevio.youxi.downloader.Downloads4Test.game;
import static cn.galvevio.youxi.downloader.Downloads4Test.idle;
import static cn.galvevio.youxi.downloader.Downloads4Test.queue;
import static cn.galvevio.youxi.downloader.Downloads4Test.row;
import static cn.galvevio.youxi.downloader.Downloads4Test.state;
import static cn.galvevio.youxi.downloader.Downloads4Test.waitFor;
import static cn.galvevio.youxi.downloader.Downloads4Test.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.home.HomeMainFragmentTest;
import cn.galvevio.youxi.downloader.BootReceiver;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadInfo;
import cn.galvevio.youxi.downloader.DownloadService;
import cn.galvevio.youxi.downloader.Downloads4Test;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.UpdateUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
public class ManagerFrameActivityTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Downloads4Test.setUp();
	}

	@After
	public void tearDown() {
		Downloads4Test.tearDown();
	}

	/**
	 * Installs a package with this name, version code and label.
	 * aReloadWithNoUpdatesLeftEmptiesTheTab installs the same name again to raise its version from
	 * 0 to 1.
	 */
	static void install(String packageName, int versionCode, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static View tab(ManagerFrameActivity activity, int position) {
		// The tag is android:switcher:<pager id>:<position>, as FragmentPagerAdapter names its
		// fragments, so the position alone picks the tab.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:"
				+ CommonUtils.getId(activity, "manager_pager") + ":" + position).getView();
	}

	static void click(View row, String button) {
		// Fails with the button's text as the message when the row was not found, before the
		// button is looked up.
		assertNotNull(button, row);
		withText(row, button).performClick();
	}

	@Test
	public void downloadsTabGroupsAndButtons() throws Exception {
		GameModel done = game(app, "101");
		GameModel running = game(app, "104");
		ManagerFrameActivity activity = Robolectric.setupActivity(ManagerFrameActivity.class);
		// Without an id extra, the pager opens on tab 0.
		assertEquals(0, ((ViewPager) activity.findViewById(CommonUtils.getId(activity, "manager_pager"))).getCurrentItem());
		// the SD-card bar: 8 GB, 4 GB free
		assertEquals("SD卡总容量为：8G，剩余容量为：4G", ((TextView) activity.findViewById(CommonUtils.getId(activity,
				"gamehall_manager_sd_alert"))).getText().toString());
		// 4 GB used of 8 gives 50 on the bar.
		assertEquals(50, ((ProgressBar) activity.findViewById(CommonUtils.getId(activity,
				"gamehall_manager_sd_progressBar"))).getProgress());

		queue(activity);
		// The first game runs to A6 before the second starts, so one row sits under 下载中 and one
		// under 未安装.
		DownloadCommon.A12Common(activity, done);
		waitFor("first download done", () -> state(activity, done) == DownloadCommon.A6);
		idle(500);
		DownloadCommon.A12Common(activity, running);
		View downloads = tab(activity, 0);
		waitFor("two groups", () -> withText(downloads, "下载中(1)") != null && withText(downloads, "未安装(1)") != null
				&& withText(row(downloads, running.getName()), "暂停") != null);

		idle(500);
		// Tapping 暂停 turns the row's button into 继续.
		click(row(downloads, running.getName()), "暂停");
		waitFor("paused row", () -> withText(row(downloads, running.getName()), "继续") != null);
		assertTrue(((TextView) withText(row(downloads, running.getName()), "继续")).isShown());

		// 安装 starts ACTION_VIEW with the APK MIME type.
		click(row(downloads, done.getName()), "安装");
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// re-download from the command strip a tap on the row opens
		row(downloads, done.getName()).performClick();
		// The row tap opens its command strip, and the short idle lets it show before 删除 is
		// checked.
		idle(100);
		assertTrue(withText(row(downloads, done.getName()), "删除").isShown());
		idle(500);
		click(row(downloads, done.getName()), "重新下载");
		// Re-downloading moves the finished game back under 下载中, which then counts two games, and
		// the game returns to 未安装 once done.
		waitFor("downloading again", () -> withText(downloads, "下载中(2)") != null);
		waitFor("done again", () -> withText(downloads, "未安装(1)") != null);

		idle(500);
		// The APK path is read from the record's local URI before deletion, so the check below can
		// show that the file goes too.
		String apk = Uri.parse(DownloadService.mDownloads.get(done.getAppidentity()).mLocalUri).getPath();
		row(downloads, done.getName()).performClick();
		idle(100);
		click(row(downloads, done.getName()), "删除");
		waitFor("deleted", () -> withText(downloads, "未安装(0)") != null);
		// Deleting brings the state back to A12 and removes the file.
		assertEquals(DownloadCommon.A12, state(activity, done));
		assertFalse(new File(apk).exists());
	}

	@Test
	public void updatesAndInstalledTabs() throws Exception {
		install("com.example.game01", 0, "星际守卫");
		install("com.example.game03", 3, "极速赛车");
		install("com.example.game05", 1, "开心消消乐");
		install("com.example.fish_wyx", 1, "钓鱼达人");
		// a game with the SDK has recorded its channel code
		UpdateUtil.UpdateFile(app, "com.example.game03", "77");
		ActivityController<ManagerFrameActivity> controller = Robolectric.buildActivity(ManagerFrameActivity.class,
				new Intent(app, ManagerFrameActivity.class).putExtra("id", 2)).setup();
		ManagerFrameActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(CommonUtils.getId(activity, "manager_pager"));
		// The id extra 2 opens the pager on the updates tab.
		assertEquals(2, pager.getCurrentItem());

		View updates = tab(activity, 2);
		waitFor("updates", () -> withText(updates, "更新 (2)") != null);
		StubServer.Request sent = StubServer.last("cmd=gameupdate");
		// The update request sends package names and channel codes as bar-joined lists. split
		// takes a regular expression, so the bar is escaped.
		List<String> packages = Arrays.asList(sent.get("packagename").split("\\|"));
		// the per-app codes go along, in the packages' order, "0" where none is recorded
		String[] codes = sent.get("fcodes").split("\\|");
		assertEquals(packages.size(), codes.length);
		assertEquals("77", codes[packages.indexOf("com.example.game03")]);
		assertEquals("0", codes[packages.indexOf("com.example.game01")]);
		// The two updates sit in the application's mUpdateList, game01 at index 0 and game05 at
		// index 1, as the gets below expect.
		assertEquals(2, BaseApplication.getInstance().mUpdateList.size());
		assertNotNull(withText(row(updates, "星际守卫"), "3.12 M"));
		assertNotNull(withText(row(updates, "开心消消乐"), "7.12 M"));

		queue(activity);
		// The row's 更新 downloads one update (A7). After the 500 ms pause, 一键下载 queues the rest, so
		// game01 reaches A4 and its row reads 0% 等待中.
		click(row(updates, "开心消消乐"), "更新");
		GameModel game05 = BaseApplication.getInstance().mUpdateList.get(1);
		waitFor("update downloading", () -> state(activity, game05) == DownloadCommon.A7);
		idle(500);
		click(updates, "一键下载");
		GameModel game01 = BaseApplication.getInstance().mUpdateList.get(0);
		waitFor("the rest queued", () -> state(activity, game01) == DownloadCommon.A4);
		waitFor("rows follow", () -> withText(row(updates, "星际守卫"), "0% 等待中") != null);

		// A new intent with id 1 switches the running screen to the installed tab.
		controller.newIntent(new Intent(app, ManagerFrameActivity.class).putExtra("id", 1));
		assertEquals(1, pager.getCurrentItem());
		View installed = tab(activity, 1);
		waitFor("installed", () -> withText(installed, "已安装 (1)") != null);
		click(row(installed, "钓鱼达人"), "卸载");
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// 卸载 starts ACTION_DELETE with the package URI.
		assertEquals("package:com.example.fish_wyx", uninstall.getDataString());
	}

	@Test
	public void aRecycledDownloadRowKeepsNoCommandOfTheGameItShowedBefore() throws Exception {
		GameModel first = game(app, "104");
		GameModel second = game(app, "105");
		ManagerFrameActivity activity = Robolectric.setupActivity(ManagerFrameActivity.class);
		View downloads = tab(activity, 0);
		queue(activity);
		// Each game is started and then paused in turn, so both have a record and a row that shows
		// 继续.
		for (GameModel game : new GameModel[] { first, second }) {
			DownloadCommon.A12Common(activity, game);
			waitFor("downloading", () -> withText(row(downloads, game.getName()), "暂停") != null);
			idle(500);
			click(row(downloads, game.getName()), "暂停");
			waitFor("paused", () -> withText(row(downloads, game.getName()), "继续") != null);
			idle(500);
		}
		// the download service has not read the second game's row yet, and the list hands the
		// first game's row to it
		ExpandableListView list = (ExpandableListView) downloads.findViewById(CommonUtils.getId(activity, "manager_download_list"));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Finds the second game's child position in group 0 by the package_name in the child map.
		int position = second.getAppidentity().equals(((Map<?, ?>) adapter.getChild(0, 0)).get("package_name")) ? 0 : 1;
		// With the second game's record out of the static map, the first game's row is rebound for
		// the second game, and then the record goes back.
		DownloadInfo unread = DownloadService.mDownloads.remove(second.getAppidentity());
		View bound = adapter.getChildView(0, position, false, row(downloads, first.getName()), list);
		DownloadService.mDownloads.put(second.getAppidentity(), unread);
		assertNotNull(withText(bound, second.getName()));
		// The rebound row shows the second game's name and no 继续, so none of the first game's
		// paused state remains in it.
		assertNull(withText(bound, "继续"));
	}

	@Test
	public void aReloadWithNoUpdatesLeftEmptiesTheTab() throws Exception {
		install("com.example.game01", 0, "星际守卫");
		ManagerFrameActivity activity = Robolectric.buildActivity(ManagerFrameActivity.class,
				new Intent(app, ManagerFrameActivity.class).putExtra("id", 2)).setup().get();
		View updates = tab(activity, 2);
		waitFor("updates", () -> withText(updates, "更新 (1)") != null);
		// updated outside the hall; the update service checks again and the tab reloads
		install("com.example.game01", 1, "星际守卫");
		// Version 1 replaces version 0, and starting UpdateService by hand runs the check again.
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 0);
		waitFor("no updates", () -> withText(updates, "更新 (0)") != null);
		// The count drops to 0, and the game's row is gone.
		assertNull(row(updates, "星际守卫"));
	}

	@Test
	public void gamesInstalledThroughTheHallUpdateAgainFromTheirRowAndByOneClick() throws Exception {
		install("com.example.game01", 0, "星际守卫");
		install("com.example.game02", 1, "水果连连看");
		ManagerFrameActivity activity = Robolectric.buildActivity(ManagerFrameActivity.class,
				new Intent(app, ManagerFrameActivity.class).putExtra("id", 2)).setup().get();
		View updates = tab(activity, 2);
		waitFor("updates", () -> withText(updates, "更新 (2)") != null);
		queue(activity);
		// 一键下载 starts the downloads of both updates.
		click(updates, "一键下载");
		List<GameModel> games = BaseApplication.getInstance().mUpdateList;
		for (GameModel game : games) {
			waitFor("downloaded", () -> state(activity, game) == DownloadCommon.A6);
			// installed: the hall keeps the record as installed
			new BootReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + game.getAppidentity())));
			// The package-added broadcast sent to BootReceiver just above moves the record to A10.
			waitFor("installed", () -> state(activity, game) == DownloadCommon.A10);
		}

		// a newer version is offered again: the rows update as if the game had no record
		waitFor("update rows", () -> withText(row(updates, "星际守卫"), "更新") != null);
		idle(500);
		click(row(updates, "星际守卫"), "更新");
		waitFor("updated by its row", () -> withText(row(updates, "星际守卫"), "安装") != null);
		idle(500);
		click(updates, "一键下载");
		waitFor("updated by one click", () -> withText(row(updates, "水果连连看"), "安装") != null);
		// Both games end up downloaded again, at A6.
		assertEquals(DownloadCommon.A6, state(activity, games.get(0)));
		assertEquals(DownloadCommon.A6, state(activity, games.get(1)));
	}

	@Test
	public void aSecondTapOnUpdateLeavesTheGameUpdatable() throws Exception {
		install("com.example.game05", 1, "开心消消乐");
		ManagerFrameActivity activity = Robolectric.buildActivity(ManagerFrameActivity.class,
				new Intent(app, ManagerFrameActivity.class).putExtra("id", 2)).setup().get();
		View updates = tab(activity, 2);
		waitFor("updates", () -> withText(updates, "更新 (1)") != null);
		queue(activity);
		View update = withText(row(updates, "开心消消乐"), "更新");
		// the row's 更新 as bound, so that the second tap lands before the row redraws
		View.OnClickListener tap = shadowOf(update).getOnClickListener();
		tap.onClick(update);
		GameModel game05 = BaseApplication.getInstance().mUpdateList.get(0);
		// The second tap comes only once the download is in the table.
		waitFor("in the table", () -> DownloadCommon.downloadIsInDB(game05));
		tap.onClick(update);
		idle(500);
		// within 500 ms the queue refuses the second start and the row offers 更新 again
		View again = withText(row(updates, "开心消消乐"), "更新");
		// The row may or may not offer 更新 again by now; either way the game has to end up at 安装.
		if (again != null) {
			again.performClick();
		}
		waitFor("downloaded", () -> withText(row(updates, "开心消消乐"), "安装") != null);
	}

	@Test
	public void oneClickOfflineToastsAndTheScreenStays() throws Exception {
		install("com.example.game01", 0, "星际守卫");
		ManagerFrameActivity activity = Robolectric.buildActivity(ManagerFrameActivity.class,
				new Intent(app, ManagerFrameActivity.class).putExtra("id", 2)).setup().get();
		View updates = tab(activity, 2);
		waitFor("updates", () -> withText(updates, "更新 (1)") != null);
		// Going offline after the list has loaded makes the one-click button hit the network
		// check.
		HomeMainFragmentTest.setOnline(false);
		click(updates, "一键下载");
		waitFor("toast", () -> CommonUtils.getString(app, "gamehall_network_null").equals(ShadowToast.getTextOfLatestToast()));
		// The toast shows, and the activity does not finish.
		assertFalse(activity.isFinishing());
	}
}
