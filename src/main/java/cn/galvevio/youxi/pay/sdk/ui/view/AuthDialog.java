/*
 * Shows a non-cancellable confirmation dialog pinned to the top of the window and reports the
 * user's choice through a CallBack. Its layout and view ids are looked up by resource name. Either
 * button dismisses the dialog before the callback runs: yes calls onComplete with an empty string,
 * and no calls onCancel.
 */
package cn.galvevio.youxi.pay.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.StringUtils;

public class AuthDialog extends Dialog implements View.OnClickListener {

	private CallBack mCallback;
	/**
	 * The three texts start empty, and onCreate replaces the layout's default texts only when a
	 * value is not blank; nothing in this class assigns them otherwise.
	 */
	private String dialogTitle = "";
	private String yesBtnText = "";
	private String noBtnText = "";
	
	public AuthDialog(Context context, CallBack callback) {
		super(context);
		mCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(CommonUtils.getLayout(getContext(), "gamehall_auth_dialog"));
		setTitle("授权");
		// Back and outside touches cannot close it, so the only way out is one of the two buttons.
		setCancelable(false); 
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.TOP);

		Button yesBtn = (Button) findViewById(CommonUtils.getId(getContext(), "dialog_yes_btn"));
		if(yesBtn!=null)
		{
			yesBtn.setOnClickListener(this);
			if(!StringUtils.isBlank(yesBtnText))
			{
				yesBtn.setText(yesBtnText);
			}
		}
		Button noBtn = (Button) findViewById(CommonUtils.getId(getContext(), "dialog_no_btn"));
		if(noBtn!=null)
		{
			noBtn.setOnClickListener(this);
			if(!StringUtils.isBlank(noBtnText))
			{
				noBtn.setText(noBtnText);
			}
		}
		TextView textView = (TextView) findViewById(CommonUtils.getId(getContext(), "dialog_text"));
		if(!StringUtils.isBlank(dialogTitle)&&textView!=null)
		{
			textView.setText(dialogTitle);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by name on each click, and a view that matches neither id is ignored.
		if (v.getId() == CommonUtils.getId(getContext(), "dialog_yes_btn")) {
			dismiss();
			if (null != mCallback) {
				mCallback.onComplete("");
			}
		} else if (v.getId() == CommonUtils.getId(getContext(), "dialog_no_btn")) {
			dismiss();
			if (null != mCallback) {
				mCallback.onCancel();
			}
		}
	}
	
	public static interface CallBack{
		public void onComplete(String string);
		public void onCancel();
	}
}
