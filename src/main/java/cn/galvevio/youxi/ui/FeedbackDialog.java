/*
 * Feedback entry dialog whose text is kept as a draft in private SharedPreferences. Every text
 * change writes the draft under the key message, and onCreate reloads it, so unsent text survives
 * closing and reopening the dialog. The confirm button hands the text to the CallBack only after
 * the callback's isValidated accepts it.
 */
package cn.galvevio.youxi.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cn.galvevio.youxi.util.CommonUtils;

public class FeedbackDialog extends Dialog implements android.view.View.OnClickListener {

    private static final String TAG = "FeedbackDialog";
    private CallBack mCallBack;
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private EditText mEditText;

    public interface CallBack {
        void onComplete(String msg);

        void onCancel();

        /**
         * Gatekeeper for the confirm button: returning false keeps the dialog open and skips
         * onComplete.
         */
        boolean isValidated(String msg);
    }

    public FeedbackDialog(Context context, CallBack callback) {
        super(context, CommonUtils.getStyle(context, "gamehall_common_dialog"));
        mContext = context;
        mCallBack = callback;
        mSharedPreferences = mContext.getSharedPreferences("gamehall_feedback", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Uses the platform's default dialog theme and attaches no callback.
     */
    public FeedbackDialog(Context context) {
        super(context);
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences("gamehall_feedback", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CommonUtils.getLayout(getContext(), "gamehall_feedback_dialog"));
        mEditText = (EditText) findViewById(CommonUtils.getId(getContext(), "dialog_text2"));
        mEditText.addTextChangedListener(mTextWatcher);
        String message = mSharedPreferences.getString("message", "");
        // setText fires the watcher already attached above, which writes the same restored draft
        // back to preferences.
        mEditText.setText(message);
        mEditText.setSelection(message.length());//添加此代码时光标在最后
        findViewById(CommonUtils.getId(getContext(), "dialog_close_btn")).setOnClickListener(this);
        findViewById(CommonUtils.getId(getContext(), "dialog_yes_btn")).setOnClickListener(this);
        findViewById(CommonUtils.getId(getContext(), "dialog_no_btn")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == CommonUtils.getId(getContext(), "dialog_yes_btn")) {
            // The dialog is dismissed only after onComplete, and only when validation passes. The
            // draft is not cleared here, so it reappears the next time the dialog opens.
            if (mCallBack.isValidated(mEditText.getText().toString())) {
                mCallBack.onComplete(mEditText.getText().toString());
                dismiss();
            }
        } else if (v.getId() == CommonUtils.getId(getContext(), "dialog_no_btn")) {
            // Both no and close dismiss first and then call onCancel, with no validation.
            dismiss();
            mCallBack.onCancel();
        } else if (v.getId() == CommonUtils.getId(getContext(), "dialog_close_btn")) {
            dismiss();
            mCallBack.onCancel();
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { // 输入文本
            // The draft is saved on every keystroke. commit writes synchronously on the calling
            // thread, which is the UI thread for text input.
            mEditor.putString("message", s.toString());
            mEditor.commit();

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { // 输入文本前

        }

        @Override
        public void afterTextChanged(Editable s) { // 输入文本后

        }
    };
}
