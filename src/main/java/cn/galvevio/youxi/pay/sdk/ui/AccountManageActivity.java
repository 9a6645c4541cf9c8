/*
 * A login screen that lets a user pick a saved account and either type a password or reuse a
 * stored token; the actual sign-in is handed to AccountLoginingActivity. onCreate only sets the
 * layout. The first window focus runs initView, which wires the listeners, builds the account
 * popup through initPopupWindow and then fills the fields with setData. Picking or deleting an
 * account in the popup reaches the handler, which indexes the shared mAccounts array and puts a
 * 16-asterisk marker in the password field when that account has a stored token. On login, that
 * marker makes the click send the stored token instead of a password, and onActivityResult passes
 * the outcome on as this activity's own result.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.pay.sdk.util.UserUtils;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.WyxUtil;

public class AccountManageActivity extends AccountBaseActivity
{
    /**
     * Refers to this activity and serves as the Context inside listeners, the handler and utility
     * calls, where plain this would mean the anonymous class.
     */
    private Activity mInstance;
    private ViewGroup mAccountView;
    private AutoCompleteTextView mAccountEditText;
    private EditText mPwdEditText;
    private ImageView mAccountMoreImage, mAccountClearImage, mPwdClearImage;
    private Button mAccountLoginBtn;
    private TextView mAccountCreate, mAccountReset;
    private ListView mAccountListView;

    /**
     * Built by initPopupWindow and shown under the account row; it stays null until initView has
     * run.
     */
    private PopupWindow mPopupWindow;
    private AccountAdapter mAccountAdapter = null;
    /**
     * Saved account names. Handler messages carry positions into this array, so it must be the
     * same array the current AccountAdapter was built with, which is why a delete rebuilds both
     * together.
     */
    private String[] mAccounts = null;
    
    private boolean mViewsInitialized = false;  
    private String mUser = "";
    private String mPW = "";
    /**
     * Token of the account last picked from the popup, or looked up at login when the password
     * field holds the marker; empty means no stored token.
     */
    private String mToken = "";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(CommonUtils.getLayout(this, "gamehall_account_manage"));
        mInstance = this;
        // This list is loaded again in initPopupWindow, and that later load is the one the popup
        // uses.
        mAccounts = UserUtils.getUserArray(mInstance);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Views are set up once, after layout, so the account row has a measured width for the popup
        if(!mViewsInitialized)  
        {  
           initView();
           mViewsInitialized = true;  
        }  
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setData(intent);
    }
    
    /**
     * Reads the user, pw and error_code extras, with a missing key giving an empty string, and
     * writes them straight into both edit texts, which must already exist.
     */
    private void setData(Intent intent)
    {
        Bundle data = intent.getExtras();
        String error_code = "";
        if(data != null)
        {
            mUser = data.containsKey("user") ? data.getString("user"):"";
            mPW = data.containsKey("pw") ? data.getString("pw") : "";
            error_code = data.containsKey("error_code") ? data.getString("error_code") : "";
            // Setting the account text fires mAccountWatcher, which blanks the password, so the
            // password has to be set after the account and never before it.
            mAccountEditText.setText(mUser);
            mPwdEditText.setText(mPW);
        }
        
        // For error code 5_020 the incoming user stays and only the password is cleared. For any
        // other code, or no extras at all, the incoming user and password are overwritten by the
        // current saved user, or both are cleared if there is none or it has no saved token.
        if(error_code.equals("5_020"))
        {
            mPwdEditText.setText("");
            mPwdEditText.requestFocus();
        }
        else
        {
            String current = TokenUtil.getCurrentUserName(mInstance);
            if(TokenUtil.getUserBean(mInstance, current) == null)
            {
                mAccountEditText.setText("");
                mPwdEditText.setText("");
                mAccountEditText.requestFocus();
            }
            else
            {
                mAccountEditText.setText(current);
                // The 16 asterisks are a marker rather than a password: the login click compares
                // against this exact string to decide whether to send the saved token.
                mPwdEditText.setText("****************");
                mPwdEditText.requestFocus();
                // Puts the cursor after the marker, so a keystroke appends to it instead of
                // inserting at the start.
                mPwdEditText.setSelection(mPwdEditText.getText().length());
            }
        }
    }

    /**
     * Created as a field on the UI thread, so it runs on the main looper. It is passed to each
     * AccountAdapter; messages with what 1 carry selIndex and messages with what 2 carry delIndex,
     * both positions in mAccounts.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            Bundle data = msg.getData();
            switch (msg.what)
            {
                case 1:
                    int selIndex = data.getInt("selIndex");
                    // Setting the account text first clears the password through the watcher; the
                    // branch below then refills it.
                    mAccountEditText.setText(mAccounts[selIndex]);
                    mPopupWindow.dismiss();

                    // A token counts only when the bean exists and its token is non-empty. For
                    // example, a saved name whose bean has token "" gets an empty, focused
                    // password field and mToken "".
                    UserBean userBean = TokenUtil.getUserBean( mInstance , mAccounts[selIndex]) ;
                    if (userBean != null && !TextUtils.isEmpty(userBean.token) )
                    {
                        mToken = userBean.token;
                    }
                    else
                    {
                        mToken = "";
                    }

                    if(!TextUtils.isEmpty(mToken) )
                    {
                        mPwdEditText.setText("****************");
                        mPwdEditText.requestFocus();
                        mPwdEditText.setSelection(mPwdEditText.getText().length());
                    }
                    else
                    {
                        mPwdEditText.setText("");
                        mPwdEditText.requestFocus();
                    }

                    break;

                case 2:
                    int delIndex = data.getInt("delIndex");
                    String name = mAccounts[delIndex];
                    // Read before the deletion so it can be compared with the name being removed.
                    String current = TokenUtil.getCurrentUserName(mInstance);
                    UserUtils.deleteUser(mInstance, name);
                    TokenUtil.deleteUserInfo(mInstance , name);
                    // Only deleting the currently logged-in account calls mWyx.logout and clears
                    // both fields. Deleting any other account leaves the fields to the reload
                    // below.
                    if(current.equals(name))
                    {
                        mWyx.logout();
                        mAccountEditText.setText("");
                        mPwdEditText.setText("");
                    }
                    mPopupWindow.dismiss();

                    // Reloads the names and builds a new adapter so that positions sent in later
                    // messages match the new array. For example, with three accounts and index 1
                    // deleted, the old index 2 becomes 1.
                    mAccounts = UserUtils.getUserArray(mInstance);

                    if (mAccounts != null && mAccounts.length > 0)
                    {
                        mAccountAdapter = new AccountAdapter(mInstance, handler, mAccounts);
                        mAccountListView.setAdapter(mAccountAdapter);
                        mAccountMoreImage.setVisibility(View.VISIBLE);
                        // The first remaining account is put in the field, with the marker only if
                        // it has a stored token. When no accounts remain, only the arrow is hidden
                        // and the fields are left as they are.
                        mAccountEditText.setText(mAccounts[0]);

                        UserBean thisUserBean = TokenUtil.getUserBean( mInstance , mAccounts[0]) ;
                        if (thisUserBean != null && !TextUtils.isEmpty(thisUserBean.token) )
                        {
                            mPwdEditText.setText("****************");
                        }
                        else
                        {
                            mPwdEditText.setText("");
                        }
                    }
                    else
                    {
                        mAccountMoreImage.setVisibility(View.GONE);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * One click handler serves the login button and the create and reset links; it tells them
     * apart by comparing against view ids resolved by name through CommonUtils.getId.
     */
    private View.OnClickListener listener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (v.getId() == CommonUtils.getId(mInstance, "account_create"))
            {
                Intent intent = new Intent();
                intent.setClass(mInstance, AccountRegisterActivity.class);
                // Registration uses the same request code as login, so its outcome goes through
                // the same REQUEST_CODE_AUTH branch of onActivityResult. The reset screen below is
                // started without a result.
                startActivityForResult(intent, Wyx.REQUEST_CODE_AUTH);
                
            }
            else if (v.getId() == CommonUtils.getId(mInstance, "account_resetpwd"))
            {
                Intent intent2 = new Intent();
                intent2.setClass(mInstance, AccountResetActivity.class);
                startActivity(intent2);
                
            }
            else if (v.getId() == CommonUtils.getId(mInstance, "login_btn"))
            {
                
                // When WyxUtil.checkLogin returns false, the click stops here and nothing is
                // launched.
                if (!WyxUtil.checkLogin(mInstance, mAccountEditText, mPwdEditText))
                {
                    return;
                }

                String user = mAccountEditText.getText().toString();
                String pw = mPwdEditText.getText().toString();

                if (!NetWorkHelper.isNetAvailable(mInstance))
                {
                    Toast.makeText(mInstance, CommonUtils.getString(mInstance, "gamehall_network_null"),
                                    Toast.LENGTH_SHORT)
                                    .show();
                    return;
                }

                Bundle mBundle = new Bundle();
                mBundle.putString("sourceActivity", "AccountManageActivity");

                // The marker means no password was typed, so the token stored for the lowercased
                // name is looked up. If none is found, mToken keeps whatever value it already
                // held.
                if (pw.equals("****************"))
                {
                    UserBean userBean = TokenUtil.getUserBean( mInstance , user.toLowerCase()) ;
                    if (userBean != null && !TextUtils.isEmpty(userBean.token) )
                    {
                        mToken = userBean.token;
                    }

                    // The name is lowercased on both paths, and on the token path the pw extra
                    // carries the marker itself. AccountLoginingActivity receives sourceActivity,
                    // user, pw and token.
                    mBundle.putString("user", user.toLowerCase());
                    mBundle.putString("pw", pw);
                    mBundle.putString("token", mToken);
                }
                else
                {
                    mBundle.putString("user", user.toLowerCase());
                    mBundle.putString("pw", pw);
                    mBundle.putString("token", "");
                }

                Intent intent2 = new Intent();
                intent2.setClass(mInstance, AccountLoginingActivity.class);
                intent2.putExtras(mBundle);
                startActivityForResult(intent2, Wyx.REQUEST_CODE_AUTH);
                StatClickAgent.onLoginTry(mInstance.getApplicationContext());
            }
        }

    };

    /**
     * Binds every view and listener. setData runs last because it writes to both edit texts, and
     * its setText calls fire the watchers registered here.
     */
    private void initView()
    {
        mAccountView = (ViewGroup) findViewById(CommonUtils.getId(mInstance, "account_view"));

        mAccountEditText = (AutoCompleteTextView) findViewById(CommonUtils.getId(mInstance, "account_edittext"));
        mPwdEditText = (EditText) findViewById(CommonUtils.getId(mInstance, "pwd_edittext"));
        mAccountEditText.addTextChangedListener(mAccountWatcher);
        // The clear icon shows only while the field has focus and is not blank; leaving the field
        // hides it even if text remains.
        mAccountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (StringUtils.isBlank(mAccountEditText.getText().toString()) || !hasFocus)
                {
                    mAccountClearImage.setVisibility(View.GONE);
                }
                else
                {
                    mAccountClearImage.setVisibility(View.VISIBLE);
                }
            }

        });

        mPwdEditText.addTextChangedListener(mPwdWatcher);
        mPwdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (StringUtils.isBlank(mPwdEditText.getText().toString()) || !hasFocus)
                {
                    mPwdClearImage.setVisibility(View.GONE);
                }
                else
                {
                    mPwdClearImage.setVisibility(View.VISIBLE);
                }
            }
        });

        mAccountMoreImage = (ImageView) findViewById(CommonUtils.getId(mInstance, "account_more"));
        mAccountClearImage = (ImageView) findViewById(CommonUtils.getId(mInstance, "account_clear_img"));
        mPwdClearImage = (ImageView) findViewById(CommonUtils.getId(mInstance, "pwd_clear_img"));

        // Clearing the account also clears the password, so a password never stays paired with a
        // different name.
        mAccountClearImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAccountEditText.setText("");
                mPwdEditText.setText("");
            }
        });

        mPwdClearImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPwdEditText.setText("");
            }
        });

        mAccountMoreImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The popup exists only once initView has finished, which is when mViewsInitialized becomes
                // true.
                if (mViewsInitialized)
                {
                    // Drops the list under the whole account row, shifted up 3 pixels so it
                    // overlaps the row's bottom edge, and flips the arrow to the up image; the
                    // dismiss listener flips it back.
                    mPopupWindow.showAsDropDown(mAccountView, 0, -3);
                    mAccountMoreImage.setImageResource(CommonUtils.getDrawable(mInstance, "gamehall_login_more_up"));
                }
            }
        });

        mAccountLoginBtn = (Button) findViewById(CommonUtils.getId(mInstance, "login_btn"));
        mAccountLoginBtn.setOnClickListener(listener);
        mAccountCreate = (TextView) findViewById(CommonUtils.getId(mInstance, "account_create"));
        mAccountReset = (TextView) findViewById(CommonUtils.getId(mInstance, "account_resetpwd"));
        mAccountCreate.setOnClickListener(listener);
        mAccountReset.setOnClickListener(listener);

        initPopupWindow();
        setData(getIntent());

    }

    /**
     * Besides toggling the clear icon, every change to the account text blanks the password,
     * including programmatic setText calls. A typed or selected name therefore never reuses an
     * earlier password or marker.
     */
    private TextWatcher mAccountWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (!StringUtils.isBlank(s.toString()))
            {
                mAccountClearImage.setVisibility(View.VISIBLE);
            }
            else
            {
                mAccountClearImage.setVisibility(View.GONE);
            }
            mPwdEditText.setText("");

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * Toggles the password clear icon based on content alone; unlike the focus listener, it shows
     * the icon even when the field has no focus.
     */
    private TextWatcher mPwdWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (!StringUtils.isBlank(s.toString()))
            {
                mPwdClearImage.setVisibility(View.VISIBLE);
            }
            else
            {
                mPwdClearImage.setVisibility(View.GONE);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * Inflates the popup list, loads the saved names into mAccounts and shows the dropdown arrow
     * only when there is at least one name; a null array and an empty array both hide it.
     */
    private void initPopupWindow()
    {
        View loginwindow = getLayoutInflater().inflate(CommonUtils.getLayout(this, "gamehall_popview"), null);
        mAccountListView = (ListView) loginwindow.findViewById(CommonUtils.getId(mInstance, "account_list"));
        mAccounts = UserUtils.getUserArray(mInstance);

        if (mAccounts != null && mAccounts.length > 0)
        {
            mAccountAdapter = new AccountAdapter(mInstance, handler, mAccounts);
            mAccountListView.setAdapter(mAccountAdapter);
            mAccountMoreImage.setVisibility(View.VISIBLE);
        }
        else
        {
            mAccountMoreImage.setVisibility(View.GONE);
        }

        // The width comes from the measured account row, which is zero before layout. The last
        // argument makes the popup focusable.
        mPopupWindow = new PopupWindow(loginwindow, mAccountView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(CommonUtils.getDrawable(mInstance, "gamehall_popview_item_nor")));
        // On dismiss the arrow image is restored, or the arrow is hidden when a delete has left no
        // accounts.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                if (mAccounts == null || mAccounts.length == 0)
                {
                    mAccountMoreImage.setVisibility(View.GONE);
                }
                else
                {
                    mAccountMoreImage.setVisibility(View.VISIBLE);
                    mAccountMoreImage.setImageResource(CommonUtils.getDrawable(mInstance, "gamehall_login_more"));
                }
            }
        });
    }
    
    /**
     * Handles results from both the registration and login screens; other request codes and result
     * codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Wyx.REQUEST_CODE_AUTH)
        {
            if (resultCode == Activity.RESULT_OK )
            {
                // A RESULT_OK without data closes the screen without setting a result here.
                if( data == null)
                {
                    finish();
                    return;
                }
                Bundle bundle = data.getExtras();
                boolean loginSuccess = bundle.containsKey("isLogin") ? 
                        bundle.getBoolean("isLogin") : false;
                String error_code = bundle.containsKey("error_code") ?
                        bundle.getString("error_code") : "";
                String error_message = bundle.containsKey("error_message") ?
                        bundle.getString("error_message") : "";
                // Success is accepted only if a UserBean exists for the current saved user;
                // otherwise the screen stays open with no result set.
                if (loginSuccess)
                {
                    Intent intent = new Intent();
                    String user = TokenUtil.getCurrentUserName( mInstance );
                    UserBean userBean = TokenUtil.getUserBean( mInstance , user) ;
                    if( userBean != null)
                    {
                        Bundle bdl = new Bundle();
                        bdl.putBoolean("isLogin", true);
                        intent.putExtras(bdl);
                        setResult(RESULT_OK, intent);   
                        finish();
                    }
                }
                else
                {
                    // On failure the screen stays open for another try. For 5_020 the password is
                    // cleared and focused. The error code and message are stored as the result to
                    // return when the screen finally closes.
                    if(error_code.equals("5_020") )
                    {
                        mPwdEditText.setText("");
                        mPwdEditText.requestFocus();
                    }
                    Intent intent = new Intent();
                    Bundle bdl = new Bundle();
                    bdl.putString("error_code", error_code);
                    bdl.putString("error_message", error_message);
                    bdl.putBoolean("isLogin", false);
                    intent.putExtras(bdl);
                    setResult(RESULT_OK, intent);
                }
            }
            else if ( resultCode == Activity.RESULT_CANCELED)
            {
                // A cancelled login or registration sets RESULT_CANCELED but keeps this screen
                // open.
                setResult(RESULT_CANCELED);
            }
        }
    }
    
    /**
     * On a back key press-down, sets RESULT_CANCELED, replacing any failure result stored earlier,
     * and finishes. The event still goes to super, whose return value is passed back.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.dispatchKeyEvent(event);

    }
    

}
