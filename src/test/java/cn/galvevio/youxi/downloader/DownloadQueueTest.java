/*
 * Drives the download engine from the commands that DownloadCommon sends through DownloadQueue's
 * single worker thread to DownloadService's map of DownloadInfo. Each test resets the engine's
 * static state and starts the service via Downloads4Test. It then creates a BaseActivity as the
 * context and waits with the main looper turning until a game reports the expected state constant.
 * The tests cover queueing two games, pause, resume with an HTTP Range request, the install
 * intent, retrying after failure, refusal without storage or network, and the worker's start-up
 * race and shutdown. tearDown pauses what still runs and stops the service.
 */
package cn.galvevio.youxi.downloader;

import static cn.galvevio.youxi.downloader.Downloads4Test.game;
import static cn.galvevio.youxi.downloader.Downloads4Test.idle;
import static cn.galvevio.youxi.downloader.Downloads4Test.queue;
import static cn.galvevio.youxi.downloader.Downloads4Test.state;
import static cn.galvevio.youxi.downloader.Downloads4Test.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.CommonUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
	Application app;
	BaseActivity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Resets the singletons and starts DownloadService before the activity is created, so the
		// activity's code meets a fresh engine.
		Downloads4Test.setUp();
		activity = Robolectric.setupActivity(BaseActivity.class);
	}

	@After
	public void tearDown() {
		Downloads4Test.tearDown();
	}

	@Test
	public void twoGamesQueuePauseResumeAndOfferInstall() throws Exception {
		GameModel a = game(app, "104");
		GameModel b = game(app, "101");
		DownloadCommon common = new DownloadCommon();
		// Returns only when the worker is WAITING, so the first command is not sent to a
		// half-started thread.
		queue(activity);

		assertEquals(DownloadCommon.A12, state(activity, a));
		assertTrue(DownloadCommon.A12Common(activity, a));
		// Counting "downloading" only once bytes have arrived makes the later pause leave a
		// partial file to resume from.
		waitFor("a downloading", () -> state(activity, a) == DownloadCommon.A7 && info(a).mCurrentBytes > 0);
		// Each idle(500) between commands lets the worker take the previous command before the
		// next is sent.
		idle(500);
		DownloadCommon.A12Common(activity, b);
		waitFor("b queued", () -> state(activity, b) == DownloadCommon.A4);

		idle(500);
		// Called for its side effect: it fills common.info with a's DownloadInfo, whose mId the
		// pause command needs.
		common.getCurrentDownloadState(activity, a);
		common.A7Common(activity, a, common.info.mId);
		waitFor("a paused", () -> state(activity, a) == DownloadCommon.A8);
		// Bytes held at the pause, checked below against the Range header of the resumed request.
		long paused = info(a).mCurrentBytes;
		// the paused download hands its turn to the queued one
		waitFor("b downloading", () -> state(activity, b) == DownloadCommon.A7);

		idle(500);
		// a goes back to A4 rather than straight to downloading, since b now holds the download
		// turn.
		assertTrue(common.A8Common2(activity, a, common.info.mId));
		waitFor("a queued again", () -> state(activity, a) == DownloadCommon.A4);

		waitFor("b done", () -> state(activity, b) == DownloadCommon.A6);
		waitFor("a done", () -> state(activity, a) == DownloadCommon.A6);
		DownloadInfo info = info(a);
		File apk = new File(Uri.parse(info.mLocalUri).getPath());
		// 6414912 bytes is game04's APK as StubServer serves it, so file size and mTotalBytes must
		// both match.
		assertEquals(6414912, apk.length());
		assertEquals(6414912, info.mTotalBytes);
		// resumed from where it paused, and the same bytes as the host's file
		assertEquals("bytes=" + paused + "-", StubServer.last("/apk/com.example.game04.apk").headers.getFirst("Range"));
		byte[] expected = new byte[6414912];
		// Byte i is (length − i) cut to its low 8 bits: 6414912 mod 256 = 64, so the file begins
		// 64, 63, 62…
		for (int i = 0; i < expected.length; i++) {
			expected[i] = (byte) (expected.length - i);
		}
		assertArrayEquals(expected, java.nio.file.Files.readAllBytes(apk.toPath()));

		// each finished download offers its APK to the installer, newest first
		for (String apkName : new String[] { "game04", "game01" }) {
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue(install.getData().getPath().endsWith("com.example." + apkName + ".apk"));
		}
	}

	@Test
	public void failedDownloadsCanBeRetried() throws Exception {
		GameModel a = game(app, "101");
		GameModel missing = game(app, "116");
		queue(activity);

		// 100 free blocks is far below the APK's size, so the start fails with reason 1006 and the
		// no-space toast.
		Downloads4Test.setFreeSpace(100);
		DownloadCommon.A12Common(activity, a);
		waitFor("a failed", () -> state(activity, a) == DownloadCommon.A5);
		assertEquals(1006, info(a).mReason);
		assertEquals(CommonUtils.getString(app, "gamehall_no_sufficient_space"), ShadowToast.getTextOfLatestToast());

		// 1 << 20 = 1048576 blocks restores enough room for the retry.
		Downloads4Test.setFreeSpace(1 << 20);
		idle(500);
		// Retries by a's download id from the failed state.
		new DownloadCommon().A5Common(activity, a, info(a).mId);
		waitFor("a done on retry", () -> state(activity, a) == DownloadCommon.A6);

		// the file host has no APK for this game
		idle(500);
		DownloadCommon.A12Common(activity, missing);
		waitFor("missing failed", () -> state(activity, missing) == DownloadCommon.A5);
		// the failure broadcast forgets the last command, so a new start is taken
		waitFor("fail handled", () -> !DownloadQueue.getInstance(activity).lastActionMap.containsKey(missing.getAppidentity()));
	}

	@Test
	public void startNeedsSdCardAndNetwork() throws Exception {
		GameModel a = game(app, "101");
		queue(activity);

		// Without mounted storage the start is refused with a toast before any download is
		// created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DownloadCommon.A12Common(activity, a);
		assertEquals("未检测到SD卡", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		idle(500);
		DownloadCommon.A12Common(activity, a);
		assertEquals(CommonUtils.getString(app, "gamehall_network_null"), ShadowToast.getTextOfLatestToast());

		idle(300);
		// Both refused starts left no download behind, so a still reports the not-started state.
		assertEquals(DownloadCommon.A12, state(activity, a));
	}

	@Test
	public void aStartSentBeforeTheWorkerWaitsIsCarriedOut() throws Exception {
		GameModel a = game(app, "101");
		Field field = DownloadQueue.class.getDeclaredField("downloadQueue");
		field.setAccessible(true);
		DownloadQueue queue;
		// a new worker that has not reached wait cannot reach it while the queue's lock is held
		for (;;) {
			queue = DownloadQueue.getInstance(activity);
			// If this worker is already WAITING, the command would reach it in the normal way; the
			// test instead drops it below and retries with a new one.
			synchronized (DownloadQueue.loopQueueThread) {
				if (DownloadQueue.loopQueueThread.getState() != Thread.State.WAITING) {
					assertTrue(DownloadCommon.A12Common(activity, a));
					break;
				}
			}
			// Clearing the thread and the private singleton makes the next getInstance start a new
			// worker.
			DownloadQueue.loopQueueThread = null;
			field.set(null, null);
		}
		// The start sent before the worker reached its wait is still carried out: a's DownloadInfo
		// appears in the service map.
		waitFor("a started", () -> info(a) != null);

		// destroy stops the waiting worker without an error on its thread
		Thread worker = DownloadQueue.loopQueueThread;
		Throwable[] thrown = new Throwable[1];
		// Records anything thrown on the worker, such as an interrupt during its wait, which would
		// otherwise go unseen.
		worker.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		waitFor("worker waits", () -> worker.getState() == Thread.State.WAITING);
		queue.destroy();
		// Gives the worker up to 5 s to end after destroy.
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertNull(thrown[0]);
	}

	static DownloadInfo info(GameModel game) {
		// Keyed by the game's app identity; null until a start has created the download.
		return DownloadService.mDownloads.get(game.getAppidentity());
	}
}
