/*
 * Composes a new feedback message and posts it with the "send" command, showing a progress dialog
 * until the reply arrives. The send button listener checks the input, hides the keyboard, posts
 * MSG_LOADING to the handler and fires the request. FeedbackSendResponseListener answers with
 * MSG_SUCCESS carrying RESULT_SUCCESS or RESULT_FAILED in arg1. FeedbackSendHandler dismisses the
 * dialog and reports the outcome with a toast. A success sets needReload, which both the back key
 * and the back button return as the "reload" extra with RESULT_OK.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;

public class FeedbackSendActivity extends Activity {
	private TextView titleText;
	EditText contentEdit;
	private ImageView backButton;
	private Button sendButton;
	ProgressDialog progressDialog;
	WyxAsyncRunner requestHelper;
	boolean needReload = false;
	ResponseListener responseListener = new FeedbackSendResponseListener(this);
	/**
	 * These are arg1 outcome codes, not result codes for setResult; MSG_SUCCESS carries both
	 * outcomes and arg1 decides which applies.
	 */
	private final int RESULT_SUCCESS = -1;
	private final int RESULT_FAILED = -2;
	private final int MSG_SUCCESS = 1;
	private final int MSG_LOADING = 0;
	Handler handler = new FeedbackSendHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fullscreen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestHelper = new WyxAsyncRunner(this);
		this.setContentView(CommonUtils.getLayout(this, "gamehall_feedback_send"));
		this.progressDialog = new ProgressDialog(this);
		// Requested before the dialog is first shown, so it appears without a title bar.
		this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog.setMessage("loading...");
		this.titleText = (TextView)this.findViewById(CommonUtils.getId(this, "gamehall_detail_title_text"));
		this.backButton = (ImageView)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_button_back"));
		this.contentEdit = (EditText)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_write"));
		this.sendButton = (Button)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_send"));
		this.sendButton.setVisibility(View.VISIBLE);
		this.backButton.setOnClickListener(new FeedbackSendBackListener(this));
		this.sendButton.setOnClickListener(new FeedbackSendClickListener(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("reload", this.needReload);
			// The result is set before the default back handling finishes the activity, so the
			// list screen receives "reload".
			this.setResult(RESULT_OK, intent);
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	void markNeedReload() {
		this.needReload = true;
	}

	void hideSoftInput(View view) {
		// With a view, the keyboard attached to that view's window is hidden at once; without one,
		// the window's soft input mode is set to keep it hidden.
		if(view != null) {
			((InputMethodManager)this.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * 空的内容不发送；发送时显示加载框
	 */
	static class FeedbackSendClickListener implements View.OnClickListener {
		private final FeedbackSendActivity activity;

		FeedbackSendClickListener(FeedbackSendActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			String content = activity.contentEdit.getText().toString().trim();
			if (content.length() == 0) {
				// Empty or whitespace-only input shows a prompt and sends nothing.
				Toast.makeText(activity, "请输入反馈内容", Toast.LENGTH_SHORT).show();
				return;
			}
			activity.hideSoftInput(v);
			// The dialog is shown through the handler, the same path that later dismisses it.
			activity.handler.sendEmptyMessage(activity.MSG_LOADING);
			Bundle params = FeedBackFragmentActivity.feedbackParams(activity, "send");
			params.putString("content", content);
			activity.requestHelper.request(FeedBackFragmentActivity.FEEDBACK_URL, params, activity.responseListener);
		}
	}

	static class FeedbackSendResponseListener implements ResponseListener {
		private final FeedbackSendActivity activity;

		FeedbackSendResponseListener(FeedbackSendActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onComplete(String response) {
			// Success requires "result" to read as true; any other reply is reported as
			// RESULT_FAILED.
			boolean sent = JSONUtils.getBoolean(JSONUtils.parse2JSONObject(response), "result");
			activity.handler.obtainMessage(activity.MSG_SUCCESS,
					sent ? activity.RESULT_SUCCESS : activity.RESULT_FAILED, 0).sendToTarget();
		}

		@Override
		public void onFail(Exception e) {
			activity.handler.obtainMessage(activity.MSG_SUCCESS, activity.RESULT_FAILED, 0).sendToTarget();
		}
	}

	/**
	 * 发送成功后清空输入，返回时反馈列表重新加载
	 */
	static class FeedbackSendHandler extends Handler {
		private final FeedbackSendActivity activity;

		FeedbackSendHandler(FeedbackSendActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == activity.MSG_LOADING) {
				activity.progressDialog.show();
				return;
			}
			// Every result message dismisses the dialog, whichever way the send went.
			activity.progressDialog.dismiss();
			if (msg.arg1 == activity.RESULT_SUCCESS) {
				activity.markNeedReload();
				// The input is cleared only on success, so text that failed to send stays in the
				// box for another try.
				activity.contentEdit.setText("");
				Toast.makeText(activity, CommonUtils.getString(activity, "gamehall_feedback_success"), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, CommonUtils.getString(activity, "gamehall_feedback_fail"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 与返回键相同：带上"reload"返回
	 */
	static class FeedbackSendBackListener implements View.OnClickListener {
		private final FeedbackSendActivity activity;

		FeedbackSendBackListener(FeedbackSendActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("reload", activity.needReload);
			activity.setResult(RESULT_OK, intent);
			activity.finish();
		}
	}
}
