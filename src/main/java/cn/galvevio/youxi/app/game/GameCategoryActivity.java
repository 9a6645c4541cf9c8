/*
 * Lists the games of one category chosen on an earlier screen. onCreate reads the category name
 * and id from the "tag" bundle of its intent, puts the name in the title bar and builds a
 * CacheConfig request carrying that id and the channel code, which a GameListView added to the
 * container uses. The list's adapter is registered with DownloadQueue on creation and removed in
 * onDestroy, so the queue keeps no adapter of a finished screen.
 */
package cn.galvevio.youxi.app.game;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;

public class GameCategoryActivity extends BaseActivity {
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// gameListView is null if onCreate stopped before building the list, and the removal is
		// then skipped.
		if (gameListView != null) {
			DownloadQueue.getInstance(this).removeAdapter(gameListView.getAdapter());
		}
	}
	static String TAG = "GameCategoryActivity";
	GameListView gameListView;
	CacheConfig cacheConfig;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_category"));
		LinearLayout layout = (LinearLayout) findViewById(CommonUtils.getId(this, "gamehall_categorycontainer"));
		
		TextView mTitleView = (TextView) findViewById(CommonUtils.getId(this, "gamehall_pagename"));
		Button mRightBtn = (Button) findViewById(CommonUtils.getId(this, "gamehall_rightBtn"));
		mRightBtn.setVisibility(View.GONE);
		ImageButton mBackBtn = (ImageButton) findViewById(CommonUtils.getId(this, "gamehall_leftBtn"));
		mBackBtn.setVisibility(View.VISIBLE);
		mBackBtn.setBackgroundResource(CommonUtils.getDrawable(this, "gamehall_title_back_btn"));
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Acts only when the click comes from the back button's id.
				if(view.getId() == CommonUtils.getId(GameCategoryActivity.this, "gamehall_leftBtn")) {
					finish();
				}
			}
		});
		// The starting intent must carry a bundle under "tag"; its "id" becomes the "lid" request
		// parameter.
		Bundle bundle = getIntent().getBundleExtra("tag");
		mTitleView.setText(bundle.getString("categoryname"));
		cacheConfig = new CacheConfig("http://i.game.weibo.cn/appsvc/appsvc.php");
		cacheConfig.addParams("lid", bundle.getString("id"));
		cacheConfig.addParams("cmd", "listinbizv2");
		cacheConfig.addParams("detail", 13);
		cacheConfig.addParams("fcode", ChannelUtils.getChannelID(this));
		gameListView = new GameListView(this, cacheConfig);
		layout.addView(gameListView);
		DownloadQueue.getInstance(this).addAdapter(gameListView.getAdapter());
	}
	
}
