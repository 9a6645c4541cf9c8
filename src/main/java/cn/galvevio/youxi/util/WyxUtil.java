/*
 * Provides the SDK's shared helpers: a blocking HTTP GET or POST whose parameters come from a
 * Bundle encoded by CommonUtils.encodeUrl, the reverse parsing of a URL query into a Bundle, the
 * common request parameters taken from the Wyx singleton and the channel and phone utilities, and
 * input checks for login and registration forms. The check methods all end in fail, which shows a
 * short toast, moves focus to the offending field and returns false. Each check therefore stops at
 * the first bad field, and the caller should only go on when it gets true.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * SDK通用方法：HTTP请求、参数、输入校验
 */
public class WyxUtil {
	/**
	 * Milliseconds, used both as the connect timeout and as the read timeout.
	 */
	private static final int TIMEOUT = 10 * 1000;
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isNumeric(String str) {
		// Null and "" give false, "0123" gives true, and "12a" or "-1" give false.
		return str != null && str.length() > 0 && str.matches("\\d+");
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}

	/**
	 * 发送GET或POST请求，返回响应内容；HTTP状态码400以上时抛IOException
	 */
	public static String openUrl(String url, String method, Bundle params) throws IOException {
		// The same encoded string is appended to the URL for GET and written as the body for POST.
		String query = CommonUtils.encodeUrl(params);
		// Any method other than POST, in any letter case and including null, is sent as GET.
		boolean post = "POST".equalsIgnoreCase(method);
		if (!post && query.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (post) {
				conn.setRequestMethod("POST");
				// Output must be enabled before getOutputStream is called, or writing the form
				// body fails.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			// Reading the status sends the request. Codes of 400 and above are turned into an
			// IOException carrying the code and URL before any body is read.
			int code = conn.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				// The body is always decoded as UTF-8, whatever charset the response declares.
				return new String(StreamUtils.toByte(in), "UTF-8");
			} finally {
				StreamUtils.close(in);
			}
		} finally {
			// The outer finally disconnects on every path, including the status exception and
			// stream failures.
			conn.disconnect();
		}
	}

	/**
	 * 把url的查询参数解析为Bundle
	 */
	public static Bundle decodeUrl(String url) {
		Bundle bundle = new Bundle();
		Uri uri = Uri.parse(url);
		// For a key that is repeated, only the first value is kept, already decoded by Uri.
		for (String key : uri.getQueryParameterNames()) {
			bundle.putString(key, uri.getQueryParameter(key));
		}
		return bundle;
	}

	/**
	 * SDK接口的公共参数
	 */
	public static Bundle getBaseParam(Context context) {
		Wyx wyx = Wyx.getInstance(context);
		Bundle bundle = new Bundle();
		bundle.putString("appkey", wyx.getAppKey());
		bundle.putString("uid", wyx.getLoginUID(context));
		bundle.putString("token", wyx.getToken());
		bundle.putString("fcode", ChannelUtils.getChannelID(context));
		bundle.putString("d", PhoneUtils.getIMEI(context));
		return bundle;
	}

	/**
	 * Shows the message, focuses the field and returns false, so callers can write "return
	 * fail(...)".
	 */
	private static boolean fail(Activity activity, EditText view, String toast) {
		Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
		view.requestFocus();
		return false;
	}

	private static boolean checkPassword(Activity activity, EditText pwdView) {
		String pwd = pwdView.getText().toString();
		// The raw text is measured without trimming, so spaces count toward the 6 to 16
		// characters.
		if (pwd.length() < 6 || pwd.length() > 16) {
			return fail(activity, pwdView, "请输入6-16位密码");
		}
		return true;
	}

	public static boolean checkLogin(Activity activity, EditText userView, EditText pwdView) {
		if (StringUtils.isBlank(userView.getText().toString())) {
			return fail(activity, userView, "请输入帐号");
		}
		// Login only requires a non-empty password; the 6 to 16 length rule applies to
		// registration only.
		if (pwdView.getText().length() == 0) {
			return fail(activity, pwdView, "请输入密码");
		}
		return true;
	}

	public static boolean checkPhoneRegister(Activity activity, EditText phoneView, EditText pwdView) {
		String phone = phoneView.getText().toString().trim();
		// The trimmed input must be all ASCII digits and 6 to 15 long, e.g. "13800" fails at 5
		// digits.
		if (!isNumeric(phone) || phone.length() < 6 || phone.length() > 15) {
			return fail(activity, phoneView, "请输入正确的手机号码");
		}
		return checkPassword(activity, pwdView);
	}

	public static boolean checkEmailRegister(Activity activity, EditText nameView, EditText pwdView) {
		String name = nameView.getText().toString().trim();
		// The name is trimmed and must have at least 4 characters and not be all digits. Email
		// format is not checked here.
		if (name.length() < 4 || isNumeric(name)) {
			return fail(activity, nameView, "请输入4位以上的邮箱或用户名，不能全为数字");
		}
		return checkPassword(activity, pwdView);
	}
}
