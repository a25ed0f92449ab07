/*
 * Passes a tag and message straight to android.util.Log at debug, warning or error level,
 * optionally with a Throwable for the stack trace. isDebuggingEnabled reports the
 * BuildConfig.DEBUG flag of the app's build.
 */
package com.renratia;

import android.util.Log;

import com.zallalio.tocatownworld.BuildConfig;

/**
 * Log helpers over android.util.Log, shared by every part of the app.
 */
public class Logging {

	public static boolean isDebuggingEnabled() {
		return BuildConfig.DEBUG;
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logError(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
	}

	public static void logErrorWithException(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
	}
}
