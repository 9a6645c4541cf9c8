/*
 * Hosts the game manager screen: a ViewPager with three tabs (download, installed, update), a back
 * button, and a bar showing external storage use. onCreate calls its helpers in a set order: views
 * for the storage bar, then the fragment list, then the pager, then the title bar, then the
 * starting page chosen by the intent, then the first storage reading. mHandler re-reads storage
 * when it gets what 2. Both the download queue and a package add/remove receiver are given ways to
 * send that message. The back button and the back key both leave through finishActivity.
 */
package cn.galvevio.youxi.app.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseFragment;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.ui.TabPageIndicator;
import cn.galvevio.youxi.util.CommonUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ManagerFrameActivity extends BaseActivity {
	private ViewPager mViewPager;
	private FragmentPagerAdapter adapter;
	private List<BaseFragment> mFragments;
	private FragmentManager fragmentManager;
	private ImageButton mleftBtn;
	private TextView mTitle;

	ActivityManager manager;
	private TextView mSdtext;
	private ProgressBar mProgressBar;
	/**
	 * Message what 2 is the only case handled; it redraws the storage text and bar.
	 */
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
            case 2:
                  readSDCard();
				break;
			}
		}

	};
	private ApkBroadcastReceive apkBroadcastReceive;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(CommonUtils.getLayout(this, "gamehall_manager_frame"));
		manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		fragmentManager = getSupportFragmentManager();
		// Gives mHandler to the download queue, so any message it posts there with what 2 also
		// refreshes the storage bar.
		DownloadQueue.getInstance(this).addAdapter(mHandler);
		// initSDCard must come before readSDCard, initFragment before initTab, and initTab before
		// ProcessExtraData, which uses mViewPager.
		initSDCard();
		initFragment();
		initTab();
		initTitle();
		ProcessExtraData();
		readSDCard();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so installs and removals update the
		// bar only while the screen is visible.
		apkBroadcastReceive = new ApkBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REMOVED");
		// Package broadcasts carry a package: URI, so a filter without this scheme would not match
		// them.
		filter.addDataScheme("package");
		registerReceiver(apkBroadcastReceive, filter);
	}

	private class ApkBroadcastReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED") || intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
				 mHandler.sendEmptyMessage(2);					
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(apkBroadcastReceive);
	}

	private void initSDCard() {
		mSdtext=(TextView) findViewById(CommonUtils.getId(this, "gamehall_manager_sd_alert"));
		mProgressBar=(ProgressBar) findViewById(CommonUtils.getId(this, "gamehall_manager_sd_progressBar"));	
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes ProcessExtraData read the new extras instead of those
		// from the first launch.
		setIntent(intent);
		ProcessExtraData();
	}

	private void ProcessExtraData() {

		Intent intent = getIntent();
		// The index follows the order in initFragment: 0 is downloads, 1 is installed, 2 is
		// updates; with no extra, the first tab opens.
		int id = intent.getIntExtra("id", 0);
		mViewPager.setCurrentItem(id);
	}

	private void initTitle() {
		mleftBtn = (ImageButton) findViewById(CommonUtils.getId(this, "gamehall_leftBtn"));
		mleftBtn.setVisibility(View.VISIBLE);
		mleftBtn.setBackgroundResource(CommonUtils.getDrawable(this, "gamehall_title_back_btn"));
		mTitle = (TextView) findViewById(CommonUtils.getId(this, "gamehall_pagename"));
		mleftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishActivity();
			}

		});
		mTitle.setText("游戏管理");
		findViewById(CommonUtils.getId(this, "gamehall_rightBtn")).setVisibility(View.GONE);
	}

	private void initFragment() {
		mFragments = new ArrayList<BaseFragment>();
		DownLoadFragment frag1 = new DownLoadFragment();
		InstallFragment frag2 = new InstallFragment();
		UpdateFragment frag3 = new UpdateFragment();
		mFragments.add(frag1);
		mFragments.add(frag2);
		mFragments.add(frag3);
	}

	private void initTab() {
		mViewPager = (ViewPager) findViewById(CommonUtils.getId(this, "manager_pager"));
		adapter = new TabFragmentAdapter(fragmentManager);
		mViewPager.setAdapter(adapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(CommonUtils
				.getId(this, "manager_indicator"));
		indicator.setViewPager(mViewPager);
		// Keeps one page on each side of the current one alive, so neighbouring tabs keep their
		// views when the user swipes.
		mViewPager.setOffscreenPageLimit(1);
	}

	class TabFragmentAdapter extends FragmentPagerAdapter {
		public TabFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt instances, so the order of mFragments sets the order of the
			// tabs.
			return mFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragments.get(position).getTitle();
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
	}

	public void readSDCard() {
		String sdcard = Environment.getExternalStorageState();
		// When no card is mounted, the text and the bar keep their previous values.
		if (Environment.MEDIA_MOUNTED.equals(sdcard)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long bSize = sf.getBlockSize();
			long bCount = sf.getBlockCount();
			long availBlocks = sf.getAvailableBlocks();
			float unit=1024f;
			// Sizes are in GiB; for example, 4096-byte blocks × 2097152 blocks / 1024³ = 8.
			float gross=(float)(bSize * bCount)/unit/unit/unit;
			float surplus=(float)(availBlocks * bSize)/unit/unit/unit;
			Log.d("information", "block大小:" + bSize + ",block数目:" + bCount + ",总大小:" + bSize * bCount / 1024 + "KB");
			Log.d("information", "可用的block数目：:" + availBlocks + ",剩余空间:" + availBlocks * bSize / 1024 + "KB");
			DecimalFormat fnum = new DecimalFormat("#.##");
			String strGross=fnum.format(gross);
			String strSurplus=fnum.format(surplus);
			mSdtext.setText("SD卡总容量为："+strGross+"G，剩余容量为："+strSurplus+"G");
			// Shows the used share: with 2 of 8 GiB free, (1 − 0.25) × 100 = 75.
			mProgressBar.setProgress((int)((1f-surplus/gross)*100));
		}
	}

	private void finishActivity() {
		// Compares this class with the root activity of the top running task to tell whether the
		// manager was opened straight into its own task.
		if (!this.getClass().getName()
				.equals(manager.getRunningTasks(1).get(0).baseActivity.getClassName())) {
			Log.i("information", this.getClass().getName());
			Log.i("information", manager.getRunningTasks(1).get(0).baseActivity
					.getClassName());
			finish();
		} else {
			// When the manager is the task's root, the main activity is started first, so leaving
			// does not close the app's whole task.
			Intent intent = new Intent();
			intent.setClass(ManagerFrameActivity.this,
					GameHallMainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back is acted on, so one press calls finishActivity once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finishActivity();
		}
		return super.dispatchKeyEvent(event);
	}
}
