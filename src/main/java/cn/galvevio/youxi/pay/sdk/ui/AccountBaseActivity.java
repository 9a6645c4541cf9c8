/*
 * Gives each account screen the shared Wyx instance, set in onCreate; subclasses must call
 * super.onCreate before using mWyx.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.galvevio.youxi.pay.sdk.Wyx;

/**
 * 帐号界面的基类
 */
public class AccountBaseActivity extends Activity {
	protected Wyx mWyx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWyx = Wyx.getInstance(getApplicationContext());
	}
}
