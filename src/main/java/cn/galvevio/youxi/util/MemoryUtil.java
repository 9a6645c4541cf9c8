/*
 * Frees memory by ending background processes of other packages, then shows the result in a custom
 * toast. MemoryClear is the entry point: it blocks repeat calls through isAllowClear and runs
 * clear on the calling thread. showToast then updates the toast text after 2 seconds, and after
 * 3.5 seconds closes the toast and allows clearing again. Memory figures come from ActivityManager
 * and /proc/meminfo, both in whole megabytes.
 */
package cn.galvevio.youxi.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class MemoryUtil {
	/**
	 * 取得当前可用内存(MB) - 系统中未使用的内存
	 */
	public static long getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Integer division truncates: 1,572,863,999 bytes gives 1499 MB.
		return mi.availMem / (1024 * 1024);
	}

	/**
	 * 获取总内存(MB)
	 */
	public static long getTotalMemory(Context context) {
		String path = "/proc/meminfo";
		long initial_memory = 0;
		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			// Only the first line is parsed, which /proc/meminfo gives as the total. For example,
			// "MemTotal: 2048000 kB" splits so that fields[1] is 2048000, which gives
			// 2,097,152,000 bytes and then 2000 MB. An IOException leaves the result at 0.
			String firstLine = reader.readLine();
			String[] fields = firstLine.split("\\s+");
			for (String num : fields) {
				android.util.Log.i(firstLine, num + "\t");
			}
			initial_memory = Integer.valueOf(fields[1]).intValue() * 1024L;
			reader.close();
		} catch (IOException e) {
		}
		return initial_memory / (1024 * 1024);
	}

	/**
	 * Set back to true only by showToast's second message, so a call made while a toast is still
	 * running does nothing.
	 */
	private static boolean isAllowClear = true;// 清除内存是存在耗时，多次点击时，不允许清除

	/**
	 * 清理内存
	 * 
	 * @param context
	 * @return 返回清除内存大小
	 */
	private static int clear(Context context) {
		int oldMemory = (int) getAvailMemory(context);
		ActivityManager activityManger = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = activityManger
				.getRunningAppProcesses();
		if (list != null)
			for (int i = 0; i < list.size(); i++) {
				ActivityManager.RunningAppProcessInfo apinfo = list.get(i);
				String[] pkgList = apinfo.pkgList;

				// Larger importance values mean less important processes, so only those below
				// service level are touched. Entries for this app's own package are skipped.
				if (apinfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
					for (int j = 0; j < pkgList.length; j++) {
						if (pkgList[j].equals(context.getPackageName())) {

						} else {
							// Up to Froyo the older restartPackage call is used; newer versions
							// use killBackgroundProcesses.
							if (Build.VERSION.SDK_INT <=  Build.VERSION_CODES.FROYO) {
								activityManger.restartPackage(pkgList[j]);
							} else {
								activityManger.killBackgroundProcesses(pkgList[j]);
							}
						}
					}
				}
			}
		int currMemory = (int) getAvailMemory(context);
		// The reported gain is the change in available MB, raised to at least 10; a drop in memory
		// and a 4 MB gain both report 10.
		return currMemory - oldMemory < 10 ? 10 : currMemory - oldMemory;
	}

	private static void showToast(final Context context, final int count) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(
				CommonUtils.getLayout(context, "gamehall_popup_memory_toast"),
				null);
		final TextView txt = (TextView) view.findViewById(CommonUtils.getId(
				context, "gamehall_popup_memory_text"));

		txt.setText("我们正在拼命的加速中……");

		final Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.show();
		// The Handler binds to the calling thread's Looper, so MemoryClear has to be called from a
		// thread that has one, such as the UI thread.
		Handler mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// Gains under 50 MB show a generic message. Otherwise the share of total
					// memory is computed in integers: 200 MB freed of 2000 MB shows 10%.
					if(count < 50){
						txt.setText("您的游戏处于最佳状态");
					}else{
						txt.setText("本次释放了" + count + "M，为游戏加速"+count*100/getTotalMemory(context)+"%");
					}
					break;
				case 1:
					toast.cancel();
					isAllowClear = true;
					break;
				default:
					break;
				}
			}

		};
		mhandler.sendEmptyMessageDelayed(0, 2000);
		mhandler.sendEmptyMessageDelayed(1, 3500);

	}

	public static void MemoryClear(Context context) {
		if (!isAllowClear) {
			return;
		}
		isAllowClear = false;
		int clearMemory = clear(context);
		showToast(context, clearMemory);

	}

}
