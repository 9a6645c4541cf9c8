package cn.galvevio.youxi.pay.sdk;

import android.app.Activity;

import cn.galvevio.youxi.pay.sdk.util.Downloader;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.ClientConfigUtils;

/**
 * 带SDK的游戏里的游戏大厅入口
 */
public class GameHall {
	private static GameHall instance;

	private Activity mActivity;

	private GameHall(Activity activity) {
		mActivity = activity;
	}

	public static synchronized GameHall getInstance(Activity activity) {
		if (instance == null) {
			instance = new GameHall(activity);
		}
		instance.mActivity = activity;
		return instance;
	}

	/**
	 * 下载客户端配置里的大厅安装包，下载完成后安装
	 */
	public void install() {
		StatClickAgent.onInstallHall(mActivity);
		Downloader downloader = Downloader.getInstance();
		downloader.init(mActivity, ClientConfigUtils.getConfig(mActivity).get("downloadurl"));
		downloader.start();
	}
}
