/*
 * Shows a waiting screen while it signs a user in, then hands the outcome back to its caller as a
 * RESULT_OK intent whose "isLogin" extra tells whether sign-in succeeded. With no token it runs a
 * password login through mWyx: first preLogin, then either the verify screen or realLogin. A name
 * that is neither email nor phone number first gets GAME_EMAIL_SUFFIX appended and, if that first
 * try fails, is retried once without it. With a token it calls checkToken and routes the reply
 * through a Handler to dealResponse. Replies from the verify and account-manage screens return
 * through onActivityResult under one request code.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.util.ErrorUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.pay.sdk.util.LoginUtils;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录中
 * @file AccountLoginingActivity.java
 */
public class AccountLoginingActivity extends AccountBaseActivity {
	private final static String TAG = "WyxAccount";
	/**
	 * Request code shared by every startActivityForResult here, so onActivityResult treats replies
	 * from the verify screen and the account-manage screen the same way.
	 */
	private static final int LOGIN_ACTIVITY_CODE = 32988;
	/**
	 * Appended to plain user names on the first try; a first try that fails with it is retried
	 * once with the bare name.
	 */
	private static final String GAME_EMAIL_SUFFIX = "@game.weibo.com";
	private Activity mInstance;
	private TextView mUserText;// 显示用户名

    /**
     * Copied into every UserBean built here, on success, on retry and for the verify screen.
     */
    private String mPW;// 用户密码
    private String mUser;// 用户名
    /**
     * Overwritten by every preLogin reply and forwarded to the verify screen, so that screen
     * always gets the pcid from the most recent preLogin.
     */
    private String mPcid;
    /**
     * Name of the launching screen; on a failed token check dealResponse opens
     * AccountManageActivity only when this is some other value.
     */
    private String mSourceActivity;
    private String mToken;
    /**
     * User id sent with mToken to checkToken.
     */
    private String mUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(CommonUtils.getLayout(this, "gamehall_account_logining"));

		mInstance = this;
		mUserText = (TextView)findViewById(CommonUtils.getId(this, "user_text"));

		// Each missing extra becomes an empty string, so later equals and isEmpty calls get a
		// value; with no extras at all, no greeting is set and dealLogin still runs.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    mSourceActivity = extras.containsKey("sourceActivity") ? extras.getString("sourceActivity") : "";
		    mUser = extras.containsKey("user") ? extras.getString("user") : "";
		    mPW = extras.containsKey("pw") ? extras.getString("pw") : "";
		    mToken = extras.containsKey("token") ? extras.getString("token") : "";
		    // A password equal to the fixed run of asterisks together with a token marks a
		    // remembered account, whose uid is read from the UserBean saved under mUser; otherwise
		    // the uid comes from mWyx.
		    if(mPW.equals("****************") && !TextUtils.isEmpty(mToken)){
		        UserBean userBean = TokenUtil.getUserBean(mInstance, mUser);
		        mUid = userBean.userId;
		    }else{
		        mUid = mWyx.getUserId();
		    }
			setUserInfo();
		}
		dealLogin();

	}

	/**
	 * <p>description：设置用户名信息</p>
	 * void
	 */
	private void setUserInfo(){
        if (!LoginUtils.isEmailOrPhoneNumber(mUser) && TextUtils.isEmpty(mToken)) {
            String text = "欢迎您！";
            mUserText.setText(text);
        } else {
            int color = CommonUtils.getColor(mInstance, "gamehall_account_loading_username");
            String mess = "，欢迎您！";
            String text = mUser + mess;
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.setSpan(new ForegroundColorSpan(color), 0, text.length() - mess.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            mUserText.setText(style);
        }
	}

	/**
	 * Carries the checkToken reply as msg.obj, so dealResponse runs on the thread whose looper the
	 * Handler was built with, the one that created this activity.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String responseString = (String) msg.obj;
            dealResponse(responseString);
		}
	};

	/**
	 * <p>description：使用给定后缀登录，带@game.weibo.com后缀失败时再不带后缀重试</p>
	 * @param user
	 * @param suffix
	 * @param tryCounter
	 * void
	 */
    private void login(final String user, final String suffix, final int tryCounter){
        // preLogin is sent with the suffixed name. Retcode "0" with showpin "1" opens the verify
        // screen with the bean, pcid, suffix and try count. Retcode "0" without it calls realLogin
        // with two empty strings. Any other retcode, a blank or unparsable reply, or a failure
        // goes to dealUnknownError.
        Log.i(TAG, "user:" + user + ",suffix:" + suffix + ",tryCounter" + tryCounter);
        // Only the server sees the joined name; user stays bare so a retry can drop the suffix.
        final String dealUser = user + suffix;

        mWyx.preLogin(dealUser, new WyxAsyncRunner.ResponseListener() {
            @Override
            public void onComplete(String response) {
                Log.i(TAG, "preLogin:" + response);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
                    if (jsonObj != null) {
                        String retcode = JSONUtils.getString(jsonObj, "retcode");
                        // Read before retcode is checked, so even a failing reply replaces mPcid.
                        mPcid = JSONUtils.getString(jsonObj, "pcid");
                        String showpin = JSONUtils.getString(jsonObj, "showpin");
                        UserBean userBean = new UserBean();
                        userBean.userName = dealUser;
                        userBean.userPW = mPW;
                        if ("0".equals(retcode)) {
                            if ("1".equals(showpin)) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("userBean", userBean);
                                bundle.putString("pcid", mPcid);
                                bundle.putString("suffix", suffix);
                                // Sent as a string; onActivityResult compares it with "1" when the
                                // verify screen reports verifyError.
                                bundle.putString("tryCounter", String.valueOf(tryCounter));
                                Intent intent = new Intent();
                                intent.setClass(mInstance, AccountLoginVerifyActivity.class);
                                intent.putExtras(bundle);
                                mInstance.startActivityForResult(intent, LOGIN_ACTIVITY_CODE);
                            } else {
                                WyxAsyncRunner.ResponseListener listener = new WyxAsyncRunner.ResponseListener() {
                                    @Override
                                    public void onComplete(String response) {
                                        // 返回内容含登录凭证，不写入日志
                                        Log.i(TAG, "realLogin: response received");
                                        // Bare user and suffix are passed apart so
                                        // dealRealLoginResponse can decide on the bare retry.
                                        dealRealLoginResponse(user, response, suffix, tryCounter);
                                    }
                                    @Override
                                    public void onFail(Exception e) {
                                        e.printStackTrace();
                                        ErrorUtils.dealUnknownError(mInstance);
                                    }
                                };
                                mWyx.realLogin(dealUser, mPW, "", "", listener);
                            }
                        } else {
                            ErrorUtils.dealUnknownError(mInstance);
                        }
                    } else {
                        ErrorUtils.dealUnknownError(mInstance);
                    }
                } else {
                    ErrorUtils.dealUnknownError(mInstance);
                }
            }
            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
                ErrorUtils.dealUnknownError(mInstance);
            }
        });
    }

	/**
	 * <p>description：验证登录</p>
	 * void
	 */
	private void dealLogin(){
	    Log.i(TAG, "dealLogin:user=" + mUser + ",token=" + (TextUtils.isEmpty(mToken) ? "" : "***"));
        // Without a token, emails and phone numbers log in as typed, while other names start with
        // GAME_EMAIL_SUFFIX as try 1.
        if (TextUtils.isEmpty(mToken)) {
            if (LoginUtils.isEmailOrPhoneNumber(mUser)) {
                login(mUser, "", 1);
            } else {
                login(mUser, GAME_EMAIL_SUFFIX, 1);
            }
        } else {
            WyxAsyncRunner.ResponseListener listener = new WyxAsyncRunner.ResponseListener() {
                @Override
                public void onComplete(String response) {
                    // 返回内容含登录凭证，不写入日志
                    Log.i(TAG, "checkToken: response received");
                    // The reply is not handled here but posted to the Handler, so the toast,
                    // setResult and finish in dealResponse run on the Handler's thread.
                    Message msg = new Message();
                    msg.obj = response;
                    handler.sendMessage(msg);
                }

                @Override
                public void onFail(Exception e) {
                    e.printStackTrace();
                    ErrorUtils.dealUnknownError(mInstance);
                }

            };
            mWyx.checkToken(mUid, mToken, listener);
        }
	}

	/**
	 * <p>description：处理RealLogin返回的数据</p>
	 * @param response
	 * void
	 */
	private void dealRealLoginResponse(final String user, String response, String suffix, int tryCounter){
        // Retcode "0" saves uid and gsid as the user's token and finishes with isLogin true.
        // "4049" opens the verify screen with the same extras preLogin sends. A failing suffixed
        // first try reruns login bare as try 2. Any other failure toasts the server's reason and
        // finishes with isLogin false plus that code and reason.
        if(!StringUtils.isBlank(response)){
            JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
            if (jsonObj != null) {
                String retcode = JSONUtils.getString(jsonObj, "retcode");
                if("0".equals(retcode)){
                    String uid = JSONUtils.getString(jsonObj, "uid");
                    String gsid = JSONUtils.getString(jsonObj, "gsid");
                    UserBean userBean = new UserBean();
                    userBean.userId = uid;
                    userBean.token = gsid;
                    // The saved name includes the suffix, so the stored account matches the name
                    // that actually signed in.
                    userBean.userName = user + suffix;
                    userBean.userPW = mPW;
                    LoginUtils.createUser(mInstance, userBean);

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLogin", true);
                    intent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }else if("4049".equals(retcode)){
                    UserBean userBean = new UserBean();
                    userBean.userName = user + suffix;
                    userBean.userPW = mPW;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("userBean", userBean);
                    bundle.putString("pcid", mPcid);
                    bundle.putString("tryCounter", String.valueOf(tryCounter));
                    bundle.putString("suffix", suffix);
                    Intent intent = new Intent();
                    intent.setClass(mInstance, AccountLoginVerifyActivity.class);
                    intent.putExtras(bundle);
                    mInstance.startActivityForResult(intent, LOGIN_ACTIVITY_CODE);
                } else if (tryCounter == 1 && suffix.equals(GAME_EMAIL_SUFFIX)) {
                    login(user, "", 2);
                } else {
                    String reason = JSONUtils.getString(jsonObj, "reason");
                    ErrorUtils.makeToast(mInstance, reason, Toast.LENGTH_LONG);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLogin", false);
                    bundle.putString("error_code", retcode);
                    bundle.putString("error_message", reason);
                    intent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }else{
                ErrorUtils.dealUnknownError(mInstance);
            }
        }else{
            ErrorUtils.dealUnknownError(mInstance);
        }
	}
	/**
	 * <p>description：处理服务器返回的信息</p>
	 * @param response
	 * void
	 */
	private void dealResponse(String response){
		// Handles the checkToken reply. Result "succ" stores data.uid and data.token under mUser
		// and finishes with isLogin true; a missing data object there raises JSONException and
		// goes to dealUnknownError.
		if(!StringUtils.isBlank(response)){
			JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
			if (jsonObj != null) {
				String result = JSONUtils.getString(jsonObj, "result");
				if("succ".equals(result)){//成功
					try {
						JSONObject dataObject = jsonObj.getJSONObject("data");
						String uid = JSONUtils.getString(dataObject, "uid");
						String token = JSONUtils.getString(dataObject, "token");
						UserBean userBean = new UserBean();
						userBean.userId = uid;
						userBean.token = token;
						userBean.userName = mUser;
						userBean.userPW = mPW;
						LoginUtils.createUser(mInstance, userBean);
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean("isLogin", true);
						intent.putExtras(bundle);
						setResult(Activity.RESULT_OK, intent);
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
						ErrorUtils.dealUnknownError(mInstance);
					}
				}else{//失败
					// Defaults hold when data lacks code or message; a missing data object yields
					// "-1" and "未知错误", and a blank message is also replaced with "未知错误".
					String errorCode = "-1";
					String errorMess = "";
					if(jsonObj != null){
						try {
							JSONObject dataObj = jsonObj.getJSONObject("data");
							errorCode = dataObj != null ? JSONUtils.getString(dataObj, "code") : "";
							errorMess = dataObj != null ? JSONUtils.getString(dataObj, "message") : "";
						} catch (JSONException e) {
							e.printStackTrace();
							errorCode = "-1";
							errorMess = "未知错误";
						}
					}
					if(StringUtils.isBlank(errorMess)){
						errorMess = "未知错误";
					}
					ErrorUtils.makeToast(mInstance, errorMess, Toast.LENGTH_LONG);
                    // The failed token session is signed out before the failure is reported.
                    mWyx.logout();
					// Unless launched from the account manager, that screen is opened with the
					// user and the fixed code "5_020"; this activity still sets its own failure
					// result and finishes right after.
					if(!mSourceActivity.equals("AccountManageActivity")){
						Bundle extras = new Bundle();
						extras.putString("user", mUser);
						extras.putString("error_code", "5_020");
						Intent intent = new Intent();
						intent.putExtras(extras);
						intent.setClass(mInstance, AccountManageActivity.class);
						this.startActivityForResult(intent, LOGIN_ACTIVITY_CODE);
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("isLogin", false);
					bundle.putString("error_code", errorCode);
					bundle.putString("error_message", errorMess);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}else{
				ErrorUtils.dealUnknownError(mInstance);
			}
		}else{
			ErrorUtils.dealUnknownError(mInstance);
		}
	}

    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on ACTION_DOWN, so it cannot dismiss this screen while a request runs;
        // ACTION_UP and other keys pass through.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK under LOGIN_ACTIVITY_CODE is handled; any other result leaves this screen
        // open.
        if (requestCode == LOGIN_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                // A null data intent ends the screen without setting a result here.
                finish();
            } else {
                Intent intent = new Intent();
                Bundle bundle = null;
                Bundle extras = data.getExtras();
                // Mirrors the retry in dealRealLoginResponse: a failing suffixed try 1 reruns
                // login with mUser bare as try 2, while any other verify error toasts the message
                // and finishes with isLogin false.
                if (extras != null && extras.getBoolean("verifyError")) {
                    String tryCounter = extras.getString("tryCounter");
                    String suffix = extras.getString("suffix");
                    if ("1".equals(tryCounter) && suffix.equals(GAME_EMAIL_SUFFIX)) {
                        login(mUser, "", 2);
                    } else {
                        String error_message = extras.getString("error_message");
                        ErrorUtils.makeToast(mInstance, error_message, Toast.LENGTH_LONG);
                        bundle = new Bundle();
                        bundle.putBoolean("isLogin", false);
                        intent.putExtras(bundle);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                } else if (extras != null && extras.getBoolean("verifyCancel")) {
                    bundle = new Bundle();
                    bundle.putBoolean("verifyCancel", true);
                    bundle.putBoolean("isLogin", false);
                    intent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // Any other reply counts as success only if TokenUtil holds a UserBean for the
                    // current user name; either way the screen finishes with RESULT_OK and the
                    // matching isLogin.
                    String defaultUserName = TokenUtil.getCurrentUserName(mInstance);
                    UserBean userBean = TokenUtil.getUserBean(mInstance, defaultUserName);
                    if (userBean != null) {
                        bundle = new Bundle();
                        bundle.putBoolean("isLogin", true);
                        intent.putExtras(bundle);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }else{
                        bundle = new Bundle();
                        bundle.putBoolean("isLogin", false);
                        intent.putExtras(bundle);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
    }
}
