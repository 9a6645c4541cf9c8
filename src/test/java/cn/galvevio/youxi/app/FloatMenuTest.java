/*
 * Robolectric tests for the floating icon (FloatView), its menu (FloatMenuActivity) and the tabbed
 * details popup (PopupDetailsView), run against StubServer with a plain Activity as the host game.
 * FloatView and FloatMenuActivity keep static state, so tearDown releases the icon and marks the
 * menu closed before the next test. Work done on background threads is waited for with await,
 * which idles the main looper. The tests check drag versus tap, how menu items come from the
 * cached and then the downloaded configuration, page numbering and the speed-up item, read ids
 * reported over TLS, back-key handling in web pages, and state kept across rotation.
 */
package cn.galvevio.youxi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.galvevio.youxi.ui.BaseWebViewFragment;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.FloatMenuItemUtils;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {
	/**
	 * The host activity that FloatView.getFloatView attaches the icon to.
	 */
	Activity game;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		FloatView.releaseFloatView();
		// Without this reset, a static icon or an open-menu flag would carry over into the next
		// test, e.g. menuOpensBeforeAnyFloatingIconMadeItsRedDots expects redDotViews to be null.
		FloatMenuActivity.menuClosed = true;
	}

	/** idles the main looper until the condition holds (background threads post to it) */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Up to 250 rounds of idling plus 20 ms of sleep, about 5 s of real time. The closing
		// assertTrue then fails without a message if the condition still does not hold.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	static void touch(View view, int action, float x, float y) {
		// The event is passed straight to onTouchEvent, skipping dispatch, with time 0 and no meta
		// state.
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void floatingIconShowsDragsOpensMenuAndShowsUnreadDot() throws Exception {
		final FloatView view = FloatView.getFloatView(game);
		view.showFloatView(true);
		assertNotNull("added to the window", view.getParent());
		assertFalse("the tip slides in once", view.slideInPending);
		assertNotNull(view.adText.getAnimation());

		// A move of 100,200 px is a drag. The icon's layout x moves by the same 100, and the
		// release opens nothing.
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		touch(view, MotionEvent.ACTION_MOVE, 110, 210);
		touch(view, MotionEvent.ACTION_UP, 110, 210);
		assertEquals(100, FloatView.layoutParams.x);
		assertNull("a drag is no tap", shadowOf(game).getNextStartedActivity());

		// A move of only 2,1 px counts as a tap. It starts the menu and hides the icon while the
		// menu is open.
		touch(view, MotionEvent.ACTION_DOWN, 50, 50);
		touch(view, MotionEvent.ACTION_UP, 52, 51);
		assertEquals(FloatMenuActivity.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, view.getVisibility());

		// The red dots are looked up by class name. This one becomes visible once the unread data
		// arrives from the server.
		final TextView dot = FloatView.redDotViews.get(FloatView.class.getName());
		await(() -> dot.getVisibility() == View.VISIBLE);

		FloatView.showFloatView(false);
		FloatView.hideFloatView();
		assertEquals(View.GONE, view.getVisibility());
		FloatView.releaseFloatView();
		assertNull(FloatView.instance);
		assertNull(view.getParent());
	}

	@Test
	public void menuShowsServerItemsOpensPagesSpeedsUpAndCloses() throws Exception {
		FloatView view = FloatView.getFloatView(game);
		view.showFloatView(true);
		FloatMenuActivity menu = Robolectric.buildActivity(FloatMenuActivity.class).setup().get();
		// The first opening has no saved configuration and shows the built-in label. The
		// downloaded one is stored under menuConfigTemp.
		assertEquals("礼包卡", itemText(menu, 1));
		// the config downloaded now is the one the next opening shows
		await(() -> !menu.getSharedPreferences("gamehall_account", 0).getString("menuConfigTemp", "").isEmpty());
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());
		// Closing the menu with back shows the icon again.
		assertEquals(View.VISIBLE, view.getVisibility());

		final FloatMenuActivity again = Robolectric.buildActivity(FloatMenuActivity.class).setup().get();
		// The reopened menu reads the stored configuration, so the labels from the server replace
		// the built-in ones.
		await(() -> "礼包中心".equals(itemText(again, 1)));
		assertEquals("个人中心", itemText(again, 6));

		click(again, 1);
		Intent details = shadowOf(again).getNextStartedActivity();
		assertEquals(PopupDetailsView.class.getName(), details.getComponent().getClassName());
		// Item 1 opens page 0 and passes the item's menuId from the server configuration.
		assertEquals(0, details.getIntExtra("pager", -1));
		assertEquals("11", details.getStringExtra("menuId"));
		click(again, 6);
		// Item 6 maps to page 4, not 5, because item 5 (speed-up) has no page and the later items
		// shift down by one.
		assertEquals("speed-up is left out of the pages", 4,
				shadowOf(again).getNextStartedActivity().getIntExtra("pager", -1));

		click(again, 5);
		// Speed-up starts no activity and only shows a toast with a memory text view.
		assertNull(shadowOf(again).getNextStartedActivity());
		TextView said = (TextView) ShadowToast.getLatestToast().getView()
				.findViewById(CommonUtils.getId(again, "gamehall_popup_memory_text"));
		// Four seconds of looper time let the toast's delayed text update run. Either of the two
		// results is accepted, since the freed amount depends on the device.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		assertTrue(said.getText().toString(), said.getText().toString().startsWith("本次释放了")
				|| said.getText().toString().equals("您的游戏处于最佳状态"));
	}

	@Test
	public void menuOpensBeforeAnyFloatingIconMadeItsRedDots() throws Exception {
		// No icon has been made in this test, so the static dot map is still null and the menu has
		// to build without it.
		assertNull(FloatView.redDotViews);
		FloatMenuActivity menu = Robolectric.buildActivity(FloatMenuActivity.class).setup().get();
		assertEquals("礼包卡", itemText(menu, 1));
	}

	static String itemText(Activity menu, int n) {
		// Each menu entry is a container item_n with item_text and item_view inside it, looked up
		// through CommonUtils.getId.
		View item = menu.findViewById(CommonUtils.getId(menu, "item_" + n));
		return ((TextView) item.findViewById(CommonUtils.getId(menu, "item_text"))).getText().toString();
	}

	static void click(Activity menu, int n) {
		menu.findViewById(CommonUtils.getId(menu, "item_" + n))
				.findViewById(CommonUtils.getId(menu, "item_view")).performClick();
	}

	@Test
	public void popupTabsFollowPagerBackStepsInWebPageAndReadIdsAreSent() throws Exception {
		Intent intent = new Intent(game, PopupDetailsView.class).putExtra("pager", 2)
				.putExtra("menuId", "-3").putExtra("menuIndexId", "2");
		PopupDetailsView popup = Robolectric.buildActivity(PopupDetailsView.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, popup.contentPager.getAdapter().getCount());
		assertTrue(((RadioButton) popup.tabGroup.getChildAt(2)).isChecked());
		WebView web = ((BaseWebViewFragment) popup.pageFragments.get(2)).mWebView;
		// The page URL is its default URL plus the app key and package name as query parameters.
		assertEquals(FloatMenuItemUtils.DEFAULT_URLS[2] + "?appkey=1000001&package_name=cn.galvevio.youxi",
				shadowOf(web).getLastLoadedUrl());

		popup.contentPager.setCurrentItem(3);
		assertTrue(((RadioButton) popup.tabGroup.getChildAt(3)).isChecked());
		popup.tabGroup.getChildAt(0).performClick();
		assertEquals(0, popup.contentPager.getCurrentItem());

		popup.contentPager.setCurrentItem(2);
		shadowOf(web).setCanGoBack(true);
		// While the web page can go back, a back press steps back in the page instead of finishing
		// the popup.
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(popup.isFinishing());

		popup.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("ids", "1,4").putExtra("ids1", "2"));
		// Ids returned by the read-list screen are sent in an sdk_cmd=update request: ids as msgid
		// and ids1 as multiid. The request must have used TLS.
		await(() -> StubServer.last("sdk_cmd=update") != null && "1,4".equals(StubServer.last("sdk_cmd=update").get("msgid")));
		assertEquals("2", StubServer.last("sdk_cmd=update").get("multiid"));
		assertTrue("token and device ids go over https", StubServer.last("sdk_cmd=update").tls);

		shadowOf(web).setCanGoBack(false);
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both down and up are dispatched, as a real press does. With no web history left, the
		// popup finishes.
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(popup.isFinishing());
	}

	@Test
	public void popupPagesSurviveRotationAndBackStillWorks() throws Exception {
		ActivityController<PopupDetailsView> controller = Robolectric.buildActivity(PopupDetailsView.class,
				new Intent(game, PopupDetailsView.class).putExtra("pager", 2)).setup();
		PopupDetailsView popup = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		Configuration land = new Configuration(popup.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// After the orientation change, the same pager item and tab stay selected and the forum
		// fragment's view hangs in popup.contentPager with its URL loaded.
		controller.configurationChange(land);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, popup.contentPager.getCurrentItem());
		assertTrue(((RadioButton) popup.tabGroup.getChildAt(2)).isChecked());
		BaseWebViewFragment forum = (BaseWebViewFragment) popup.pageFragments.get(2);
		assertSame("shown in the new pager", popup.contentPager, forum.getView().getParent());
		assertEquals(FloatMenuItemUtils.DEFAULT_URLS[2] + "?appkey=1000001&package_name=cn.galvevio.youxi",
				shadowOf(forum.mWebView).getLastLoadedUrl());
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(popup.isFinishing());
	}
}
