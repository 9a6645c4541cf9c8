/*
 * Shows a title-less dialog with confirm and cancel buttons: confirm calls the listener's
 * OnComplete and then dismisses the dialog, while cancel only dismisses it. onCreate looks up the
 * layout and button ids by name through mContext, which only the listener constructor sets.
 */
package cn.galvevio.youxi.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cn.galvevio.youxi.util.CommonUtils;

/**
 * 
 * 重发弹窗界面
 */

public class ReSendDialog extends Dialog
{
	
	/**
	 * Callback for the confirm button, run before the dialog closes.
	 */
	interface OnDialogListener
	{
		void OnComplete();
	}
	
	private Button mEnter, mCancel;
	
	private Context mContext;
	
	private OnDialogListener mListener;
	
	public ReSendDialog(Context context, int theme)
	{
		super(context, theme);
		
	}
	
	public ReSendDialog(Context context, OnDialogListener listener)
	{
		super(context);
		
		this.mContext = context;
		
		this.mListener = listener;
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(CommonUtils.getLayout(mContext, "gamehall_feedback_resend_dialog"));
		
		mEnter = (Button)findViewById(CommonUtils.getId(mContext, "gamehall_feedback_re_send_enter"));
		
		mCancel = (Button)findViewById(CommonUtils.getId(mContext, "gamehall_feedback_re_send_cancel"));
		
		mEnter.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The listener runs first, so it sees the dialog while it is still showing.
				mListener.OnComplete();
				
				dismiss();
			}
		});
		
		mCancel.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		
	}
	
}
