/*
 * Constants shared by the hall: request command names, the business id, the four game-tab list ids
 * with their detail flags, the paging values of the "mine" hot list, and cache directory paths.
 * All are static final primitives or strings built from literals, so the compiler inlines them
 * into the code that uses them.
 */
package cn.galvevio.youxi.app;

/**
 * 全局常量：接口命令、业务id、缓存目录
 */
public class AppConfig {
	/** 游戏大厅业务id */
	public static final int BID = 13;

	/** 首页广告 */
	public static final String AD_ID = "1";
	public static final String AD_CMD = "getad";

	/** 游戏详情 */
	public static final String CMD_APPINFO = "appinfo";
	/** 版本检查 */
	public static final String CMD_CHECK_VER = "checkver";
	/** 统计日志上传 */
	public static final String Log = "log";

	/** 游戏页四个列表的列表id和是否带详情 */
	public static final int GameMainTab1_lib = 11;
	public static final int GameMainTab1_detail = 1;
	public static final int GameMainTab2_lib = 12;
	public static final int GameMainTab2_detail = 1;
	public static final int GameMainTab3_lib = 13;
	public static final int GameMainTab3_detail = 1;
	public static final int GameMainTab4_lib = 14;
	public static final int GameMainTab4_detail = 1;

	/** “我的”页热门游戏，与MineFragment写缓存时的参数一致 */
	public static final int MINE_HOT_LIST_VER = 1;
	public static final int MINE_HOT_LIST_P = 1;
	public static final int MINE_HOT_LIST_S = 3;

	/** SD卡上的缓存目录 */
	public static final String CACHE_PATH = "gamehall";
	public static final String CACHE_PATH_ROOT = CACHE_PATH;
	/**
	 * Subfolders are built by appending to CACHE_PATH, giving "gamehall/apk" and "gamehall/image",
	 * which are relative paths with no leading slash.
	 */
	public static final String CACHE_PATH_APK = CACHE_PATH + "/apk";
	public static final String CACHE_PATH_IMAGE = CACHE_PATH + "/image";

	public static final String APK_CONTENT_TYPE = "application/vnd.android.package-archive";
}
