/*
 * Reads whether downloads may use mobile data from the private "settingSP" preferences. The value
 * is stored under the key "downloadin3g" and defaults to true when that key was never written.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.SharedPreferences;

public class OtherHelper {

	/**
	 * 检测是否可以用3g进行下载
	 * 
	 * @param mContext
	 * @return
	 */
	public static boolean canUse3GToDownload(Context mContext) {

		SharedPreferences sp = mContext.getSharedPreferences("settingSP",
				Context.MODE_PRIVATE);

		// 允许移动网络参与下载
		return sp.getBoolean("downloadin3g", true);
	}

}
