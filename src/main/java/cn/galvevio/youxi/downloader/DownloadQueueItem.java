/*
 * Plain holder that pairs a GameModel with an action code, an extra action code and a download id,
 * all set by the constructor.
 */
package cn.galvevio.youxi.downloader;

import cn.galvevio.youxi.app.game.GameModel;

/**
 * 下载队列项，包含下载命令及相关信息
 */
public class DownloadQueueItem {

	public int action;
	public GameModel gameModel;
	public long downloadId;
	public int extraAction;

	public DownloadQueueItem(GameModel gameModel, int action, int extraAction,
			long downloadId) {
		this.gameModel = gameModel;
		this.action = action;
		this.downloadId = downloadId;
		this.extraAction = extraAction;

	}
}
