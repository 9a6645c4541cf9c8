/*
 * Build bridge, not app code (kept outside package folders so the pom's exclude of the real file
 * does not match it): app/manager/ManagerFrameActivity names GameHallMainActivity and
 * app/home/HomeMainFragment reads its bar heights, app/mine's MineFragment and HotGameAdapter
 * switch its tabs (setTab), while its own
 * file (src/main/java/.../app/GameHallMainActivity.java) stays in the pom's excludes until the
 * main-screen issue. Delete this file and its build-helper source root when that file compiles
 * (javac then reports a duplicate class).
 */
package cn.galvevio.youxi.app;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.galvevio.youxi.util.CommonUtils;

public class GameHallMainActivity extends BaseActivity {
	/** bar heights HomeMainFragment waits for (the home tab's grid is sized from them) */
	public static volatile int BOTTOMBARHEIGHT;
	public static volatile int TOPBARHEIGHT;

	/** the tab bar (the real file finds it in onCreate, and setTab there also turns its pager) */
	public static RadioGroup mainTab = null;

	/** as the real file: setting first says there is no network and opens the network settings */
	public static void setTab(int tab, boolean setting) {
		Activity mInstance = (Activity) mainTab.getContext();
		if (setting) {
			Toast.makeText(mInstance, CommonUtils.getString(mInstance, "gamehall_network_null"),  Toast.LENGTH_LONG).show();
			CommonUtils.openSetting(mInstance);
		}
		((RadioButton) mainTab.getChildAt(tab)).setChecked(true);
	}
}
