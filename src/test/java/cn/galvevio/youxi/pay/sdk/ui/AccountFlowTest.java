/*
 * Drives the account screens end to end under Robolectric, with StubServer answering every
 * request. Each test resets the Wyx singleton and starts an authorization from a BaseActivity
 * caller. It then walks login, image-code checks, saved-account choice, registration and password
 * reset. Screens are built from the intents the app starts. Each finished screen's result is
 * handed by hand to the screen that started it, child first, ending at the caller, where the
 * shared listener's bundle is checked. Background requests are awaited with waitFor, which keeps
 * the main looper running while it polls.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.WyxAuthListener;
import cn.galvevio.youxi.pay.sdk.ui.view.AuthDialog;
import cn.galvevio.youxi.pay.sdk.ui.view.PayDialog;
import cn.galvevio.youxi.pay.sdk.util.LoginUtils;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import stub.AccountRoutes;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
	/**
	 * The activity that calls authorize; every result chain ends here, and login state and user
	 * name are queried with its context.
	 */
	BaseActivity caller;
	/**
	 * Bundle from the last onComplete; authorize clears it first so a bundle from an earlier flow
	 * is never read.
	 */
	Bundle result;

	/**
	 * Only completion is recorded; a failure or cancel leaves result null, so assertLoggedIn
	 * cannot pass.
	 */
	WyxAuthListener listener = new WyxAuthListener() {
		public void onComplete(Bundle values) {
			result = values;
		}

		public void onFail(Exception e) {
		}

		public void onCancel() {
		}
	};

	@Before
	public void setUp() throws Exception {
		// StubServer must be running before any screen sends a request.
		StubServer.start();
		// Clears Wyx's private static instance so getInstance builds a new one for this test
		// instead of keeping state from an earlier test.
		java.lang.reflect.Field f = Wyx.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		// setup() runs create, start and resume, so the caller is a resumed activity that can
		// start screens.
		caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
	}

	/**
	 * Last eight decimal digits of nanoTime, e.g. 1234567890123 gives 67890123, so names
	 * registered with StubServer differ between calls; small remainders give shorter strings.
	 */
	static String unique() {
		return String.valueOf(System.nanoTime() % 100000000);
	}

	/**
	 * Checks cond, and while it is false fails after 10 seconds, runs pending main-looper tasks so
	 * callbacks posted from request threads reach the UI, and sleeps 20 ms; a condition already
	 * true returns at once.
	 */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Views are found by resource name through CommonUtils.getId, since the ids are referred to
	 * here by string.
	 */
	static View view(Activity a, String id) {
		return a.findViewById(CommonUtils.getId(a, id));
	}

	static String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	static void type(Activity a, String id, String text) {
		((TextView) view(a, id)).setText(text);
	}

	/** The screen started last (from the UI or a request's thread), built from its intent. */
	static <T extends Activity> T opened(Class<T> cls) throws Exception {
		// Waits on the application-wide queue of started intents, then takes the intent off it so
		// the next call sees the following screen.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitFor(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		// Fails at once if a different screen opened first than the one the flow expects.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The built activity gets the same intent, so extras such as token or pcid can be read
		// from it.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the screen to close and hands its result to the screen that started it. */
	static void back(Activity child, Activity parent) throws Exception {
		// The result code and intent are final only once the child has called finish.
		waitFor(child::isFinishing);
		shadowOf(Looper.getMainLooper()).idle();
		// These activities were built separately, so the child's code and intent are delivered to
		// the parent's onActivityResult here, keyed by the child's intent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/**
	 * Starts a fresh authorization and returns the account screen it opens, resumed and focused.
	 */
	AccountManageActivity authorize() throws Exception {
		result = null;
		Wyx.getInstance(caller).authorize(caller, listener);
		AccountManageActivity manage = opened(AccountManageActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The focus callback is called directly so whatever the screen does on focus runs before
		// the test types or clicks.
		manage.onWindowFocusChanged(true);
		return manage;
	}

	/** Logs in from the login screen and returns the "logging in" screen. */
	AccountLoginingActivity login(AccountManageActivity manage) throws Exception {
		// If the click starts nothing, as with no network, opened fails on its timeout.
		view(manage, "login_btn").performClick();
		return opened(AccountLoginingActivity.class);
	}

	/**
	 * Hands results from the finished screen to the account screen and on to the caller, then
	 * checks the listener's bundle, the stored user name and Wyx's login state.
	 */
	void assertLoggedIn(Activity done, AccountManageActivity manage, String name) throws Exception {
		back(done, manage);
		back(manage, caller);
		assertTrue(result.getBoolean("isLogin"));
		assertEquals(name, TokenUtil.getCurrentUserName(caller));
		assertTrue(Wyx.getInstance(caller).isLogin(caller));
	}

	/** An account registered with the sign-in service by name, as {uid, gsid}. */
	String[] registered(String name, String pwd) throws Exception {
		// One-element array so the listener can store the answer; null means still waiting.
		final String[] response = new String[1];
		Wyx.getInstance(caller).register(name, pwd, "0", new WyxAsyncRunner.ResponseListener() {
			public void onComplete(String r) {
				response[0] = r;
			}

			public void onFail(Exception e) {
				// A failure ends the wait with an empty string instead of running into the
				// timeout.
				response[0] = "";
			}
		});
		waitFor(() -> response[0] != null);
		// The gsid from the registration answer is what saved() may later store as a token.
		JSONObject data = JSONUtils.parse2JSONObject(response[0]).getJSONObject("data");
		return new String[] {data.getString("userid"), data.getString("gsid")};
	}

	/**
	 * Stores an account locally through LoginUtils without any request, so the login screen finds
	 * it saved; the token may be real, stale or empty.
	 */
	void saved(String name, String uid, String token) {
		UserBean bean = new UserBean();
		bean.userName = name;
		bean.userId = uid;
		bean.token = token;
		LoginUtils.createUser(caller, bean);
	}

	@Test
	public void logsInByNameThenReusesTheSavedToken() throws Exception {
		String name = "player" + unique();
		registered(name, "secret1");
		AccountManageActivity manage = authorize();
		// No account is saved yet, so the drop-down arrow is hidden.
		assertEquals(View.GONE, view(manage, "account_more").getVisibility());
		type(manage, "account_edittext", name);
		type(manage, "pwd_edittext", "secret1");
		AccountLoginingActivity logining = login(manage);
		// A password login greets without a name, unlike the token login below.
		assertEquals("欢迎您！", text(logining, "user_text"));
		assertLoggedIn(logining, manage, name);

		// the next sign-in shows the saved account and checks its token instead of a password
		String token = Wyx.getInstance(caller).getToken();
		manage = authorize();
		assertEquals(name, text(manage, "account_edittext"));
		// Sixteen asterisks mask the password field when a saved token will be used.
		assertEquals("****************", text(manage, "pwd_edittext"));
		logining = login(manage);
		assertEquals(token, logining.getIntent().getStringExtra("token"));
		assertEquals(name + "，欢迎您！", text(logining, "user_text"));
		assertLoggedIn(logining, manage, name);
		// StubServer's record of the last checktoken request shows the saved token reached the
		// server.
		assertEquals(token, StubServer.last("sdk_cmd=checktoken").get("token"));
	}

	@Test
	public void noNetworkOrStaleTokenKeepTheLoginScreen() throws Exception {
		String name = "ps" + unique();
		String[] ids = registered(name, "secret1");
		// A saved account whose token the server rejects.
		saved(name, ids[0], "stale");
		AccountManageActivity manage = authorize();
		assertEquals("****************", text(manage, "pwd_edittext"));
		ConnectivityManager cm = (ConnectivityManager) caller.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the click must stop at a toast and start no screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		view(manage, "login_btn").performClick();
		assertEquals(CommonUtils.getString(manage, "gamehall_network_null"), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(manage).peekNextStartedActivity());

		// Restores the original network info so the token request is sent.
		shadowOf(cm).setActiveNetworkInfo(net);
		back(login(manage), manage);
		assertEquals("登录信息已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		// The account screen has set its own result with the error code but stays open, keeping
		// the name and clearing the mask.
		assertEquals("5_020", shadowOf(manage).getResultIntent().getStringExtra("error_code"));
		assertEquals(name, text(manage, "account_edittext"));
		assertEquals("", text(manage, "pwd_edittext"));
		assertFalse(Wyx.getInstance(caller).isLogin(caller));
		type(manage, "pwd_edittext", "secret1");
		assertLoggedIn(login(manage), manage, name);
	}

	@Test
	public void wrongPasswordShowsReasonAndNextTryAsksForTheImageCode() throws Exception {
		String name = "p" + unique() + "@mail.example";
		registered(name, "secret1");
		AccountManageActivity manage = authorize();
		type(manage, "account_edittext", name);
		type(manage, "pwd_edittext", "wrong11");
		AccountLoginingActivity logining = login(manage);
		back(logining, manage);
		assertEquals("登录名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(manage.isFinishing());
		// After a wrong password the account screen stays open and its result carries error code
		// 101.
		assertEquals("101", shadowOf(manage).getResultIntent().getStringExtra("error_code"));

		// The next attempt, even with the right password, is routed to the image-code screen
		// started over the logging-in screen.
		type(manage, "pwd_edittext", "secret1");
		logining = login(manage);
		AccountLoginVerifyActivity verify = opened(AccountLoginVerifyActivity.class);
		String pcid = verify.getIntent().getStringExtra("pcid");
		String pin = imageShown(verify, pcid, null);
		// Types a code sure to differ from the shown one: 1111 when it is 0000, otherwise 0000.
		type(verify, "security_edittext", pin.equals("0000") ? "1111" : "0000");
		view(verify, "submit_btn").performClick();
		// A wrong code makes the screen load a new image for the same pcid; the wait ends once its
		// code differs from the old one.
		pin = imageShown(verify, pcid, pin);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(verify.isFinishing());

		type(verify, "security_edittext", pin);
		view(verify, "submit_btn").performClick();
		// The image-code screen reports to the logging-in screen, which then finishes as on a
		// plain login.
		back(verify, logining);
		assertLoggedIn(logining, manage, name);
	}

	/** Waits until a new image code for pcid is shown, and returns that code. */
	static String imageShown(AccountLoginVerifyActivity verify, String pcid, String old) throws Exception {
		waitFor(() -> {
			String pin = AccountRoutes.pin(pcid);
			shadowOf(Looper.getMainLooper()).idle();
			// Passes only once a code exists, differs from old (null accepts any) and the loading
			// spinner is gone, so the new image has been shown.
			return pin != null && !pin.equals(old) && view(verify, "loading_progress").getVisibility() == View.GONE;
		});
		return AccountRoutes.pin(pcid);
	}

	@Test
	public void dropDownPicksAndDeletesSavedAccounts() throws Exception {
		String a = "pa" + unique();
		String[] ids = registered(a, "secret1");
		// a is saved with its real gsid as token, so picking it later logs in by token.
		saved(a, ids[0], ids[1]);
		String b = "pb" + unique();
		// b gets uid 1 and an empty token.
		saved(b, "1", "");
		// b, saved without a token, must not get the token mask
		AccountManageActivity manage = authorize();
		assertEquals("", text(manage, "pwd_edittext"));
		assertEquals("", text(manage, "account_edittext"));

		ListView list = dropDown(manage);
		assertEquals(2, list.getCount());
		// b, saved after a, is listed first.
		assertEquals(b, list.getItemAtPosition(0));
		// Builds row 1's view from the adapter and clicks it, which picks a and fills name and
		// mask.
		list.getAdapter().getView(1, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a, text(manage, "account_edittext"));
		assertEquals("****************", text(manage, "pwd_edittext"));

		list = dropDown(manage);
		// Clicks the delete control inside row 0's view, removing b; a stays in the field.
		list.getAdapter().getView(0, null, list).findViewById(CommonUtils.getId(manage, "account_delete")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
		assertEquals(a, text(manage, "account_edittext"));
		assertLoggedIn(login(manage), manage, a);
		// The login used a's saved token, so the user id is a's from its registration.
		assertEquals(ids[0], Wyx.getInstance(caller).getUserId());
	}

	static ListView dropDown(AccountManageActivity manage) {
		view(manage, "account_more").performClick();
		// Robolectric records the latest PopupWindow, which is the one this click just showed.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return (ListView) popup.findViewById(CommonUtils.getId(manage, "account_list"));
	}

	@Test
	public void registersByPhoneWithTheSmsCode() throws Exception {
		AccountManageActivity manage = authorize();
		view(manage, "account_create").performClick();
		AccountRegisterActivity register = opened(AccountRegisterActivity.class);
		String phone = "139" + unique();
		type(register, "phone_number", phone);
		type(register, "phone_pwd", "secret1");
		view(register, "phone_register_btn").performClick();
		AccountRegisterVerifyActivity verify = opened(AccountRegisterVerifyActivity.class);
		// The resend button stays hidden while the countdown runs.
		assertEquals(View.GONE, view(verify, "reget_btn").getVisibility());
		String code = AccountRoutes.smsCode(phone);
		assertNotNull(code);

		// an SMS that is not the code leaves what the user typed
		RoboCursor inbox = new RoboCursor();
		inbox.setColumnNames(Arrays.asList("body"));
		inbox.setResults(new Object[][] {{"Your parcel arrives today"}});
		// The inbox query is answered from this cursor; notifyChange then wakes any observer the
		// screen registered on it.
		shadowOf(verify.getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), inbox);
		type(verify, "securutycode_edittext", "4321");
		verify.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4321", text(verify, "securutycode_edittext"));

		// the countdown's end offers a new code, which replaces the first
		java.lang.reflect.Field timer = AccountRegisterVerifyActivity.class.getDeclaredField("mCurrentTimer");
		timer.setAccessible(true);
		// Sets the countdown's remaining count to 2 so it ends within the wait.
		timer.set(verify, 2);
		waitFor(() -> view(verify, "reget_btn").getVisibility() == View.VISIBLE);
		view(verify, "reget_btn").performClick();
		// Gone again means a new code was requested and the countdown restarted.
		waitFor(() -> view(verify, "reget_btn").getVisibility() == View.GONE);
		type(verify, "securutycode_edittext", code);
		view(verify, "submit_btn").performClick();
		// The first code is now rejected.
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

		type(verify, "securutycode_edittext", AccountRoutes.smsCode(phone));
		view(verify, "submit_btn").performClick();
		finishRegister(verify, register, manage, phone);
	}

	/**
	 * Ends both registration paths: the success screen opens and the clock moves two seconds so
	 * work it posts with a delay runs. Results then go success to verify to register, or success
	 * to register when verify is null, and on through assertLoggedIn.
	 */
	void finishRegister(Activity verify, AccountRegisterActivity register, AccountManageActivity manage,
			String name) throws Exception {
		AccountRegisterSuccActivity succ = opened(AccountRegisterSuccActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		if (verify != null) {
			back(succ, verify);
		}
		back(verify != null ? verify : succ, register);
		assertLoggedIn(register, manage, name);
	}

	@Test
	public void registersByNameEndingLoggedIn() throws Exception {
		AccountManageActivity manage = authorize();
		view(manage, "account_create").performClick();
		AccountRegisterActivity register = opened(AccountRegisterActivity.class);
		view(register, "email_tab").performClick();
		assertEquals(View.VISIBLE, view(register, "tab_email_view").getVisibility());
		String name = "new" + unique();
		// Registers the name first so the form's attempt hits a taken name.
		registered(name, "secret1");
		type(register, "email_name", name);
		type(register, "email_pwd", "secret1");
		view(register, "email_register_btn").performClick();
		waitFor(() -> "该帐号已被注册".equals(ShadowToast.getTextOfLatestToast()));

		type(register, "email_name", "New" + name);
		view(register, "email_register_btn").performClick();
		finishRegister(null, register, manage, "new" + name + "@accounts.example");
	}

	@Test
	public void resetScreensShowTheNumbersFromTheConfig() throws Exception {
		AccountManageActivity manage = authorize();
		view(manage, "account_resetpwd").performClick();
		AccountResetActivity reset = opened(AccountResetActivity.class);
		// The reset screen fills the gamehall_account preferences in the background; the
		// sub-screens read their numbers from there.
		waitFor(() -> !reset.getSharedPreferences("gamehall_account", 0).getString("phoneNumber", "").isEmpty());

		view(reset, "phone_view").performClick();
		AccountResetPhoneActivity sms = opened(AccountResetPhoneActivity.class);
		assertEquals("1069000123", text(sms, "sms_btn"));
		view(sms, "sms_btn").performClick();
		// The SMS button starts a SENDTO intent addressed to the configured number.
		Intent intent = shadowOf(sms).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("smsto:1069000123", intent.getDataString());

		// email_view opens the call screen, which shows and dials a phone number.
		view(reset, "email_view").performClick();
		AccountResetEmailActivity call = opened(AccountResetEmailActivity.class);
		assertEquals("请致电4000000123", text(call, "phone_textview"));
		view(call, "phone_btn").performClick();
		assertEquals("tel:4000000123", shadowOf(call).getNextStartedActivity().getDataString());
	}

	@Test
	public void payAndAuthDialogsOpenForACaller() throws Exception {
		final String[] response = new String[1];
		PayDialog pay = new PayDialog(caller, "http://game.example/pay?order=1", new WyxAsyncRunner.ResponseListener() {
			public void onComplete(String r) {
				response[0] = r;
			}

			public void onFail(Exception e) {
			}
		});
		pay.show();
		// mWebView is private, so it is read by reflection to check what was loaded.
		java.lang.reflect.Field f = PayDialog.class.getDeclaredField("mWebView");
		f.setAccessible(true);
		WebView web = (WebView) f.get(pay);
		assertEquals("http://game.example/pay?order=1", shadowOf(web).getLastLoadedUrl());
		assertTrue(pay.isShowing());
		// Feeds an error address straight to the WebViewClient: method=error turns code and msg
		// into JSON with error_code and error, and the dialog closes.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://game.example/pay?method=error&code=38&msg=余额不足");
		assertEquals("{\"error_code\":\"38\",\"error\":\"余额不足\"}", response[0]);
		assertFalse(pay.isShowing());

		final String[] answer = new String[1];
		AuthDialog.CallBack callback = new AuthDialog.CallBack() {
			public void onComplete(String string) {
				answer[0] = "授权";
			}

			public void onCancel() {
				answer[0] = "取消";
			}
		};
		AuthDialog auth = new AuthDialog(caller, callback);
		auth.show();
		assertEquals("是否授权游戏使用您的帐号登录？", ((TextView) auth.findViewById(CommonUtils.getId(caller, "dialog_text"))).getText().toString());
		auth.findViewById(CommonUtils.getId(caller, "dialog_no_btn")).performClick();
		assertFalse(auth.isShowing());
		assertEquals("取消", answer[0]);
		// A new dialog, since the first one was dismissed.
		auth = new AuthDialog(caller, callback);
		auth.show();
		auth.findViewById(CommonUtils.getId(caller, "dialog_yes_btn")).performClick();
		assertEquals("授权", answer[0]);
	}
}
