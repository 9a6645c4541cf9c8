/*
 * Sends bytes as an octet-stream POST and returns the response decoded as UTF-8, or null when the
 * body is null or any step fails.
 */
package cn.galvevio.youxi.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POST原始字节，返回响应内容；失败返回null
 */
public class BaseHttpPost {
	public static String post(String url, byte[] body) {
		if (body == null) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each time out after 10 seconds.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			InputStream in = conn.getInputStream();
			try {
				return new String(StreamUtils.toByte(in), "UTF-8");
			} finally {
				StreamUtils.close(in);
			}
		} catch (Exception e) {
			Log.w("BaseHttpPost", "post " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
