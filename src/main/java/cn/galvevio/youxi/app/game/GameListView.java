/*
 * Shows one paged list of games loaded through a CacheManager, with a footer row that loads the
 * next page or retries after a failure. The constructor writes the page's size and number into the
 * CacheConfig as "s" and "p", builds the ListView and footer, and creates a CacheManager whose
 * response callback parses the "apps" array and hands it to adapterLoadJson. adapterLoadJson takes
 * the footer off, formats download counts, appends the rows and posts ADD_DATASOURCE, and the
 * handler puts the footer back only while the Page reports more data. A failure turns the footer
 * into a retry button, and the scroll listener takes the adapter out of DownloadQueue while the
 * list moves.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListView extends LinearLayout implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	public ListView listView;
	public View addMoreView;
	private BaseActivity context;
	private Page page;
	private static final int ADD_DATASOURCE = 1;

	private TextView foottextview;
	private ProgressBar foottexprogressbar;
	/**
	 * Message code sent to radioHandler together with the list name, so the receiver can tell
	 * which list reported.
	 */
	private int mWhat = ADD_DATASOURCE;
	private Handler mHandler;
	/**
	 * Optional receiver of the list name taken from each response; when it is null, the name is
	 * never sent.
	 */
	private Handler radioHandler;
	private ListviewCallback gameListviewCallback;

	public GameListAdapter getGameListAdapter() {
		return adapter;
	}

	public GameListView(Context mContext, CacheConfig config) {
		this(mContext, null, config, null, 0, null);
	}

	public GameListView(Context mContext, CacheConfig config, Handler handler,
			int what, ListviewCallback gameListviewCallback) {
		this(mContext, null, config, handler, what, gameListviewCallback);
	}

	public GameListView(Context mContext, CacheConfig config, Handler handler,
			int what, boolean... hasheader) {
		this(mContext, null, config, handler, what, null, hasheader);
	}

	public GameListView(Context mContext, AttributeSet attrs, String url,
			Handler handler, int what) {
		this(mContext, attrs, new CacheConfig(url), handler, what, null);
	}

	/**
	 * mContext must be a BaseActivity or the cast below throws. The passed config is changed in
	 * place by the two addParams calls. hasheader is read only at its first element, and an empty
	 * array means no header.
	 */
	public GameListView(Context mContext, AttributeSet attrs, CacheConfig config,
			Handler handler, int what,
			ListviewCallback gameListviewCallback,
			boolean... hasheader) {
		super(mContext, attrs);
		radioHandler = handler;
		mWhat = what;
		this.page = new Page(10, 1);
		config.addParams("s", page.pagesize);
		config.addParams("p", page.currentpagenum);
		this.gameListviewCallback = gameListviewCallback;
		this.context = (BaseActivity) mContext;
		LayoutInflater.from(context).inflate(
				CommonUtils.getLayout(mContext, "gamehall_game_list"), this,
				true);
		this.listView = (ListView) findViewById(CommonUtils.getId(mContext,
				"gamehall_listView"));
		this.addMoreView = context.getLayoutInflater().inflate(
				CommonUtils.getLayout(mContext, "gamehall_listfooter_more"),
				null);
		// The footer starts unclickable because the first load is already expected to be in
		// flight; it becomes clickable only after a page arrives or a load fails.
		addMoreView.setClickable(false);
		addMoreView.setOnClickListener(loadnextPageListener);
		foottexprogressbar = (ProgressBar) addMoreView
				.findViewById(CommonUtils.getId(mContext,
						"gamehall_foottexprogressbar"));
		foottextview = (TextView) addMoreView.findViewById(CommonUtils.getId(
				mContext, "gamehall_foottextview"));
		// The footer is added before setAdapter, which older ListView versions require for
		// footers.
		listView.addFooterView(addMoreView);
		this.adapter = new GameListAdapter(context);
		if (hasheader.length == 0) {
			adapter.setHasheader(false);
		} else {
			adapter.setHasheader(hasheader[0]);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		// mHandler has to exist before any response reaches adapterLoadJson, which posts to it.
		initHandler();
		this.cacheManager = new CacheManager(context, config,
				new CacheResponse() {

					@Override
					public void doResponse(Object response) {
						JSONObject jsonObj = (JSONObject) response;
						JSONArray json = jsonObj.optJSONArray("apps");
						try {
							// 获取列表中的名字
							JSONObject jObject = null;
							String listname = null;
							// "listname" comes either as a plain string or as an object holding
							// "name"; both forms end up in listname.
							if ((jObject = jsonObj.optJSONObject("listname")) == null) { //listname是字符串，而不是对象
								listname = jsonObj.optString("listname");
							} else { //listname是对象
								listname = jObject.optString("name");
							}
							// Blank names and the literal text "null" are not sent, so a tab label
							// is never overwritten with them.
							if (radioHandler != null
									&& !StringUtils.isBlank(listname)
									&& !listname.equals("null")) {
								Message msg = Message.obtain();
								msg.what = mWhat;
								msg.obj = listname;
								radioHandler.sendMessage(msg);
							}

							// If the response has no "apps" array, json is null, and the exception
							// lands in the catch below and is reported through doError.
							int total = json.length();
							// An empty page removes the footer for good and calls doSthInEmpty
							// instead of doSthInResponse.
							if (total == 0) {
								doDataEmpty();

								if (gameListviewCallback != null) {
									gameListviewCallback.doSthInEmpty();
								}
								return;
							}

							// A missing "total_number" reads as 0.
							int totalRecordNum = jsonObj
									.optInt("total_number");

							adapterLoadJson(adapter, json, totalRecordNum);

						} catch (Exception e) {
							e.printStackTrace();
							doError(new TaskResult());
							return;
						}

						if (gameListviewCallback != null) {
							gameListviewCallback.doSthInResponse();
						}
					}

					@Override
					public void doError(TaskResult result) {
						
						foottextview.setText("加载失败，点击重试");
						foottexprogressbar.setVisibility(View.GONE);
						addMoreView.setClickable(true);
						if (adapter.getCount() == 0) {
							addMoreView.setOnClickListener(refreshListener);
						} else {
							addMoreView
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											addMoreView.setClickable(false);
											foottextview
													.setText(CommonUtils
															.getString(
																	context,
																	"gamehall_loadmore"));
											foottexprogressbar
													.setVisibility(View.VISIBLE);

											cacheManager.loadNextRefresh(page);
										}
									});
						}
						if (gameListviewCallback != null) {
							gameListviewCallback.doSthInError();
						}
					}

					@Override
					public void doDataEmpty() {
						listView.removeFooterView(addMoreView);
					}
				});

	}

	private GameListAdapter adapter;
	public CacheManager cacheManager;

	public GameListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Converts one page of JSON rows into GameModels and appends them to this view's own adapter;
	 * the adapter parameter is not used for the append. Download counts become display text: 9 or
	 * more digits, or 50,000,000 and above, give "5000万次下载"; 123456 gives 12.3456 and then
	 * "12万次下载"; 25000 gives 2.5 and then "2.5万次下载"; 800 gives "800次下载"; 50 or less, and unparsable
	 * text, give an empty string.
	 */
	public void adapterLoadJson(GameListAdapter adapter, JSONArray json,
			int totalRecordNumber) throws JSONException {
		// 先移除底部按钮，加载完成后如还有数据再加回
		listView.removeFooterView(addMoreView);
		ArrayList<GameModel> modelList = new ArrayList<GameModel>();
		// The loaded count grows by every row received, including rows dropped by the filter
		// below.
		page.increaseCurrentloadedrecordnum(json.length());
		for (int i = 0; i < json.length(); i++) {
			JSONObject obj = json.optJSONObject(i);
			GameModel model = GameInfoUtils.getListGameModel(context, obj);

			// 把下载次数换算成显示用的文本，以万为单位
			if (!TextUtils.isEmpty(model.getCount())) {

				if (model.getCount().length() >= 9) {
					model.setCount("5000万次下载");
				} else {
					try {
						double downloadCnt = Double.parseDouble(model.getCount());
						double fdownloadCnt = downloadCnt / 10000;

						if (fdownloadCnt >= 5000) {
							model.setCount("5000万次下载");
						} else if (fdownloadCnt >= 10) {
							model.setCount(((long) fdownloadCnt) + "万次下载");
						} else if (fdownloadCnt >= 1) {
							model.setCount(new DecimalFormat("0.#")
									.format(fdownloadCnt) + "万次下载");
						} else {
							if (downloadCnt > 50) {
								model.setCount(((long) downloadCnt) + "次下载");
							} else {
								model.setCount("");
							}
						}	
						
					} catch (Exception e) {
						model.setCount("");
					}
				}
			}

			// Rows that DownloadCommon says should not be shown are dropped after their count has
			// been formatted.
			if (DownloadCommon.thisGameShouldBeShown(model)) {
				modelList.add(model);
			}
		}

		this.adapter.addDataSource(modelList);
		// The total is stored before the message is posted, so the handler's isHasMoreData check
		// sees the new total.
		page.setTotalRecordNumber(totalRecordNumber);
		// The footer is re-added only after the adapter already holds the new rows.
		mHandler.sendEmptyMessage(ADD_DATASOURCE);
	}

	/**
	 * Used when rows are already loaded. It disables the footer first so repeated taps cannot
	 * start duplicate requests, then asks for the page after the current one.
	 */
	OnClickListener loadnextPageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			addMoreView.setClickable(false);
			foottextview.setText(CommonUtils.getString(context,
					"gamehall_loadmore"));
			cacheManager.loadNext(page);
			foottexprogressbar.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Used only when a load failed with no rows in the adapter; it restarts loading from the
	 * beginning.
	 */
	OnClickListener refreshListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			addMoreView.setClickable(false);
			foottextview.setText(CommonUtils.getString(context,
					"gamehall_loadmore"));
			foottexprogressbar.setVisibility(View.VISIBLE);
			cacheManager.refresh();
		}

	};

	/**
	 * 取消访问监听
	 */
	public void destroy() {
		cacheManager.destroy();
	}



	/**
	 * 取消访问监听
	 */
	public void cancel() {
		if (cacheManager != null) {
			cacheManager.cancel();
		}
	}

	// 创建处理数据加载完成消息的Handler
	private void initHandler() {
		// The only message handled is ADD_DATASOURCE. When the Page reports no more data, the
		// footer removed in adapterLoadJson stays off the list.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ADD_DATASOURCE:
					if (page.isHasMoreData()) {
						foottextview.setText("点击加载更多");
						foottexprogressbar.setVisibility(View.INVISIBLE);
						addMoreView.setClickable(true);
						addMoreView.setOnClickListener(loadnextPageListener);
						listView.addFooterView(addMoreView);
					}
					break;
				}
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Any failure is swallowed, such as a position outside the data list. In that case the
			// tap does nothing.
			context.nextPage(GameDetailsActivity.class, adapter
					.getDataSource().get(position), "gameModel");
		} catch (Exception e) {

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// While the list flings or is dragged, the adapter is taken out of DownloadQueue's
		// adapters. When scrolling stops, it is put back and redrawn. If DownloadQueue has no
		// adapter list, neither branch does anything.
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if (DownloadQueue.getInstance(context).adapters != null
					&& DownloadQueue.getInstance(context).adapters
							.contains(adapter)) {
				DownloadQueue.getInstance(context).removeAdapter(adapter);
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

			if (DownloadQueue.getInstance(context).adapters != null
					&& !DownloadQueue.getInstance(context).adapters
							.contains(adapter)) {
				DownloadQueue.getInstance(context).addAdapter(adapter);
				// The redraw shows whatever changed while the adapter was detached from the queue.
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}
}
