/*
 * Base FragmentActivity for the hall screens. onCreate fetches the Wyx object once, and both the
 * login refresh and the forwarding of auth results go through it. Helper methods start other
 * activities with a single Parcelable or Bundle extra.
 */
package cn.galvevio.youxi.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;

/**
 * 大厅界面的基类
 */
public class BaseActivity extends FragmentActivity {
	protected Wyx mWyx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWyx = Wyx.getInstance(getApplicationContext());
	}

	/**
	 * 重新读取登录用户
	 */
	public void initLoginView() {
		// mWyx is set only in onCreate, so calling this before onCreate throws
		// NullPointerException.
		mWyx.setParam();
	}

	public BaseApplication getBaseApplication() {
		return (BaseApplication) getApplication();
	}

	public void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 打开界面，object作为key的extra
	 */
	public void nextPage(Class<?> cls, Parcelable object, String key) {
		Intent intent = new Intent(this, cls);
		intent.putExtra(key, object);
		startActivity(intent);
	}

	/**
	 * 打开界面，bundle放在"tag"下
	 */
	public void nextLoadPage(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("tag", bundle);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the auth request code reaches Wyx. Subclasses that override this method must call
		// super to keep that forwarding.
		if (requestCode == Wyx.REQUEST_CODE_AUTH) {
			mWyx.onAuthResult(resultCode, data);
		}
	}
}
