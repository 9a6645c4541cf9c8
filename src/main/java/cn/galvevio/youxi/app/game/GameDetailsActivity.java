/*
 * Hosts the game details screen. onCreate sets the layout, places a new GameDetailsFragment in its
 * container and sets up the title bar: page name, a back button that finishes the activity, the
 * right button hidden but holding its space, and the title progress bar ending hidden.
 */
package cn.galvevio.youxi.app.game;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.Log;

public class GameDetailsActivity extends BaseActivity{
    
    private ImageButton mBackBtn = null;
    private Button mRightBtn = null;
    private ProgressBar mTitleProgressBar = null;
    private TextView mTitleView = null;
    private FragmentManager fragmentManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CommonUtils.getLayout(this, "gamehall_game_detail"));
        Log.i("进入游戏详情页","进入游戏详情页");
        // The manager is fetched before initControl uses it, and setContentView runs first so the
        // container id exists when the fragment is placed.
        fragmentManager = getSupportFragmentManager();
        initControl();
        initView();
    }
    
    private void initControl(){
    	// replace swaps whatever is in the container for a new GameDetailsFragment; commit
    	// schedules the change rather than running it at once.
    	fragmentManager.beginTransaction()
		.replace(CommonUtils.getId(this, "gamehall_detail_linear"),new GameDetailsFragment())
		.commit();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void initView() {
    	mTitleView = (TextView) findViewById(CommonUtils.getId(this, "gamehall_pagename"));
    	mTitleView.setText(CommonUtils.getString(this, "gamehall_game_detail"));
    	mBackBtn = (ImageButton) findViewById(CommonUtils.getId(this, "gamehall_leftBtn"));
    	mBackBtn.setVisibility(View.VISIBLE);
    	mBackBtn.setBackgroundResource(CommonUtils.getDrawable(this, "gamehall_title_back_btn"));
    	mBackBtn.setOnClickListener(listener);
    	mRightBtn = (Button) findViewById(CommonUtils.getId(this, "gamehall_rightBtn"));
    	// INVISIBLE keeps the button's space in the title bar, unlike GONE.
    	mRightBtn.setVisibility(View.INVISIBLE);
    	mTitleProgressBar = (ProgressBar) findViewById(CommonUtils.getId(this, "gamehall_rightProgress"));
    	mTitleProgressBar.setVisibility(View.VISIBLE);
    	mTitleProgressBar.setVisibility(View.GONE);
    }
    /**
     * Checks the clicked id so only the back button finishes the activity.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view.getId() == CommonUtils.getId(GameDetailsActivity.this, "gamehall_leftBtn")) {
				finish();
			}
		}
	};

}
