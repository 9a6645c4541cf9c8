/*
 * Turns exceptions from the Wyx account SDK into an error code and a user-facing message, and
 * applies the standard error handling to an Activity. getErrorCode and getErrorMsg branch on the
 * exception type. IO and parse exceptions take their message from the code table in
 * getErrorMsg(String), while server exceptions supply their own text and fall back to that table.
 * dealError combines these: it can show a toast, it always logs and reports the stack trace, and
 * it can finish the Activity with the code and message as its result. dealCheckTokenError builds
 * on dealError for token checks.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.exception.WyxIOException;
import cn.galvevio.youxi.pay.sdk.exception.WyxParseException;
import cn.galvevio.youxi.pay.sdk.exception.WyxServerException;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.stat.StatClickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;

/**
 * 通用错误处理
 * 
 */
public class ErrorUtils {
	/** log tag */
	private static final String TAG = "WyxAccount";
	/** 说明：获取图片验证码错误码 **/
	public static final String VERIFY_ERROR = "2070";
	/** 说明：获取注册短信验证码错误 **/
	public static final String REGISTER_ERROR = "211002";
	/** 说明：真正登录错误码 **/
	public static final String REAL_LOGIN_ERROR = "4049";

	/**
	 * 处理api返回错误码
	 * 
	 * @param e
	 *            : e
	 * @return errorCode : errorCode
	 */
	public static String getErrorCode(Exception e) {
		// Codes are strings; any exception outside the three SDK types yields "-1", which
		// getErrorMsg(String) maps to the unknown-error text.
		String errorCode = "";
		if (e instanceof WyxIOException) {
			errorCode = ((WyxIOException) e).getErrorCode();
		} else if (e instanceof WyxParseException) {
			errorCode = ((WyxParseException) e).getErrorCode();
		} else if (e instanceof WyxServerException) {
			errorCode = ((WyxServerException) e).getErrorCode();// 服务器识别错误返回码
		} else {
			errorCode = "-1";
		}
		return errorCode;
	}

	/**
	 * 处理api错误码
	 * 
	 * @param e
	 *            : e
	 * @return errorMsg : errorMsg
	 */
	public static String getErrorMsg(Exception e) {
		String errorMsg = "";
		if (e instanceof WyxIOException) {
			errorMsg = getErrorMsg(((WyxIOException) e).getErrorCode());
		} else if (e instanceof WyxParseException) {
			errorMsg = getErrorMsg(((WyxParseException) e).getErrorCode());
		} else if (e instanceof WyxServerException) {
			// The server's own message wins, and only an empty one falls back to the code table.
			errorMsg = ((WyxServerException) e).getErrorMsg();
			if (TextUtils.isEmpty(errorMsg)) {
				errorMsg = getErrorMsg(((WyxServerException) e).getErrorCode());
			}
		} else {
			errorMsg = "未知错误";
		}
		return errorMsg;
	}

	/**
	 * 处理api错误码对应的错误说明
	 * 
	 * @param errorCode
	 *            : errorCode
	 * @return errorMsg : errorMsg
	 */
	public static String getErrorMsg(String errorCode) {
		// errorCode must not be null, since equals is called on it. Example: "-1002" gives the
		// no-network message, while an unlisted code such as "-1" gives the unknown-error text.
		if (errorCode.equals("-1001")) {
			return "网络连接超时，请稍后再试";
		} else if (errorCode.equals("-1002")) {
			return "无法连接到网络，请检查网络设置";
		} else if (errorCode.equals("-40001")) {
			return "预登录过程中发生错误，请再试一次";
		} else if (errorCode.equals("-40002")) {
			return "真正的录过程中发生错误，请再试一次";
		} else if (errorCode.equals("-40005")) {
			return "登录信息已经失效，请重新登录";
		} else if (errorCode.equals("-40003")) {
			return "生成验证码失败，请点击重新生成";
		} else if (errorCode.equals("-40004")) {
			return "输入的验证码不正确，请重新输入";
		} else if (errorCode.equals("-40006")) {
			return "使用手机号注册，获取验证码失败";
		} else if (errorCode.equals("-40009")) {
			return "使用手机号注册，提交验证码失败";
		} else if (errorCode.equals("-40008")) {
			return "使用用户名注册失败";
		} else {
			return "未知错误";
		}
	}

	/**
	 * 获取堆栈信息
	 * 
	 * @param throwable
	 * @return
	 */
	private static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		try {
			// Writes the full trace, causes included, into the StringWriter; the finally closes
			// the PrintWriter even if printing throws.
			throwable.printStackTrace(printWriter);
			return writer.toString();
		} finally {
			printWriter.close();
		}
	}

	/**
	 * 处理错误
	 * 
	 * @param instance
	 * @param e
	 * @param showToastFlag
	 */
	public static void dealError(final Activity instance, Exception e, boolean showToastFlag,
			boolean closeFlag) {
		String errorCode = getErrorCode(e);
		String errorMsg = getErrorMsg(e);
		if (showToastFlag) {
			makeToast(instance, errorMsg, Toast.LENGTH_LONG);
		}
		// 上传统计
		String stackTrace = getStackTrace(e);
		// Every error is logged and reported with its stack trace whatever the flags, and the
		// report is tagged "accountError" with the current time.
		Log.e(TAG, "getStackTrace：" + stackTrace);
		LinkedHashMap<String, String> hashMap = new LinkedHashMap<String, String>();
		hashMap.put("type", "accountError");
		hashMap.put("currentTime", DateUtils.getCurrentTime());
		StatClickAgent.onError(instance, hashMap, stackTrace);
		if (closeFlag) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isLogin", false);
			bundle.putString("error_code", errorCode);
			bundle.putString("error_message", errorMsg);
			intent.putExtras(bundle);
			// RESULT_OK is set even for an error; the receiver tells failure from isLogin false
			// and reads error_code and error_message from the extras.
			instance.setResult(Activity.RESULT_OK, intent);
			instance.finish();
		}
	}

	/**
	 * 处理checktoken错误
	 * 
	 * @param instance
	 * @param e
	 * @param showToastFlag
	 */
	public static void dealCheckTokenError(final Activity instance, Exception e, String user,
			String sourceActivity, boolean showToastFlag) {
		// The activity is already finishing when AccountManageActivity is launched from it with
		// "5_020", the token error code the login screen keeps the user for.
		dealError(instance, e, showToastFlag, true);
		// Only non-IO errors send the user to AccountManageActivity, and not when the check came
		// from that screen itself; sourceActivity must not be null.
		if (!(e instanceof WyxIOException) && !sourceActivity.equals("AccountManageActivity")) {
			Bundle params = new Bundle();
			params.putString("user", user);
			params.putString("error_code", "5_020");
			Intent intent = new Intent();
			intent.putExtras(params);
			intent.setClass(instance, AccountManageActivity.class);
			instance.startActivityForResult(intent, 32988);
		}
		// Server-side errors also log the account out through the Wyx instance, while IO and parse
		// errors keep the session.
		if (e instanceof WyxServerException) {
			Wyx wyx = Wyx.getInstance(instance);
			wyx.logout();
		}
	}

	/**
	 * Toast错误信息
	 * 
	 * @param instance
	 * @param content
	 */
	public static void makeToast(final Activity instance, final String content) {
		// runOnUiThread runs the toast at once on the UI thread and posts it from any other
		// thread, so this can be called from network callbacks.
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(instance, content, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	/**
	 * Toast错误信息
	 * 
	 * @param instance
	 * @param content
	 * @param duration
	 */
	public static void makeToast(final Activity instance, final String content, final int duration) {
		// Same as the short version but with the caller's duration, such as Toast.LENGTH_LONG from
		// dealError.
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(instance, content, duration);
				toast.show();
			}
		});
	}
}
