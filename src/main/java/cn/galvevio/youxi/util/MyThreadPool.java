/*
 * Runs background tasks on one shared pool of three threads; extra tasks wait in the executor's
 * unbounded queue.
 */
package cn.galvevio.youxi.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyThreadPool {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

	public static void addThread(Runnable runnable) {
		POOL.execute(runnable);
	}
}
