/*
 * Shows a full-screen grid of every installed game that InstalledUtils.getFilteredApps returns for
 * a fixed suffix filter, using StandAloneAdapter in unlimited mode. onCreate wires the title bar
 * and grid, and onResume reloads the list every time the screen comes back. Between onStart and
 * onStop, a receiver reloads the list whenever packages are added or removed, so installs made
 * while the screen is visible appear at once.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.InstalledUtils;

import java.util.ArrayList;

public class StandAloneListActivity extends BaseActivity {

	private Context mContext;
	private Activity mInstance;
	private TextView mTitleView;
	private ImageButton mTitleLeftBtn;
	private Button mTitleRightBtn;
	private GridView mGridView = null;
	private StandAloneAdapter adapter;
	private ArrayList<PackageInfo> standAloneGames = null;
	private MyReceiver myReceiver;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_standalone_list"));
		mInstance = this;
		mContext = getApplicationContext();
		myReceiver = new MyReceiver();
		mTitleView = (TextView) findViewById(CommonUtils.getId(mContext,
				"gamehall_pagename"));
		mTitleView.setText("精品单机");
		mTitleLeftBtn = (ImageButton) findViewById(CommonUtils.getId(mContext,
				"gamehall_leftBtn"));
		mTitleLeftBtn.setBackgroundResource(CommonUtils.getDrawable(mContext,
				"gamehall_title_back_btn"));
		mTitleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleLeftBtn.setVisibility(View.VISIBLE);
		mTitleRightBtn = (Button) findViewById(CommonUtils.getId(mContext,
				"gamehall_rightBtn"));
		// INVISIBLE hides the right button but keeps its layout space, so the title stays where it
		// is.
		mTitleRightBtn.setVisibility(View.INVISIBLE);
		mGridView = (GridView) findViewById(CommonUtils.getId(mContext,
				"gamehall_gridView"));
	}

	protected void onResume() {
		super.onResume();
		setData();
	}

	/** 更新应用列表数据 */
	private void setData() {
		// The first call creates and attaches the adapter. Later calls keep the same adapter and
		// only swap its list before notifying the grid.
		if (adapter == null) {
			standAloneGames = InstalledUtils.getFilteredApps(
					getApplicationContext(), "_sina");
			// false disables the four-cell cap and the "more" tile, since this screen is where
			// that tile leads.
			adapter = new StandAloneAdapter(this, standAloneGames, false);
			mGridView.setAdapter(adapter);
		} else {
			standAloneGames = InstalledUtils.getFilteredApps(
					getApplicationContext(), "_sina");
			adapter.setData(standAloneGames);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A fresh receiver for each start; onStop unregisters the instance registered in the
		// matching onStart.
		myReceiver = new MyReceiver();
		IntentFilter filterInstall = new IntentFilter(
				Intent.ACTION_PACKAGE_ADDED);
		filterInstall.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filterInstall.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filterInstall.addDataScheme("package");
		// Registered without a Handler, so onReceive runs on the main thread and can update the
		// adapter directly.
		registerReceiver(myReceiver, filterInstall);
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			unregisterReceiver(myReceiver);
		} catch (IllegalArgumentException e) {}
	}

	/** 广播接收器 */
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// PACKAGE_REPLACED passes the filter but is ignored here; only additions and removals
			// reload the list.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
					|| intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				setData();
			}
		}

	}
}
