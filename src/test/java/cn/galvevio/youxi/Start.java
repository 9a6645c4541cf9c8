/*
 * Runs as a JUnit method under Robolectric but asserts nothing. It starts StubServer, builds
 * GameHallMainActivity on a 360x640dp xhdpi screen and lets it settle. It then prints the visible
 * texts of the window, and those of the latest dialog if it is showing, to standard output.
 * Finally it renders the decor view into target/start.png using native graphics mode.
 */
package cn.galvevio.youxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvevio.youxi.app.GameHallMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/**
 * The start command (see README), not a test: runs the launcher activity in Robolectric with the
 * stand-ins serving, lets it load, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		StubServer.start();
		GameHallMainActivity main = Robolectric.buildActivity(GameHallMainActivity.class).setup().get();
		// 60 rounds of 100 ms looper time plus 50 ms of real sleep, so results from background
		// threads have time to post to the main thread.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		View screen = main.getWindow().getDecorView();
		System.out.println("== on screen");
		print(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
		// Drawing into a real bitmap needs the native graphics mode set on the class. The size is
		// taken from the decor view after layout.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first. Because isShown also checks ancestors, a hidden group cuts off
	 * its whole subtree.
	 */
	static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
