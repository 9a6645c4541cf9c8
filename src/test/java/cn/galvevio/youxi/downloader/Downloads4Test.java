package cn.galvevio.youxi.downloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GameInfoUtils;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stub.StubServer;

/**
 * What the download tests share: a fresh engine (the app's singletons outlive a Robolectric test),
 * a mounted SD card with room, the running DownloadService, games fetched from the stand-in, and
 * waiting with the main looper turning.
 */
public class Downloads4Test {
	public static void setUp() throws Exception {
		StubServer.start();
		DownloadQueue.loopQueueThread = null;
		DownloadService.mDownloads = null;
		for (String f : new String[] { "cn.galvevio.youxi.downloader.DownloadQueue#downloadQueue",
				"cn.galvevio.youxi.app.manager.BizUpdate#mBiz",
				"cn.galvevio.youxi.app.manager.DownloadNotificationManager#mDownloadNotificationManager" }) {
			Field field = Class.forName(f.split("#")[0]).getDeclaredField(f.split("#")[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setFreeSpace(1 << 20);
		service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 0);
	}

	static ServiceController<DownloadService> service;

	/** Pauses what is still downloading and stops the service, so none of their threads outlives the test. */
	public static void tearDown() {
		if (DownloadService.mDownloads != null) {
			for (DownloadInfo info : DownloadService.mDownloads.values()) {
				BaseApplication.getInstance().getDownloadManager().pauseDownload(info.mId);
			}
			waitFor("workers stopped", () -> {
				for (DownloadInfo info : DownloadService.mDownloads.values()) {
					if (info.mHasActiveThread) {
						return false;
					}
				}
				return true;
			});
		}
		service.destroy();
		waitFor("service pass", () -> service.get().mUpdateThread == null);
	}

	/** Free 4 KB blocks on the SD card (of 8 GB). */
	public static void setFreeSpace(int blocks) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 << 20, blocks, blocks);
	}

	/** A game as the stand-in's detail answer gives it. */
	public static GameModel game(Context context, String aid) throws Exception {
		Bundle params = new Bundle();
		params.putString("cmd", "appinfo");
		params.putString("apid", aid);
		String json = CommonUtils.requestUrl(context, params).get("response");
		return GameInfoUtils.getGameModel(context, new JSONObject(json));
	}

	/** The queue, once its worker waits for commands. */
	public static DownloadQueue queue(Context context) {
		DownloadQueue queue = DownloadQueue.getInstance(context);
		waitFor("queue worker", () -> DownloadQueue.loopQueueThread.getState() == Thread.State.WAITING);
		return queue;
	}

	/** The first view under root showing this text, or null. */
	public static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The list row showing this text, or null. */
	public static View row(View list, String text) {
		View view = withText(list, text);
		while (view != null && !(view.getParent() instanceof AbsListView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	public static int state(Context context, GameModel game) {
		return new DownloadCommon().getCurrentDownloadState(context, game);
	}

	public static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			idle(10);
		}
	}

	/** DownloadQueue takes one command per 500 ms. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
	}
}
