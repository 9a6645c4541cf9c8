/*
 * Build bridge, not app code (kept outside package folders so the pom's exclude of the real file
 * does not match it): app/manager/ManagerFrameActivity names GameHallMainActivity, whose own
 * file (src/main/java/.../app/GameHallMainActivity.java) stays in the pom's excludes until the
 * main-screen issue. Delete this file and its build-helper source root when that file compiles
 * (javac then reports a duplicate class).
 */
package cn.galvevio.youxi.app;

public class GameHallMainActivity extends BaseActivity {
}
