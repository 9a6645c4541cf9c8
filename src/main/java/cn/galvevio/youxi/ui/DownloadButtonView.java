/*
 * Compound view that switches between a plain button and a circular progress display. Progress is
 * drawn by setting the front circle's height against the back circle's height, so the front circle
 * shrinks as the rate rises.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;

public class DownloadButtonView extends LinearLayout {
	private Context mContext;
	public ViewGroup mButtonView;
	public ViewGroup mProgressView;
	public TextView mButtonTextView;
	public TextView mProgressRateView;
	public CircleImageView mBackImageView;// 背景圆
	public CircleImageView mFrontImageView;// 动态变化
	
	/**
	 * Only the AttributeSet constructor below inflates the layout and binds the child views.
	 */
	public DownloadButtonView(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public DownloadButtonView(Context context, AttributeSet attrs){
		super(context,attrs);
		this.mContext = context;
		initView();
	}
	
	private void initView(){
		final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService("layout_inflater");
		inflater.inflate(CommonUtils.getLayout(mContext, "gamehall_download_view"),this);
		mButtonView = (ViewGroup) findViewById(CommonUtils.getId(mContext, "button_view"));
		mProgressView = (ViewGroup) findViewById(CommonUtils.getId(mContext, "progress_view"));
		mButtonTextView = (TextView) findViewById(CommonUtils.getId(mContext, "button_text_view"));
		mProgressRateView = (TextView) findViewById(CommonUtils.getId(mContext, "progressRateView"));
		mBackImageView = (CircleImageView) findViewById(CommonUtils.getId(mContext, "backImageView"));
		mFrontImageView = (CircleImageView) findViewById(CommonUtils.getId(mContext, "frontImageView"));
	}
	
	public void setButtonText(String text){
		mButtonTextView.setText(text);
	}
	
	/**
	 * Showing the button hides the progress view, and setProgressText does the reverse, so exactly
	 * one of them is visible after either call.
	 */
	public void setButtonBackground(int resid){
		mButtonView.setVisibility(View.VISIBLE);
		mProgressView.setVisibility(View.GONE);
		mButtonView.setBackgroundResource(resid);
	}
	
	public void setProgressText(int rate){
		mButtonView.setVisibility(View.GONE);
		mProgressView.setVisibility(View.VISIBLE);
		
		// The label shows the rate as passed; only the height computation uses the clamped value.
		mProgressRateView.setText(rate + "%");

		if(rate < 0){
			rate = 0;
		}else if(rate > 100){
			rate = 100;
		}
		ViewGroup.LayoutParams baseParams = mBackImageView.getLayoutParams();
		ViewGroup.LayoutParams params =  mFrontImageView.getLayoutParams();
		// Dividing by 100.0 keeps the fraction from truncating to zero. A base height of 80 at
		// rate 25 gives 80 - 20 = 60, and rate 100 gives 0.
		params.height = baseParams.height -(int)((rate/100.0) * baseParams.height) ;
		mFrontImageView.setLayoutParams(params);
	}
}
