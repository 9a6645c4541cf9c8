/*
 * Shows a login captcha and submits it. On create it reads the user, pcid and pass-through values
 * from the intent extras, then fetches a captcha image on a background thread and hands it to the
 * main thread through a Handler. Submitting calls mWyx.realLogin with the stored credentials, the
 * pcid and the typed code, and dealResponse decides the outcome. The outcome is either a saved
 * user, a fresh captcha, or an error. Every exit path calls setResult with RESULT_OK and puts the
 * outcome in the extras isLogin, verifyCancel and verifyError.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.ErrorUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.pay.sdk.util.LoginUtils;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.StreamUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AccountLoginVerifyActivity extends AccountBaseActivity {
    private static final String TAG = "WyxAccount";
    private Activity mInstance;
    private TextView mSecurityCodeChange;
    private ImageView mSecurityCodeView;
    private ProgressBar mProgressBar;
    private EditText mSecurityCodeEditText;
    private Button mSubmitBtn;
    private ProgressDialog mProgressDialog;
    /**
     * Captcha session id, sent both in the image URL and with realLogin, so the typed code is
     * checked against the image that was shown; it stays null when the intent has no extras.
     */
    private String mPcid;
    /**
     * Not read here beyond being copied unchanged into the verify-error result, together with
     * mSuffix.
     */
    private String mTryCounter;
    private String mSuffix;

    /**
     * Replaced by the parcelable from the extras when present; its userName and userPW are used
     * for login and copied into the saved user.
     */
    private UserBean mUserBean = null;
    /**
     * Written by the fetch thread and read by the handler on the main thread after the message
     * arrives.
     */
    private Bitmap mBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CommonUtils.getLayout(this, "gamehall_account_login_verify"));
        mInstance = this;
        mSubmitBtn = (Button) findViewById(CommonUtils.getId(this, "submit_btn"));
        // One listener serves the submit button, the captcha image and the change link, telling
        // them apart by view id.
        mSubmitBtn.setOnClickListener(listener);
        mSecurityCodeView = (ImageView) findViewById(CommonUtils.getId(this, "securitycode_image"));
        mProgressBar = (ProgressBar) findViewById(CommonUtils.getId(this, "loading_progress"));
        mSecurityCodeView.setOnClickListener(listener);
        mSecurityCodeChange = (TextView) findViewById(CommonUtils.getId(this,
                "securitycode_change_view"));
        // Underlines the layout's own text by wrapping it in an HTML u tag.
        mSecurityCodeChange.setText(Html.fromHtml("<u>"
                + mSecurityCodeChange.getText().toString() + "</u>"));
        mSecurityCodeChange.setOnClickListener(listener);
        mSecurityCodeEditText = (EditText) findViewById(CommonUtils.getId(this,
                "security_edittext"));
        mProgressDialog = new ProgressDialog(mInstance);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("提交中...");
        // Not cancelable, so the user cannot dismiss it while a request is running; only the
        // callbacks or onDestroy close it.
        mProgressDialog.setCancelable(false);
        // 初始化用户数据
        mUserBean = new UserBean();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("userBean")) {
                mUserBean = bundle.getParcelable("userBean");
            }
            mPcid = bundle.containsKey("pcid") ? bundle.getString("pcid") : "";
            mTryCounter = bundle.containsKey("tryCounter") ? bundle.getString("tryCounter") : "";
            mSuffix = bundle.containsKey("suffix") ? bundle.getString("suffix") : "";
        }
        // 创建验证码
        createSecurityCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a still-showing dialog so it does not outlive its activity window.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down returns RESULT_OK with verifyCancel true rather than RESULT_CANCELED,
        // so the caller still gets extras; returning true consumes the event so default back
        // handling does not also run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isLogin", false);
            bundle.putBoolean("verifyCancel", true);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Maps an auth result to this activity's own result: null data finishes without setting
        // one, a child verifyCancel is passed on, and otherwise isLogin reflects whether a stored
        // user exists.
        if (requestCode == Wyx.REQUEST_CODE_AUTH
                && resultCode == RESULT_OK) {
            if (data == null) {
                finish();
            } else {
                Intent intent = new Intent();
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.getBoolean("verifyCancel")) {
                    Bundle temp = new Bundle();
                    temp.putBoolean("verifyCancel", true);
                    temp.putBoolean("isLogin", false);
                    intent.putExtras(temp);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // A non-null stored bean for the current user name is taken as proof that
                    // login completed.
                    String userName = TokenUtil.getCurrentUserName(mInstance);
                    UserBean userBean = TokenUtil.getUserBean(mInstance, userName);
                    if (userBean != null) {
                        Bundle temp = new Bundle();
                        temp.putBoolean("isLogin", true);
                        intent.putExtras(temp);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Bundle temp = new Bundle();
                        temp.putBoolean("isLogin", false);
                        intent.putExtras(temp);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
    }

    private void createSecurityCode() {
        // Posting to the UI thread lets this method be called from any thread, including a
        // response callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
        // The download runs off the main thread; message -1 only signals completion, since the
        // handler ignores the message contents.
        new Thread() {
            public void run() {
                // One fetch at a time into the file and field, so the image fetched last, the
                // server's current code, is the one shown last.
                synchronized (AccountLoginVerifyActivity.class) {
                    mBitmap = getBitmap(mInstance, "SecurityCode");
                    handler.sendEmptyMessage(-1);
                }
            };
        }.start();
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View v) {
            // Ids are looked up by resource name on every click instead of using R constants.
            if (v.getId() == CommonUtils.getId(mInstance, "submit_btn")) {
                String securityCode = mSecurityCodeEditText.getText().toString();
                // An empty code is rejected before network availability is checked or any request
                // is sent.
                if (StringUtils.isBlank(securityCode)) {
                    Toast.makeText(mInstance, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!NetWorkHelper.isNetAvailable(mInstance)) {
                    Toast.makeText(mInstance,
                            CommonUtils.getString(mInstance, "gamehall_network_null"),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The dialog stays up until onComplete or onFail dismisses it.
                    mProgressDialog.show();
                    mWyx.realLogin(mUserBean.userName, mUserBean.userPW, mPcid, securityCode,
                            new WyxAsyncRunner.ResponseListener() {

                                @Override
                                public void onComplete(String response) {
                                    Log.i(TAG, "realLogin:" + response);
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                    // dealResponse handles every outcome, including finishing the
                                    // activity or loading a new captcha.
                                    dealResponse(response);
                                }

                                @Override
                                public void onFail(Exception e) {
                                    e.printStackTrace();
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                    // On transport failure the captcha is not refreshed, so the
                                    // user can retry against the same image.
                                    ErrorUtils.makeToast(mInstance, "未知错误",
                                            Toast.LENGTH_LONG);
                                }
                            });
                }
            } else if (v.getId() == CommonUtils.getId(mInstance, "securitycode_image")
                    || v.getId() == CommonUtils.getId(mInstance, "securitycode_change_view")) {
                // Tapping the image or the change link fetches a new captcha, which also clears
                // the typed code.
                createSecurityCode();
            }
        }

    };

    /**
     * A blank or unparseable response shows a toast and reloads the captcha, and the screen stays
     * open. Retcode 0 saves the user and returns isLogin true. Code 2070 shows the reason and
     * reloads the captcha. Any other code returns to the caller with verifyError set.
     */
    private void dealResponse(String response) {
        if (!StringUtils.isBlank(response)) {
            JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
            if (jsonObj != null) {
                String retcode = JSONUtils.getString(jsonObj, "retcode");
                // Comparing against the literal also covers a missing retcode, which then takes
                // the error branch.
                if ("0".equals(retcode)) {
                    String uid = JSONUtils.getString(jsonObj, "uid");
                    String gsid = JSONUtils.getString(jsonObj, "gsid");

                    // The saved user combines the server's uid, the gsid stored as token, and the
                    // name and password that were submitted.
                    UserBean userBean = new UserBean();
                    userBean.userId = uid;
                    userBean.token = gsid;
                    userBean.userName = mUserBean.userName;
                    userBean.userPW = mUserBean.userPW;
                    LoginUtils.createUser(mInstance, userBean);
                    
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLogin", true);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();

                } else {
                    String reason = JSONUtils.getString(jsonObj, "reason");
                    // For any nonzero code except 2070, the caller receives the code, the reason
                    // and the unchanged tryCounter and suffix.
                    if (!retcode.equals("2070")) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("tryCounter", mTryCounter);
                        bundle.putString("suffix", mSuffix);
                        bundle.putString("error_code", retcode);
                        bundle.putString("error_message", reason);
                        bundle.putBoolean("isLogin", false);
                        bundle.putBoolean("verifyError", true);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ErrorUtils.makeToast(mInstance, reason, Toast.LENGTH_LONG);
                        createSecurityCode();
                    }
                }
            } else {
                ErrorUtils.makeToast(mInstance, "未知错误", Toast.LENGTH_LONG);
                createSecurityCode();
            }
        } else {
            ErrorUtils.makeToast(mInstance, "未知错误", Toast.LENGTH_LONG);
            createSecurityCode();
        }
    }

    /**
     * Created with no looper argument during activity construction, so it binds to the main
     * thread's looper and may touch views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for both success and failure; the input is cleared in either branch so a code
            // typed for the old image is not submitted against the new one.
            mProgressBar.setVisibility(View.GONE);
            if (mBitmap != null) {
                mSecurityCodeView.setImageBitmap(mBitmap);
                mSecurityCodeEditText.setText("");
            } else {
                // 设置默认图片
                mSecurityCodeView.setImageResource(CommonUtils.getDrawable(mInstance,
                        "gamehall_security_default"));
                // A null mBitmap means download or decode failed, so the bundled default drawable
                // is shown.
                mSecurityCodeEditText.setText("");
            }
        }

    };

    /**
     * Downloads to a cache file named by id, overwriting the previous captcha, then decodes from
     * that file. Connect and read each time out after 6000 ms, and any exception yields null.
     */
    private Bitmap getBitmap(Context context, String id) {
        String folderPath = FileUtils.getFolderPath(context, AppConfig.CACHE_PATH_IMAGE);
        File file = new File(folderPath, id);
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection conn = null;
        // The pcid in the query ties the served image to this login session.
        String urlStr = "http://login.sina.com.cn/captcha/image?entry=vgame_client&pcid="
                + mPcid;
        Bitmap bitmap = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setInstanceFollowRedirects(true);
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            StreamUtils.copy(in, out);
            // decodeFile returns null on failure, so a bad image still reaches the handler as the
            // default-image case.
            bitmap = decodeFile(file);
            return bitmap;
        } catch (Exception ex) {
            Log.e("ImageLoader", "getBitmap error." + ex.getStackTrace());
            ex.printStackTrace();
            return null;
        } finally {
            // Closed in finally so they are released whether or not copying or decoding threw.
            StreamUtils.close(out);
            StreamUtils.close(in);
            conn.disconnect();
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes pixels
     * downsampled by a power of two, keeping both sides at least 100 where the source allows.
     */
    private Bitmap decodeFile(File f) {
        int requiredSize = 100;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                // Halving stops before either side would drop below 100. For 500x300: 250x150
                // passes, giving scale 2; the next halving gives 125x75, and 75 is below 100, so
                // it stops. A 100x40 image keeps scale 1.
                if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // inSampleSize 2 decodes one pixel in each 2x2 block, so 500x300 becomes 250x150.
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught; the caller treats null as "show the default
        // image".
        return null;
    }

}
