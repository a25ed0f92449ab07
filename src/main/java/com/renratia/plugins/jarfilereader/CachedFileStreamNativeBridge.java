/*
 * Serves raw file bytes to native callers from one of two sources. ReadFile strips any leading
 * prefix through "/assets". It then reads from the app's expansion (OBB) file when one exists at
 * the computed path, and otherwise from the APK's assets, both through the FileStorage singleton.
 * The expansion path is worked out once and kept in static state, but the file's existence is
 * checked again on every read.
 */
package com.renratia.plugins.jarfilereader;

import android.content.pm.PackageInfo;
import android.os.Environment;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CachedFileStreamNativeBridge {

	private static final String TAG = CachedFileStreamNativeBridge.class.getSimpleName();

	private static String _expansionPath;

	private static boolean _shouldCheckForExpansionFile = true;

	private static Object lock = new Object();

	public static byte[] ReadFile(String path) {
		path = cleanPathJunk(path);

		Logging.log(TAG, "NativeBridge.ReadFile(" + path + ")");
		byte[] filebytes = null;

		boolean usesExpFile = usesExpansionFile();
		if (usesExpFile) {
			Logging.log(TAG, "Reading file " + path + " directly from expansion file.");
			filebytes = FileStorage.getInstance().readFileFromExpansionFile(path);

		} else {
			Logging.log(TAG, "Reading file " + path + " directly from apk file.");
			filebytes = FileStorage.getInstance().readFileFromApk(path);
		}

		return filebytes;
	}

	/**
	 * Strips everything up to and including "/assets" from the path, if present after the first character.
	 */
	private static String cleanPathJunk(String path) {
		// e.g. "x/assets/data/a.bin" becomes "/data/a.bin"; a path that starts with "/assets"
		// (index 0) or lacks it is returned unchanged.
		int assetJunkIndex = path.indexOf("/assets");

		if(assetJunkIndex > 0){
			path = path.substring(assetJunkIndex + "/assets".length());
		}

		return path;
	}

	private static synchronized String expansionFilePath() {
		if (_shouldCheckForExpansionFile) {
			// Cleared before the lookup, so later calls skip it and return whatever was cached; if
			// the lookup throws or storage is not mounted, _expansionPath stays null and every
			// read goes to the APK.
			_shouldCheckForExpansionFile = false;
			synchronized (lock) {
				// Build the full path to the app's expansion files
				boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				if (isExternalStorageAvailable) {
					try {
						PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
						// For versionCode 12 and package a.b this gives main.12.a.b.obb, placed
						// under <external storage>/Android/obb/a.b/.
						String filename = String.format("main.%s.%s.obb", pInfo.versionCode, UnityPlayer.currentActivity.getPackageName());
						_expansionPath = String.format("%s/Android/obb/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), UnityPlayer.currentActivity.getPackageName(), filename);
					} catch (Exception e) {
						Logging.logError(TAG, "Exception while loooking up expansion file name: " + e.getMessage(), e);
					}
				}
			}
		}
		return _expansionPath;
	}

	
	private Map<String, Boolean> getAppStatuses(String[] packageName) {
		return new HashMap<String, Boolean>();
	}

	private void unlock(String packageName) {
		Logging.log(TAG, String.format("unlock(%s)", packageName));
	}

	private static boolean usesExpansionFile() {
		// A null path short-circuits before File is built, so an unresolved path means "no
		// expansion file".
		return expansionFilePath() != null && new File(expansionFilePath()).exists();
	}
}
