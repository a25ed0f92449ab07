/*
 * Static helpers that report device and app facts: locale, API level, screen density, time zone,
 * and the package's version code and name. The screen and package lookups read
 * UnityPlayer.currentActivity, so they need a running Unity activity; the other helpers read JVM
 * or platform defaults. instance() lazily creates one shared object on first call.
 */
package com.renratia.plugins;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.TimeZone;

public class TBDeviceInfo {

	private static TBDeviceInfo _instance;
	private static String TAG = "RenraTia";

	private void UnitySendMessage(String go, String method, String message) {
		UnityPlayer.UnitySendMessage(go, method, message);
	}


	private static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static int getSDKLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static float getScreenDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		// density is the scale factor dpi/160, e.g. 2.0 on a 320 dpi screen.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	public static String getTimeZoneGMT() {
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
	}

	public static String getTimeZoneName() {
		return TimeZone.getDefault().getID();
	}

	public static int getVersionCode() {
		Activity activity = getActivity();
		// Stays -1 when the package manager cannot find the package.
		int code = -1;
		try {
			code = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return code;
	}

	public static String getVersionName() {
		Activity activity = getActivity();
		// Stays "" when the package lookup fails.
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	public static TBDeviceInfo instance() {
		if (_instance == null) {
			_instance = new TBDeviceInfo();
		}
		return _instance;
	}

}
