/*
 * Runnable that asks the app service whether a newer build exists and reports the answer to the
 * Handler given at construction. run() posts the channel ID, the check-version command, the
 * package name and the value of PhoneUtils.getIMEI, then reads success, version, versionname and
 * downloadurl from the JSON reply. Message what 0 means there is no update to offer. Message what
 * 1 carries a Bundle with isforced, downloadurl and versionName. The post is a blocking call made
 * inside run(), on whatever thread runs it.
 */
package cn.galvevio.youxi.app.setting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.http.Response;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.VerUpdateUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * <p>
 * 版本检测线程
 * </p>
 */
public class VersionCheckThread implements Runnable {
	private Context mContext;
	private Handler mHandler;

	public VersionCheckThread(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	public void run() {
		PackageInfo packageInfo = PhoneUtils.getPackageInfo(mContext);
		HttpClient httpClient = new HttpClient();
		try {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("channel", ChannelUtils
					.getChannelID(mContext)));
			params.add(new BasicNameValuePair("cmd", AppConfig.CMD_CHECK_VER));
			params.add(new BasicNameValuePair("di", packageInfo.packageName));
			params.add(new BasicNameValuePair("d", PhoneUtils.getIMEI(mContext)));
			Response response = httpClient.post("https://api.example/appsvc/appsvc.php", params);
			String result = response.asString();
			JSONObject jsonObj = JSONUtils.parse2JSONObject(result);
			String downloadurl = JSONUtils.getString(jsonObj, "downloadurl");
			boolean success = JSONUtils.getBoolean(jsonObj, "success");
			int versionCode = JSONUtils.getInt(jsonObj, "version");
			String versionName = JSONUtils.getString(jsonObj, "versionname");
			if (success) {
				// Only a version code that VerUpdateUtils reports as higher than the installed
				// package reaches the name comparison below.
				if (VerUpdateUtils.isHighVersionExists(versionCode, packageInfo)) {
					Message msg = new Message();
					Bundle data = new Bundle();
					boolean isForced = false;
					// 检查是否为强制更新
					String localVersionName = packageInfo.versionName;
					// Both names are split on literal dots, and each needs at least two numeric
					// parts for the comparisons that follow.
					String[] arrVersionName = versionName.split("\\.");
					String[] arrLocalVersionName = localVersionName.split("\\.");
					// The update is forced only when the major part rises, e.g. server "2.0"
					// against local "1.9".
					if (Integer.parseInt(arrVersionName[0]) > Integer
							.parseInt(arrLocalVersionName[0])) {
						isForced = true;
					}
					// Equal or lower major and minor parts send what 0 even though the code is
					// higher, e.g. "1.2.5" against "1.2.0" gives 1<=1 and 2<=2; "1.3" against
					// "1.2" reaches what 1 unforced.
					if (Integer.parseInt(arrVersionName[0]) <= Integer
							.parseInt(arrLocalVersionName[0])
							&& Integer.parseInt(arrVersionName[1]) <= Integer
									.parseInt(arrLocalVersionName[1])) {
						mHandler.sendEmptyMessage(0);
						return;
					}
					msg.what = 1;
					data.putBoolean("isforced", isForced);
					data.putString("downloadurl", downloadurl);
					data.putString("versionName", versionName);
					msg.setData(data);
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(0);
				}
			} else {
				mHandler.sendEmptyMessage(0);
			}

		} catch (HttpException e) {
			// On an HTTP failure the handler receives no message at all.
			e.printStackTrace();
		}
	}
}
