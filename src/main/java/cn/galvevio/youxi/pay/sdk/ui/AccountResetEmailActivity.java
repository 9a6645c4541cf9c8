/*
 * Shows the support number to call for password recovery and dials it when the button is tapped.
 * The number comes from the "phoneNumber" preference stored by AccountResetActivity, or from the
 * "gamehall_pwd_reset_number" string resource when that value is blank.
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

public class AccountResetEmailActivity extends Activity {
	
	private Button mTitleBtn;
	private TextView mTitleView;
	private Button mPhoneBtn;
	private TextView mPhoneNumberTextView;
	
	private String phoneNumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(CommonUtils.getLayout(this, "gamehall_account_reset_email"));
		
		SharedPreferences preferences = getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		phoneNumber = preferences.getString("phoneNumber", "");
		// A missing key and an empty stored value both fall back to the resource.
		if (StringUtils.isBlank(phoneNumber)) {
			phoneNumber = CommonUtils.getString(this, "gamehall_pwd_reset_number");
		}
		
		mTitleBtn = (Button) findViewById(CommonUtils.getId(this, "title_btn"));
		mTitleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTitleView = (TextView) findViewById(CommonUtils.getId(this, "title_txt"));
		mTitleView.setText("密码找回");
		
		mPhoneNumberTextView = (TextView) findViewById(CommonUtils.getId(this, "phone_textview"));
		mPhoneNumberTextView.setText("请致电" + phoneNumber);

		mPhoneBtn = (Button) findViewById(CommonUtils.getId(this, "phone_btn"));
		mPhoneBtn.setText(phoneNumber);
		mPhoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly instead of opening the dialer, which
				// Android allows only with the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			}
		});
	}
}
