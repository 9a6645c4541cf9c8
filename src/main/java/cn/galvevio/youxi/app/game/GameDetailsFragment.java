/*
 * Shows one game's detail page: name, size, rating, logo, a short or full description, a
 * screenshot gallery, a grid of recommended games, and a button that follows the game's download
 * state. The game comes from a parcelled GameModel in the activity's intent extras. If the extras
 * carry only an apid, a CacheManager request is made, and mCacheResponse either builds the model
 * or shows an offline text or a no-network panel. Once a model exists, doInOnResume starts
 * AsyncLoader, which hands the detail and recommendation requests to CacheUtils.saveCache off the
 * main thread and then refills the gallery and grid from the cache. handler rebuilds the button on
 * each NOTIFY_GAMEDETAIL_UPDATE message. For games whose kind is not "1", it is added to
 * DownloadQueue on load and in onResume, and removed in onPause.
 */
package cn.galvevio.youxi.app.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseFragment;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.BitmapUtils;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mGameModel stays null until getInitInfo or a cache response supplies it, and every refresh path
 * checks it before touching the model.
 */
public class GameDetailsFragment extends BaseFragment {
	private Context mContext;
	private BaseActivity mActivity;
	private ImageLoader mImageLoader;
	/**
	 * Kept so onDestroy can cancel the running loader. doInOnResume replaces it on every resume
	 * without cancelling the previous one.
	 */
	private AsyncLoader mAsyncLoader;
	private ScrollView mScrollView;

	/**
	 * 一个异步任务，用于下载所需的服务器信息。
	 * 
	 */

	class AsyncLoader extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs the two requests one after the other on a worker thread. No views are touched here,
		 * because views are only safe on the main thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			requestAppinfo();
			requestRecommendGames();
			return null;
		}

		/**
		 * Its parameter set matches the bundle that setDetailGallery encodes for its cache lookup,
		 * so both sides must change together.
		 */
		private void requestAppinfo() {
			Bundle detailBundle = new Bundle();
			detailBundle.putString("cmd", AppConfig.CMD_APPINFO);
			detailBundle.putString("ver", String.valueOf(1));
			detailBundle.putString("bid", mGameModel.getBizid());
			detailBundle.putString("apid", mGameModel.getAid());
			detailBundle.putString("d", PhoneUtils.getIMEI(mContext));
			detailBundle.putString("fcode", ChannelUtils.getChannelID(mContext));
			CacheUtils.saveCache(mContext, detailBundle);
		}

		/**
		 * Uses the same four parameters that setRecommendView passes to CacheUtils.getCache.
		 */
		private void requestRecommendGames() {
			Bundle para = new Bundle();
			para.putString("cmd", "recommend");
			para.putString("bid", mGameModel.getBizid());
			para.putString("apid", mGameModel.getAid());
			para.putString("fcode", ChannelUtils.getChannelID(mContext));
			CacheUtils.saveCache(mContext, para);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setDetailGallery();
			setRecommendView();

			// mScrollY holds the scroll offset at the last touch inside the scroll view, recorded by
			// the touch listener in initView. The post defers the scroll until the refreshed content
			// is laid out.
			mScrollView.post(new Runnable() {
				@Override
				public void run() {
					mScrollView.scrollTo(0, mScrollY);
				}
			});

		}

	}

	private LinearLayout progress_view;
	private int mScrollY = 0;
	private TextView mGameTitleView;
	private TextView mGameSizeView;
	private TextView mGameDescriptionView;

	private ImageView mGameDescriptionIndicateView;
	private ImageView mGameLogoView;
	private ImageView mGameLogoCoverView;

	private ViewGroup mGameDetialGalleryWapper;
	private Gallery mGameDetialGallery;
	private GameDetailGalleryAdapter mDetailGalleryDapter;
	private GameRankView mGameRankView;

	private GridView mRecommendGridView;
	private GameDetailGridViewAdapter mRmdAdapter;
	private ViewGroup mProgressView;

	private ProgressBar gamehall_loading_view_progressBar;
	private TextView gamehall_loading_view_textView;
	private ProgressBar mProgressBar;
	private TextView mProgressRate;
	private TextView mProgressStatus;

	private Button mApkGameBtn;
	/**
	 * Remembers the gallery position so a refresh with new data in setDetailGallery can reselect
	 * the same screenshot.
	 */
	private int mGalleryIndex = 0;

	private GameModel mGameModel = null;
	/**
	 * Shared by the first apid request and the retry button, so both lead into the same handling.
	 */
	private CacheResponse mCacheResponse = null;

	/**
	 * Means "the next call to setGameDescription shows the full text". It starts false, so the
	 * first call shows the shortened text.
	 */
	private boolean mIsDesciptionfull = false;

	public ViewGroup mNoNetworkView = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a BaseActivity, or this cast throws ClassCastException.
		mActivity = (BaseActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContext = inflater.getContext();
		View view = inflater.inflate(CommonUtils.getLayout(mContext,
				"gamehall_game_detail_item1"), null);
		Log.i("进入游戏详情页", "进入游戏详情页");
		mNoNetworkView = (ViewGroup) view.findViewById(CommonUtils.getId(
				getActivity(), "gamehall_network_error_view"));
		mNoNetworkView.setVisibility(View.GONE);
		mImageLoader = new ImageLoader(mContext);
		// Must be set before getInitInfo, because setGameDetailPage reaches setDetailGallery,
		// which reads from mCacheDB.
		mCacheDB = CacheDBHelper.getInstance(mContext);
		// Created before getInitInfo so that the apid request made there already has a callback.
		mCacheResponse = new CacheResponse() {
			@Override
			public void doError(TaskResult taskResult) {
				setupNoNetpage();
			}

			// Both doError and doDataEmpty end here: the loading view is hidden and the network
			// error panel is shown.
			private void setupNoNetpage() {
				GameDetailsFragment.this.progress_view.setVisibility(View.GONE);
				mNoNetworkView.setVisibility(View.VISIBLE);
				Button button = (Button)mNoNetworkView
				.findViewById(CommonUtils.getId(mContext,
						"button2"));
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The retry only sends a request when a network is available. Otherwise a
						// short toast is shown and the panel stays.
						if (NetWorkHelper.isNetAvailable(mContext)) {
							mNoNetworkView.setVisibility(View.GONE);
							progress_view.setVisibility(View.VISIBLE);
							CacheConfig config = new CacheConfig(
									"http://game.example/appsvc/appsvc.php");
							config.addParams("cmd", AppConfig.CMD_APPINFO);
							// Uses the apid field saved by getInitInfo, with the same parameters
							// as that first request.
							config.addParams("apid", GameDetailsFragment.this.apid);
							config.addParams("bid", 13);
							config.addParams("fcode",
									ChannelUtils.getChannelID(mContext));

							new CacheManager(mContext,
									config, mCacheResponse);
						} else {
							Toast.makeText(mContext,
									CommonUtils.getString(getActivity(),
											"gamehall_network_null"),
									Toast.LENGTH_SHORT).show();
						}

					}
					});

			}

			@Override
			public void doDataEmpty() {
				setupNoNetpage();
			}

			@Override
			public void doResponse(Object data) {

				// A model with an empty kind is treated as a game that is no longer listed. The
				// spinner stops but the loading panel stays, now showing the offline text.
				mGameModel = GameInfoUtils.getDetailGameModel(mContext,
						(JSONObject) data);
				if (TextUtils.isEmpty(mGameModel.getKind())) {
					// 游戏已下架
					gamehall_loading_view_progressBar.setVisibility(View.GONE);
					gamehall_loading_view_textView
							.setText(CommonUtils.getString(mContext,
									"gamehall_game_offline"));
				} else {
					progress_view.setVisibility(View.GONE);
					setGameDetailPage();
					// Called here because this response arrives after onResume has already run
					// with a null model.
					doInOnResume();
				}
			}

		};

		// initView must run before getInitInfo, since setGameDetailPage writes into the views it
		// looks up.
		initView(view);
		getInitInfo();
		return view;
	}

	private void setGameDetailPage() {
		// The comma-separated string resource must have at least five entries, or pages[4] throws
		// ArrayIndexOutOfBoundsException.
		String pages[] = StringUtils.split(
				CommonUtils.getString(mContext, "gamehall_pages"), ",");
		setGameInfo();
		// Games of kind "1" never join the download queue's updates, so their button is built only
		// by the message sent below.
		if (!mGameModel.getKind().equals("1")) {
			DownloadQueue.getInstance(mContext).addAdapter(handler);
		}
		// This message rebuilds the button from the current download state. The same message is sent
		// again whenever a click action returns false.
		handler.sendEmptyMessage(DownloadQueue.NOTIFY_GAMEDETAIL_UPDATE);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("type", "location");
		params.put("pageId", pages[4]);
		params.put("columnId", "");
		params.put("locationId", "");
		params.put("currentTime", DateUtils.getCurrentTime());
		params.put("uid", Wyx.getInstance(mContext).getLoginUID(mContext));
		StatClickAgent.onEvent(mContext, params);
	}

	/**
	 * Each NOTIFY_GAMEDETAIL_UPDATE builds a new DownloadCommon, reads the current state for
	 * mGameModel, and replaces the button's text, background and click listener. Any other message
	 * is only passed to the superclass.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadQueue.NOTIFY_GAMEDETAIL_UPDATE:
				Log.i("进入游戏详情页面的handler执行", "进入游戏详情页面的handler执行");
				// The button is disabled while it is rebuilt. The final setClickable decides, and
				// only state 9 leaves it disabled.
				mApkGameBtn.setClickable(false);
				boolean clickable = true;
				final DownloadCommon downloadState = new DownloadCommon();
				final int currentState = downloadState
						.getCurrentDownloadState(mActivity, mGameModel);
				// With no download info, id is -1 and progress is 0. The listeners capture these
				// values as they were when this message was handled.
				final long id = downloadState.info == null ? -1
						: downloadState.info.mId;
				int progress = downloadState.info == null ? 0
						: downloadState.getProgressValue(
								downloadState.info.mTotalBytes,
								downloadState.info.mCurrentBytes);
				// The states come from getCurrentDownloadState. Any value without a case keeps the
				// previous text and listener but becomes clickable again.
				switch (currentState) {
				case 1:
					mApkGameBtn.setText(CommonUtils.getString(mContext,
							"gamehall_startgame_text"));
					mApkGameBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!downloadState.A1Common(mActivity, mGameModel)) {
								handler.sendEmptyMessage(DownloadQueue.NOTIFY_GAMEDETAIL_UPDATE);
							}
						}
					});

					break;
				case 2:
					mApkGameBtn.setText(CommonUtils.getString(mContext,
							"gamehall_startgame_text"));
					mApkGameBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							downloadState.A2Common(mActivity, mGameModel);
						}
					});
					break;
				case 3:
					mApkGameBtn.setText(CommonUtils.getString(mContext,
							"gamehall_pause_text"));
					mProgressView.setVisibility(View.GONE);
					mApkGameBtn.setBackgroundResource(CommonUtils.getDrawable(mContext, "gamehall_game_pause"));
					mApkGameBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							downloadState.A3Common(mActivity, mGameModel, id);
						}
					});

					break;
				case 4:
					mApkGameBtn.setText(CommonUtils.getString(mActivity,
							"gamehall_waiting_text"));
					mProgressView.setVisibility(View.GONE);
					mApkGameBtn.setBackgroundResource(CommonUtils.getDrawable(mActivity, "gamehall_game_download"));
					mApkGameBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							downloadState.A4Common(mActivity, mGameModel, id);
						}
					});

					break;
				case 5:
					mApkGameBtn.setText(CommonUtils.getString(mActivity,
							"gamehall_retry_text"));
					mProgressView.setVisibility(View.GONE);
					mApkGameBtn.setBackgroundResource(CommonUtils.getDrawable(mActivity, "gamehall_game_download"));
					mApkGameBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							downloadState.A5Common(mActivity, mGameModel, id);
							mProgressView.setVisibility(View.VISIBLE);
						}
					});

					break;
				case 6:
					mApkGameBtn.setText(CommonUtils.getString(mActivity,
							"gamehall_install_text"));
					mProgressView.setVisibility(View.GONE);
					mApkGameBtn.setBackgroundResource(CommonUtils.getDrawable(mActivity, "gamehall_game_download"));
					mApkGameBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							downloadState.A6Common(mActivity, mGameModel, id);
						}
					});

					break;
				case 7:
					mApkGameBtn.setText(CommonUtils.getString(mActivity,
							"gamehall_pause_text"));
					mProgressView.setVisibility(View.VISIBLE);
					mApkGameBtn.setBackgroundResource(CommonUtils.getDrawable(mActivity, "gamehall_game_download"));
					// In state 7, a progress of 45 sets the bar to 45 and the rate text to "45%".
					mProgressBar.setProgress(progress);
					mProgressRate.setText(new StringBuilder()
							.append(progress).append("%").toString());
					mProgressStatus.setText(CommonUtils.getString(mActivity,
							"gamehall_downloading_text"));
					mApkGameBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							downloadState.A7Common(mActivity, mGameModel, id);
						}
					});

					break;
				case 8:
					mApkGameBtn.setText(CommonUtils.getString(mActivity,
							"gamehall_resume_text"));
					mApkGameBtn.setBackgroundResource(CommonUtils.getDrawable(mActivity, "gamehall_game_download"));
					mProgressView.setVisibility(View.GONE);
					// Unlike the other states, state 8 calls its DownloadCommon action at once
					// during the rebuild, not on click.
					downloadState.A8Common1(mActivity, mGameModel, id);
					mProgressBar.setProgress(progress);
					mProgressRate.setText(new StringBuilder()
							.append(progress).toString() + "%");
					mProgressStatus.setText(CommonUtils.getString(mActivity,
							"gamehall_paused_text"));
					mApkGameBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// When A8Common2 succeeds, the progress view is shown. Otherwise the
							// button is rebuilt from the new state.
							if (downloadState.A8Common2(mActivity, mGameModel,
									id)) {
								mProgressView.setVisibility(View.VISIBLE);
							} else {
								handler.sendEmptyMessage(DownloadQueue.NOTIFY_GAMEDETAIL_UPDATE);
							}
						}
					});

					break;
				case 9:
					// State 9 keeps whatever text and listener the button already had, but it
					// cannot be clicked.
					clickable = false;
					break;
				case 10:
					mApkGameBtn.setText(CommonUtils.getString(mActivity,
							"gamehall_startgame_text"));
					mProgressView.setVisibility(View.GONE);
					mApkGameBtn.setBackgroundResource(CommonUtils.getDrawable(mActivity, "gamehall_game_download"));
					mApkGameBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							downloadState.A10Common(mActivity, mGameModel, id);
						}
					});

					break;
				case 12:
					mApkGameBtn.setText(CommonUtils.getString(mActivity,
							"gamehall_download_text"));
					mApkGameBtn.setBackgroundResource(CommonUtils.getDrawable(mActivity, "gamehall_game_download"));
					mProgressView.setVisibility(View.GONE);
					mApkGameBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A12Common is static. When it fails, the button is rebuilt; when it
							// succeeds, the progress view appears.
							if (!DownloadCommon.A12Common(mActivity, mGameModel)) {
								handler.sendEmptyMessage(DownloadQueue.NOTIFY_GAMEDETAIL_UPDATE);
							} else {
								mProgressView.setVisibility(View.VISIBLE);
							}
						}
					});

					break;
				default:
					break;
				}
				mApkGameBtn.setClickable(clickable);
				// Setting a background can replace the view's padding with the drawable's own. The
				// dimensions read in initView are therefore applied again after every rebuild.
				mApkGameBtn.setPadding(left, top, right, bottom);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void onPause() {
		super.onPause();
		// Paused pages stop receiving download updates. onResume adds the handler back.
		DownloadQueue.getInstance(mContext).removeAdapter(handler);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 暂停时从下载队列移除的handler在这里加回，按钮继续跟随下载状态
		if (mGameModel != null && !TextUtils.isEmpty(mGameModel.getKind()) && !mGameModel.getKind().equals("1")) {
			DownloadQueue.getInstance(mContext).addAdapter(handler);
			handler.sendEmptyMessage(DownloadQueue.NOTIFY_GAMEDETAIL_UPDATE);
		}
		doInOnResume();
	}

	@SuppressLint("NewApi")
	private void doInOnResume() {
		// Without a model, nothing loads or scrolls. This covers an intent with no usable extras
		// and an apid request still in flight.
		if (mGameModel != null) {
			if (NetWorkHelper.isNetAvailable(mContext)) {
				mAsyncLoader = new AsyncLoader();

                // 3.0及以上使用并行线程池执行
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Started again on every resume, so the gallery and recommendations are
					// re-fetched each time the page returns.
					mAsyncLoader.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}

				else {
					mAsyncLoader.execute(new Void[0]);
				}
			} else {
				Toast.makeText(mContext,
						CommonUtils.getString(mContext, "gamehall_network_null"),
						Toast.LENGTH_LONG).show();
			}

			// The page jumps to the top at once. AsyncLoader's onPostExecute later scrolls back to
			// the last touched offset.
			mScrollView.post(new Runnable() {
				@Override
				public void run() {
					mScrollView.scrollTo(0, 0);
				}
			});
			// Shown here even when no network is available. Once the loader finishes,
			// setDetailGallery decides again from the cached resources.
			mGameDetialGallery.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// cancel(true) may interrupt the worker thread. A cancelled AsyncTask calls onCancelled
		// instead of onPostExecute, so no views are updated after destroy.
		if (mAsyncLoader != null && !mAsyncLoader.isCancelled()) {
			mAsyncLoader.cancel(true);
		}

	}

	private void initView(View view) {

		progress_view = (LinearLayout) view.findViewById(CommonUtils.getId(
				mContext, "progress_view"));
		mScrollView = (ScrollView) view.findViewById(CommonUtils.getId(mContext,
				"view_scrollView"));

		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the ScrollView still receives and handles every touch.
				mScrollY = mScrollView.getScrollY();
				return false;
			}
		});

		mGameTitleView = (TextView) view.findViewById(CommonUtils.getId(
				mContext, "game_title"));
		mGameRankView = (GameRankView) view.findViewById(CommonUtils.getId(
				mContext, "game_rank"));
		mGameSizeView = (TextView) view.findViewById(CommonUtils.getId(
				mContext, "game_size"));
		mGameDescriptionView = (TextView) view.findViewById(CommonUtils.getId(
				mContext, "game_description"));
		mGameLogoView = (ImageView) view.findViewById(CommonUtils.getId(
				mContext, "game_logo"));
		mGameLogoCoverView = (ImageView) view.findViewById(CommonUtils.getId(
				mContext, "game_logo_style"));
		mGameDescriptionIndicateView = (ImageView) view.findViewById(CommonUtils
				.getId(mContext, "game_description_indicate"));

		mRecommendGridView = (GridView) view.findViewById(CommonUtils.getId(
				mContext, "game_detail_recommend"));
		mGameDetialGalleryWapper = (ViewGroup) view.findViewById(CommonUtils
				.getId(mContext, "game_detail_gallery_wrapper"));
		mGameDetialGallery = (Gallery) view.findViewById(CommonUtils.getId(
				mContext, "game_detail_gallery"));

		mGameDescriptionIndicateView.setOnClickListener(listener);

		mProgressView = (ViewGroup) view.findViewById(CommonUtils.getId(
				mContext, "game_down_progress_view"));

		gamehall_loading_view_progressBar = (ProgressBar) progress_view
				.findViewById(CommonUtils
						.getId(mContext, "gamehall_loading_view_progressBar"));

		gamehall_loading_view_textView = (TextView) progress_view
				.findViewById(CommonUtils.getId(mContext,
						"gamehall_loading_view_textView"));

		mProgressBar = (ProgressBar) view.findViewById(CommonUtils.getId(
				mContext, "game_progressbar"));

		mProgressRate = (TextView) view.findViewById(CommonUtils.getId(mContext,
				"game_progressate"));
		mProgressStatus = (TextView) view.findViewById(CommonUtils.getId(
				mContext, "game_progressstatus"));

		mProgressView.setOnClickListener(listener);
		mApkGameBtn = (Button) view.findViewById(CommonUtils.getId(mContext,
				"gamehall_apk_btn"));

		// These padding dimensions are reapplied by handler after each background change.
		this.top = (int) getResources().getDimension(CommonUtils.getDimen(mContext, "gamehall_btn_top"));
		this.bottom = (int) getResources().getDimension(CommonUtils.getDimen(mContext, "gamehall_btn_bottom"));
		this.left = (int) getResources().getDimension(CommonUtils.getDimen(mContext, "gamehall_btn_left"));
		this.right = (int) getResources().getDimension(CommonUtils.getDimen(mContext, "gamehall_btn_right"));
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Both the indicator icon and the progress view use this listener, but only the
			// indicator toggles the description.
			if (view.getId() == CommonUtils.getId(mContext,
					"game_description_indicate")) {
				setGameDescription();

			} 
		}
	};

	/**
	 * Set only when the intent carries "apid" without a "gameModel". The retry button reuses it.
	 */
	String apid = null;
	private CacheDBHelper mCacheDB;
	int top = 0;
	int bottom = 0;
	int left = 0;
	int right = 0;

	/**
	 * A parcelled "gameModel" wins over "apid". With neither, the page stays empty and mGameModel
	 * stays null.
	 */
	private void getInitInfo() {
		Intent intent = mActivity.getIntent();
		Bundle bundle = intent.getExtras();

		// 判断是否有游戏信息
		if ((bundle != null) && (bundle.containsKey("gameModel"))) {
			mGameModel = bundle.getParcelable("gameModel");
			// The model already exists, so the page is filled at once. onResume then starts the
			// loader.
			setGameDetailPage();
		} else if ((bundle != null) && (bundle.containsKey("apid"))) {

			apid = bundle.getString("apid");
			// The loading view stays until mCacheResponse either fills the page or shows the
			// offline or error state.
			progress_view.setVisibility(View.VISIBLE);

			CacheConfig config = new CacheConfig(
					"http://game.example/appsvc/appsvc.php");
			config.addParams("cmd", AppConfig.CMD_APPINFO);
			config.addParams("apid", apid);
			config.addParams("bid", 13);
			config.addParams("fcode", ChannelUtils.getChannelID(mContext));

			new CacheManager(mContext, config,
					mCacheResponse);

		}
	}

	/**
	 * Fills the header from the model, then builds the description, gallery and recommendations
	 * from whatever the cache already holds.
	 */
	private void setGameInfo() {

		mGameTitleView.setText(mGameModel.getName());
		mGameSizeView.setText(CommonUtils.getGameSizeText(
				mGameModel.getKind(), mGameModel.getSize()));
		mGameRankView.setRanks(CommonUtils.getGameRank(mGameModel.getScore()));
		mImageLoader.displayImage(mGameModel.getAid(), mGameModel.getLogo(),
				mGameLogoView);
		// BitmapUtils.download is called with the same aid and logo passed to the image loader
		// above.
		BitmapUtils.download(mContext, mGameModel.getAid(), mGameModel.getLogo());

		mGameLogoCoverView.setImageResource(GameInfoUtils.getGameLogoStyleID(
				mContext, mGameModel.getLogo_style()));
		setGameDescription();
		setDetailGallery();
		setRecommendView();

	}

	/**
	 * Each call flips between the full description and StringUtils.subString of it with limit 80.
	 * The indicator icon shows the opposite action.
	 */
	private void setGameDescription() {
		if (mGameModel == null) {
			return;
		}
		String desctiption = null;
		if (mIsDesciptionfull) {
			mGameDescriptionView.setText(mGameModel.getDescription());
			mGameDescriptionIndicateView.setImageResource(CommonUtils.getDrawable(mContext,
					"gamehall_detail_description_less"));
			mIsDesciptionfull = false;
		} else {
			desctiption = StringUtils.subString(mGameModel.getDescription(), 80);
			mGameDescriptionView.setText(desctiption);
			mGameDescriptionIndicateView.setImageResource(CommonUtils.getDrawable(mContext,
					"gamehall_detail_description_more"));
			mIsDesciptionfull = true;
		}
	}

	/**
	 * Reads the cached detail response; nothing is fetched here. If no body parses into a
	 * JSONObject, the gallery is left unchanged.
	 */
	private void setDetailGallery() {
		Bundle detailBundle = new Bundle();
		detailBundle.putString("cmd", AppConfig.CMD_APPINFO);
		detailBundle.putString("ver", String.valueOf(1));
		detailBundle.putString("bid", mGameModel.getBizid());
		detailBundle.putString("apid", mGameModel.getAid());
		detailBundle.putString("d", PhoneUtils.getIMEI(mContext));
		detailBundle.putString("fcode", ChannelUtils.getChannelID(mContext));
		// The bundle is encoded with CommonUtils.encodeUrl and used as the lookup key, which is
		// why it mirrors requestAppinfo's parameters.
		String temp = CommonUtils.encodeUrl(detailBundle);
		String body = mCacheDB.getBody("get", "", temp);
		JSONObject itemObj = JSONUtils.parse2JSONObject(body);
		JSONArray resources = null;

		if (itemObj != null) {
			try {
				// A missing "resources" key throws JSONException. That leaves resources null, and
				// the gallery is hidden below.
				resources = itemObj.getJSONArray("resources");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (resources != null && resources.length() != 0) {
				mGameDetialGallery.setVisibility(View.VISIBLE);
				// The adapter is built once, at position 0. Later calls swap in the new array and
				// restore mGalleryIndex.
				if (mDetailGalleryDapter == null) {
					mDetailGalleryDapter = new GameDetailGalleryAdapter(
							mActivity);
					mDetailGalleryDapter.setData(resources);
					mGameDetialGallery.setAdapter(mDetailGalleryDapter);
					mGameDetialGallery.setSelection(0);
					mGalleryIndex = 0;
				} else {
					mDetailGalleryDapter.setData(resources);
					mDetailGalleryDapter.notifyDataSetChanged();
					mGameDetialGallery.setSelection(mGalleryIndex);
				}

				mGameDetialGalleryWapper
						.setBackgroundDrawable(BitmapUtils.createRepeater(
								mActivity, CommonUtils.getDrawable(mContext,
										"gamehall_detail_gallery_bg")));
				mGameDetialGallery
						.setBackgroundDrawable(BitmapUtils.createRepeater(
								mActivity, CommonUtils.getDrawable(mContext,
										"gamehall_detail_gallery_bg")));

				// Keeps mGalleryIndex equal to the shown screenshot, so the next refresh can
				// reselect it.
				mGameDetialGallery
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								mGalleryIndex = position;
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			} else {// 没有资源
				mGameDetialGallery.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The cached recommendation body is parsed into GameModels. The adapter is created once and
	 * only refilled later.
	 */
	private void setRecommendView() {
		Bundle para = new Bundle();
		para.putString("cmd", "recommend");
		para.putString("bid", mGameModel.getBizid());
		para.putString("apid", mGameModel.getAid());
		para.putString("fcode", ChannelUtils.getChannelID(mContext));
		String body = CacheUtils.getCache(mContext, para);
		JSONArray jsonArray = JSONUtils.parse2JSONArray(body);
		ArrayList<GameModel> games = GameUtils
				.parse2List(mContext, jsonArray);
		if (mRmdAdapter == null) {
			mRmdAdapter = new GameDetailGridViewAdapter(mActivity, games);
			mRecommendGridView.setAdapter(mRmdAdapter);
			// 禁止推荐游戏网格自身随手指滑动滚动
			mRecommendGridView.setOnTouchListener(forbiddenScroll());
		} else {
			mRmdAdapter.setData(games);
			mRmdAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Consuming ACTION_MOVE stops the grid from scrolling on its own. Returning false for other
	 * actions keeps the grid's normal handling of taps.
	 */
	private View.OnTouchListener forbiddenScroll() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 当手指滑动时，不让它滚动
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}

				return false;
			}
		};
	}

	@Override
	public String getTitle() {
		// A fixed title for this page.
		return "游戏详情";
	}

}
