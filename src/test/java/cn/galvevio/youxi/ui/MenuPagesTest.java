/*
 * Walks the pages of PopupDetailsView and the screens they open, under Robolectric with StubServer
 * answering requests. A page is found by its pager fragment tag and rows are clicked through the
 * adapter. Started intents are rebuilt into activities with start, and loads are awaited with
 * FloatMenuTest.await. Tests needing a signed-in user call login first, which resets the Wyx
 * singleton and stores a user through TokenUtil. Network loss is made two ways: no active
 * NetworkInfo, or http.proxyPort set to 9, which tearDown sets back to StubServer.PORT.
 */
package cn.galvevio.youxi.ui;

import static cn.galvevio.youxi.app.FloatMenuTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.app.FloatView;
import cn.galvevio.youxi.app.PopupDetailsView;
import cn.galvevio.youxi.app.UniversalWebviewActivity;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.util.CommonUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {
	/**
	 * The test's application context, used for TokenUtil, the cache and hand-made intents.
	 */
	Context app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// Drops the cached database helper so getInstance opens one for this test's application.
		CacheDBHelper.instance = null;
	}

	/**
	 * Runs after every test, so a failed test still leaves the floating view released and the
	 * proxy port back on StubServer.
	 */
	@After
	public void tearDown() {
		FloatView.releaseFloatView();
		System.setProperty("http.proxyPort", String.valueOf(StubServer.PORT));
	}

	/** a signed-in user; the account singleton is made afresh for this test's application */
	void login(String uid) throws Exception {
		java.lang.reflect.Field instance = Wyx.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// For uid 7001 this stores user player7001 with token token7001.
		UserBean user = new UserBean();
		user.userName = "player" + uid;
		user.userId = uid;
		user.token = "token" + uid;
		TokenUtil.saveUserInfo(app, user);
	}

	/**
	 * setup() takes the popup to resumed, so its pager has created the page fragments looked up by
	 * page.
	 */
	static PopupDetailsView popup(int pager) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupDetailsView.class).putExtra("pager", pager);
		return Robolectric.buildActivity(PopupDetailsView.class, intent).setup().get();
	}

	static Fragment page(PopupDetailsView popup, int n) {
		// The tag has the form android:switcher:<view id>:<position> that FragmentPagerAdapter
		// gives its pages, so page 3 uses the id of gamehall_popup_content_tab and 3.
		return popup.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + CommonUtils.getId(popup, "gamehall_popup_content_tab") + ":" + n);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Checks the intent targets the expected screen before building it from that intent.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static View view(Activity activity, String id) {
		return activity.findViewById(CommonUtils.getId(activity, id));
	}

	static String text(View root, String id) {
		return ((TextView) root.findViewById(CommonUtils.getId(root.getContext(), id))).getText().toString();
	}

	/** a ListView row as the list would show it, clicked */
	static void clickRow(ListView list, int position) {
		// The position doubles as the row id; the row view is freshly built from the adapter.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online means a connected Wi-Fi NetworkInfo; offline leaves no active network at all.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void activitiesPageListsActivitiesAndOpensTheirDetail() throws Exception {
		PopupDetailsView popup = popup(3);
		final ListView list = (ListView) page(popup, 3).getView().findViewById(CommonUtils.getId(popup, "listiview"));
		// Five activities from StubServer; row 3 is checked by its title.
		await(() -> list.getAdapter().getCount() == 5);
		assertEquals("新春登录有礼", text(list.getAdapter().getView(3, null, list), "title"));

		// Clicking the row view itself opens the detail with the activity's eventid.
		list.getAdapter().getView(3, null, list).performClick();
		Intent intent = shadowOf(popup).getNextStartedActivity();
		assertEquals("201", intent.getStringExtra("eventid"));
		ActDetailActivity detail = start(ActDetailActivity.class, intent);
		final ListView rows = (ListView) view(detail, "listiview");
		// The detail lists two text rows.
		await(() -> rows.getAdapter().getCount() == 2);
		assertEquals("活动时间：即日起至2月底。", text(rows.getAdapter().getView(0, null, rows), "textView"));
		assertEquals(View.VISIBLE, rows.getVisibility());
	}

	@Test
	public void giftCardsReceiveOnceBookAndShowInTheCardBox() throws Exception {
		login("7001");
		PopupDetailsView popup = popup(0);
		final ListFragment cards = (ListFragment) page(popup, 0);
		await(() -> cards.getListAdapter().getCount() == 3);
		// Calls the fragment's click handler directly for position 0 with a null view.
		cards.onListItemClick(cards.getListView(), null, 0, 0);
		final GiftDetailActivity gift = start(GiftDetailActivity.class, shadowOf(popup).getNextStartedActivity());
		assertEquals("星际守卫新手礼包", text(gift.getWindow().getDecorView(), "gamehall_gift_detail_title"));

		final Button get = (Button) view(gift, "gamehall_gift_get");
		get.performClick();
		// Receiving disables the button once the server answers.
		await(() -> !get.isEnabled());
		assertEquals("已领取", get.getText().toString());
		String shown = shadowOf((WebView) view(gift, "gamehall_act_intro_web")).getLastLoadDataWithBaseURL().data;
		// The card number, 301 followed by six digits, is written into the web view's HTML.
		assertTrue(shown, shown.matches("(?s).*卡号：301\\d{6}.*"));

		final Button book = (Button) view(gift, "gamehall_gift_book");
		book.performClick();
		await(() -> !book.isEnabled());
		assertEquals("已预约", book.getText().toString());

		// the app's data is gone (e.g. reinstalled): the stand-in still refuses a second code
		CacheDBHelper.getInstance(app).delAll();
		GiftDetailActivity again = start(GiftDetailActivity.class, new Intent(app, GiftDetailActivity.class)
				.putExtra("id", "301").putExtra("title", "礼包详情"));
		final View scroll = view(again, "gamehall_gift_scrollview");
		// The detail becomes visible once loaded; only then is the button clicked.
		await(() -> scroll.getVisibility() == View.VISIBLE);
		view(again, "gamehall_gift_get").performClick();
		// The local cache was wiped, so this refusal comes from the server.
		await(() -> "您已经领取过这个礼包".equals(toast()));

		// Received cards are listed on the left and booked ones on the right, switched by the
		// radio group.
		CardFragmentActivity box = start(CardFragmentActivity.class, new Intent(app, CardFragmentActivity.class));
		final ListView received = (ListView) view(box, "gamehall_card_list_left");
		await(() -> received.getAdapter().getCount() == 1);
		assertTrue(text(received.getAdapter().getView(0, null, received), "gamehall_card_item_text").startsWith("卡号：301"));
		((android.widget.RadioButton) ((android.widget.RadioGroup) view(box, "gamehall_card_group")).getChildAt(1)).setChecked(true);
		final ListView booked = (ListView) view(box, "gamehall_card_list_right");
		await(() -> booked.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, view(box, "gamehall_card_right").getVisibility());
		clickRow(booked, 0);
		assertEquals("301", shadowOf(box).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void guidesListThisGamesGuidesAndShowTextAndPictures() throws Exception {
		PopupDetailsView popup = popup(1);
		final ListFragment guides = (ListFragment) page(popup, 1);
		await(() -> guides.getListAdapter().getCount() == 2);
		guides.onListItemClick(guides.getListView(), null, 0, 0);
		GuideDetailActivity guide = start(GuideDetailActivity.class, shadowOf(popup).getNextStartedActivity());
		final LinearLayout content = (LinearLayout) view(guide, "gamehall_guide_detail_layout");
		// Three child views: text first, then an image.
		await(() -> content.getChildCount() == 3);
		assertEquals("第一步：创建角色并完成新手任务。", ((TextView) content.getChildAt(0)).getText().toString());
		assertTrue(content.getChildAt(1) instanceof android.widget.ImageView);
		assertEquals("新手入门", text(guide.getWindow().getDecorView(), "gamehall_detail_title_text"));
	}

	@Test
	public void messageCentrePagesRefreshesOpensMessagesAndReturnsReadIds() throws Exception {
		login("7004");
		PopupDetailsView popup = popup(4);
		ListFragment mine = (ListFragment) page(popup, 4);
		// Row 1 of the mine page opens the message centre for a result.
		mine.onListItemClick(mine.getListView(), null, 1, 0);
		Intent intent = shadowOf(popup).getNextStartedActivityForResult().intent;
		final MessageCenterActivity center = start(MessageCenterActivity.class, intent);
		final ListView list = center.listView;
		// Moves the clock two seconds so loading the screen posts with a delay runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		await(() -> center.messages.size() == 30);

		// The adapter's last row is the load-more footer; clicking it requests page 2, which adds
		// 5 messages to the 30.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		await(() -> center.messages.size() == 35);
		assertEquals("2", StubServer.last("sdk_cmd=list").get("page"));

		// A drag downward from y 10 to y 400 refreshes the list, reloading page 1 and dropping
		// back to 30 messages.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		await(() -> center.messages.size() == 30);
		assertEquals("1", StubServer.last("sdk_cmd=list").get("page"));

		// Rows open by kind: 1 an activity detail with eventid 201, 2 a screen on tab 1, 3 the
		// system message screen.
		clickRow(list, 1);
		assertEquals("201", shadowOf(center).getNextStartedActivity().getStringExtra("eventid"));
		clickRow(list, 2);
		assertEquals(1, shadowOf(center).getNextStartedActivity().getIntExtra("tab", 0));
		clickRow(list, 3);
		assertEquals(SystemMessageActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());

		center.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent result = shadowOf(center).getResultIntent();
		// Back sets a result with two id lists: ids is 34, ids1 is 35,33.
		assertEquals("34", result.getStringExtra("ids"));
		assertEquals("35,33", result.getStringExtra("ids1"));
		// Delivered by hand; the popup then sends an update for this uid with the ids1 list as
		// multiid.
		shadowOf(popup).receiveResult(intent, Activity.RESULT_OK, result);
		// Matching uid 7004 ignores an update request left by an earlier test.
		await(() -> StubServer.last("sdk_cmd=update") != null && "7004".equals(StubServer.last("sdk_cmd=update").get("uid")));
		assertEquals("35,33", StubServer.last("sdk_cmd=update").get("multiid"));
	}

	@Test
	public void feedbackNewThreadConversationReplyAndResend() throws Exception {
		login("7002");
		PopupDetailsView popup = popup(4);
		ListFragment mine = (ListFragment) page(popup, 4);
		// Row 2 of the mine page opens the feedback threads for a result.
		mine.onListItemClick(mine.getListView(), null, 2, 0);
		Intent intent = shadowOf(popup).getNextStartedActivityForResult().intent;
		final FeedBackFragmentActivity threads = start(FeedBackFragmentActivity.class, intent);
		final View noData = view(threads, "gamehall_feedback_nodata");
		await(() -> noData.getVisibility() == View.VISIBLE);

		view(threads, "gamehall_feedback_send").performClick();
		Intent write = shadowOf(threads).getNextStartedActivityForResult().intent;
		FeedbackSendActivity send = start(FeedbackSendActivity.class, write);
		view(send, "gamehall_feedback_send").performClick();
		assertEquals("请输入反馈内容", toast());
		// Empty content is refused with a toast and no send request reaches StubServer.
		assertNull(StubServer.last("sdk_cmd=send"));
		((EditText) view(send, "gamehall_feedback_write")).setText("游戏闪退");
		view(send, "gamehall_feedback_send").performClick();
		await(() -> "发送成功".equals(toast()));
		view(send, "gamehall_feedback_button_back").performClick();
		// Handing the write screen's result to the list makes it reload and show the new thread.
		shadowOf(threads).receiveResult(write, Activity.RESULT_OK, shadowOf(send).getResultIntent());
		await(() -> threads.feedbackItems.size() == 1);

		clickRow(threads.feedbackList, 1);
		final FeedbackRecord record = start(FeedbackRecord.class, shadowOf(threads).getNextStartedActivity());
		// Two records: the user's message and the reply.
		await(() -> record.records.size() == 2);
		assertEquals("您好，已收到您的反馈，我们会尽快处理。", ((java.util.Map) record.records.get(1)).get("content"));

		((EditText) view(record, "gamehall_feedback_send_edit")).setText("还是闪退");
		view(record, "gamehall_feedback_record_button_enter").performClick();
		// A new reply first shows as sending; the wait ends when sending turns false.
		await(() -> Boolean.FALSE.equals(((java.util.Map) record.records.get(2)).get("sending")));
		assertEquals(false, ((java.util.Map) record.records.get(2)).get("error"));

		// Offline only for the click, so the reply is stored as failed; back online, the resend
		// can succeed.
		setOnline(false);
		((EditText) view(record, "gamehall_feedback_send_edit")).setText("重发这条");
		view(record, "gamehall_feedback_record_button_enter").performClick();
		setOnline(true);
		ListView list = (ListView) view(record, "gamehall_feedback_record_list");
		// Row 3 is the failed reply, showing its error mark.
		View row = list.getAdapter().getView(3, null, list);
		View error = row.findViewById(CommonUtils.getId(record, "gamehall_feedback_record_right_error"));
		assertEquals(View.VISIBLE, error.getVisibility());
		error.performClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Confirming in the resend dialog sends the same text again.
		dialog.findViewById(CommonUtils.getId(record, "gamehall_feedback_re_send_enter")).performClick();
		await(() -> "重发这条".equals(StubServer.last("sdk_cmd=reply").get("content")));
		await(() -> Boolean.FALSE.equals(((java.util.Map) record.records.get(3)).get("error")));
		assertEquals("发送成功", toast());

		threads.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back reports needUpdate so the starting screen refreshes.
		assertTrue(shadowOf(threads).getResultIntent().getBooleanExtra("needUpdate", false));
	}

	@Test
	public void minePageFixedRowsAndServerWebRows() throws Exception {
		PopupDetailsView first = popup(4);
		final ListFragment mine = (ListFragment) page(first, 4);
		// the fixed rows, then the server's from its first answer on
		await(() -> mine.getListAdapter().getCount() == 5);
		assertTrue("token and device ids go over https", StubServer.last("sdk_cmd=mymodulelist").tls);
		// Row 0 opens the card box for a result.
		mine.onListItemClick(mine.getListView(), null, 0, 0);
		assertEquals(CardFragmentActivity.class.getName(),
				shadowOf(first).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Row 3 is one of the server's rows; it opens a web page with that row's title and
		// address.
		mine.onListItemClick(mine.getListView(), null, 3, 0);
		Intent web = shadowOf(first).getNextStartedActivity();
		assertEquals("积分商城", web.getStringExtra("title"));
		UniversalWebviewActivity page = start(UniversalWebviewActivity.class, web);
		assertEquals("http://mall.example/index.html",
				shadowOf((WebView) view(page, "gamehall_universal_webview")).getLastLoadedUrl());
		assertFalse("no password kept from its forms", ((WebView) view(page, "gamehall_universal_webview")).getSettings().getSavePassword());
	}

	@Test
	public void feedbackClosedWithoutAResultLeavesThePagesOpen() throws Exception {
		PopupDetailsView popup = popup(4);
		ListFragment mine = (ListFragment) page(popup, 4);
		mine.onListItemClick(mine.getListView(), null, 2, 0);
		Intent intent = shadowOf(popup).getNextStartedActivityForResult().intent;
		// e.g. the system ended the feedback screen: no result intent comes back
		shadowOf(popup).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertFalse(popup.isFinishing());
	}

	@Test
	public void noNetworkAndEmptyPaths() throws Exception {
		// A signed-in user, so the pages that need one send their requests.
		login("7003");
		// the servers cannot be reached
		System.setProperty("http.proxyPort", "9");
		PopupDetailsView popup = popup(3);
		final View noNet = page(popup, 3).getView().findViewById(CommonUtils.getId(popup, "nonetview"));
		// The activities page falls back to its no-network view with a toast.
		await(() -> noNet.getVisibility() == View.VISIBLE);
		assertEquals("网络不可用，请检查网络设置", toast());
		final ListFragment cards = (ListFragment) page(popup(0), 0);
		// The gift page shows its list's empty view instead.
		await(() -> cards.getListView().getEmptyView() != null && cards.getListView().getEmptyView().isShown());
		System.setProperty("http.proxyPort", String.valueOf(StubServer.PORT));

		// With the servers back, user 7003 has no booked cards, so tab 1 shows no data.
		CardFragmentActivity box = start(CardFragmentActivity.class, new Intent(app, CardFragmentActivity.class).putExtra("tab", 1));
		final View noCards = view(box, "gamehall_card_nodata");
		await(() -> noCards.getVisibility() == View.VISIBLE);

		// An unknown guide id shows the no-data view.
		GuideDetailActivity unknown = start(GuideDetailActivity.class, new Intent(app, GuideDetailActivity.class).putExtra("id", "999"));
		final View noGuide = view(unknown, "gamehall_guide_datail_nodata");
		await(() -> noGuide.getVisibility() == View.VISIBLE);

		// With no active network these screens show their no-network views after a single idle,
		// and the guide's loading view stays hidden.
		setOnline(false);
		FeedBackFragmentActivity threads = start(FeedBackFragmentActivity.class, new Intent(app, FeedBackFragmentActivity.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view(threads, "gamehall_feedback_nonet").getVisibility());
		GuideDetailActivity offline = start(GuideDetailActivity.class, new Intent(app, GuideDetailActivity.class).putExtra("id", "402"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view(offline, "gamehall_guide_datail_nonet").getVisibility());
		assertFalse(view(offline, "gamehall_guide_datail_loading").isShown());
	}
}
