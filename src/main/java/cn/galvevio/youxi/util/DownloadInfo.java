/*
 * Holds one download's identity (id, title and url) along with its ETag, byte range and sizes.
 * Only eTag, endPos and gameSize have setters; the identity fields are fixed at construction.
 */
package cn.galvevio.youxi.util;

/**
 * Downloader下载的文件：地址、标题、ETag和下载范围
 */
public class DownloadInfo {
	/**
	 * VerUpdateUtils passes its NOTIFICATION_ID here.
	 */
	private int gameID;
	private String gameTitle;
	private String gameUrl;
	/**
	 * Empty rather than null until set, so it can be compared without a null check.
	 */
	private String eTag = "";
	private int startPos = 0;
	/**
	 * endPos and gameSize stay 0 until their setters are called.
	 */
	private int endPos = 0;
	private int compeleteSize = 0;
	private int gameSize = 0;

	public DownloadInfo(int gameID, String gameTitle, String gameUrl) {
		this.gameID = gameID;
		this.gameTitle = gameTitle;
		this.gameUrl = gameUrl;
	}

	public int getGameID() {
		return gameID;
	}

	public String getGameTitle() {
		return gameTitle;
	}

	public String getGameUrl() {
		return gameUrl;
	}

	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public int getGameSize() {
		return gameSize;
	}

	public void setGameSize(int gameSize) {
		this.gameSize = gameSize;
	}
}
