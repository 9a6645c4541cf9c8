/*
 * Classifies login input, and keeps the stored account list, the saved credentials and the Wyx
 * session in step when accounts are added or removed.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.app.Activity;
import android.text.TextUtils;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.WyxUtil;

public class LoginUtils {


    public static boolean isEmailOrPhoneNumber(String str) {
        if (TextUtils.isEmpty(str))
            return false;
        else if (WyxUtil.isNumeric(str)) {
            // Numeric input counts as a phone number; anything else must pass the email check.
            return true;
        } else {
            return WyxUtil.isEmail(str);
        }
    }

    /**
     * @param str If str is email or phone number, it is userName . on the other hand, the str is gamehall id.
     */
    public static String getUserName(String str) {
        if (TextUtils.isEmpty(str))
            return "";
        String temp = "";
        if (WyxUtil.isEmail(str)) {
            temp = str;
        } else if (WyxUtil.isNumeric(str)) {
            temp = str;
        } else {
            temp = str + "@accounts.example";
        }
        return temp;
    }

    /**
     *根据userName 创建帐号
     */
    public static void createUser(Activity activity, UserBean userBean) {
        // Order matters: the name is listed, then its id and token are saved as the current user,
        // and only then does Wyx reload its parameters.
        UserUtils.addUser(activity, userBean.userName);
        TokenUtil.saveUserInfo(activity, userBean);
        Wyx.getInstance(activity).setParam();
    }

    /**
     *根据userName 删除帐号
     */
    public static void deleteUser(Activity activity, String userName) {
        if (TextUtils.isEmpty(userName))
            return;
        UserUtils.deleteUser(activity, userName);
        // Logs the Wyx session out once the name has been removed from the account list.
        Wyx.getInstance(activity).logout();
    }
}
