/*
 * Turns a server error response into a long toast and, on request, finishes the calling activity
 * with a result that marks the user as not logged in. dealError reads code and message from the
 * response's "data" object. The local errorMap can override that message, and a blank message
 * falls back to a generic one. dealUnknownError returns the same result shape with code -1. Toasts
 * are posted through runOnUiThread, so callers may be on worker threads.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类用于统一处理返回码
 *
 */
public class ErrorUtils {
	
	//授权失败
	public static final String VERIFY_ERROR = "2070";
	// 5_020	token错误,需要重新获取
	public static final String TOKEN_ERROR = "5_020";
	// TAG
	private static final String TAG = "WyxAccount";
	
	// 本地错误码到提示信息的映射
	private static HashMap<String, String> errorMap = new HashMap<String, String>();
	static {
		// An entry here replaces the server's message for the same code.
		errorMap.put("5_999", "IOException异常");
	}
	
	/**
	 * 公共处理
	 * @param instance
	 * @param jsonObj
	 * @param closeFlag 处理完成后，是否Activity.finish()
	 */
	public static void dealError(Activity instance, String userName, JSONObject jsonObj, boolean closeFlag) {
		// -1 stays as the code when jsonObj is null. getJSONObject throws if "data" is missing,
		// and the catch then also sets -1.
		String code = "-1";
		String message = "";
		if(jsonObj != null) {
			try {
				JSONObject dataObj = jsonObj.getJSONObject("data");
				code = dataObj != null ? JSONUtils.getString(dataObj, "code") : "";
				message = dataObj != null ? JSONUtils.getString(dataObj, "message") : "";
				//处理本地设置的错误信息
				if(errorMap.containsKey(code)){
					message = errorMap.get(code);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				code = "-1";
				message = "未知错误";
			}
		}
		// Covers a null jsonObj and an empty server message, so the toast always has text.
		if(StringUtils.isBlank(message)) {
			message = "未知错误";
		}
		makeToast(instance, message, Toast.LENGTH_LONG);
		Log.i(TAG, code+","+message);
		if(closeFlag) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isLogin", false);
			bundle.putString("error_code", code);
			bundle.putString("error_message", message);
			intent.putExtras(bundle);		
			// RESULT_OK is returned even on error, so the caller tells failure apart by reading
			// isLogin and error_code from the extras.
			instance.setResult(Activity.RESULT_OK, intent);
			instance.finish();
		}
	}
	
	/**
	 * 未知异常处理
	 * @param instance
	 */
	public static void dealUnknownError(Activity instance){
		String errorMsg = "未知错误";
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isLogin", false);
		bundle.putString("error_code", "-1");
		bundle.putString("error_message", errorMsg);
		intent.putExtras(bundle);		
		instance.setResult(Activity.RESULT_OK, intent);
		instance.finish();
		makeToast(instance, errorMsg, Toast.LENGTH_LONG);
	}
	
	/**
	 * 
	 * @param instance Activity
	 * @param content 提示的文字
	 */
	public static void makeToast(final Activity instance, final String content) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(instance, content, Toast.LENGTH_SHORT);
				toast.show();
			}

		});
	}

	public static void makeToast(final Activity instance, final String content, final int duration) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(instance, content, duration);
				toast.show();
			}

		});
	}
	
}
