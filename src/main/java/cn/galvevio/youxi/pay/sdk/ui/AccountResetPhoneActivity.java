/*
 * Shows the SMS number for password recovery and opens a compose screen addressed to it. The
 * number comes from the "msgNumber" preference stored by AccountResetActivity, or from the
 * "gamehall_pwd_reset_msg" string resource when that value is blank.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.StringUtils;

public class AccountResetPhoneActivity extends Activity {

	private Button mTitleBtn;
	private TextView mTitleView;
	private Button mSmsBtn;
	
	private String msgNumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(CommonUtils.getLayout(this, "gamehall_account_reset_phone"));
		
		mTitleBtn = (Button) findViewById(CommonUtils.getId(this, "title_btn"));
		mTitleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTitleView = (TextView) findViewById(CommonUtils.getId(this, "title_txt"));
		mTitleView.setText("密码找回");

		// 获取短信号码配置
		SharedPreferences preferences = getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		msgNumber = preferences.getString("msgNumber", "");
		// A missing key and an empty stored value both fall back to the resource.
		if (StringUtils.isBlank(msgNumber)) {
			msgNumber = CommonUtils.getString(this, "gamehall_pwd_reset_msg");
		}
		
		mSmsBtn = (Button) findViewById(CommonUtils.getId(this, "sms_btn"));
		mSmsBtn.setText(msgNumber);
		mSmsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with an smsto URI opens the messaging app addressed to this
				// number, with an empty body for the user to fill in.
				Uri uri = Uri.parse("smsto:" + msgNumber);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra("sms_body", "");
				startActivity(it);
			}
		});
	}
}
