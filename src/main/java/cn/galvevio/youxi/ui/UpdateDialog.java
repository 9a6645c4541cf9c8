/*
 * Update dialog that reports yes, no and install taps to a CallBack; none of the button handlers
 * dismisses it. The caller drives the download display. visibleProgressBar swaps the message and
 * yes button for a progress area. updateStatus fills the bar and size text, and reveals the
 * install button once the download is complete. goneProgressBar restores the message view.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.StringUtils;

public class UpdateDialog extends Dialog implements android.view.View.OnClickListener {

    public interface CallBack {
        void onComplete(String msg);

        void onCancel();
        
        /**
         * Called from the install button, which appears after updateStatus sees the full size.
         */
        void onOpenApk();
    }

    private String dialogTitle = "";
    private String yesBtnText = "";
    private String noBtnText = "";
    private CallBack mCallback;
    private Activity mInstance;
    private int layoutId;
    private View progress;
    private TextView mTextPro;
    private ProgressBar mPro;
    private TextView textView;
    private Button noBtn;
    private Button yesBtn;
    private Button installBtn;

    public UpdateDialog(Activity instance, int layoutId, CallBack callback) {
        super(instance, CommonUtils.getStyle(instance, "gamehall_common_dialog"));
        this.mInstance = instance;
        this.layoutId = layoutId;
        this.mCallback = callback;
    }

    public UpdateDialog(Activity instance, int layoutId, String dialogTitle, CallBack callback) {
        super(instance, CommonUtils.getStyle(instance, "gamehall_common_dialog"));
        this.mInstance = instance;
        this.layoutId = layoutId;
        this.dialogTitle = dialogTitle;
        this.mCallback = callback;
    }

    public UpdateDialog(Activity instance, int layoutId, String dialogTitle, String yesBtnText,
            String noBtnText, CallBack callback, String downloadUrl) {
        super(instance, CommonUtils.getStyle(instance, "gamehall_common_dialog"));
        this.mInstance = instance;
        this.layoutId = layoutId;
        this.dialogTitle = dialogTitle;
        this.yesBtnText = yesBtnText;
        this.noBtnText = noBtnText;
        this.mCallback = callback;
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);
        // The back key can still close the dialog, even though the button handlers never do.
        setCancelable(true);
        yesBtn = (Button) findViewById(CommonUtils.getId(mInstance, "dialog_yes_btn"));
        if (yesBtn != null) {
            yesBtn.setOnClickListener(this);
            if (!StringUtils.isBlank(yesBtnText))
            	yesBtn.setText(yesBtnText);

        }
        noBtn = (Button) findViewById(CommonUtils.getId(mInstance, "dialog_no_btn"));
        if (noBtn != null) {
            noBtn.setOnClickListener(this);
            if (!StringUtils.isBlank(noBtnText))
            	noBtn.setText(noBtnText);
        }
        
        // The install button is wired unconditionally. Its initial visibility comes from the
        // layout, and updateStatus only ever makes it visible.
        installBtn = (Button) findViewById(CommonUtils.getId(mInstance, "dialog_install_btn"));
        installBtn.setOnClickListener(this);
        
        textView = (TextView) findViewById(CommonUtils.getId(mInstance, "dialog_text"));
        if (!StringUtils.isBlank(dialogTitle) && textView != null)
        	textView.setText(dialogTitle);
        
        // Progress views are bound here, so the progress methods below work only after onCreate
        // has run, which happens when the dialog is first shown.
        progress = findViewById(CommonUtils.getId(mInstance, "gamehall_dialog_progress"));
        mTextPro = (TextView) findViewById(CommonUtils.getId(mInstance, "gamehall_dialog_progress_size"));
        mPro = (ProgressBar) findViewById(CommonUtils.getId(mInstance, "gamehall_dialog_progressbar"));
    }
   

    public void visibleProgressBar(){
    	progress.setVisibility(View.VISIBLE);
    	textView.setVisibility(View.GONE);
    	yesBtn.setVisibility(View.GONE);
    }
    /**
     * Reverses visibleProgressBar; the install button's visibility is left as it is.
     */
    public void goneProgressBar(){
    	progress.setVisibility(View.GONE);
    	textView.setVisibility(View.VISIBLE);
    	yesBtn.setVisibility(View.VISIBLE);
    }
    
    
    @Override
    public void onClick(View v) {
        // Unlike CommonDialog, taps here leave the dialog open, and the callback decides whether
        // to dismiss.
        if (v.getId() == CommonUtils.getId(mInstance, "dialog_yes_btn")) {
            if (mCallback != null){
                mCallback.onComplete("");
            }
        } else if (v.getId() == CommonUtils.getId(mInstance, "dialog_no_btn")) {
            if (mCallback != null)
                mCallback.onCancel();
        }else if(v.getId() == CommonUtils.getId(mInstance, "dialog_install_btn")){

        	mCallback.onOpenApk();
        	
        }

    }

	public void updateStatus(int current, int total) {
		// The percent is computed in integer math as current*100/total. For example, 512 of 2048
		// gives 51200/2048 = 25, shown as 512k/2048k. When current reaches or passes total, the
		// install button is revealed.
		mPro.setProgress(current*100/total);
		mTextPro.setText(current+"k/"+total+"k");
		if(current >= total){
			installBtn.setVisibility(View.VISIBLE);
		}
	}

}
