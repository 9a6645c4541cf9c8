/*
 * Uploads the statistics and error log files when the network is available, then hands off to a
 * Handler that writes a device log entry and records a "location" page event. The Handler is
 * created with the object and has no Looper argument, so it binds to the Looper of the creating
 * thread. run can therefore execute on a worker thread while handleMessage runs back on the
 * creating thread.
 */
package cn.galvevio.youxi.app.mine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.stat.StatClickUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.StringUtils;

import java.util.LinkedHashMap;

public class StatThread implements Runnable {

	private Context mContext;

	public StatThread(Context context) {
		this.mContext = context;
	}

	@Override
	public void run() {
		// Without a network the uploads are skipped, but the handler message below is still sent.
		if (NetWorkHelper.isNetAvailable(mContext)) {
			// 日志文件目录
			String dir = StatClickAgent.getLogPath(mContext);
			// 注册用户到日志服务器
			StatClickAgent.onRegister(mContext);
			// 上传统计数据到日志服务器日志log文件
			StatClickUtils.post(mContext,
					StatClickUtils.getLogUrl(mContext, 1), dir,
					StatClickAgent.LOG_NAME, 1);
			// 上传统计数据到日志服务器(错误日志)
			StatClickUtils.post(mContext,
					StatClickUtils.getErrorUrl(1), dir,
					StatClickAgent.ERROR_NAME, 1);
		}

		// callback
		handler.sendEmptyMessage(-1);
	}

	/**
	 * Building StatThread on a thread that has no Looper makes this Handler constructor throw.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			StatClickUtils.addDeviceLog(mContext, StatClickAgent.getLogPath(mContext), StatClickAgent.LOG_NAME);
			String pageId = CommonUtils.getString(mContext, "gamehall_pages");
			String[] pageIds = StringUtils.split(pageId, ",");
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			map.put("type", "location");
			// pageIds[0] is the first comma-separated entry of the page string, and columnId and
			// locationId are sent empty.
			map.put("pageId", pageIds[0]);
			map.put("columnId", ""); 
			map.put("locationId", "");
			map.put("currentTime", DateUtils.getCurrentTime());
			map.put("uid", Wyx.getInstance(mContext).getLoginUID(mContext));
			StatClickAgent.onEvent(mContext, map);
		}
	};
}
