/*
 * Registration screen with a phone tab and an email tab. Each tab checks its inputs with WyxUtil
 * and then calls Wyx.register with a spinner dialog showing. A successful phone registration opens
 * AccountRegisterVerifyActivity with the number, country prefix and password. A successful email
 * registration builds a UserBean from the reply and opens AccountRegisterSuccActivity. Both child
 * screens are started with Wyx.REQUEST_CODE_AUTH, and onActivityResult turns their OK results into
 * this activity's own result with verifyCancel and isLogin flags before finishing.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.ErrorUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.pay.sdk.util.LoginUtils;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.WyxUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面Activity
 * */
public class AccountRegisterActivity extends Activity {

	private static final String TAG = "WyxAccount";

	/**
	 * Parallel to nameArr: index i of one array matches index i of the other, and mCountryWhich
	 * indexes both, so the two must keep the same length and order.
	 */
	private final String[] numberArr = { "+86", "+853", "+852", "+886" };
	private final String[] nameArr = { "中国大陆", "中国澳门", "中国香港", "中国台湾 " };

	/**
	 * Index of the chosen region in numberArr and nameArr; it starts at 0 and is changed by the
	 * region dialog or by a prefix found in getNumber.
	 */
	private int mCountryWhich = 0;
	private Activity mInstance;
	private Button mTitleBtn;
	private TextView mTitleView;
	private Button mPhoneRegistBtn;
	private Button mEmailRegistBtn;
	private ViewGroup mCountryView;
	private TextView mCountryNumber;
	private TextView mCountryName;
	private ImageView mCountryMore;
	private EditText mPhoneNumber;
	private EditText mPhonePwd;
	private ImageView mPhoneClearImg;
	private CheckBox mShowPhonePwdCheck;
	private ProgressDialog mProgressDialog;
	private EditText mEmailName;
	private EditText mEmailPwd;
	private CheckBox mShowEmailPwdCheck;
	private TextView mPhoneTab;
	private TextView mEmailTab;
	private ViewGroup mPhoneView;
	private ViewGroup mEmailView;
	/**
	 * Selects which panel initTab shows; the two tab click listeners set it and then call initTab
	 * again.
	 */
	private boolean mIsPhoneTab = true;
	private Wyx mWyx = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout, colors, drawables and view ids in this class are all resolved by resource
		// name through CommonUtils.
		setContentView(CommonUtils.getLayout(this, "gamehall_account_register"));
		mInstance = this;

		mWyx = Wyx.getInstance(getApplicationContext());
		// Order matters: initTab styles and focuses views that initView assigns, so calling it
		// first would hit null fields.
		initView();
		initTab();
	}

	/**
	 * Gives the active tab the selected color and background and the other tab the normal ones,
	 * shows only the matching input panel and focuses its first field; calling it again with the
	 * same mIsPhoneTab just reapplies that state.
	 */
	private void initTab() {
		int selColor = CommonUtils.getColor(this, "gamehall_register_tab_sel");
		int norColor = CommonUtils.getColor(this, "gamehall_register_tab_nor");
		if (mIsPhoneTab) {
			mPhoneTab.setTextColor(selColor);
			mEmailTab.setTextColor(norColor);
			mPhoneTab.setBackgroundResource(CommonUtils.getDrawable(this,
					"gamehall_title_button_group_left_selected"));
			mEmailTab.setBackgroundResource(CommonUtils.getDrawable(this,
					"gamehall_title_button_group_right_normal"));
			mPhoneView.setVisibility(View.VISIBLE);
			mEmailView.setVisibility(View.GONE);
			mPhoneNumber.requestFocus();

		} else {
			mPhoneTab.setTextColor(norColor);
			mEmailTab.setTextColor(selColor);
			mPhoneTab.setBackgroundResource(CommonUtils.getDrawable(this,
					"gamehall_title_button_group_left_normal"));
			mEmailTab.setBackgroundResource(CommonUtils.getDrawable(this,
					"gamehall_title_button_group_right_selected"));
			mPhoneView.setVisibility(View.GONE);
			mEmailView.setVisibility(View.VISIBLE);
			mEmailName.requestFocus();
		}
	}

	/**
	 * Shared click handler for the region picker, back button and both register buttons; it
	 * dispatches by comparing the clicked view's id with ids resolved by name on each click.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == CommonUtils.getId(mInstance, "country_more")
					|| v.getId() == CommonUtils.getId(mInstance, "country_view")) {

				// The single-choice list preselects mCountryWhich; picking an entry closes the
				// dialog and updates both the prefix and region labels, while 取消 leaves them
				// unchanged.
				new AlertDialog.Builder(mInstance)
						.setTitle("请选择所在地")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(nameArr, mCountryWhich,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										mCountryWhich = which;
										mCountryNumber
												.setText(numberArr[mCountryWhich]);
										mCountryName
												.setText(nameArr[mCountryWhich]);
									}
								}).setNegativeButton("取消", null).show();

			} else if (v.getId() == CommonUtils.getId(mInstance, "title_btn")) {
				finish();
			} else if (v.getId() == CommonUtils.getId(mInstance,
					"phone_register_btn")) {
				// Validation runs before the network check; a false result returns here and no
				// request is sent.
				if (!WyxUtil.checkPhoneRegister(mInstance, mPhoneNumber,
						mPhonePwd)) {
					return;
				}
				tryPhoneRegister();
			} else if (v.getId() == CommonUtils.getId(mInstance,
					"email_register_btn")) {
				if (!WyxUtil.checkEmailRegister(mInstance, mEmailName,
						mEmailPwd)) {
					return;
				}
				emailRegister();
			}
		}
	};

	private void initView() {
		mTitleBtn = (Button) findViewById(CommonUtils.getId(mInstance,
				"title_btn"));
		mTitleBtn.setOnClickListener(listener);
		mTitleView = (TextView) findViewById(CommonUtils.getId(mInstance,
				"title_txt"));
		mTitleView.setText("快速注册");

		mPhoneRegistBtn = (Button) findViewById(CommonUtils.getId(mInstance,
				"phone_register_btn"));
		mPhoneRegistBtn.setOnClickListener(listener);
		mEmailRegistBtn = (Button) findViewById(CommonUtils.getId(mInstance,
				"email_register_btn"));
		mEmailRegistBtn.setOnClickListener(listener);

		// country select
		mCountryView = (ViewGroup) findViewById(CommonUtils.getId(mInstance,
				"country_view"));
		mCountryView.setOnClickListener(listener);
		mCountryNumber = (TextView) findViewById(CommonUtils.getId(mInstance,
				"country_number"));
		mCountryName = (TextView) findViewById(CommonUtils.getId(mInstance,
				"country_name"));

		mCountryMore = (ImageView) findViewById(CommonUtils.getId(mInstance,
				"country_more"));
		mCountryMore.setOnClickListener(listener);

		mShowPhonePwdCheck = (CheckBox) findViewById(CommonUtils.getId(
				mInstance, "show_phone_pwd_checbox"));

		// phone input
		mPhoneNumber = (EditText) findViewById(CommonUtils.getId(mInstance,
				"phone_number"));
		// getNumber may change the region labels, which is why mCountryNumber and mCountryName are
		// looked up above this call.
		String phoneNumber = getNumber();
		mPhoneNumber.setText(phoneNumber);
		mPhoneNumber.setOnClickListener(listener);

		mPhonePwd = (EditText) findViewById(CommonUtils.getId(mInstance,
				"phone_pwd"));
		mPhonePwd.setOnClickListener(listener);

		mPhoneClearImg = (ImageView) findViewById(CommonUtils.getId(mInstance,
				"phone_clear_img"));
		mPhoneClearImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPhoneNumber.setText("");
			}
		});

		// email input
		mShowEmailPwdCheck = (CheckBox) findViewById(CommonUtils.getId(
				mInstance, "show_email_pwd_checbox"));

		mEmailName = (EditText) findViewById(CommonUtils.getId(mInstance,
				"email_name"));
		mEmailName.setOnClickListener(listener);

		mEmailPwd = (EditText) findViewById(CommonUtils.getId(mInstance,
				"email_pwd"));
		mEmailPwd.setOnClickListener(listener);

		mPhoneView = (ViewGroup) findViewById(CommonUtils.getId(mInstance,
				"tab_phone_view"));
		mEmailView = (ViewGroup) findViewById(CommonUtils.getId(mInstance,
				"tab_email_view"));

		// Created once and reused by both register flows; it is not cancelable, so it closes only
		// through the request callbacks or onDestroy.
		mProgressDialog = new ProgressDialog(mInstance);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("注册中...");
		mProgressDialog.setCancelable(false);

		mPhoneTab = (TextView) findViewById(CommonUtils.getId(mInstance,
				"phone_tab"));
		mEmailTab = (TextView) findViewById(CommonUtils.getId(mInstance,
				"email_tab"));

		mPhoneTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsPhoneTab = true;
				initTab();
			}
		});
		mEmailTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsPhoneTab = false;
				initTab();
			}
		});

		mShowPhonePwdCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mPhonePwd.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						} else {
							mPhonePwd.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
					}
				});
		mShowEmailPwdCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mEmailPwd.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						} else {
							mEmailPwd.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
					}
				});
	}

	/**
	 * Pre-fills the phone field from the device number, stripping a known prefix and switching the
	 * region to match. For example, "+85212345678" matches "+852" at index 2, so the field gets
	 * "12345678" and the labels show +852 and 中国香港. A number with no known prefix is returned
	 * whole and the region is left as it was. An exception is logged and the value held so far is
	 * returned, which is "" if the lookup itself threw.
	 */
	private String getNumber() {
		String phoneNumber = "";
		try {
			phoneNumber = PhoneUtils.getMobileNumber(mInstance);
			// 获取手机号成功，则默认带入，去除国家前缀部分
			if (!StringUtils.isBlank(phoneNumber)) {
				// The first match wins; none of the four prefixes starts another, so the array
				// order does not change which one matches.
				for (int i = 0; i < numberArr.length; i++) {
					if (phoneNumber.startsWith(numberArr[i])) {
						phoneNumber = phoneNumber.substring(numberArr[i]
								.length());
						mCountryWhich = i;
						mCountryNumber.setText(numberArr[i]);
						mCountryName.setText(nameArr[i]);
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return phoneNumber;
	}

	/**
	 * With no network available only a toast is shown; no dialog opens and no request is sent.
	 */
	private void tryPhoneRegister() {
		if (!NetWorkHelper.isNetAvailable(mInstance)) {
			Toast.makeText(mInstance,
					CommonUtils.getString(mInstance, "gamehall_network_null"),
					Toast.LENGTH_SHORT).show();
		} else {

			mProgressDialog.setMessage("注册中...");
			mProgressDialog.show();

			// Captured as finals so the callback forwards exactly the values that were sent, even
			// if the fields are edited while the request runs.
			final String phoneNumber = mPhoneNumber.getText().toString();
			final String phonePwd = mPhonePwd.getText().toString();
			
			// The third argument is "1" in this phone flow and "0" in emailRegister; the reply is
			// handled only in this listener.
			mWyx.register(phoneNumber, phonePwd, "1", new WyxAsyncRunner.ResponseListener() {

				@Override
				public void onComplete(String response) {
					Log.i(TAG, "mWyx.register() completed");
					// Dismissed before any branch so the spinner closes on success and on every
					// error path.
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					if (!StringUtils.isBlank(response)) {
						JSONObject jsonObj = JSONUtils
								.parse2JSONObject(response);
						if (jsonObj != null) {
							String result = JSONUtils.getString(jsonObj,
									"result");
							// Only a "result" of "succ" counts as success. Any other value goes to
							// ErrorUtils.dealError along with the number, and an empty or
							// unparseable reply shows 未知错误.
							if ("succ".equals(result)) {
								
								// No login happens here; the verify screen receives the number,
								// prefix and password, and its outcome returns through
								// onActivityResult.
								Bundle extras = new Bundle();
								extras.putString("countryNumber",
										mCountryNumber.getText().toString());
								extras.putString("phoneNumber", phoneNumber);
								extras.putString("phonePwd", phonePwd);
								Intent intent = new Intent();
								intent.putExtras(extras);
								intent.setClass(mInstance,
										AccountRegisterVerifyActivity.class);
								startActivityForResult(intent, Wyx.REQUEST_CODE_AUTH);
							} else {
								ErrorUtils.dealError(mInstance, phoneNumber,
										jsonObj, false);
							}
						} else {
							ErrorUtils.makeToast(mInstance, "未知错误");
						}
					} else {
						ErrorUtils.makeToast(mInstance, "未知错误");
					}
				}

				@Override
				public void onFail(Exception e) {
					e.printStackTrace();
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					ErrorUtils.makeToast(mInstance, "未知错误");
				}
			});
		}
	}

	private void emailRegister() {
		if (!NetWorkHelper.isNetAvailable(mInstance)) {
			Toast.makeText(mInstance,
					CommonUtils.getString(mInstance, "gamehall_network_null"),
					Toast.LENGTH_SHORT).show();
		} else {

			mProgressDialog.setMessage("注册中...");
			mProgressDialog.show();

			final String emailName = mEmailName.getText().toString()
					.toLowerCase();
			final String emailPwd = mEmailPwd.getText().toString();
			
			mWyx.register(emailName, emailPwd, "0", new WyxAsyncRunner.ResponseListener() {

				@Override
				public void onComplete(String response) {
					Log.i(TAG, "mWyx.register() completed");
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					if (!StringUtils.isBlank(response)) {
						JSONObject jsonObj = JSONUtils
								.parse2JSONObject(response);
						if (jsonObj != null) {
							String result = JSONUtils.getString(jsonObj,
									"result");
							if ("succ".equals(result)) {

								// The reply's data object supplies userid and gsid, which become
								// the UserBean's userId and token; the bean is passed as a
								// Parcelable to AccountRegisterSuccActivity.
								try {
									JSONObject dataObj = jsonObj
											.getJSONObject("data");
									String userid = JSONUtils.getString(dataObj,
											"userid");
									String gsid = JSONUtils.getString(dataObj,
											"gsid");
									UserBean userBean = new UserBean();
									userBean.userName = LoginUtils
											.getUserName(emailName);
									userBean.userPW = emailPwd;
									userBean.userId = userid;
									userBean.token = gsid;

									Bundle extras = new Bundle();
									extras.putParcelable("userBean", userBean);
									Intent intent = new Intent();
									intent.putExtras(extras);
									intent.setClass(mInstance,
											AccountRegisterSuccActivity.class);
									startActivityForResult(intent, Wyx.REQUEST_CODE_AUTH);
								} catch (JSONException e) {
									e.printStackTrace();
									ErrorUtils
											.makeToast(mInstance, "未知错误", Toast.LENGTH_LONG);
								}
							} else {
								ErrorUtils.dealError(mInstance, emailName,
										jsonObj, false);
							}
						} else {
							ErrorUtils.makeToast(mInstance, "未知错误");
						}
					} else {
						ErrorUtils.makeToast(mInstance, "未知错误");
					}
				}

				@Override
				public void onFail(Exception e) {
					e.printStackTrace();
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					ErrorUtils.makeToast(mInstance, "未知错误");
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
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
					AccountRegisterActivity.this.setResult(Activity.RESULT_OK,
							intent);
					finish();
				} else {
					String userName = TokenUtil.getCurrentUserName(mInstance);
					UserBean userBean = TokenUtil.getUserBean(mInstance,
							userName);
					if (userBean != null) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("isLogin", true);
						intent.putExtras(bundle);
						AccountRegisterActivity.this.setResult(
								Activity.RESULT_OK, intent);
						finish();
					} else {
						Bundle bundle = new Bundle();
						bundle.putBoolean("isLogin", false);
						intent.putExtras(bundle);
						AccountRegisterActivity.this.setResult(
								Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
		}
	}

}
