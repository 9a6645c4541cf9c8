/*
 * Downloads images over HTTP into cache files and decodes them into bitmaps whose longer side is
 * cut down to about 800 pixels. getCacheFile names each cache file with a prefix and the encoded
 * url, inside the image cache folder. download writes into a ".tmp" sibling and renames it into
 * place only after a full copy, so an existing non-empty file counts as complete. loadBitmap runs
 * download and then decodeFile on the caller's thread. The three-argument download runs the same
 * steps on MyThreadPool and only logs failures.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.pay.sdk.exception.WyxIOException;
import cn.galvevio.youxi.pay.sdk.exception.WyxOtherException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片的下载、缓存文件与解码
 */
public class BitmapUtils {
	/** 解码时的最大边长 */
	private static final int MAX_SIDE = 800;

	public static Bitmap getBitmap(Context context, int resId) {
		// Returns null when the resource cannot be decoded as an image.
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * 下载图片到file，文件已存在时不再下载
	 */
	public static void download(Context context, File file, String id, String url, int defResId)
			throws WyxIOException, WyxOtherException {
		// An existing non-empty file counts as already downloaded; a zero-length file is fetched
		// again.
		if (file.exists() && file.length() > 0) {
			return;
		}
		if (StringUtils.isBlank(url)) {
			throw new WyxOtherException("no image url for " + id);
		}
		// Copying into a temporary file keeps a broken transfer from leaving a partial image at
		// the cache path.
		File temp = new File(file.getAbsolutePath() + ".tmp");
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 is reported with its code and url before any file is
			// created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new WyxIOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			in = conn.getInputStream();
			out = new FileOutputStream(temp);
			StreamUtils.copy(in, out);
		} catch (IOException e) {
			// Removes whatever part of the image was copied before the failure.
			temp.delete();
			throw new WyxIOException(e.getMessage(), e);
		} finally {
			// Both streams are closed before the rename below, so the temp file is complete when
			// it is moved.
			StreamUtils.close(in);
			StreamUtils.close(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
		// If the rename fails the temp file is removed, so the next call starts from a fresh
		// download.
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new WyxOtherException("cannot save " + file);
		}
	}

	/**
	 * 后台下载游戏图标到图片缓存
	 */
	public static void download(final Context context, final String aid, final String url) {
		MyThreadPool.addThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The prefix aid + "_" keeps these files apart from the unprefixed ones that
					// loadBitmap uses for the same url.
					download(context, getCacheFile(context, aid + "_", url), aid, url, 0);
				} catch (Exception e) {
					Log.w("BitmapUtils", "download " + url + ": " + e);
				}
			}
		});
	}

	static File getCacheFile(Context context, String prefix, String url) {
		String folder = FileUtils.getFolderPath(context, AppConfig.CACHE_PATH_IMAGE);
		return new File(folder, prefix + CommonUtils.encodeFileName(url));
	}

	/**
	 * 从缓存读取图片，没有时先下载；失败返回null
	 */
	public static Bitmap loadBitmap(Context context, String url) {
		File file = getCacheFile(context, "", url);
		try {
			// Returns at once on a cache hit, so the network is used only on a miss. On a miss
			// this call blocks for up to the 10-second connect and read timeouts.
			download(context, file, "", url, 0);
		} catch (Exception e) {
			Log.w("BitmapUtils", "load " + url + ": " + e);
			return null;
		}
		return decodeFile(file);
	}

	private static Bitmap decodeFile(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		int sample = 1;
		// The first pass read only the size. The sample doubles until the longer side divided by
		// it is at most 800. Example: 3000x2000 gives 3000, then 1500, then 750, so sample is 4.
		// An undecodable file leaves outWidth at -1, so sample stays 1 and the second decode
		// returns null.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	/**
	 * 解码失败时使用默认图片
	 */
	public static Bitmap decodeSampledBitmapFromFile(Context context, File file, int defResId) {
		// A missing or undecodable file falls back to the default resource.
		Bitmap bitmap = file.exists() ? decodeFile(file) : null;
		return bitmap != null ? bitmap : getBitmap(context, defResId);
	}

	/**
	 * 平铺的背景
	 */
	public static Drawable createRepeater(Activity activity, int resId) {
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), getBitmap(activity, resId));
		// REPEAT on both axes tiles the bitmap instead of stretching it over the view.
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;
	}
}
