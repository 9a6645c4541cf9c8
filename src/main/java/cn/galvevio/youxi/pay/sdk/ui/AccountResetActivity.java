/*
 * Shows the password recovery menu, whose two underlined entries open AccountResetPhoneActivity
 * and AccountResetEmailActivity. On creation it also fetches server config and stores two numbers
 * under "msgNumber" and "phoneNumber" in the "gamehall_account" preferences. Those two screens
 * read these keys and fall back to string resources when a value is blank. The fetch is not
 * awaited, so a screen opened before it finishes sees the previously stored value or the fallback.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码找回界面
 * 
 */
public class AccountResetActivity extends Activity {
	private static final String TAG = "WyxAccount";

	private Activity mInstance;

	private Button mTitleBtn;
	private TextView mTitleView;
	private ViewGroup mPhoneView;
	private ViewGroup mEmailView;
	private TextView mPhoneTitle;
	private TextView mEmailTitle;

	private Wyx mWyx = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_account_reset"));

		// mInstance must be set before initView, which uses it for id lookups.
		mInstance = this;

		mWyx = Wyx.getInstance(getApplicationContext());
		initView();

		// 获取短信号码配置
		mWyx.getConfig(new WyxAsyncRunner.ResponseListener() {
			@Override
			public void onComplete(String response) {
				Log.i(TAG, "mWyx.getConfig():" + response);

				if (!StringUtils.isBlank(response)) {
					JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
					String result = JSONUtils.getString(jsonObj, "result");
					if ("succ".equals(result)) {
						try {
							JSONObject dataObj = jsonObj.getJSONObject("data");
							// "longnum_findpwback" is kept as the SMS target number and
							// "mobile_findpwback_private" as the number to call.
							String msgNumber = JSONUtils.getString(dataObj, "longnum_findpwback");
							String phoneNumber = JSONUtils.getString(dataObj, "mobile_findpwback_private");
							SharedPreferences preferences = getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("msgNumber", msgNumber);
							editor.putString("phoneNumber", phoneNumber);
							// The key names must match the ones read in AccountResetPhoneActivity
							// and AccountResetEmailActivity.
							editor.commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// A failed fetch is ignored; the recovery screens then use their stored or fallback
			// numbers.
			@Override
			public void onFail(Exception e) {
				// Do nothing
			}
		});
	}

	private void initView() {
		mTitleBtn = (Button) findViewById(CommonUtils.getId(AccountResetActivity.this, "title_btn"));
		mTitleBtn.setOnClickListener(listener);

		mTitleView = (TextView) findViewById(CommonUtils.getId(AccountResetActivity.this, "title_txt"));
		mTitleView.setText("密码找回");

		mPhoneView = (ViewGroup) findViewById(CommonUtils.getId(mInstance, "phone_view"));
		mPhoneView.setOnClickListener(listener);

		mEmailView = (ViewGroup) findViewById(CommonUtils.getId(mInstance, "email_view"));
		mEmailView.setOnClickListener(listener);

		mPhoneTitle = (TextView) findViewById(CommonUtils.getId(mInstance, "phone_textview"));
		// Underlines the label by wrapping its current layout text in a u tag and rendering it
		// with Html.fromHtml.
		mPhoneTitle.setText(Html.fromHtml("<u>" + mPhoneTitle.getText().toString() + "</u>"));

		mEmailTitle = (TextView) findViewById(CommonUtils.getId(mInstance, "email_textview"));
		mEmailTitle.setText(Html.fromHtml("<u>" + mEmailTitle.getText().toString() + "</u>"));
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ids are resolved by name on each click and compared in turn; the phone and email
			// entries open their screens on top of this one.
			if (v.getId() == CommonUtils.getId(mInstance, "phone_view")) {
				Intent intent = new Intent();
				intent.setClass(mInstance, AccountResetPhoneActivity.class);
				startActivity(intent);
			} else if (v.getId() == CommonUtils.getId(mInstance, "email_view")) {
				Intent intent = new Intent();
				intent.setClass(mInstance, AccountResetEmailActivity.class);
				startActivity(intent);
			} else if (v.getId() == CommonUtils.getId(mInstance, "title_btn")) {
				finish();
			}
		}
	};

}
