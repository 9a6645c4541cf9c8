/*
 * Holds the account SDK state as a process-wide singleton. The current uid and token are cached
 * from TokenUtil's stored account, reloaded after every login screen result and cleared on logout.
 * authorize opens the account screen and parks the listener in a static field until the launching
 * Activity hands the result back through onAuthResult. The login, token, register, captcha, config
 * and feedback calls only build a parameter Bundle and pass it to the shared WyxAsyncRunner, which
 * delivers the reply to the given ResponseListener. checkVersion runs a version check on a new
 * thread and shows an update dialog when a new version is reported.
 */
package cn.galvevio.youxi.pay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.galvevio.youxi.app.setting.VersionCheckThread;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.pay.sdk.util.Downloader;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner.ResponseListener;
import cn.galvevio.youxi.ui.VersionCheckDialog;
import cn.galvevio.youxi.util.AppMetaUtil;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.WyxUtil;

/**
 * 帐号SDK入口：登录状态、登录界面、登录注册接口
 */
public class Wyx {
	/** 帐号界面使用的requestCode */
	public static final int REQUEST_CODE_AUTH = 32988;
	/** 登录服务 */
	static final String LOGIN_URL = "http://login.example/sso/login.php";
	/** SDK接口 */
	static final String SDK_URL = "http://game.example/appsvc/sdksvc.php";
	private static final String ENTRY = "vgame_client";

	private static Wyx instance;
	/**
	 * Static and single: only one login screen result waits at a time, and a second authorize
	 * replaces the earlier listener.
	 */
	private static WyxAuthListener authListener;

	private final Context mContext;
	private final WyxAsyncRunner mRunner;
	private String mUserId = "";
	private String mToken = "";

	private Wyx(Context context) {
		// Keeps the application context, so the singleton does not hold on to the Activity passed
		// to the first getInstance.
		mContext = context.getApplicationContext();
		mRunner = new WyxAsyncRunner(this);
		setParam();
	}

	public static synchronized Wyx getInstance(Context context) {
		if (instance == null) {
			instance = new Wyx(context);
		}
		return instance;
	}

	/**
	 * 从保存的帐号中读取当前用户的uid和token
	 */
	public void setParam() {
		UserBean bean = TokenUtil.getUserBean(mContext, TokenUtil.getCurrentUserName(mContext));
		mUserId = bean != null ? bean.userId : "";
		mToken = bean != null ? bean.token : "";
	}

	public boolean isLogin(Context context) {
		return TokenUtil.isLogin(context);
	}

	public String getLoginUID(Context context) {
		// Reads the stored account on every call, unlike getUserId, which returns the value cached
		// at the last setParam.
		UserBean bean = TokenUtil.getUserBean(context, TokenUtil.getCurrentUserName(context));
		return bean != null ? bean.userId : "";
	}

	public String getUserId() {
		return mUserId;
	}

	public String getToken() {
		return mToken;
	}

	public String getAppKey() {
		return AppMetaUtil.getMetaData(mContext, "WYX_APPKEY");
	}

	/**
	 * 删除当前用户保存的token
	 */
	public void logout() {
		TokenUtil.deleteUserInfo(mContext, TokenUtil.getCurrentUserName(mContext));
		mUserId = "";
		mToken = "";
	}

	/**
	 * 打开登录界面，界面关闭时把结果交给listener
	 */
	public void authorize(Context context, WyxAuthListener listener) {
		authListener = listener;
		Intent intent = new Intent(context, AccountManageActivity.class);
		// Only an Activity context gets a result back through onActivityResult; any other context
		// needs NEW_TASK to start the screen.
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, REQUEST_CODE_AUTH);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 切换帐号：已登录时也打开登录界面
	 */
	public void accountSwitch(Activity activity, WyxAuthListener listener) {
		authorize(activity, listener);
	}

	/**
	 * 登录界面的结果，由发起authorize的界面在onActivityResult中交回
	 */
	public void onAuthResult(int resultCode, Intent data) {
		WyxAuthListener listener = authListener;
		// Cleared before the callback so each listener gets one result, and an authorize made
		// inside the callback keeps its new listener.
		authListener = null;
		// The screen may have saved or switched an account, so the cached uid and token are
		// reloaded even when no listener is waiting.
		setParam();
		if (listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			// A missing Intent or missing extras give onComplete an empty Bundle instead of null.
			Bundle values = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
			listener.onComplete(values);
		} else {
			listener.onCancel();
		}
	}

	private Bundle sdkParams(String cmd) {
		// Starts from WyxUtil's base parameters and adds the sdk_cmd that selects the server
		// command.
		Bundle params = WyxUtil.getBaseParam(mContext);
		params.putString("sdk_cmd", cmd);
		return params;
	}

	/** 预登录：retcode、pcid、showpin */
	public void preLogin(String user, ResponseListener listener) {
		Bundle params = new Bundle();
		// Login-service calls carry their own entry and act fields instead of the SDK base
		// parameters.
		params.putString("entry", ENTRY);
		params.putString("act", "prelogin");
		params.putString("su", user);
		mRunner.request(LOGIN_URL, params, "GET", listener);
	}

	/** 登录：retcode、uid、gsid、reason */
	public void realLogin(String user, String password, String pcid, String door, ResponseListener listener) {
		Bundle params = new Bundle();
		params.putString("entry", ENTRY);
		params.putString("act", "login");
		params.putString("su", user);
		params.putString("sp", password);
		params.putString("pcid", pcid);
		params.putString("door", door);
		mRunner.request(LOGIN_URL, params, "POST", listener);
	}

	/** 验证保存的token：result、data.uid、data.token */
	public void checkToken(String uid, String token, ResponseListener listener) {
		Bundle params = sdkParams("checktoken");
		params.putString("uid", uid);
		params.putString("token", token);
		mRunner.request(SDK_URL, params, "POST", listener);
	}

	/** 注册，type为"1"手机号、"0"邮箱或用户名 */
	public void register(String account, String password, String type, ResponseListener listener) {
		Bundle params = sdkParams("register");
		params.putString("account", account);
		params.putString("password", password);
		params.putString("type", type);
		mRunner.request(SDK_URL, params, "POST", listener);
	}

	/** 手机注册的短信验证码 */
	public void checkCaptcha(String phone, String code, ResponseListener listener) {
		Bundle params = sdkParams("checkcaptcha");
		params.putString("phone", phone);
		params.putString("code", code);
		mRunner.request(SDK_URL, params, "POST", listener);
	}

	/** 找回密码用的短信号码和客服电话 */
	public void getConfig(ResponseListener listener) {
		mRunner.request(SDK_URL, sdkParams("getconfig"), "GET", listener);
	}

	/** 意见反馈：失败时返回error_code和error */
	public void feedBack(String content, ResponseListener listener) {
		Bundle params = sdkParams("feedback");
		params.putString("content", content);
		mRunner.request(SDK_URL, params, "POST", listener);
	}

	/**
	 * 检查本应用的新版本，有则提示，确认后下载并安装；强制更新不能拒绝
	 */
	public void checkVersion(final Activity activity) {
		// Created on the calling thread, so checkVersion must run on a thread with a Looper,
		// normally the UI thread, where the dialog is then shown.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only message 1 means a newer version was found; any other result shows nothing.
				if (msg.what != 1) {
					return;
				}
				final Bundle data = msg.getData();
				boolean isForced = data.getBoolean("isforced");
				String text = CommonUtils.getString(activity, isForced ? "gamehall_version_message_isforce"
						: "gamehall_version_message", data.getString("versionName"));
				new VersionCheckDialog(activity, CommonUtils.getLayout(activity, "gamehall_versioncheck_dialog"), text,
						isForced ? "1" : "0", new VersionCheckDialog.CallBack() {
							public void onComplete(String msg) {
								Downloader downloader = Downloader.getInstance();
								downloader.init(activity, data.getString("downloadurl"));
								downloader.start();
							}

							public void onCancel() {
							}
						}).show();
			}
		};
		// The check runs off the calling thread and reports back only through the handler.
		new Thread(new VersionCheckThread(mContext, handler)).start();
	}
}
