/*
 * Callbacks for the login screen result, delivered by Wyx.onAuthResult.
 */
package cn.galvevio.youxi.pay.sdk;

import android.os.Bundle;

/**
 * 登录结果：onComplete的Bundle中"isLogin"为是否登录成功，失败时带error_code和error_message
 */
public interface WyxAuthListener {
	void onComplete(Bundle values);

	void onFail(Exception e);

	void onCancel();
}
