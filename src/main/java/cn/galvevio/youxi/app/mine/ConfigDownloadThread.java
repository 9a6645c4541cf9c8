/*
 * Refreshes the client configuration in the background and reports its type back through a
 * Handler. run() asks CacheUtils to save the "clientconfig" command only when the network is up,
 * then reads the config map and posts one message to the handler's thread.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.HashMap;

public class ConfigDownloadThread implements Runnable {
	private Activity mInstance;
	private Context mContext;
	private Handler handler;

	public ConfigDownloadThread(Activity instance, Handler handler) {
		this.mInstance = instance;
		this.mContext = instance.getApplicationContext();
		this.handler = handler;
	}

	@Override
	public void run() {
		if (NetWorkHelper.isNetAvailable(mContext)) {
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "clientconfig");
			CacheUtils.saveCache(mContext, bundle);
		}

		// This runs even when offline, so the message still goes out with whatever map
		// ClientConfigUtils returns; a missing "type" key puts null under "clientconfig".
		HashMap<String, String> configMap = ClientConfigUtils.getConfig(mContext);
		String type = configMap.get("type");
		Message msg = new Message();
		msg.what = 1;
		Bundle data = new Bundle();
		data.putBoolean("isConfig", true);
		data.putString("clientconfig", type);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
