/*
 * Delivers one request's JSON to a CacheResponse from the local cache, the network, or both, as
 * the CacheConfig strategy chooses. The constructor and refresh call execute, which dispatches to
 * one of four strategies. loadCache answers synchronously from the database, while loadNet and
 * noCallbackLoadNet start a CacheTask on a background executor. On success the listener stores the
 * body under the current params and forwards it if isNetCallback is set. The shared fields
 * cacheModel, task and isNetCallback link these steps, and updateUrlParams resets them before
 * loading with new parameters.
 */
package cn.galvevio.youxi.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.http.Response;
import cn.galvevio.youxi.task.GenericTask;
import cn.galvevio.youxi.task.TaskAdapter;
import cn.galvevio.youxi.task.TaskParams;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CacheManager {
	private CacheConfig config;
	private Context context;
	private CacheResponse cacheResponse;
	private boolean backload;
	/**
	 * Memoized database row for the current key, filled by getCacheModel and cleared by
	 * updateUrlParams.
	 */
	private CacheModel cacheModel;

	private HttpClient httpClient;

	private CacheDBHelper cacheDB;

	public CacheManager(Context context, CacheConfig config,
			CacheResponse cacheResponse) {
		this(context, config, cacheResponse, false);
	}

	CacheTask task;

	class CacheTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskResult result = null;
			Response response = null;
			try {
				if (config.getType().equals("get")) {
					response = httpClient.get(config.getUrl(),
							config.getParams());
				} else {
					response = httpClient.post(config.getUrl(),
							config.getParams());
				}
				result = response.asTaskResult();
			} catch (HttpException e) {
				result = new TaskResult();
				// An HTTP failure becomes a FAILED result, so the listener stores nothing and may
				// report doError.
				result.resultCode = TaskResult.FAILED;
			}
			return result;
		}
	}

	private TaskAdapter taskListener;
	/**
	 * Read when the task finishes, so the most recent loadNet or noCallbackLoadNet call decides
	 * whether that task's result reaches the callback.
	 */
	private boolean isNetCallback = true;// 是否进行网络回调

	public CacheManager(Context context, CacheConfig config,
			CacheResponse cacheResponse, boolean backload) {
		super();
		this.config = config;
		this.context = context;
		this.cacheResponse = cacheResponse;
		this.backload = backload;
		httpClient = new HttpClient();
		cacheDB = CacheDBHelper.getInstance(context);
		taskListener = new TaskAdapter() {

			@Override
			public String getName() {
				return "CacheTask";
			}

			@Override
			public void onPreExecute(GenericTask task) {

			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				try {
					if (result.resultCode == TaskResult.OK) {
						Object json = result.resultObject;
						String body = json.toString();
						// The params in force now form the key; updateUrlParams cancels a running
						// task before it changes them.
						String param = config.getParamsStr();
						cacheDB.add(config.getType(), config.getUrl(), param,
								body);
						// 如果内存对应的cache有值
						if (cacheModel != null) {
							// Keeps the memoized row in step with the row just written.
							cacheModel.setLastTime(System.currentTimeMillis());
							cacheModel.setBody(body);
							cacheModel.setParam(param);
						}
						// 网络更新数据回调
						if (isNetCallback) {
							cacheResponse.doResponse(json);
						}
					} else {
						if (isNetCallback) {
							cacheResponse.doError(result);
						}
					}
				} catch (Exception e) {
					// An encoding or storage failure is reported like a network error, and only
					// when callbacks are enabled.
					e.printStackTrace();
					if (isNetCallback) {
						cacheResponse.doError(result);
					}
				}
			}
		};
		// Loading starts during construction; a cache hit calls doResponse before the constructor
		// returns.
		execute();
	}

	public void refresh() {
		execute();
	}

	private void execute() {
		// A strategy value outside the four constants loads nothing.
		if (config.getStrategy() == CacheConfig.STRATEGY1) {
			strategy1();
		} else if (config.getStrategy() == CacheConfig.STRATEGY2) {
			strategy2();
		} else if (config.getStrategy() == CacheConfig.STRATEGY3) {
			strategy3();
		} else if (config.getStrategy() == CacheConfig.STRATEGY4) {
			strategy4();
		}
	}

	/**
	 * 使用策略1，先直接联网，如果没有网络在直接读取缓存
	 */
	private void strategy1() {
		// Network availability is checked only here; when online the cache is not read, and a
		// failed request reports doError with no fallback.
		if (NetWorkHelper.isNetAvailable(context)) {
			loadNet();
		} else if (!loadCache() && cacheModel == null) {
			// 没有网络也没有缓存
			cacheResponse.doError(new TaskResult());
		}
	}

	/**
	 * 使用策略2，先读缓存，如果没有缓存，直接联网，有缓存，后台异步联网，再次更新
	 */
	private void strategy2() {
		// On a hit the caller already has data, so the refresh only updates the stored copy; on a
		// miss the network result is delivered.
		boolean hasCache = loadCache();
		if (hasCache) {
			noCallbackLoadNet();
		} else {
			loadNet();
		}

	}

	/**
	 * 使用策略3，如果缓存到现在的时间间隔 大于 最大时间间隔，直接请求url，如果小于使用策略4
	 */
	public void strategy3() {
		try {
			// With no stored row, getCacheModel returns null and getLastTime throws, which the
			// catch turns into strategy1.
			long lastTime = getCacheModel(config.getType(), config.getUrl(),
					config.getParamsStr()).getLastTime();
			long currentTime = System.currentTimeMillis();
			// With updateTime 86,400,000, a row 90,000,000 ms old goes to strategy1, while one
			// 3,600,000 ms old goes to strategy4.
			if (currentTime - lastTime >= config.getUpdateTime()) {
				this.strategy1();
			} else {
				this.strategy4();
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.strategy1();
		}
	}

	/**
	 * 使用策略4，先读缓存，如果没有缓存，使用策略1
	 */
	public void strategy4() {
		// A hit skips the network entirely; a miss runs strategy1, which reads the cache again
		// when offline.
		boolean hasCache = loadCache();
		if (!hasCache) {
			strategy1();
		}
	}

	private boolean loadCache() {
		boolean hasCache = false;
		try {
			CacheModel cacheModel = getCacheModel(config.getType(),
					config.getUrl(), config.getParamsStr());
			if (cacheModel != null) {
				String body = cacheModel.getBody();
				// A body that is not valid JSON goes to doError with an empty TaskResult and
				// counts as no cache.
				JSONObject json = new JSONObject(body);
				cacheResponse.doResponse(json);
				hasCache = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			TaskResult taskResult = new TaskResult();
			cacheResponse.doError(taskResult);
		}
		return hasCache;
	}

	private void noCallbackLoadNet() {
		isNetCallback = false;
		// If a task is still running, no new one starts; only the callback flag changes, and it
		// applies to that task's result.
		if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
			task = new CacheTask();
			task.setListener(taskListener);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new TaskParams[] {});
			else
				task.execute(new TaskParams[] {});
		}
	}

	private void loadNet() {
		isNetCallback = true;
		if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
			task = new CacheTask();
			task.setListener(taskListener);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new TaskParams[] {});
			else
				task.execute(new TaskParams[] {});
		}
	}

	/**
	 * The arguments count only on the first call after a reset; later calls return the memo
	 * whatever is passed.
	 */
	public CacheModel getCacheModel(String type, String url, String param) {
		if (cacheModel == null) {
			cacheModel = cacheDB.getCache(type, url, param);
		}
		return cacheModel;
	}

	public boolean loadNext(Page page) {
		ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		ArrayList<BasicNameValuePair> params = config.getParams();
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				BasicNameValuePair p = params.get(i);
				if (!"p".equals(p.getName())) {
					list.add(p);
				}
			}
		}
		// Example: params [cat=2, p=3] with currentpagenum 3 become [cat=2, p=4], and the page
		// object now holds 4.
		page.currentpagenum = page.currentpagenum + 1;
		list.add(new BasicNameValuePair("p", String
				.valueOf(page.currentpagenum)));
		this.updateUrlParams(list);
		return true;
	}

	public boolean loadNextRefresh(Page page) {
		ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		ArrayList<BasicNameValuePair> params = config.getParams();
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				BasicNameValuePair p = params.get(i);
				if (!"p".equals(p.getName())) {
					list.add(p);
				}
			}
		}
		// Keeps currentpagenum as it is, so the current page is reloaded under the same strategy.
		list.add(new BasicNameValuePair("p", String
				.valueOf(page.currentpagenum)));
		this.updateUrlParams(list);
		return true;
	}

	/**
	 * 更新参数，并调用网络
	 * 
	 * @param params
	 */
	public void updateUrlParams(ArrayList<BasicNameValuePair> params) {
		config.setParams(params);// 更新url的参数
		// Clearing the memo makes the next lookup use the new parameter key.
		cacheModel = null;
		cancel();// 旧参数的请求作废，不再存入新参数的缓存
		// Dropping the reference lets a new task start even though a cancelled AsyncTask reports
		// RUNNING until it ends.
		task = null;
		this.execute();
	}

	public void updateUrlParams(ArrayList<BasicNameValuePair> params,
			CacheResponse cacheResponse) {
		config.setParams(params);// 更新url的参数
		this.cacheResponse = cacheResponse;
		this.cacheModel = null;
		cancel();// 旧参数的请求作废，不再存入新参数的缓存
		task = null;
		this.execute();
	}

	/**
	 * 清空全部缓存
	 */
	public void clear() {
		// Empties the whole shared table, affecting every manager, not just this request.
		cacheDB.delAll();
	}

	/**
	 * 销毁缓存管理器，一般放在activity的onDestroy方法里面，防止内存泄漏
	 */
	public void destroy() {
		if (null != task && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
	}
	/**
	 * 取消当前网络任务
	 */
	public void cancel() {
		if (null != task && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
		
	}
}
