/*
 * Shows the full list of cached played games behind a progress view. onCreate wires the title bar
 * and item clicks, then starts DataPrepareThread, which loads the games off the main thread and
 * signals the handler. The handler builds a GameListAdapter and swaps the progress view for the
 * list.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GameUtils;

import java.util.ArrayList;

public class MineListActivity extends BaseActivity {
	private Activity mInstance;
	private Context mContext;
	private TextView mTitleView;
	private ImageButton mTitleBack;
	private Button mRightBtn;
	private ArrayList<GameModel> mPlayedGames;
	private BaseActivity context;
	private ListView mListView;
	private ViewGroup mProgressView;
	private GameListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_mine_list"));

		mInstance = this;
		// mContext must be set before initView, which resolves every view id through it.
		mContext = getApplicationContext();

		initView();

		context = (BaseActivity) mInstance;
		// adapter stays null until the handler runs, but the list is GONE until then, so rows
		// cannot be clicked earlier.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is used directly as an index into the adapter's list.
				context.nextPage(GameDetailsActivity.class, adapter.getDataSource().get(position), "gameModel");
			}
		});

		// The progress view shows and the list hides before the thread starts, so an empty list
		// never appears while data loads.
		mProgressView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		new Thread(new DataPrepareThread()).start();

	}

	private void initView() {
		mProgressView = (ViewGroup) findViewById(CommonUtils.getId(mContext, "progressView"));
		mListView = (ListView) findViewById(CommonUtils.getId(mContext, "gamehall_listView"));
		mTitleView = (TextView) findViewById(CommonUtils.getId(mContext, "gamehall_pagename"));
		mTitleView.setText(CommonUtils.getString(mContext, "gamehall_mine_game"));

		mTitleBack = (ImageButton) findViewById(CommonUtils.getId(mContext, "gamehall_leftBtn"));
		mTitleBack.setVisibility(View.VISIBLE);

		mTitleBack.setBackgroundResource(CommonUtils.getDrawable(mContext, "gamehall_title_back_btn"));
		mRightBtn = (Button) findViewById(CommonUtils.getId(mContext, "gamehall_rightBtn"));
		mRightBtn.setVisibility(View.INVISIBLE);

		mTitleBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/***
	 * 数据准备线程
	 */
	private class DataPrepareThread implements Runnable {
		@Override
		public void run() {
			// mPlayedGames is written on this worker thread and read by the handler after the
			// message arrives.
			mPlayedGames = GameUtils.getCachePlayGames(mContext);
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * The Handler is created while the activity's fields are initialized, so it binds to the main
	 * thread's looper and its work runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			adapter = new GameListAdapter(context);
			adapter.setDataSource(mPlayedGames);
			mListView.setAdapter(adapter);

			mProgressView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	};
}
