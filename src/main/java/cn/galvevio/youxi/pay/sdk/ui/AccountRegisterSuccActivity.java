/*
 * Welcome screen reached after email registration. It shows the received user name in color and a
 * 登录中 toast, then after 2000 ms saves the user through LoginUtils.createUser and finishes with
 * RESULT_OK and isLogin true. The delayed step is scheduled only when the starting intent carries
 * extras.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.LoginUtils;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.util.CommonUtils;

/**
 * 注册成功且登陆成功Activity
 * */
public class AccountRegisterSuccActivity extends AccountBaseActivity {

	private Activity mInstance;
	private TextView mUserText;
	private UserBean mUserBean = null;
	private Toast mToast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(CommonUtils.getLayout(this,
				"gamehall_account_logining"));
		mInstance = this;

		mUserText = (TextView) findViewById(CommonUtils.getId(this,
				"user_text"));

		// Default empty bean, replaced only when the extras hold a "userBean" parcelable.
		mUserBean = new UserBean();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("userBean")) {
				mUserBean = extras.getParcelable("userBean");
			}

			int userNameColor = CommonUtils.getColor(mInstance, "gamehall_account_loading_username");
			String userLabel = "，欢迎您！";
			// The span colors only the name: if getUserName yields "abc", the text "abc，欢迎您！" has
			// 8 characters and the label has 5, so indices 0 to 3 are colored.
			String text = LoginUtils.getUserName(mUserBean.userName)
					+ userLabel;
			// 创建一个 SpannableStringBuilder对象
			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			// 设置字体颜色
			sb.setSpan(new ForegroundColorSpan(userNameColor), 0,
					text.length() - userLabel.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			mUserText.setText(sb);

			mToast = Toast.makeText(AccountRegisterSuccActivity.this, "登录中...",
					2000);
			mToast.show();

			// The no-argument Handler uses the main thread's looper, so run executes there. The
			// user is saved before the result is set, so the caller sees isLogin true only after
			// createUser has run.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// 在这里执行延时后要干的事情
					if (mToast != null) {
						mToast.cancel();
					}
					LoginUtils.createUser(mInstance, mUserBean);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("isLogin", true);
					intent.putExtras(bundle);
					AccountRegisterSuccActivity.this.setResult(
							Activity.RESULT_OK, intent);
					finish();
				}

			}, 2000);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Wyx.REQUEST_CODE_AUTH
				&& resultCode == Activity.RESULT_OK) {
			if (data == null) {
				finish();
			} else {
				Intent intent = new Intent();
				Bundle extras = data.getExtras();
				if (extras != null && extras.getBoolean("verifyCancel")) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("verifyCancel", true);
					bundle.putBoolean("isLogin", false);
					intent.putExtras(bundle);
					AccountRegisterSuccActivity.this.setResult(
							Activity.RESULT_OK, intent);
					finish();
				} else {
					String userName = TokenUtil.getCurrentUserName(mInstance);
					UserBean userBean = TokenUtil.getUserBean(mInstance,
							userName);
					if (userBean != null) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("isLogin", true);
						intent.putExtras(bundle);
						AccountRegisterSuccActivity.this.setResult(
								Activity.RESULT_OK, intent);
						finish();
					} else {
						Bundle bundle = new Bundle();
						bundle.putBoolean("isLogin", false);
						intent.putExtras(bundle);
						AccountRegisterSuccActivity.this.setResult(
								Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
		}
	}
}
