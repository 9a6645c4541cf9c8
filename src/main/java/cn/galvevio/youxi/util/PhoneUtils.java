/*
 * Reads device identity and environment values with fallbacks instead of exceptions. These are the
 * device id, phone number, package info, build description, status bar height and a local IPv4
 * address.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class PhoneUtils {

	/**
	 * 设备号；读不到IMEI时用ANDROID_ID
	 */
	public static String getIMEI(Context context) {
		String imei = null;
		try {
			// getDeviceId throws SecurityException without the phone-state permission; the catch
			// turns that into the ANDROID_ID fallback.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
			Log.w("PhoneUtils", "getDeviceId: " + e);
		}
		if (StringUtils.isBlank(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// When both the IMEI and ANDROID_ID are blank, a fixed string of fifteen zeros is
		// returned, so the result is never blank.
		return StringUtils.isBlank(imei) ? "000000000000000" : imei;
	}

	public static String getMobileNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 本应用的包信息，取不到时返回空的PackageInfo
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			// The fallback keeps packageName and sets versionName to empty, so callers can read
			// both; versionCode stays 0.
			PackageInfo info = new PackageInfo();
			info.packageName = context.getPackageName();
			info.versionName = "";
			return info;
		}
	}

	public static String getMobileInfo(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
	}

	public static int getStatusBarHeight(Context context) {
		// Looks up the framework's status_bar_height dimen by name and gives 0 when the platform
		// has none.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public static String getIPAddress() {
		try {
			// Returns the first non-loopback IPv4 address in interface order, skipping IPv6; no
			// match or an error gives "".
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.w("PhoneUtils", "getIPAddress: " + e);
		}
		return "";
	}
}
