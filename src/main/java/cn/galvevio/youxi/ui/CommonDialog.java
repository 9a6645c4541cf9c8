/*
 * Shows a themed dialog built from a caller-supplied layout and reports yes or no taps through a
 * CallBack. Constructors only store the layout id, the optional title and the button labels.
 * onCreate inflates the layout and wires the buttons. onClick matches each tapped view's id
 * against ids resolved by resource name, then dismisses and notifies.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.StringUtils;

public class CommonDialog extends Dialog implements android.view.View.OnClickListener {

    public interface CallBack {
        void onComplete(String msg);

        void onCancel();
    }

    /**
     * Empty defaults mean the layout's own text is kept unless a constructor supplies non-blank
     * values.
     */
    private String dialogTitle = "";
    private String yesBtnText = "";
    private String noBtnText = "";
    private CallBack mCallback;
    private Activity mInstance;
    private int layoutId;

    public CommonDialog(Activity instance, int layoutId, CallBack callback) {
        // The dialog theme is found by its resource name at runtime rather than through a
        // compile-time constant.
        super(instance, CommonUtils.getStyle(instance, "gamehall_common_dialog"));
        this.mInstance = instance;
        this.layoutId = layoutId;
        this.mCallback = callback;
    }

    public CommonDialog(Activity instance, int layoutId, String dialogTitle, CallBack callback) {
        super(instance, CommonUtils.getStyle(instance, "gamehall_common_dialog"));
        this.mInstance = instance;
        this.layoutId = layoutId;
        this.dialogTitle = dialogTitle;
        this.mCallback = callback;
    }

    public CommonDialog(Activity instance, int layoutId, String dialogTitle, String yesBtnText,
            String noBtnText, CallBack callback) {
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
        // The back key may close the dialog, and that path calls neither callback method.
        setCancelable(true);

        findViewById(CommonUtils.getId(mInstance, "dialog_close_btn")).setOnClickListener(this);

        // The yes, no and text views are null-checked, so a layout may omit any of them. A blank
        // label leaves the layout's own text in place.
        Button yesBtn = (Button) findViewById(CommonUtils.getId(mInstance, "dialog_yes_btn"));
        if (yesBtn != null) {
            yesBtn.setOnClickListener(this);
            if (!StringUtils.isBlank(yesBtnText))
                yesBtn.setText(yesBtnText);
        }
        Button noBtn = (Button) findViewById(CommonUtils.getId(mInstance, "dialog_no_btn"));
        if (noBtn != null) {
            noBtn.setOnClickListener(this);
            if (!StringUtils.isBlank(noBtnText))
                noBtn.setText(noBtnText);
        }

        TextView textView = (TextView) findViewById(CommonUtils.getId(mInstance, "dialog_text"));
        if (!StringUtils.isBlank(dialogTitle) && textView != null)
            textView.setText(dialogTitle);
    }

    @Override
    public void onClick(View v) {
        // Close dismisses without any callback. Yes and no dismiss first, then notify the callback
        // if one was given, and onComplete always receives an empty string.
        if (v.getId() == CommonUtils.getId(mInstance, "dialog_close_btn")) {
            dismiss();
        } else if (v.getId() == CommonUtils.getId(mInstance, "dialog_yes_btn")) {
            dismiss();
            if (mCallback != null)
                mCallback.onComplete("");
        } else if (v.getId() == CommonUtils.getId(mInstance, "dialog_no_btn")) {
            dismiss();
            if (mCallback != null)
                mCallback.onCancel();
        }
    }

}
