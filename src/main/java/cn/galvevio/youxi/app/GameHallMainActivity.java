/*
 * Runs the main hall screen: four swipeable tabs (home, game, a web page tab, and mine) in a
 * custom pager, driven by a radio-button bar and a top title bar. onCreate builds the fragment
 * list and the title, then waits for the top bar's first layout before posting a message that
 * wires the tabs and the pager. Meanwhile it queues start-up work on a single-thread pool (config
 * download, played-game sync, stats, version check), starts the update service and sets up push.
 * Config and version results come back through mHandler, which may show an install or update
 * dialog. The update count arrives by broadcast while the screen is started, and static fields let
 * setTab switch tabs from outside.
 */
package cn.galvevio.youxi.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.app.activity.WelcomeFragment;
import cn.galvevio.youxi.app.game.GameMainFragment;
import cn.galvevio.youxi.app.home.HomeMainFragment;
import cn.galvevio.youxi.app.manager.ManagerFrameActivity;
import cn.galvevio.youxi.app.manager.UpdateService;
import cn.galvevio.youxi.app.mine.ConfigDownloadThread;
import cn.galvevio.youxi.app.mine.MineFragment;
import cn.galvevio.youxi.app.mine.PlayedGameSyncThread;
import cn.galvevio.youxi.app.mine.StatThread;
import cn.galvevio.youxi.app.setting.SettingActivity;
import cn.galvevio.youxi.app.setting.VersionCheckThread;
import cn.galvevio.youxi.pay.sdk.GameHall;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.CommonDialog;
import cn.galvevio.youxi.ui.FixedSpeedScroller;
import cn.galvevio.youxi.ui.UpdateDialog;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.Downloader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.SDCardUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.UpdateUtil;
import cn.galvevio.youxi.util.VerUpdateUtils;
import cn.galvevio.youxi.util.AppMetaUtil;

import com.sina.push.PushSystemMethod;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @ClassName: GameHallMainActivity
 * @Description: 游戏首页
 * 
 */
public class GameHallMainActivity extends BaseActivity {

	static String TAG = "GameHallMainActivity";
	private Context mContext;
	/**
	 * Static reference to the most recently created instance; setTab and the config and update
	 * dialogs use it as their context.
	 */
	private static Activity mInstance;
	/**
	 * Static so setTab can check a button; child i of this group matches fragment i in
	 * mTabFragments.
	 */
	public static RadioGroup mainTab = null;
	RelativeLayout topbar;


	/**
	 * Static so setTab and onNewIntent can change the page.
	 */
	private static CustomViewPager mViewPager;
	private TextView mtitleView;
	private ImageButton mTitleLeftBtn;
	private FrameLayout mIcon;
	private TextView mUpdate;
	private FrameLayout mFrameManager;

	/**
	 * Replaces ViewPager's private scroller through reflection in initViewPager, so page changes
	 * animate in 150 ms.
	 */
	private FixedSpeedScroller mScroller;

	/**
	 * Set in initTab to the fragment count; mainTab must hold at least that many RadioButton
	 * children.
	 */
	private int tabSize;
	private List<Fragment> mTabFragments;
	/**
	 * Chosen by initPageIndex: 0 (home) or 3 (mine).
	 */
	private int mInitPageIndex = 0;

	/**
	 * One thread, so submitted tasks run one at a time, in submit order.
	 */
	private ExecutorService mThreadPool = null;
	
	// 返回键退出
	private long mClickTime = 0;

	/**
	 * Read once in onCreate; selects the config download and the checkVersion path.
	 */
	private boolean isSDKMode = false;
	
	private GameMainFragment gameMainFragment;
	private WelcomeFragment welcomeFragment;
	private HomeMainFragment homeMainFragment;
	private MineFragment mineFragment;
	
	/**
	 * Heights in pixels of the bottom tab bar and the top bar; 0 means not measured yet.
	 */
	public static volatile int BOTTOMBARHEIGHT;
	public static volatile int TOPBARHEIGHT;
	
	private LinearLayout progress_view;

	/**
	 * Registered in onStart and unregistered in onStop, so the count only updates while the screen
	 * is started.
	 */
	private UpdateBroadCast mBroadCast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_main_tab_frame"));
		Log.i("info", "onCreate");
		// Reset so the layout listeners below measure again for this instance; a height left over
		// from an earlier instance would skip the measurement and its follow-up messages.
		BOTTOMBARHEIGHT = 0;
		TOPBARHEIGHT = 0;
		mInstance = this;
		mContext = getApplicationContext();
		mThreadPool = Executors.newFixedThreadPool(1);
		isSDKMode = CommonUtils.isSDKMode(mContext);
		mainTab = (RadioGroup) findViewById(CommonUtils.getId(this, "main_tab"));
		progress_view = (LinearLayout) findViewById(CommonUtils.getId(this, "progress_view"));
		progress_view.setBackgroundResource(CommonUtils.getDrawable(this, "gamehall_home_bg"));
		
		mTabFragments = new ArrayList<Fragment>();
		gameMainFragment = new GameMainFragment();
		welcomeFragment = new WelcomeFragment();
		homeMainFragment = new HomeMainFragment();
		mineFragment = new MineFragment();
        // The pager is found here, but it gets no adapter until initViewPager runs from
        // initHomePageHandler.
        mViewPager = (CustomViewPager) findViewById(CommonUtils.getId(this, "main_tab_content"));
		fillFragmentArr();
		initMainTitle();
		
		mainTab=(RadioGroup)findViewById(CommonUtils.getId(this, "main_tab"));
		
		// On the first layout pass it stores the tab bar height, then removes itself, so this runs
		// only once.
		mainTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(BOTTOMBARHEIGHT==0)
				{
					BOTTOMBARHEIGHT = mainTab.getHeight();
					// Both layout listeners send INIT_GRIDVIEW, so the home fragment gets it once
					// per measured bar.
					homeMainFragment.handler.sendEmptyMessage(HomeMainFragment.INIT_GRIDVIEW);
					mainTab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				Log.i(TAG, "BOTTOMBARHEIGHT为"+BOTTOMBARHEIGHT);
			}
			});
		
		topbar=(RelativeLayout) findViewById(CommonUtils.getId(this, "gamehall_main_tab_top"));
		// Besides measuring, this listener starts tab and pager set-up, but only if the top bar is
		// visible at that first pass.
		topbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if(TOPBARHEIGHT==0)
				{
					TOPBARHEIGHT = topbar.getHeight();
					homeMainFragment.handler.sendEmptyMessage(HomeMainFragment.INIT_GRIDVIEW);
					if (topbar.getVisibility() == View.VISIBLE) {
						Log.i(TAG, "topbar can be seen");
						// The message content is ignored; initHomePageHandler runs initTab and
						// then initViewPager 100 ms later on the main thread.
						initHomePageHandler.sendEmptyMessageDelayed(1, 100);
					}
					topbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				Log.i(TAG, "TOPBARHEIGHT为"+TOPBARHEIGHT);
			}
			});
		
		

// Runs before the pager exists, so initViewPager can open on the chosen index; it also sets the
// matching title.
initPageIndex();

				if (isSDKMode) {
					// mHandler handles this result and VersionCheckThread's, and tells them apart
					// by the bundle's isConfig flag.
					mThreadPool.submit(new ConfigDownloadThread(this, mHandler));
				}
				// Queued after the config download and before the stats task; the single-thread
				// pool keeps that order.
				mThreadPool.submit(new PlayedGameSyncThread(this));
				mThreadPool.submit(new StatThread(mContext));

				if (!isSDKMode) {
					// 启动时检测版本更新
					if (NetWorkHelper.isNetAvailable(mContext)) {
						mThreadPool.submit(new VersionCheckThread(mContext, mHandler));
					}
				} else {
					// 启动时检测版本更新
					if (NetWorkHelper.isNetAvailable(mContext)) {
						// In SDK mode the version check uses this checkVersion call instead of a
						// VersionCheckThread.
						mWyx.checkVersion(this);
					}
				}
				//启动更新轮训
				Intent service = new Intent(this, UpdateService.class);
				// Started on every onCreate.
				startService(service);
				//初始化更新图标
				initUpdateList();
				//如果没有网络显示一个toast
				if(!NetWorkHelper.isNetAvailable(this))
				{
					// Shown in addition to any dialog the background tasks may raise later.
					Toast.makeText(this, CommonUtils.getString(this, "gamehall_network_null"),  Toast.LENGTH_LONG).show();
				}
				if (isSDKMode) {
					// 游戏列表更新
					UpdateUtil.UpdateFile(this, getPackageName(), ChannelUtils.getChannelID(this));
				}

				// Push set-up runs last, after the update service is started.
				initPush();
			
		

		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A "page" extra switches tabs when the running activity receives a new intent; for
		// example, page=3 moves to mine, and onPageSelected then updates the radio button and the
		// title.
		if (intent.hasExtra("page")) {
			int page = intent.getIntExtra("page", 0);
			mViewPager.setCurrentItem(page);
		}
	}
	
	private void initPush() {
		//新浪推送
		String mobileInfo = PhoneUtils.getMobileInfo(this);
		// Read from manifest metadata; it also becomes the suffix of both action strings passed
		// below.
		String mDeviceId = AppMetaUtil.getMetaData(this, "WYX_PUSHID");
		
		BaseApplication.getInstance().pushSystemMethod= PushSystemMethod.getInstance(getApplicationContext());
		// The version tag is the mobile info with spaces turned into hyphens plus a fixed suffix,
		// for example "A B" becomes "A-B_weiyouxi_2.3.1_android".
		BaseApplication.getInstance().pushSystemMethod.initialize(
				mDeviceId,
				getPackageName(),
				mobileInfo.replace(" ", "-") + "_weiyouxi_2.3.1_android",
				"sina.push.action.service." + mDeviceId,
				"sina.push.action.msgreceive." + mDeviceId,
				"100",
				"100"
				);
		BaseApplication.getInstance().startSinaPushService();
	

	}

	/**
	 * Must run in onCreate, before onResume calls setUpdateIcon on these views.
	 */
	private void initUpdateList() {
		mIcon = (FrameLayout) findViewById(CommonUtils.getId(this, "gamehall_main_update_icon"));
		mUpdate = (TextView) findViewById(CommonUtils.getId(this, "gamehall_main_update_count"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		initLoginView();
		// The count shown on resume comes from the application's update list; broadcasts refresh
		// it later.
		int count = BaseApplication.getInstance().mUpdateList.size();
		setUpdateIcon(count);
	}
	
	/**
	 * The text is set even for 0, but the icon frame is shown only when count > 0; 3 shows "3",
	 * while 0 hides the frame.
	 */
	private void setUpdateIcon(int count) {
		mUpdate.setText(count+"");
		
		if(count>0){
			mIcon.setVisibility(View.VISIBLE);
		}else{
			mIcon.setVisibility(View.GONE);
		}

	}
	
	//广播注册
	public class UpdateBroadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			//更新数量接收器
			if(intent.getAction().equals("cn.galvevio.youxi.UpdateBroadCastReceiver")){
				// A broadcast without a "count" extra gives 0, which hides the icon.
				int count = intent.getIntExtra("count", 0);
				setUpdateIcon(count);
			}
			
		}
		
	}
	
	/**
	 * Creates a new receiver on every start; onStop unregisters it.
	 */
	protected void onStart() {
		super.onStart();
		//广播接收器注册
		mBroadCast=new UpdateBroadCast();
		IntentFilter filter=new IntentFilter();
		filter.addAction("cn.galvevio.youxi.UpdateBroadCastReceiver");
		registerReceiver(mBroadCast, filter);
	
	};
		protected void onStop() {
			super.onStop();
			unregisterReceiver(mBroadCast);
		};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The start-up work submitted in onCreate still runs; then the pool's thread ends.
		mThreadPool.shutdown();
	}

	/**
	 * Both buttons share one click listener, which tells them apart by view id; the title starts
	 * as tab 0's.
	 */
	private void initMainTitle() {
		mtitleView = (TextView) findViewById(CommonUtils.getId(this, "gamehall_pagename"));
		mtitleView.setText(CommonUtils.getString(this, "gamehall_title1"));
		mTitleLeftBtn = (ImageButton) findViewById(CommonUtils.getId(this, "gamehall_leftBtn"));
		mTitleLeftBtn.setBackgroundResource(CommonUtils.getDrawable(this, "gamehall_title_setting_btn"));
		mTitleLeftBtn.setOnClickListener(listener);
		mFrameManager = (FrameLayout) findViewById(CommonUtils.getId(this, "gamehall_left_manager"));
		mFrameManager.setOnClickListener(listener);
	}

	/**
	 * Tabs 0–2 show the manager frame and hide the settings button, tab 3 does the opposite, and
	 * any other position leaves the title bar unchanged.
	 */
	private void setMainTitle(int position) {
		switch (position) {
		case 0:
			mtitleView.setText(CommonUtils.getString(this, "gamehall_title1"));
			mTitleLeftBtn.setVisibility(View.GONE);
			mFrameManager.setVisibility(View.VISIBLE);
			break;
		case 1:
			mtitleView.setText(CommonUtils.getString(this, "gamehall_title2"));
			mTitleLeftBtn.setVisibility(View.GONE);
			mFrameManager.setVisibility(View.VISIBLE);
			break;
		case 2:
			mtitleView.setText(CommonUtils.getString(this, "gamehall_activitylist_title"));
			mTitleLeftBtn.setVisibility(View.GONE);
			mFrameManager.setVisibility(View.VISIBLE);
			break;
		case 3:
			mtitleView.setText(CommonUtils.getString(this, "gamehall_title4"));
			mTitleLeftBtn.setVisibility(View.VISIBLE);
			mFrameManager.setVisibility(View.GONE);
			break;
		default:break;
		}
	}

	private void initViewPager() {
		// 设置ViewPager滚动动画
		try {
			// If reflection fails, the stack trace is printed and the default scroller and its
			// speed stay in place.
			Field mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			mScroller = new FixedSpeedScroller(mViewPager.getContext(), new AccelerateInterpolator());
			mScroller.setDuration(150);
			mField.set(mViewPager, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The adapter holds the same list object that fillFragmentArr filled.
		gameHallAdapter = new GameHallPagerAdapter(getSupportFragmentManager(), mTabFragments);
		mViewPager.setAdapter(gameHallAdapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		// Opens on the computed index; a "page" extra on the launch intent then overrides it.
		mViewPager.setCurrentItem(mInitPageIndex);
		
		Intent intent = getIntent();
		if (intent.hasExtra("page")) {
			int page = intent.getIntExtra("page", 0);
			mViewPager.setCurrentItem(page);
		}
	}

	/**
	 * The last position from onPageSelected; dispatchKeyEvent checks it for the web tab (2). It
	 * starts at 0.
	 */
	private int selectedPage;
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			selectedPage = position;
			Log.i(TAG, TAG+"中的onPageSelected的selected为"+position);
			// Final copy of the position for the delayed thread below.
			final int temp=position;
			((RadioButton) mainTab.getChildAt(position)).setChecked(true);
			// Created on the main thread inside the listener, so setMainTitle runs on the UI
			// thread; each page change makes a new handler and thread.
			final Handler handler=new Handler()
			{

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					
					setMainTitle(msg.arg1);
				}
				
			};
			

			// Sleeps 160 ms, just past the 150 ms scroll set in initViewPager, before posting the
			// title change.
			new Thread()
			{
				public void run() {
					super.run();
					try {
						Thread.sleep(160);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg=Message.obtain();
					msg.arg1=temp;
					handler.sendMessage(msg);
					
				};
			}.start();
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
			Log.i(TAG, TAG+"中的onPageScrolled");
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private GameHallPagerAdapter gameHallAdapter;
	class GameHallPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> mlist;
		public GameHallPagerAdapter(FragmentManager fragmentManager, List<Fragment> list) {
			super(fragmentManager);
			mlist = list;
		}

		@Override
		public int getCount() {
			// A null list gives zero pages.
			return (mlist == null) ? 0 : mlist.size();
		}

		/**
		 * Left empty so pages scrolled off screen are not detached; once created, all four
		 * fragments stay attached.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Pages have no titles; the radio bar serves as the tab strip.
			return "";
		}

		@Override
		public Fragment getItem(int position) {
			// An empty or null list returns null; otherwise it returns the fragment at that index.
			return (mlist == null || mlist.size() == 0) ? null : mlist.get(position);
		}
	}

	/**
	 * @Title: initHomePageHandler
	 * @Description: 初始化首页的Handler
	 */
	private Handler initHomePageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// initTab runs before initViewPager, so the tab listeners and the initial check are in
			// place before the pager selects its first page.
			initTab();
			initViewPager();
		}
	};
	
	// 处理配置下载和版本检测的结果
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 is ignored; any other value reads the bundle.
			switch (msg.what) {
			case 0:
				break;
			default:
				Bundle bundle = msg.getData();
				boolean isConfig = bundle.getBoolean("isConfig", false);
				if (isConfig) {
					// 配置文件
					final GameHall mGameHall = GameHall.getInstance(mInstance);
					HashMap<String, String> configMap = ClientConfigUtils.getConfig(mContext);
					// Only type "1" is handled: it needs mounted external storage and a hall that
					// is not yet installed before offering the install dialog.
					String type = configMap.get("type");

					if ("1".equals(type)) {
						if (!SDCardUtils.isMounted()) {
							Log.i("GameHall", "sdcard is not mounted.");
							return;
						}
						if (!InstalledUtils.isHallInstalled(mInstance)) {
							// Confirming calls install; cancelling does nothing.
							CommonDialog dialog = new CommonDialog(mInstance, CommonUtils.getLayout(mInstance, "gamehall_install_dialog"), new CommonDialog.CallBack() {
								@Override
								public void onComplete(String input) {
									mGameHall.install();
								}
								
								@Override
								public void onCancel() {
									
								}
							});
							dialog.show();
						}
					}

				} else {
					// 版本文件
					final String downloadurl = bundle.getString("downloadurl");
					final String versionName = bundle.getString("versionName");
					boolean isForced = bundle.getBoolean("isforced");
					final String appName = CommonUtils.getString(mContext, "gamehall_app_name");
					String dialogTitle = null;
					// Created on the main thread; it forwards download progress (arg1, arg2) to
					// the update dialog.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							dialog.updateStatus(msg.arg1, msg.arg2);
						}
					};
					// Forced update: no external storage or cancel exits the app through
					// BaseApplication.exit. Optional update: the same cases only dismiss the
					// dialog.
					if (isForced) {
						dialogTitle = CommonUtils.getString(mContext, "gamehall_version_message_isforce", versionName);
						callBack = new UpdateDialog.CallBack() {
							@Override
							public void onComplete(String input) {
								String state = Environment.getExternalStorageState();
								if (!state.equals(Environment.MEDIA_MOUNTED)) {
									Toast.makeText(GameHallMainActivity.this, "没有挂载SD卡", Toast.LENGTH_LONG).show();
									dialog.dismiss();
									BaseApplication.getInstance().exit(GameHallMainActivity.this, null);
									return;
								}
								VerUpdateUtils.startDownload(GameHallMainActivity.this, appName, downloadurl, handler);
								dialog.visibleProgressBar();
							}

							@Override
							public void onCancel() {
								dialog.dismiss();
								BaseApplication.getInstance().exit(GameHallMainActivity.this, null);
							}
							
							@Override
							public void onOpenApk() {
								
								// 安装
								File apkFile = new File(Downloader.TEMP_FILE);
								// Opens the downloaded package from Downloader.TEMP_FILE.
								VerUpdateUtils.openFile(mInstance, apkFile);
							}
						};
					} else {
						dialogTitle = CommonUtils.getString(mContext, "gamehall_version_message", versionName);
						callBack = new UpdateDialog.CallBack() {
							@Override
							public void onComplete(String input) {
								String state = Environment.getExternalStorageState();
								if (!state.equals(Environment.MEDIA_MOUNTED)) {
									Toast.makeText(GameHallMainActivity.this, "没有挂载SD卡", Toast.LENGTH_LONG).show();
									dialog.dismiss();
									return;
								}
								VerUpdateUtils.startDownload(GameHallMainActivity.this, appName, downloadurl, handler);
								dialog.visibleProgressBar();
							}
							
							@Override
							public void onCancel() {
								dialog.dismiss();
							}
							
							@Override
							public void onOpenApk() {
								
								// 安装
								File apkFile = new File(Downloader.TEMP_FILE);
								VerUpdateUtils.openFile(mInstance, apkFile);
							}
						};
					}
					// Built after callBack is chosen; the callbacks read the dialog field when
					// they are called, which is after this assignment.
					dialog = new UpdateDialog(GameHallMainActivity.this, CommonUtils.getLayout(GameHallMainActivity.this, "gamehall_update_dialog"), dialogTitle, "更新", "取消", callBack, downloadurl);
					// Returning true consumes every key, so back cannot close the dialog; with
					// outside touches also disabled, only the callbacks close it.
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return true;
						}
					});
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			}
		}
	};
	
	/**
	 * Shared by mHandler's callbacks; a later version message replaces both fields.
	 */
	private UpdateDialog dialog;
	private UpdateDialog.CallBack callBack;
	
	/**
	 * @Title: initTab
	 * @Description: 初始化Tab
	 */
	private void initTab() {
		// The tab count comes from the fragment list, not from the radio group.
		tabSize=mTabFragments.size();
		for (int i = 0; i < tabSize; i++) {
			final RadioButton tabView = (RadioButton) mainTab.getChildAt(i);
			tabView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
			        // Index from the clicked view's position in the group, shadowing the loop
			        // variable.
			        int i=mainTab.indexOfChild(v);
			        mViewPager.setCurrentItem(i);

					String pages = CommonUtils.getString(GameHallMainActivity.this, "gamehall_pages");
					// The page id list is a comma-separated string resource; the tab index picks
					// one, so it needs an entry for every tab.
					String[] pageArr = StringUtils.split(pages, ",");
					
					LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
					paramMap.put("type", "location");
					paramMap.put("pageId", pageArr[i]);
					paramMap.put("columnId", "");
					paramMap.put("locationId", "");
					paramMap.put("currentTime", DateUtils.getCurrentTime());
					paramMap.put("uid", mWyx.getLoginUID(mContext));
					// Sends a "location" click event for the chosen page, with empty column and
					// location ids.
					StatClickAgent.onEvent(mContext, paramMap);
				}
			});
		}
		((RadioButton) mainTab.getChildAt(mInitPageIndex)).setChecked(true);
	}

	
	/**
	 * @Title: fillFragmentArr
	 * @Description: 填充Fragment数组
	 */
	private void fillFragmentArr() {
		// This order fixes the tab indexes: 0 home, 1 game, 2 web tab, 3 mine; setMainTitle and
		// dispatchKeyEvent rely on it.
		mTabFragments.add(homeMainFragment);
		mTabFragments.add(gameMainFragment);
		mTabFragments.add(welcomeFragment);
		mTabFragments.add(mineFragment);
	}
	
	/**
	 * @Title: initPageIndex
	 * @Description: 设置首页Index
	 */
	private void initPageIndex() {
		// Plugin mode gives 3; with network, SDK mode gives 3 and otherwise 0; with no network it
		// gives 3.
		if (CommonUtils.isPluginMode(mContext)) {
			mInitPageIndex = 3;
		} else {
			if (NetWorkHelper.isNetAvailable(mContext)) {
				if (CommonUtils.isSDKMode(mContext)) {
					mInitPageIndex = 3;
				} else {
					mInitPageIndex = 0;
				}
			} else {
				mInitPageIndex = 3;
			}
		}
		setMainTitle(mInitPageIndex);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the down event of the back key is handled here.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			long currentTime = System.currentTimeMillis();
			if (this.selectedPage  == 2) {
				// On the web tab, back navigates the web view only when it has history and the
				// no-network view exists and is hidden; otherwise the exit rule applies.
				if (welcomeFragment.webview.canGoBack() && (welcomeFragment.mNoNetworkView != null && welcomeFragment.mNoNetworkView.getVisibility() != View.VISIBLE)) {
					welcomeFragment.webview.goBack();
					return false;
				} else {
					// Example: a press at 10000 ms shows the toast and stores 10000; a press at
					// 11500 (1500 ms later) exits; a press at 12500 (2500 ms later) would show the
					// toast again.
					if ((currentTime - mClickTime) >= 2000) {
						showToast(this, "再按一次退出程序");
						mClickTime = currentTime;
						return false;
					} else {
						((BaseApplication) getApplication()).exit(this, null);
					}
				}
			} else {
				if ((currentTime - mClickTime) >= 2000) {
					showToast(this, "再按一次退出程序");
					mClickTime = currentTime;
					return false;
				} else {
					((BaseApplication) getApplication()).exit(this, null);
				}
			}
		}
		
		// Other keys, and the back press that triggered exit, go to the default dispatch.
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Needs onCreate to have run so the static fields are set; when setting is true it first shows
	 * the no-network toast and opens the system settings.
	 */
	public static void setTab(int tab, boolean setting) {
		if (setting) {
			Toast.makeText(mInstance, CommonUtils.getString(mInstance, "gamehall_network_null"),  Toast.LENGTH_LONG).show();
			CommonUtils.openSetting(mInstance);
		}
		((RadioButton) mainTab.getChildAt(tab)).setChecked(true);
		mViewPager.setCurrentItem(tab);
	}
	
	/**
	 * Ids are looked up through CommonUtils.getId on each click; clicks on any other view do
	 * nothing.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == CommonUtils.getId(GameHallMainActivity.this, "gamehall_leftBtn")) {
				// 设置页
				Intent intent = new Intent();
				intent.setClass(GameHallMainActivity.this, SettingActivity.class);
				startActivity(intent);
				return;
			}
			if (v.getId() == CommonUtils.getId(GameHallMainActivity.this, "gamehall_left_manager")) {
				// 管理页
				Intent intent = new Intent();
				intent.setClass(GameHallMainActivity.this, ManagerFrameActivity.class);
				startActivity(intent);
				return;
			}
			
			
		}
	};



}
