/*
 * Build bridge, not app code (kept outside package folders so the pom's exclude of the real file
 * does not match it): app/manager/ManagerFrameActivity names GameHallMainActivity and
 * app/home/HomeMainFragment reads its bar heights, while its own
 * file (src/main/java/.../app/GameHallMainActivity.java) stays in the pom's excludes until the
 * main-screen issue. Delete this file and its build-helper source root when that file compiles
 * (javac then reports a duplicate class).
 */
package cn.galvevio.youxi.app;

public class GameHallMainActivity extends BaseActivity {
	/** bar heights HomeMainFragment waits for (the home tab's grid is sized from them) */
	public static volatile int BOTTOMBARHEIGHT;
	public static volatile int TOPBARHEIGHT;
}
