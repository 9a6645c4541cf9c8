/*
 * Stores accounts in the private "gamehall_account" preferences: one entry per user name holding
 * the formatted user string, plus a "currentUserName" key that names the active account. A user
 * counts as logged in when the current name maps to a readable entry with a non-blank token.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.galvevio.youxi.util.StringUtils;

public class TokenUtil {
    public static void deleteUserInfo(Context context,String userName) {
    	if(TextUtils.isEmpty(userName))
    		return;
		SharedPreferences preferences = context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		String currentUserName = getCurrentUserName(context);
		// The current-user key is removed only when it names the deleted user, so deleting another
		// account keeps the active one.
		if(userName.equals(currentUserName)){
			editor.remove("currentUserName");
		}
		editor.remove(userName);
		editor.commit();
    }
    public static void saveUserInfo(Context context,UserBean user){
        if (StringUtils.isBlank(user.userName))
            return;
		SharedPreferences preferences = context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(user.userName, user.getFormattedStr());
		// Saving always makes this user the current one as well.
		editor.putString("currentUserName", user.userName);
	    editor.commit();
    }

    public static boolean isLogin(Context context){
		SharedPreferences preferences = context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		String currentUserName = preferences.getString("currentUserName", "");
		UserBean userBean = TokenUtil.getUserBean(context, currentUserName);
		// With no current name or a malformed entry, getUserBean returns null and the token is
		// treated as empty, meaning not logged in.
		String token = userBean != null ? userBean.token : "";
        if (!StringUtils.isBlank(token)) {
            return true;
        }
        return false;
    }
    public static UserBean getUserBean(Context context, String userName){
    	if(StringUtils.isBlank(userName)){
    		return null;
    	}
		SharedPreferences preferences = context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		String str = preferences.getString(userName, "");
		// The value is read as userId#token. For example "42#abc" gives userId 42 and token abc. A
		// missing entry, an extra '#', or "42#" (the trailing empty part is dropped by split)
		// yields null.
		String[] arr = str.split("#");
		if(arr!=null&&arr.length==2){
			UserBean userBean = new UserBean();
			userBean.userName = userName;
			userBean.userId = arr[0];
			userBean.token = arr[1];
			return userBean;
		}
		return null;
    }

    public static String getCurrentUserName(Context context){
    	SharedPreferences preferences = context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		return preferences.getString("currentUserName", "");
    }

}
