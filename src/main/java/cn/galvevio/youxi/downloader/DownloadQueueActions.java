/*
 * Integer codes for the download commands that DownloadQueue accepts and dispatches, plus a lookup
 * that turns a code into its constant's name for log messages.
 */
package cn.galvevio.youxi.downloader;

public class DownloadQueueActions {
	// 起始命令
	public static final int INITIALIZEACTION = 0;
	// 下载开始命令
	public static final int STARTDOWNLOADACTION = 1;
	// 下载暂停命令
	public static final int PAUSEDOWNLOADACTION = 2;
	// 下载重新开始的命令
	public static final int RESTARTDOWNLOADACTION = 3;
	// 下载继续的命令
	public static final int RESUMEDOWNLOADACTION = 4;
	// 下载等待时暂停的命令
	public static final int PENDINGPAUSEACTION = 6;
	// 下载等待时继续的命令
	public static final int PENDINGRESUMEACTION = 7;
	// 取消下载
	public static final int CANCELDOWNLOAD = 8;

	/**
	 * Codes without a constant, such as 5, fall to the default and are reported as
	 * INITIALIZEACTION.
	 */
	public static String getActionName(int actionId) {
		switch (actionId) {
		case (STARTDOWNLOADACTION):
			return "STARTDOWNLOADACTION";
		case (PAUSEDOWNLOADACTION):
			return "PAUSEDOWNLOADACTION";
		case (RESTARTDOWNLOADACTION):
			return "RESTARTDOWNLOADACTION";
		case (RESUMEDOWNLOADACTION):
			return "RESUMEDOWNLOADACTION";
		case (PENDINGPAUSEACTION):
			return "PENDINGPAUSEACTION";
		case (PENDINGRESUMEACTION):
			return "PENDINGRESUMEACTION";
		case (CANCELDOWNLOAD):
			return "CANCELDOWNLOAD";
		default:
			return "INITIALIZEACTION";
		}
	}
}
