package cn.galvevio.youxi.downloader;

/**
 * 下载模块的日志开关
 */
public class Constants {
	/** 输出详细日志 */
	public static final boolean LOGVV = false;
}
