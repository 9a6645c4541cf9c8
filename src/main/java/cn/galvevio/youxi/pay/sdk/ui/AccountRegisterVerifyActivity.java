/*
 * Runs the second step of phone registration, taking the country code, phone number and password
 * from the intent extras. It shows a 30-second countdown before a resend button appears, and sends
 * the typed code to mWyx.checkCaptcha. A ContentObserver on the SMS provider finds the newest
 * inbox message with a fixed marker and posts its first six characters to mHandler, which fills
 * the code field. The same handler restarts the countdown after a successful resend through
 * mWyx.register. A successful check opens AccountRegisterSuccActivity, and its RESULT_OK is turned
 * into this screen's own result saying whether a login took place.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.ErrorUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRegisterVerifyActivity extends Activity {
	private static final String TAG = "WyxAccount";

	private Activity mInstance;

	private Button mTitleBtn;
	private TextView mTitleView;
	private ViewGroup mTimerView;
	private TextView mTimerTxt;
	private Button mSubmitBtn;
	private Button mRegetBtn;
	private EditText mSecurityCodeEditText;

	private ProgressDialog mProgressDialog;
	/**
	 * Seconds left in the countdown; setTimer resets it to 30 and each tick lowers it by one on
	 * the main thread.
	 */
	private int mCurrentTimer = 30;
	/**
	 * Only the Timer made by the latest setTimer call is held here, so only that one is cancelled
	 * at zero or in onDestroy.
	 */
	private Timer mTimer = null;

	/**
	 * Filled from the intent extras in onCreate and empty when an extra is absent; countryNumber
	 * only reaches the log, while phoneNumber and phonePwd go to the server and into the UserBean.
	 */
	private String countryNumber = "";
	private String phoneNumber = "";
	private String phonePwd = "";

	private Wyx mWyx = null;
	private SMSContentObserver smsContentObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_account_register_verify"));

		mInstance = this;
		initView();

		mWyx = Wyx.getInstance(getApplicationContext());
		// The observer is built with mHandler, so onChange is delivered on that handler's thread
		// and its results are posted back to the same handler.
		smsContentObserver = new SMSContentObserver(AccountRegisterVerifyActivity.this, mHandler);

		Uri smsUri = Uri.parse("content://sms");
		// notifyForDescendants is true, so inserts under sub-URIs such as the inbox also trigger
		// onChange.
		getContentResolver().registerContentObserver(smsUri, true, smsContentObserver);

		// 获取账户信息
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			countryNumber = extras.containsKey("countryNumber") ? extras.getString("countryNumber") : "";
			phoneNumber = extras.containsKey("phoneNumber") ? extras.getString("phoneNumber") : "";
			phonePwd = extras.containsKey("phonePwd") ? extras.getString("phonePwd") : "";
		}

		// The first countdown starts at once, keeping the resend button hidden for the first 30
		// seconds on this screen.
		setTimer();
	}

	/**
	 * A message with what 1 restarts the countdown; any other what (the observer sends -1) carries
	 * a code string in obj, and a blank code is ignored so text the user typed is not wiped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 1) {
				setTimer();
			} else {
				String code = (String) msg.obj;
				if (!StringUtils.isBlank(code)) {
					mSecurityCodeEditText.setText(code);
					// Moves the cursor to the end of the filled code so further typing appends.
					mSecurityCodeEditText.setSelection(mSecurityCodeEditText.getText().length());
				}
			}
		}
	};

	private void initView() {
		mTitleBtn = (Button) findViewById(CommonUtils.getId(AccountRegisterVerifyActivity.this, "title_btn"));
		mTitleBtn.setOnClickListener(listener);

		mTitleView = (TextView) findViewById(CommonUtils.getId(AccountRegisterVerifyActivity.this, "title_txt"));
		mTitleView.setText("快速注册");

		mTimerView = (ViewGroup) findViewById(CommonUtils.getId(AccountRegisterVerifyActivity.this, "timer_view"));
		mTimerTxt = (TextView) findViewById(CommonUtils.getId(AccountRegisterVerifyActivity.this, "timer_txt"));

		mSubmitBtn = (Button) findViewById(CommonUtils.getId(AccountRegisterVerifyActivity.this, "submit_btn"));
		mSubmitBtn.setOnClickListener(listener);

		mRegetBtn = (Button) findViewById(CommonUtils.getId(AccountRegisterVerifyActivity.this, "reget_btn"));
		mRegetBtn.setOnClickListener(listener);

		mSecurityCodeEditText = (EditText) findViewById(CommonUtils.getId(AccountRegisterVerifyActivity.this,
				"securutycode_edittext"));

		// One dialog serves both the verify and the resend request; each caller sets its own
		// message before show, and setCancelable(false) keeps the back key from closing it while a
		// request runs.
		mProgressDialog = new ProgressDialog(mInstance);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("注册中...");
		mProgressDialog.setCancelable(false);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// View ids are looked up by name at runtime, so they are compared in an if chain
			// instead of a switch.
			if (v.getId() == CommonUtils.getId(mInstance, "title_btn")) {
				finish();
			} else if (v.getId() == CommonUtils.getId(mInstance, "submit_btn")) {
				final String securityCode = mSecurityCodeEditText.getText().toString();
				// A blank code is rejected locally and no request is sent.
				if (StringUtils.isBlank(securityCode)) {
					Toast.makeText(mInstance, "验证码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				mProgressDialog.setMessage("正在提交信息...");
				mProgressDialog.show();

				mWyx.checkCaptcha(phoneNumber, securityCode, new WyxAsyncRunner.ResponseListener() {
					@Override
					public void onComplete(String response) {
						Log.i(TAG, "mWyx.checkCaptcha():countryNumber:" + countryNumber + "，phoneNumber:"
								+ phoneNumber + "，securutyCode:" + securityCode + "，response:" + response);

						// Both callbacks dismiss only when the dialog is showing, so a dialog
						// already closed is not dismissed again.
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}

						if (!StringUtils.isBlank(response)) {
							JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
							if (jsonObj != null) {
								String result = JSONUtils.getString(jsonObj, "result");
								// Only the result "succ" counts as success; any other result hands
								// the whole object to ErrorUtils.dealError.
								if ("succ".equals(result)) {
									try {
										// getJSONObject throws JSONException when "data" is
										// missing, which falls to the catch and shows the generic
										// error toast.
										JSONObject dataObj = jsonObj.getJSONObject("data");
										String userid = JSONUtils.getString(dataObj, "userid");
										String gsid = JSONUtils.getString(dataObj, "gsid");

										UserBean userBean = new UserBean();
										userBean.userName = phoneNumber;
										userBean.userPW = phonePwd;
										userBean.userId = userid;
										userBean.token = gsid;

										Bundle extras = new Bundle();
										extras.putParcelable("userBean", userBean);

										Intent intent = new Intent();
										intent.putExtras(extras);
										intent.setClass(mInstance, AccountRegisterSuccActivity.class);
										// Started for a result with REQUEST_CODE_AUTH so
										// onActivityResult can pass the outcome on to this
										// screen's caller.
										startActivityForResult(intent, Wyx.REQUEST_CODE_AUTH);
									} catch (JSONException e) {
										e.printStackTrace();
										ErrorUtils.makeToast(mInstance, "未知错误");
									}
								} else {
									ErrorUtils.dealError(mInstance, phoneNumber, jsonObj, false);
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
			} else if (v.getId() == CommonUtils.getId(mInstance, "reget_btn")) {
				// Resending calls register again with the same number and password.
				try2Register();
			}
		}
	};

	/**
	 * Resets the count to 30, shows the timer and hides the resend button, then ticks every 1000
	 * ms with no first delay. The tick at 0 s shows 29 and the tick at about 29 s shows 0, at
	 * which point the timer is cancelled and the resend button appears.
	 */
	private void setTimer() {
		mCurrentTimer = 30;
		mTimerView.setVisibility(View.VISIBLE);
		mRegetBtn.setVisibility(View.GONE);

		mTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so view changes and the counter update
				// are posted to the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mCurrentTimer--;
						mTimerTxt.setText(String.valueOf(mCurrentTimer));
						if (mCurrentTimer <= 0) {
							mTimer.cancel();
							mTimerView.setVisibility(View.GONE);
							mRegetBtn.setVisibility(View.VISIBLE);
						} else {
							mTimerView.setVisibility(View.VISIBLE);
							mRegetBtn.setVisibility(View.GONE);
						}
					}
				});
			}
		};
		mTimer.schedule(task, 0, 1000);
	}

	private void try2Register() {
		// When offline the method only shows a toast, before any dialog is shown.
		if (!NetWorkHelper.isNetAvailable(mInstance)) {
			Toast.makeText(mInstance, CommonUtils.getString(this, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
			return;
		}

		mProgressDialog.setMessage("获取中...");
		mProgressDialog.show();

		mWyx.register(phoneNumber, phonePwd, "1", new WyxAsyncRunner.ResponseListener() {
			@Override
			public void onComplete(String response) {
				Log.i(TAG, "mWyx.register():phoneNumber:" + phoneNumber + ",response:" + response);

				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// A blank response dismisses the dialog but shows no message.
				if (!StringUtils.isBlank(response)) {
					JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
					if (jsonObj != null) {
						String result = JSONUtils.getString(jsonObj, "result");
						if ("succ".equals(result)) {
							// Success posts what 1 so the handler restarts the countdown and hides
							// the resend button again.
							mHandler.sendEmptyMessage(1);
						} else {
							ErrorUtils.dealError(mInstance, phoneNumber, jsonObj, false);
						}
					} else {
						ErrorUtils.makeToast(mInstance, "未知错误");
					}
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

	/**
	 * Watches the SMS provider and, on each change, scans the inbox for a registration message and
	 * posts the extracted code to the handler it was built with.
	 */
	public class SMSContentObserver extends ContentObserver {
		private Context mContext;
		private Handler mHandler;

		public SMSContentObserver(Context context, Handler handler) {
			super(handler);
			mContext = context;
			mHandler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			Uri inboxUri = Uri.parse("content://sms/inbox");
			// Sorted by date descending, so the loop meets the newest message first and stops at
			// the newest one with the marker.
			Cursor c = mContext.getContentResolver().query(inboxUri, null, null, null, "date desc");
			if ((c != null) && (c.getCount() > 0)) {
				String body = "";
				// If no message matches, body ends blank, so the handler leaves the field as it is.
				while (c.moveToNext()) {
					body = c.getString(c.getColumnIndex("body"));
					if (body.contains("新浪通行证")) {
						break;
					}
					body = "";
				}

				c.close();
				// what -1 sends the code to the handler's else branch, which fills the field.
				mHandler.obtainMessage(-1, getSecurityCode(body)).sendToTarget();
			} else if (c != null) {
				c.close();
			}
		}
	};

	/**
	 * Returns the first six characters of the body, so the code must open the message, e.g.
	 * "482913 ..." gives "482913". A blank body, or one shorter than six characters (substring
	 * throws and the exception is caught), gives an empty string.
	 */
	private String getSecurityCode(String smsBody) {
		String code = "";
		if (!StringUtils.isBlank(smsBody)) {
			try {
				code = smsBody.substring(0, 6);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return code;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed here so it does not outlive this activity's window.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (smsContentObserver != null) {
			getContentResolver().unregisterContentObserver(smsContentObserver);
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only REQUEST_CODE_AUTH with RESULT_OK is handled; any other result leaves this screen
		// open.
		if (requestCode == Wyx.REQUEST_CODE_AUTH && resultCode == RESULT_OK) {
			if (data == null) {
				// Without data the screen finishes without setting a result.
				finish();
			} else {
				Intent intent = new Intent();

				Bundle extras = data.getExtras();
				// A cancel from the success screen is passed on as verifyCancel true with isLogin
				// false.
				if (extras != null && extras.getBoolean("verifyCancel")) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("verifyCancel", true);
					bundle.putBoolean("isLogin", false);
					intent.putExtras(bundle);

					setResult(RESULT_OK, intent);
					finish();
				} else {
					// Otherwise isLogin is true only when TokenUtil holds a stored UserBean for
					// the current user name; both cases return RESULT_OK.
					String userName = TokenUtil.getCurrentUserName(mInstance);
					UserBean userBean = TokenUtil.getUserBean(mInstance, userName);
					if (userBean != null) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("isLogin", true);
						intent.putExtras(bundle);

						setResult(RESULT_OK, intent);
						finish();
					} else {
						Bundle bundle = new Bundle();
						bundle.putBoolean("isLogin", false);
						intent.putExtras(bundle);

						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		}
	}
}
