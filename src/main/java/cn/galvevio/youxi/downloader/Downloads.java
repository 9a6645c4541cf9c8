/*
 * Shared constants for the download table: its authority and content Uri, the table name, status
 * codes that are each a single bit value, and reason codes.
 */
package cn.galvevio.youxi.downloader;

import android.net.Uri;

/**
 * 下载表的地址、列名和状态码（状态码与DownloadManager、DownloadCommon读的一致）
 */
public class Downloads {
	public static final String AUTHORITY = "cn.galvevio.youxi.providers.downloads";
	public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");

	public static final String TABLE = "downloads";

	/** 等待下载 */
	public static final int STATUS_PENDING = 1;
	/** 下载中 */
	public static final int STATUS_RUNNING = 2;
	/** 已暂停 */
	public static final int STATUS_PAUSED = 4;
	/** 下载完成 */
	public static final int STATUS_SUCCESSFUL = 8;
	/** 下载失败 */
	public static final int STATUS_FAILED = 16;
	/** 已安装 */
	public static final int STATUS_INSTALLED = 32;

	/** 失败原因：空间不足 */
	public static final int ERROR_INSUFFICIENT_SPACE = 1006;
	/** 失败原因：其他 */
	public static final int ERROR_UNKNOWN = 1000;

	/**
	 * Only successful (8) and failed (16) count as completed; installed (32) and paused (4) do
	 * not.
	 */
	public static boolean isStatusCompleted(int status) {
		return status == STATUS_SUCCESSFUL || status == STATUS_FAILED;
	}
}
