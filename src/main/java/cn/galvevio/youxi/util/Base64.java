/*
 * Encodes bytes as URL-safe Base64 on one line, so '+' and '/' become '-' and '_'.
 */
package cn.galvevio.youxi.util;

/**
 * 用作文件名的Base64：URL安全字符，不换行
 */
public class Base64 {
	public static String encode(byte[] data, int offset, int len) {
		return android.util.Base64.encodeToString(data, offset, len,
				android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
	}
}
