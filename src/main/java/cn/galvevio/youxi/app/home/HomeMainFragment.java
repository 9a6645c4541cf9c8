/*
 * Builds the home tab of the game hall: an ad banner whose picture list comes through
 * CacheManager, and a grid of games loaded from the local cache and then refreshed from the
 * server. Background work (ad picture timers, the single-thread pool running data tasks) reports
 * back only through the handler, which owns all view changes. The grid data load starts only after
 * the ad list is known, ADHEIGHT is no longer -1 and the activity's bar heights are nonzero, and
 * only once while spacingLeftForGridview is 0. The no-network page and checkNetWork reset that
 * shared ad state and call initAdView again to restart the whole sequence.
 */
package cn.galvevio.youxi.app.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseFragment;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameGridAdapter;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StreamUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMainFragment extends BaseFragment{
	private final static String TAG = "HomeMainFragment";
	/**
	 * 初始化数据
	 */
	public final static int WHAT_INIT = 1;
	/**
	 * 更新后保存
	 */
	public final static int WHAT_UPDATE_SAVE = 2;
	/**
	 * 更新后通知
	 */
	public final static int WHAT_UPDATE_NOTIFY = 3;

	/** 内容页面**/
	private ViewGroup mWapperView;

	private ViewGroup mNoNetworkView;
	/** 内容页面的Gridview**/
	private GridView mGridView;
	/** 内容页面的加载布局**/
	private ViewGroup mProgressView;
	
	private GameGridAdapter adapter;
	public LazyImageLoader loader;
	/**
	 * Frame decoded in onCreate; each downloaded ad picture is drawn onto a copy of it before
	 * display.
	 */
	Bitmap adImageBackground; 
	/** 推荐数据**/
	private ArrayList<GameModel> RecommandedGames = null;
	/**全部游戏**/
	private ArrayList<GameModel> totalList = null;
	/** 
	 * 建立一个线程池用来运行主类中的两个类，
	 * 一个是加载网络数据，一个是处理数据
	 **/
	private ExecutorService mThreadPool = null;
	/**
	 * Placeholder handed to the loader; results are compared to it by identity to tell a real
	 * picture from the placeholder.
	 */
	Bitmap defaultBitmap;
	static int AD_PIC_SET = 5;
	public static int INIT_GRIDVIEW = 6;
	/**
	 * Null means the ad list has not arrived yet, which blocks INIT_GRIDVIEW; an empty array means
	 * no ads. After a response it is cut to 1, 2 or 4 entries.
	 */
	private JSONArray adpictures;
	ArrayList<ImageView> adsImageViews;
	/**
	 * Zero means the grid space has not been computed; INIT_GRIDVIEW does its work only while this
	 * is 0.
	 */
	public volatile float spacingLeftForGridview;
	/**
	 * -1 while the ad row height is unknown, 0 when there is no ad row, otherwise the measured
	 * container height in pixels.
	 */
	int ADHEIGHT = -1;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Requests the ad list, picks a banner layout by picture count and starts one delayed load per
	 * picture. Every path, including errors, eventually sets adpictures and ADHEIGHT so
	 * INIT_GRIDVIEW can pass its gate.
	 */
	public void initAdView(){
		CacheConfig config = new CacheConfig("http://i.gamehall.example/appsvc/appsvc.php");
		config.addParams("id", AppConfig.AD_ID);
		config.addParams("cmd", AppConfig.AD_CMD);
		new CacheManager(getActivity(), config, new CacheResponse() {
			public void doError(TaskResult result) {
				adpictures = new JSONArray();                                          
				ADHEIGHT = 0;
				handler.sendEmptyMessage(INIT_GRIDVIEW);
			}
			@Override
			public void doDataEmpty() {
				adpictures = new JSONArray();                                          
				ADHEIGHT = 0;
				handler.sendEmptyMessage(INIT_GRIDVIEW);
			}
			@Override
			public void doResponse(Object json) {
				try {
				
					JSONObject object = (JSONObject) json;
					adpictures = object.getJSONArray("pictures");
					// While ADHEIGHT is still -1 this message returns early; the layout listener
					// below sends it again once the container has a real height.
					handler.sendEmptyMessage(INIT_GRIDVIEW);
					final LinearLayout linearLayout = (LinearLayout)mainView.findViewById(CommonUtils.getId(mContext, "gamehall_adview_container"));
					linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						
						@Override
						public void onGlobalLayout() {
							if (adpictures.length() > 0) {
								// Heights of 5 px or less are ignored. The listener removes itself
								// after the first real measurement, so ADHEIGHT is set once.
								if(linearLayout.getHeight() > 5){
									ADHEIGHT = linearLayout.getHeight();
									handler.sendEmptyMessage(INIT_GRIDVIEW);
									linearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								}
							}
						}
					});
						// Resets the arrival counter the handler uses to pick the next empty
						// ImageView.
						index=0;
						if(adpictures.length()==1){
							mainView.findViewById(CommonUtils.getId(mContext, "gamehall_adview_container0")).setVisibility(View.VISIBLE);
							adsImageViews = new ArrayList<ImageView>(1);
							ImageView tempImageView = (ImageView) mainView.findViewById(CommonUtils.getId(mContext, "gamehall_adview_container0_imageview0"));
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tempImageView.getLayoutParams();
							layoutParams.width = mContext.getWindowManager().getDefaultDisplay().getWidth();
							// Keeps a 320:138 aspect ratio, with integer division; a 720 px wide
							// screen gives 138*720/320 = 310 px.
							layoutParams.height = 138 * layoutParams.width/320; 
							adsImageViews.add(tempImageView);
						}else if(adpictures.length()>=2 && adpictures.length()<4){
							mainView.findViewById(CommonUtils.getId(mContext, "gamehall_adview_container1")).setVisibility(View.VISIBLE);
							JSONArray jsonArray = new JSONArray();
							jsonArray.put(adpictures.get(0));
							jsonArray.put(adpictures.get(1));
							adpictures = jsonArray;
							adsImageViews = new ArrayList<ImageView>(2);
							initAdvertiseImageView(CommonUtils.getId(mContext, "gamehall_adview_container1_imageview0"));
							initAdvertiseImageView(CommonUtils.getId(mContext, "gamehall_adview_container1_imageview1"));
						}else if(adpictures.length() < 4){
							ADHEIGHT = 0;
							return;
						}else{
							mainView.findViewById(CommonUtils.getId(mContext, "gamehall_adview_container1")).setVisibility(View.VISIBLE);
							mainView.findViewById(CommonUtils.getId(mContext, "gamehall_adview_container2")).setVisibility(View.VISIBLE);
							mainView.findViewById(CommonUtils.getId(mContext, "gamehall_adview_container2_aboveseperator")).setVisibility(View.VISIBLE);
							// Five or more pictures are cut to the first four, one per slot.
							if(adpictures.length() > 4){
								JSONArray jsonArray = new JSONArray();
								jsonArray.put(adpictures.get(0));
								jsonArray.put(adpictures.get(1));
								jsonArray.put(adpictures.get(2));
								jsonArray.put(adpictures.get(3));
								adpictures = jsonArray;
							}
							adsImageViews = new ArrayList<ImageView>(4);
							initAdvertiseImageView(CommonUtils.getId(mContext, "gamehall_adview_container1_imageview0"));
							initAdvertiseImageView(CommonUtils.getId(mContext, "gamehall_adview_container1_imageview1"));
							initAdvertiseImageView(CommonUtils.getId(mContext, "gamehall_adview_container2_imageview0"));
							initAdvertiseImageView(CommonUtils.getId(mContext, "gamehall_adview_container2_imageview1"));
						}
						final List<Bitmap> list = new ArrayList<Bitmap>();
						for (int i = 0; i < adpictures.length(); i++) {
							list.add(defaultBitmap);
						}
						Timer timer = new Timer();
						for (int i = 0; i < adpictures.length(); i++) {
							// Staggers the loads 300 ms apart; four pictures start at 0, 300, 600
							// and 900 ms.
							timer.schedule(new AdPicLoadTimerTask(i), i*300);
						}
						
				} catch (Exception e) {
					e.printStackTrace();
					// Any parse or view failure falls back to the no-ad path, so the grid still
					// gets initialised with ADHEIGHT 0.
					this.doError(new TaskResult());
				}
			}
		});
	}
	
	class AdPicLoadTimerTask extends TimerTask{
		int adIndex;
		
		public AdPicLoadTimerTask(int adIndex) {
			this.adIndex = adIndex;
		}

		@Override
		public void run() {
			try {
				// Writes the shared bitmap field. A placeholder or null result is not sent here;
				// the Callback then delivers the real picture or schedules retries.
				bitmap = loader.get(defaultBitmap, adpictures.getJSONObject(adIndex).optString("ad_content"), new Callback(adIndex));
				if (bitmap != null && bitmap != defaultBitmap) {
					sendMsg2Handler(bitmap,adIndex);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each instance owns its own Timer for retries of one ad index, so cancelling it stops only
	 * that picture's attempts.
	 */
	class Callback implements LazyImageLoader.ImageLoaderCallback{
		int adIndex;
		int count;
		Timer timer ;
		public Callback(int adIndex) {
			this.adIndex = adIndex;
			timer = new Timer();
		}

		@Override
		public void refresh(String url, Bitmap bitmap) {
			// While the fragment is added, each null result schedules another load with this same
			// callback, so attempts repeat with no limit; count is only logged. The timer is
			// cancelled once a picture arrives or the fragment is gone.
			if (bitmap == null && !isAdded()) {
				timer.cancel();
			} else if (bitmap == null) {
				Log.i(TAG, "第" + (count++) + "次尝试取图片回调refresh，第" + adIndex + "广告图为空指针");
				Log.i(TAG, "等一会儿");
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						Log.i(TAG, "马上要再次执行去广告图的方法");
						try {
							loader.get(defaultBitmap, adpictures.getJSONObject(adIndex).optString("ad_content"), Callback.this);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}, adIndex * 1000 + 1000);
			}else {
				timer.cancel();
				Log.i(TAG, count + "尝试之后，" + "第" + adIndex + "广告图加载成功");
				sendMsg2Handler(bitmap,adIndex);
			}
		}
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * Sets a half-screen-wide slot with the same 320:138 ratio; 720 px wide gives 360 by 155 px.
	 * Views are added in call order, which is the order the handler fills them.
	 */
	private void initAdvertiseImageView(int ImageViewId){
		ImageView tempImageView = (ImageView) mainView.findViewById(ImageViewId);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tempImageView.getLayoutParams();
		layoutParams.width = mContext.getWindowManager().getDefaultDisplay().getWidth()/2;
		layoutParams.height = 138 * layoutParams.width/320; 
		adsImageViews.add(tempImageView);
	}
	
	/**
	 * Compositing runs on the calling timer or loader thread before posting. The index travels
	 * under the key "finali" so the click target matches the picture.
	 */
	private void sendMsg2Handler(Bitmap bitmap,int adIndex){
		Message msg = handler.obtainMessage(AD_PIC_SET);
		Bundle bundle = new Bundle();
		bitmap = addBackgroundToAddImage(adImageBackground, bitmap);
		bundle.putParcelable("bitmap", bitmap);
		bundle.putInt("finali",adIndex);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	Bitmap bitmap;
	
	/** 主界面视图**/
	View mainView;
	int spacing;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are looked up before initAdView because its callbacks and checkNetWork use
		// mainView and the three containers.
		mainView = inflater.inflate(CommonUtils.getLayout(mContext, "gamehall_main_home"), null);
		defaultBitmap = BitmapFactory.decodeResource(this.getResources(), CommonUtils.getDrawable(mContext, "gamehall_default_ad"));
		mNoNetworkView=(ViewGroup) mainView.findViewById(CommonUtils.getId(mContext, "gamehall_network_error_view"));
		mNoNetworkView.setVisibility(View.GONE);
		
		mWapperView=(ViewGroup) mainView.findViewById(CommonUtils.getId(mContext, "gamehall_main_view"));
		
		mGridView=(GridView) mainView.findViewById(CommonUtils.getId(mContext, "grid_view"));
		mProgressView=(ViewGroup) mainView.findViewById(CommonUtils.getId(mContext, "progress_view"));

		initAdView();
		// 检查网络连接状况
		checkNetWork();
		return mainView;
	}
	
	public GridView getGridView() {
		return mGridView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One pool thread means the data-prepare and download tasks run strictly one after
		// another, never at the same time.
		mContext =(BaseActivity) getActivity();
		InputStream adImageIn = getResources().openRawResource(CommonUtils.getDrawable(mContext, "gamehall_adimagebackground"));
		adImageBackground =  BitmapFactory.decodeStream(adImageIn);
		StreamUtils.close(adImageIn);
		mThreadPool = Executors.newFixedThreadPool(1);
		 // The loader must exist before any ad timer fires, which holds because onCreate runs
		 // before onCreateView.
		 loader = LazyImageLoader.getInstance(getActivity());
	
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 释放资源，清空缓存
		if (loader != null) {
			// Releases the loader's cached images when the fragment is destroyed.
			loader.releaseImageLoaderResources();
		}
	}

	/**
	 * 检查网络连接状况
	 */
	protected void checkNetWork() throws NullPointerException {
		// Without network the handler shows the no-network page, which also sets needRetry.
		if (!NetWorkHelper.isNetAvailable(mContext)) {
			handler.sendEmptyMessage(SHOWNONETPAGE);
		} else {
			mWapperView.setVisibility(View.VISIBLE);
			mNoNetworkView.setVisibility(View.GONE);
			// needRetry survives view recreation, so coming back with network after a failure
			// repeats the retry button's reset: ad state back to unknown, spacing 0, new ad
			// request.
			if (needRetry) {
				needRetry = false;
				setVisiable(false);
				mWapperView.setVisibility(View.VISIBLE);
				mNoNetworkView.setVisibility(View.GONE);
				ADHEIGHT = -1;
				adpictures = null;
				spacingLeftForGridview = 0;
				initAdView();
			}
		}
	}
 
	public ArrayList<GameModel> getTotalList(){
		return totalList;
	}

	/**
	 * 从缓存中加载主页面的默认数据
	 * 
	 */

	private class DataPrepareThread implements Runnable {
		public int what = 1;

		public DataPrepareThread(int what) {
			this.what = what;
		}

		/**
		 * Reads only cached data; the 2 passed to getCachedRecommandedGames comes straight from
		 * this code.
		 */
		public void run() {
			//初始化主页面的两个数据
			RecommandedGames = GameUtils.getCachedRecommandedGames(mContext,
						2);
			totalList = GameUtils.getInitList(mContext, RecommandedGames, null);
			handler.sendEmptyMessage(what);
		}
	}

	/**
	 * 从网络下载主页面的默认数据
	 * 
	 */
	private class HomeGamesDownload implements Runnable {
		private int what;

		public HomeGamesDownload(int what) {
			this.what = what;

		}

		/**
		 * Downloads into the cache, then re-reads the cache, so the list comes from saved data
		 * whether or not the download worked.
		 */
		public void run() { 
			boolean downloaded = downRecommandedGames();
			RecommandedGames = GameUtils.getCachedRecommandedGames(mContext,2);
			// The no-network page is shown only when nothing was downloaded, nothing is cached and
			// the page is not already visible.
			if(!downloaded && RecommandedGames.size() == 0 && mNoNetworkView.getVisibility() != View.VISIBLE){
				handler.sendEmptyMessage(SHOWNONETPAGE);
			}
			totalList = GameUtils.getInitList(mContext, RecommandedGames, null);
			// The list is still rebuilt and the message still sent after a failure, so
			// WHAT_UPDATE_NOTIFY can replace the progress view with an empty grid.
			handler.sendEmptyMessage(what);

		}
		/**
		 * Asks for page 1 of the recommended topic sized to the grid count, tagged with the
		 * channel id; the result is whether saveCache succeeded.
		 */
		private boolean downRecommandedGames() {
			// 推荐
			Bundle bundle =new Bundle ();
			bundle.putString("cmd", "getlist");
			bundle.putString("bid", String.valueOf(AppConfig.BID));
			bundle.putString("type", "morder");
			bundle.putString("topic", "1");
			bundle.putString("p" , String.valueOf(1));
			bundle.putString("s", String.valueOf(GameUtils.gameInGridviewCnt));
			bundle.putString("fcode", ChannelUtils.getChannelID(mContext));
			return  CacheUtils.saveCache(mContext,bundle);
		}
	}

	/**
	 * Message codes in use are 1, 2, 3, 5, 6 and this 9, all distinct, so the if-chain in the
	 * handler picks exactly one branch.
	 */
	int SHOWNONETPAGE = 9;
	/**
	 * handle机制
	 */
	public Handler handler = new Handler(){
		// Built with no Looper argument, so it runs on the looper of the thread that creates the
		// fragment; every view change in this class goes through it.
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if (what == SHOWNONETPAGE) {
				// Marks that a retry is pending so a later checkNetWork also restarts loading.
				needRetry = true;
				mWapperView.setVisibility(View.GONE);
				mNoNetworkView.setVisibility(View.VISIBLE);
				// 重试按钮
				Button mRetry = (Button) mNoNetworkView.findViewById(CommonUtils.getId(mContext, "button2"));
				mRetry.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (NetWorkHelper.isNetAvailable(mContext)) {
							setVisiable(false);
							needRetry = false;
							mWapperView.setVisibility(View.VISIBLE);
							mNoNetworkView.setVisibility(View.GONE);
							// Resetting these three values reopens the INIT_GRIDVIEW gate, so the
							// new ad request leads to a fresh grid load.
							ADHEIGHT = -1;
							adpictures = null;
							spacingLeftForGridview = 0;
							initAdView();
						} else {
							setVisiable(true);
							mContext.showToast(
								mContext,
								CommonUtils.getString(mContext,"gamehall_network_null"));
						}
					}
				});
			} else if (what == WHAT_INIT) {
				// Cached games are shown at once; the background refresh then uses
				// WHAT_UPDATE_SAVE, which only logs, so the visible adapter keeps the old list.
				if (RecommandedGames != null && RecommandedGames.size() != 0) {
					// 如果之前下载的数据不为空，则加载缓存数据
					Log.i(TAG, "existing cache data in the local, load it.");
					setVisiable(true);
					adapter = new GameGridAdapter(mContext, totalList);
					adapter.setHomeMainFragment(HomeMainFragment.this);
					mGridView.setAdapter(adapter);
					if (NetWorkHelper.isNetAvailable(mContext)) {
						// 第一次加载数据完成后，刷新数据（从服务器获得最新的数据）
						Thread a = new Thread(new HomeGamesDownload(2));
						mThreadPool.submit(a);
					}
				} else {
					Log.i(TAG, "dont't existing cache data in the local. start to download");
					setVisiable(false);
					if (NetWorkHelper.isNetAvailable(mContext)) {
						// With no cache, the download answers with WHAT_UPDATE_NOTIFY, which
						// builds the adapter from the fresh list.
						Thread a = new Thread(new HomeGamesDownload(3));
						mThreadPool.submit(a);
					} else {
						// Without network and cache, the progress view is replaced by an empty
						// grid.
						setVisiable(true);
						Log.i(TAG, "the network is bad,no data.");
					}
				}

			} else if (what == WHAT_UPDATE_NOTIFY) {
				Log.i(TAG, "download data from server, update.");
				setVisiable(true);
				adapter = new GameGridAdapter(mContext, totalList);
				adapter.setHomeMainFragment(HomeMainFragment.this);
				mGridView.setAdapter(adapter);
			} else if (what == WHAT_UPDATE_SAVE) {
				Log.i(TAG, "download data from server, dont't update.");
			} else if(what == AD_PIC_SET){
				Bundle bundle = msg.getData();
				Bitmap bitmap = (Bitmap) bundle.get("bitmap");
				final int adIndex = bundle.getInt("finali");
				// Slots fill in arrival order through index, while the click handler uses the
				// picture's own adIndex, so a view always opens the link of the picture it shows.
				ImageView imageView = adsImageViews.get(index);
				imageView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(),bitmap));
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							JSONObject jsonObject = adpictures.getJSONObject(adIndex);
							String link = jsonObject.optString("ad_link");
							// An http link opens in the system viewer unless ad_extra is
							// "external", in which case the click does nothing.
							if (link.startsWith("http")) {
								if (!jsonObject.optString("ad_extra").equals("external")) {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(link);
									intent.setData(content_url);
									startActivity(intent);
								}
							}else if (link.startsWith(new StringBuilder().append("game").append("://").toString())) {
								Bundle bundle = new Bundle();
								bundle.putString("apid", link.substring(new StringBuilder().append("game").append("://").toString().length()).trim());
								Intent intent = new Intent();
								intent.setClass(mContext, GameDetailsActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} 
					}
				});
				index++;
			}else if(what ==INIT_GRIDVIEW){
				// Waits until the ad row height, ad list and both bar heights are known; each
				// source sends INIT_GRIDVIEW again when its value arrives.
				if (GameHallMainActivity.TOPBARHEIGHT == 0 || GameHallMainActivity.BOTTOMBARHEIGHT == 0|| ADHEIGHT == -1 || adpictures == null) {
					return;
				}
				Log.i(TAG,  "开始初始化GridView");
				if (spacingLeftForGridview != 0) {
					Log.i(TAG, "spacingLeftForGridview != 0 返回");
					return;
				}else {
					Log.i(TAG, "真正初始化GridView");
				}
				ydip = mContext.getResources().getDisplayMetrics().ydpi;
				
				Display display = mContext.getWindowManager().getDefaultDisplay();
				int height;
				//判断主机版本
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
					Point size = new Point();
					display.getSize(size);
					height = size.y;
				}else{
					height = display.getHeight();
				}
				
                // Space left below the ads; a 1280 px screen with a 310 ad row, 96 top bar, 100
                // bottom bar and 50 status bar leaves 724 px.
                spacingLeftForGridview =  height
						- (ADHEIGHT + GameHallMainActivity.TOPBARHEIGHT + GameHallMainActivity.BOTTOMBARHEIGHT +PhoneUtils.getStatusBarHeight(mContext));
				
				Log.i(TAG, "GameHallMainActivity.TOPBARHEIGHT为"+GameHallMainActivity.TOPBARHEIGHT);
				Log.i(TAG, "GameHallMainActivity.BOTTOMBARHEIGHT为"+GameHallMainActivity.BOTTOMBARHEIGHT);
				// Starts the data chain: cache read, then WHAT_INIT, which may queue a download on
				// the same single thread.
				Thread a = new Thread(new DataPrepareThread(WHAT_INIT));
				mThreadPool.submit(a);
			}
		};
	};
	
	boolean off = true;
	int index;
	/**
	 * Returns null if either bitmap is missing, and the caller sends that null on. The result has
	 * the frame's size, so any part of the ad past the frame is cut off.
	 */
	private Bitmap addBackgroundToAddImage(Bitmap backgound, Bitmap adImage) {
		if(backgound == null || adImage == null){
			return null;
		}
		int w = backgound.getWidth();
		int h = backgound.getHeight();
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // 创建一个新的和背景图长度宽度一样的位图
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(backgound, 0, 0, null);// 在 0，0坐标开始画入背景图
		// The 6 px offset places the ad inside the frame's border.
		cv.drawBitmap(adImage, 6, 6, null);// 在(6,6)处画入广告图
		cv.save(Canvas.ALL_SAVE_FLAG);// 保存
		cv.restore();// 恢复
		return newb;
	}
	
	float ydip;
	
	private boolean needRetry = false;
	
	
	/**
	 * 设置progressBar或者GridView的显示
	 * @param visiable
	 */
	private void setVisiable(boolean visiable){
		// true shows the grid and hides progress; false hides the grid and shows the progress
		// view.
		if(visiable){//显示GridView，隐藏progressBar.
			mGridView.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.GONE);
		}else{//隐藏GridView，显示progressBar.
			mGridView.setVisibility(View.GONE);
			if (mProgressView.getVisibility() != View.VISIBLE) {
				mProgressView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Returns null until an adapter has been built, otherwise a one-item list holding it.
	 */
	public ArrayList<Object> getAdapters(){
		ArrayList<Object> arrayList = null;
		if(adapter != null){
			arrayList = new ArrayList<Object>();
			arrayList.add(adapter);
		}
		return arrayList;
	}

}
