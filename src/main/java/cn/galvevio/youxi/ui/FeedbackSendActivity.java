package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.util.RequestSender;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ResponseListener;

/**
 * Screen for writing a new feedback message. It reports through "reload" whether the list should
 * be fetched again.
 */
public class FeedbackSendActivity extends Activity {
	private TextView titleText;
	EditText contentEdit;
	private ImageView backButton;
	private Button sendButton;
	ProgressDialog progressDialog;
	RequestSender requestHelper;
	boolean needReload = false;
	ResponseListener responseListener = new FeedbackSendResponseListener(this);
	private final int RESULT_SUCCESS = -1;
	private final int RESULT_FAILED = -2;
	private final int MSG_SUCCESS = 1;
	private final int MSG_LOADING = 0;
	Handler handler = new FeedbackSendHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fullscreen
		this.getWindow().setFlags(1024, 1024);
		this.requestHelper = new RequestSender(this);
		this.setContentView(CommonUtils.getLayout(this, "gamehall_feedback_send"));
		this.progressDialog = new ProgressDialog(this);
		// Removes the dialog's title bar. This must happen before the dialog is shown.
		this.progressDialog.requestWindowFeature(1);
		this.progressDialog.setMessage("loading...");
		this.titleText = (TextView)this.findViewById(CommonUtils.getId(this, "gamehall_detail_title_text"));
		this.backButton = (ImageView)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_button_back"));
		this.contentEdit = (EditText)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_write"));
		this.sendButton = (Button)this.findViewById(CommonUtils.getId(this, "gamehall_feedback_send"));
		this.sendButton.setVisibility(0);
		this.backButton.setOnClickListener(new FeedbackSendBackListener(this));
		this.sendButton.setOnClickListener(new FeedbackSendClickListener(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns RESULT_OK with "reload". FeedBackFragmentActivity reads that flag
		// to decide on a reload.
		if(keyCode == 4) {
			Intent intent = new Intent();
			intent.putExtra("reload", this.needReload);
			this.setResult(-1, intent);
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	void markNeedReload() {
		this.needReload = true;
	}

	/**
	 * With a view, the keyboard is hidden through that view's window token. Without one, the
	 * window's soft input mode is set to always hidden instead.
	 */
	void hideSoftInput(View view) {
		if(view != null) {
			((InputMethodManager)this.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			this.getWindow().setSoftInputMode(3);
		}
	}
}
