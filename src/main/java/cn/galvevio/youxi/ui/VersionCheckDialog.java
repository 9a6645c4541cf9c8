/*
 * Update prompt that tracks a download through broadcasts. Tapping yes dims and disables both
 * buttons, shows the progress area and calls onComplete. Progress then arrives as broadcasts of
 * the GAMEHALL_UPDATE action, carrying an int extra named rate. The receiver lives from onStart to
 * onStop and is registered on the activity rather than the dialog.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.util.Downloader;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.StringUtils;

public class VersionCheckDialog extends Dialog implements android.view.View.OnClickListener {

	private static final String BROADCAST = "android.intent.action.GAMEHALL_UPDATE";

	public interface CallBack {
    	public void onComplete(String msg);
        public void onCancel();
    }

    private String dialogTitle = "";
    private String yesBtnText = "";
    private String noBtnText = "";
    private CallBack mCallback;
    private Activity mInstance;
    private int layoutId;
    private String updateType;

	private Button yesBtn;
	private Button noBtn;
	private TextView textView;

	// Progress bar
	private ViewGroup mProgressView;
	private ProgressBar mProgressBar;
	private TextView mProgressRate;

	/**
	 * Created anew on each onStart, so every start/stop cycle registers and unregisters its own
	 * receiver.
	 */
	private DialogReceiver receiver = null;

    public VersionCheckDialog(Activity instance, int layoutId, String dialogTitle, String updateType, CallBack callback) {
        super(instance, CommonUtils.getStyle(instance, "gamehall_common_dialog"));
        this.mInstance = instance;
        this.layoutId = layoutId;
        this.dialogTitle = dialogTitle;
        this.mCallback = callback;
        this.updateType = updateType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        // Not cancelable: the back key does not close the dialog, so leaving goes through the
        // buttons or a finished download.
        setCancelable(false);

        yesBtn=(Button) findViewById(CommonUtils.getId(getContext(), "dialog_yes_btn"));
        yesBtn.setOnClickListener(this);
        if(!StringUtils.isBlank(yesBtnText)) yesBtn.setText(yesBtnText);
        
        noBtn=(Button) findViewById(CommonUtils.getId(getContext(), "dialog_no_btn"));
        noBtn.setOnClickListener(this);
        if(!StringUtils.isBlank(noBtnText)) noBtn.setText(noBtnText);

        textView = (TextView) findViewById(CommonUtils.getId(getContext(), "dialog_text"));
        textView.setText(dialogTitle);
        
        mProgressView = (ViewGroup) findViewById(CommonUtils.getId(getContext(), "dialog_progress_view"));
        mProgressBar = (ProgressBar) findViewById(CommonUtils.getId(getContext(), "dialog_progress_rate"));
        mProgressRate = (TextView) findViewById(CommonUtils.getId(getContext(), "dialog_progress_text"));
        
        // An updateType of exactly "1" hides the decline button; null or any other value shows it.
        if(updateType != null && updateType.equals("1")){
        	noBtn.setVisibility(View.GONE);
        }else{
        	noBtn.setVisibility(View.VISIBLE);
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		receiver = new DialogReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST);
		mInstance.registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which is swallowed so onStop cannot fail.
			mInstance.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {

		}
	}

    class DialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0 and is shown as progress. -1 means failure, 100 means
			// finished, and every other value, even one outside 0 to 100, goes to the progress
			// branch.
			int rate = intent.getIntExtra("rate", 0);
			if( rate == -1){
				//failed
				//下载失败
	            yesBtn.setText("再试一次");
	            // Alpha 255 undoes the dimming to 50 applied when yes was tapped, and both buttons
	            // are re-enabled with retry labels.
	            yesBtn.getBackground().setAlpha(255);
	            yesBtn.setEnabled(true);
	            
	            noBtn.setText("暂不更新");
	            noBtn.getBackground().setAlpha(255);
	            noBtn.setEnabled(true);

				mProgressView.setVisibility(View.GONE);
				Toast.makeText(mInstance, "下载失败", Toast.LENGTH_SHORT).show();
			}else if(rate == 100){
				//finished
				dismiss();
			}else{
				//progress
				mProgressView.setVisibility(View.VISIBLE);
				mProgressRate.setText(rate+"%");
				mProgressBar.setProgress(rate);
			}
		}
    }

    @Override
    public void onClick(View v) {
        // Ids are compared by resource name. Tapping close also cancels the current download
        // through the shared Downloader instance.
        if (v.getId() == CommonUtils.getId(getContext(), "dialog_close_btn")) {
            dismiss();
            Downloader downloader = Downloader.getInstance();
			downloader.cancel();
        } else if (v.getId() == CommonUtils.getId(getContext(), "dialog_yes_btn")) {

            // Both buttons are disabled and dimmed, so neither can be tapped again until a failure
            // broadcast re-enables them.
            yesBtn.setText("立即更新");
            yesBtn.setEnabled(false);
            yesBtn.getBackground().setAlpha(50);

            noBtn.setText("暂不更新");
            noBtn.setEnabled(false);
            noBtn.getBackground().setAlpha(50);

			mProgressView.setVisibility(View.VISIBLE);
            mCallback.onComplete("");
        } else if (v.getId() == CommonUtils.getId(getContext(), "dialog_no_btn")) {
            // Declining simply dismisses; onCancel is not called from here.
            dismiss();
        }
    }
}
