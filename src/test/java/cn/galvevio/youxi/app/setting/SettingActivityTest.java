/*
 * Checks SettingActivity's rows, its update check and feedback dialog, and
 * UniversalWebviewActivity under Robolectric, with the app's requests answered by StubServer. Rows
 * are found by tag inside gamehall_settingcontainer and dialog views by resource name through
 * CommonUtils.getId, while connectivity is toggled by replacing the active NetworkInfo. The update
 * test rewrites the app's own installed version so that a single server answer reads as no update,
 * as optional or as forced. The feedback test signs users in through Wyx.register and
 * LoginUtils.createUser and follows a draft kept in shared preferences from one dialog to the
 * next.
 */
package cn.galvevio.youxi.app.setting;

import static cn.galvevio.youxi.downloader.Downloads4Test.idle;
import static cn.galvevio.youxi.downloader.Downloads4Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.app.UniversalWebviewActivity;
import cn.galvevio.youxi.app.manager.ManagerFrameActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.pay.sdk.util.LoginUtils;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.Downloader;
import cn.galvevio.youxi.util.JSONUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	SettingActivity settings;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Clears Wyx's private static instance so each test gets one bound to its own application.
		java.lang.reflect.Field wyx = Wyx.class.getDeclaredField("instance");
		wyx.setAccessible(true);
		wyx.set(null, null);
		// Reports external storage as mounted before the activity is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		settings = Robolectric.setupActivity(SettingActivity.class);
	}

	public static View row(Activity settings, String tag) {
		// Tags are two digits such as 00 or 21; findViewWithTag searches the container's whole
		// subtree and returns the first match or null.
		return settings.findViewById(CommonUtils.getId(settings, "gamehall_settingcontainer")).findViewWithTag(tag);
	}

	public static void online(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online means a connected Wi-Fi NetworkInfo; offline clears the active network, so
		// getActiveNetworkInfo returns null.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	public static View view(Dialog dialog, String id) {
		// Resolves the id by resource name in the dialog's context and returns null if the dialog
		// has no such view.
		return dialog.findViewById(CommonUtils.getId(dialog.getContext(), id));
	}

	public static String text(Dialog dialog, String id) {
		return ((TextView) view(dialog, id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The app's own installed version. */
	static void installed(int versionCode, String versionName) {
		// Edits the package manager's own PackageInfo in place, so later version lookups by the
		// activity see these values.
		android.content.pm.PackageInfo own = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("cn.galvevio.youxi");
		own.versionCode = versionCode;
		own.versionName = versionName;
	}

	/** Registers an account with the sign-in service and saves it as the current user. */
	static void signIn(Activity activity, String token) throws Exception {
		final String[] response = new String[1];
		// The name comes from System.nanoTime modulo 100000000, so the two sign-ins in one test
		// use different names.
		Wyx.getInstance(activity).register("fb" + System.nanoTime() % 100000000, "secret1", "0", new WyxAsyncRunner.ResponseListener() {
			public void onComplete(String r) {
				response[0] = r;
			}

			public void onFail(Exception e) {
				// A failure stores an empty string so the wait below ends rather than running on.
				response[0] = "";
			}
		});
		waitFor("registered", () -> response[0] != null);
		JSONObject data = JSONUtils.parse2JSONObject(response[0]).getJSONObject("data");
		UserBean user = new UserBean();
		user.userName = "fb" + data.getString("userid");
		user.userId = data.getString("userid");
		// A non-null token replaces the gsid the service returned; the feedback test passes stale
		// to get a user the service refuses.
		user.token = token != null ? token : data.getString("gsid");
		LoginUtils.createUser(activity, user);
	}

	@Test
	public void rowsDoWhatTheirTagsSay() throws Exception {
		LinearLayout rows = (LinearLayout) settings.findViewById(CommonUtils.getId(settings, "gamehall_settingcontainer"));
		// The container holds exactly 8 rows.
		assertEquals(8, rows.getChildCount());
		assertEquals("检查更新", ((TextView) row(settings, "00").findViewById(CommonUtils.getId(settings, "gamehall_settingtext"))).getText());
		ShadowActivity shadow = shadowOf(settings);

		row(settings, "01").performClick();
		assertEquals(ManagerFrameActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		row(settings, "10").performClick();
		Intent microblog = shadow.getNextStartedActivity();
		assertEquals(UniversalWebviewActivity.class.getName(), microblog.getComponent().getClassName());
		assertEquals("官方微博", microblog.getStringExtra("title"));
		assertEquals("http://social.example/u/1000000000", microblog.getStringExtra("url"));
		row(settings, "11").performClick();
		Intent site = shadow.getNextStartedActivity();
		assertEquals("官方网站", site.getStringExtra("title"));
		// With no one signed in, the site URL carries empty uid and token parameters.
		assertEquals("http://game.example?uid=&token=&fcode=0", site.getStringExtra("url"));

		row(settings, "21").performClick();
		assertTrue(text(ShadowDialog.getLatestDialog(), "dialog_text").startsWith("诚邀游戏开发者"));
		// The first dialog is closed before the next row opens another, so getLatestDialog reads
		// the about dialog.
		view(ShadowDialog.getLatestDialog(), "dialog_close_btn").performClick();
		row(settings, "22").performClick();
		// The about dialog's text begins with the version line V2.3.1.
		assertTrue(text(ShadowDialog.getLatestDialog(), "dialog_text").startsWith("游戏大厅 V2.3.1\n"));

		row(settings, "30").performClick();
		ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
		assertEquals(AccountManageActivity.class.getName(), login.intent.getComponent().getClassName());
		// A sign-in result with isLogin set to true is answered with the success toast.
		shadow.receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("isLogin", true));
		assertEquals("登录成功", toast());

		// The title bar's left button finishes the activity.
		settings.findViewById(CommonUtils.getId(settings, "gamehall_leftBtn")).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void checkForUpdateNoneOptionalAndForced() throws Exception {
		online(false);
		row(settings, "00").performClick();
		assertEquals("网络不可用，请检查网络设置", toast());
		online(true);

		// Installed 2.4.0 with code 2 matches the version the server offers, so no update is
		// found.
		installed(2, "2.4.0");
		row(settings, "00").performClick();
		assertEquals("正在检查新版本…", toast());
		waitFor("no newer version", () -> "已经是最新版本".equals(toast()));
		assertEquals("cn.galvevio.youxi", StubServer.last("cmd=checkver").get("di"));
		// The tls flag StubServer records shows that the checkver request arrived over TLS.
		assertTrue("device id and download address go over https", StubServer.last("cmd=checkver").tls);

		// an optional update: download with progress, then install
		installed(1, "2.3.1");
		row(settings, "00").performClick();
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		final Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本2.4.0，是否更新？", text(update, "dialog_text"));
		view(update, "dialog_yes_btn").performClick();
		assertEquals(View.VISIBLE, view(update, "gamehall_dialog_progress").getVisibility());
		waitFor("downloaded", () -> view(update, "dialog_install_btn").getVisibility() == View.VISIBLE);
		// 2097152 bytes is 2048 × 1024, reported as 2048k of 2048k at 100 percent.
		assertEquals("2048k/2048k", text(update, "gamehall_dialog_progress_size"));
		assertEquals(100, ((ProgressBar) view(update, "gamehall_dialog_progressbar")).getProgress());
		assertEquals(2097152, new File(Downloader.TEMP_FILE).length());
		// Lets pending work settle before the install button is clicked.
		idle(100);
		view(update, "dialog_install_btn").performClick();
		Intent install = null;
		// Drains the started-activity queue and keeps the last intent, which is the install
		// request.
		for (Intent i; (i = shadowOf(settings).getNextStartedActivity()) != null;) {
			install = i;
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Downloader.TEMP_FILE, install.getData().getPath());
		// Declining an optional update only closes the dialog; the activity stays open.
		view(update, "dialog_no_btn").performClick();
		assertFalse(update.isShowing());
		assertFalse(settings.isFinishing());

		// a new major version must be taken: cancel quits
		installed(1, "1.9");
		row(settings, "00").performClick();
		waitFor("forced dialog", () -> ShadowDialog.getLatestDialog() != update);
		assertEquals("发现新版本2.4.0，需要更新后才能继续使用", text(ShadowDialog.getLatestDialog(), "dialog_text"));
		view(ShadowDialog.getLatestDialog(), "dialog_no_btn").performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void feedbackChecksTextAndLoginAndKeepsTheDraft() throws Exception {
		row(settings, "20").performClick();
		Dialog feedback = ShadowDialog.getLatestDialog();
		EditText edit = (EditText) view(feedback, "dialog_text2");
		// Sending empty text is refused with a toast.
		view(feedback, "dialog_yes_btn").performClick();
		assertEquals("您好像什么都没有写", toast());
		// Builds 2001 copies of one character; that length is refused and the dialog stays open.
		edit.setText(new String(new char[2001]).replace('\0', '字'));
		view(feedback, "dialog_yes_btn").performClick();
		assertEquals("您填写的建议太多了", toast());
		assertTrue(feedback.isShowing());

		edit.setText("游戏 很好玩");
		view(feedback, "dialog_yes_btn").performClick();
		// Valid text with no user signed in starts the sign-in screen for a result.
		assertEquals("您还没有登录", toast());
		assertEquals(AccountManageActivity.class.getName(),
				shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Closing the dialog keeps the draft, which the next dialog shows again.
		view(feedback, "dialog_close_btn").performClick();

		// a user whose token the service no longer knows: refused, the draft stays
		signIn(settings, "stale");
		row(settings, "20").performClick();
		feedback = ShadowDialog.getLatestDialog();
		assertEquals("游戏 很好玩", ((EditText) view(feedback, "dialog_text2")).getText().toString());
		view(feedback, "dialog_yes_btn").performClick();
		waitFor("refused", () -> "请先登录".equals(toast()));
		// The refused send leaves the text saved under message in gamehall_feedback.
		assertEquals("游戏 很好玩", settings.getSharedPreferences("gamehall_feedback", 0).getString("message", ""));

		// null keeps the token the service issued, so this send goes through.
		signIn(settings, null);
		row(settings, "20").performClick();
		view(ShadowDialog.getLatestDialog(), "dialog_yes_btn").performClick();
		waitFor("sent", () -> "您的意见反馈已提交，谢谢".equals(toast()));
		String sent = StubServer.last("sdk_cmd=feedback").get("content");
		// The sent content has a version prefix and ends with the typed text, with its space gone.
		assertTrue(sent, sent.startsWith("版本：2.3.1，") && sent.endsWith("————游戏很好玩"));
		// A successful send removes the saved draft, so the null default comes back.
		assertNull(settings.getSharedPreferences("gamehall_feedback", 0).getString("message", null));
	}

	@Test
	public void webPageLoadsShowsNoNetworkAndRetries() throws Exception {
		row(settings, "10").performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		// Built from the intent the microblog row started, so the page gets its title and url
		// extras.
		UniversalWebviewActivity page = Robolectric.buildActivity(UniversalWebviewActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(CommonUtils.getId(page, "gamehall_universal_webview"));
		View noNet = page.findViewById(CommonUtils.getId(page, "gamehall_network_error_view"));
		assertEquals("官方微博", ((TextView) page.findViewById(CommonUtils.getId(page, "gamehall_universal_activity_title"))).getText());
		assertEquals("http://social.example/u/1000000000", shadowOf(web).getLastLoadedUrl());
		// Calls the page's WebViewClient directly with a load error, which swaps the WebView for
		// the no-network view.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://social.example/u/1000000000");
		assertEquals(View.VISIBLE, noNet.getVisibility());
		assertEquals(View.GONE, web.getVisibility());

		online(false);
		// A second page created while offline never loads its URL.
		UniversalWebviewActivity offline = Robolectric.buildActivity(UniversalWebviewActivity.class, intent).setup().get();
		web = (WebView) offline.findViewById(CommonUtils.getId(offline, "gamehall_universal_webview"));
		noNet = offline.findViewById(CommonUtils.getId(offline, "gamehall_network_error_view"));
		assertNull(shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, noNet.getVisibility());
		// Tapping the no-network view retries: while offline it only shows a toast, and once
		// online it reloads the URL and shows the WebView again.
		noNet.performClick();
		assertEquals("网络不可用，请检查网络设置", toast());
		online(true);
		noNet.performClick();
		assertEquals(View.GONE, noNet.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("http://social.example/u/1000000000", shadowOf(web).getLastLoadedUrl());
	}
}
