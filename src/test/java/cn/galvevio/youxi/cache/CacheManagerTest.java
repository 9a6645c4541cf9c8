/*
 * Checks CacheManager's cache-then-network behaviour under Robolectric against StubServer,
 * recording every success and error callback into two lists. Each test starts from an emptied
 * CacheDBHelper, builds a CacheManager for a list request, and uses finish() to let its background
 * task and main-looper callback run. It then compares the callbacks with what the database holds
 * under the same method, URL and parameter string. Paging, offline and server failures,
 * PreLoader's progress order and emptying the played-games table are covered too.
 */
package cn.galvevio.youxi.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.loader.LoadListener;
import cn.galvevio.youxi.loader.PreLoader;
import cn.galvevio.youxi.task.TaskResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
	static final String URL = "http://apps.example/appsvc/appsvc.php";

	Context context;
	/**
	 * Filled only by recorder; JUnit makes a new test instance per test, so every test starts with
	 * both lists empty.
	 */
	final List<Object> responses = new ArrayList<Object>();
	final List<TaskResult> errors = new ArrayList<TaskResult>();

	CacheResponse recorder = new CacheResponse() {
		public void doResponse(Object json) {
			responses.add(json);
		}

		public void doError(TaskResult result) {
			errors.add(result);
		}

		// Empty-data callbacks are dropped, so no test can count them.
		public void doDataEmpty() {
		}
	};

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		context = RuntimeEnvironment.getApplication();
		// Clearing the static instance makes getInstance build a new helper on this test's
		// application context before delAll empties it, so no earlier test's rows are read back.
		CacheDBHelper.instance = null;
		CacheDBHelper.getInstance(context).delAll();
	}

	/**
	 * Page 1 with page size 10; the parameter string built from these, together with "get" and the
	 * URL, is the key the tests pass to getBody.
	 */
	static CacheConfig listConfig(String lid) {
		CacheConfig config = new CacheConfig(URL);
		config.addParams("lid", lid);
		config.addParams("cmd", "listinbizv2");
		config.addParams("s", 10);
		config.addParams("p", 1);
		return config;
	}

	/** waits for the background request, then runs its callback on the main looper */
	static void finish(CacheManager manager) throws Exception {
		// Polls at most 200 times with 20 ms sleeps, about 4 s, turning the main looper each
		// round; the last idle runs whatever the task posted to the main looper after the loop
		// ended.
		for (int i = 0; i < 200 && manager.task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cachedBodyFirstThenRefreshStoredSilently() throws Exception {
		CacheConfig config = listConfig("11");
		CacheDBHelper db = CacheDBHelper.getInstance(context);
		// Seeds a row under the key the manager looks up, so its constructor answers from the
		// cache at once, before any network reply.
		db.add("get", URL, config.getParamsStr(), "{\"listname\":\"old\",\"apps\":[]}");

		CacheManager manager = new CacheManager(context, config, recorder);
		assertEquals(1, responses.size());
		assertEquals("old", ((JSONObject) responses.get(0)).getString("listname"));

		finish(manager);
		// The count stays at 1 while the stored body becomes the server's 10-app page: the refresh
		// rewrites the cache without calling doResponse again.
		assertEquals("refresh gives no second callback", 1, responses.size());
		JSONObject stored = new JSONObject(db.getBody("get", URL, config.getParamsStr()));
		assertEquals("最新", stored.getString("listname"));
		assertEquals(10, stored.getJSONArray("apps").length());
	}

	@Test
	public void noCacheLoadsFromNetworkAndStores() throws Exception {
		CacheConfig config = listConfig("11");
		CacheManager manager = new CacheManager(context, config, recorder);
		// With no cached row the constructor gives no response; the only one arrives after the
		// task ends.
		assertTrue(responses.isEmpty());
		finish(manager);
		assertEquals(1, responses.size());
		JSONObject json = (JSONObject) responses.get(0);
		// 14 apps in total at 10 per page means 10 on page 1 and 4 on page 2, which the paging
		// tests expect.
		assertEquals(14, json.getInt("total_number"));
		assertEquals("101", json.getJSONArray("apps").getJSONObject(0).getString("aid"));
		assertTrue(CacheDBHelper.getInstance(context).getBody("get", URL, config.getParamsStr()).contains("最新"));
	}

	@Test
	public void nextPageAsksForPageTwo() throws Exception {
		CacheManager manager = new CacheManager(context, listConfig("11"), recorder);
		finish(manager);
		cn.galvevio.youxi.database.Page page = new cn.galvevio.youxi.database.Page(10, 1);
		// The last listinbizv2 request then carries p=2 and the answer holds the 4 remaining apps.
		manager.loadNext(page);
		finish(manager);
		assertEquals(2, responses.size());
		assertEquals(4, ((JSONObject) responses.get(1)).getJSONArray("apps").length());
		assertEquals("2", StubServer.last("cmd=listinbizv2").get("p"));
	}

	@Test
	public void nextPageAskedWhilePageOneLoadsIsStoredAsPageTwo() throws Exception {
		CacheConfig config = listConfig("11");
		int sent = StubServer.requests().size();
		CacheManager manager = new CacheManager(context, config, recorder);
		// Waits up to 250 rounds of 20 ms for StubServer to record the page-one request, so
		// loadNext is called after that request has gone out.
		for (int i = 0; i < 250 && StubServer.requests().size() == sent; i++) {
			Thread.sleep(20);
		}
		manager.loadNext(new cn.galvevio.youxi.database.Page(10, 1));
		finish(manager);
		assertEquals(4, ((JSONObject) responses.get(responses.size() - 1)).getJSONArray("apps").length());
		// Read with the config's parameter string as it stands after loadNext; the stored row
		// holds the 4-app page.
		JSONObject stored = new JSONObject(CacheDBHelper.getInstance(context).getBody("get", URL, config.getParamsStr()));
		assertEquals(4, stored.getJSONArray("apps").length());
	}

	@Test
	public void offlineWithoutCacheGoesToDoError() throws Exception {
		// No active network; with STRATEGY1 and no cached row the error comes inside the
		// constructor, so no finish() is needed.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		CacheConfig config = listConfig("11");
		config.setStrategy(CacheConfig.STRATEGY1);
		new CacheManager(context, config, recorder);
		assertTrue(responses.isEmpty());
		assertEquals(1, errors.size());
	}

	@Test
	public void preloadOfJsonAndImageCompletesOnceAfterBoth() throws Exception {
		final List<String> calls = new ArrayList<String>();
		PreLoader loader = new PreLoader(context, new LoadListener() {
			public void onProgress(int current, int total) {
				calls.add(current + "/" + total);
			}

			public void onComplete() {
				calls.add("done");
			}

			public void onError() {
				calls.add("error");
			}
		});
		loader.addJson(listConfig("11"));
		loader.addImage("http://game.example/img/logo_103.png");
		loader.start();
		// Stops once three calls are recorded or after about 5 s; a completion called twice or
		// before the image would break the exact list below.
		for (int i = 0; i < 250 && calls.size() < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList("1/2", "2/2", "done"), calls);
	}

	@Test
	public void playedGamesTableEmpties() throws Exception {
		// PlayGamesDBHelper's singleton is private, so it is reset by reflection to bind a helper
		// to this test's context.
		Field instance = PlayGamesDBHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		PlayGamesDBHelper played = PlayGamesDBHelper.getInstance(context);
		GameModel game = new GameModel();
		game.setAid("101");
		game.setKind("1");
		played.add(game);
		played.delAll();
		assertTrue(played.getAllGames(context).isEmpty());
	}

	@Test
	public void serverErrorGoesToDoError() throws Exception {
		// StubServer answers list id 99 with a failure: one doError with FAILED and no result
		// object, and no response.
		CacheManager manager = new CacheManager(context, listConfig("99"), recorder);
		finish(manager);
		assertTrue(responses.isEmpty());
		assertEquals(1, errors.size());
		assertEquals(TaskResult.FAILED, errors.get(0).resultCode);
		assertNull(errors.get(0).resultObject);
	}
}
