/*
 * Reads whole files into byte arrays from either the APK's asset folder or the app's expansion
 * zip, reached through a lazily created singleton. The expansion zip is opened on first use with
 * the app's version code and then kept in expFile for later reads. Both read methods copy the
 * stream in 1 KB chunks into memory and close their streams in finally. They return null rather
 * than throwing when the source or entry can't be read.
 */
package com.renratia.plugins.jarfilereader;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStorage {

	private static final String TAG = FileStorage.class.getSimpleName();
	private static FileStorage instance;

	private ZipResourceFile expFile = null;

	private ZipResourceFile getExpansionFile() {
		// A failed open leaves expFile null, so the next call tries to open it again instead of
		// caching the failure.
		if (expFile == null) {
			try {
				expFile = APKExpansionSupport.getAPKExpansionZipFile(UnityPlayer.currentActivity, getVersionCode(), 0);
			} catch (IOException e) {
				Logging.logError(TAG, "Exception while getting Expansion file for version: " + getVersionCode(), e);
			}
		}
		return expFile;
	}

	public static FileStorage getInstance() {
		if (instance == null) {
			instance = new FileStorage();
		}
		return instance;
	}

	private int getVersionCode() {
		int value = 0;

		try {
			value = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
		} catch (Exception err) {
			// Falls back to a versionCode of 0
		}

		return value;
	}

	byte[] readFileFromApk(String path) {
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		byte[] data = null;

		try {
			// A missing asset makes open throw FileNotFoundException, an IOException, which the
			// catch turns into a null return.
			inputStream = new BufferedInputStream(UnityPlayer.currentActivity.getAssets().open(path));

			byteArrayOutputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, length);
			}

			byteArrayOutputStream.flush();

			data = byteArrayOutputStream.toByteArray();

		} catch (IOException e) {
			Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			if (byteArrayOutputStream != null)
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {
					Logging.logError(TAG, "OutputStream of tempfile FAILED to close", e);
				}
		}

		return data;
	}

	byte[] readFileFromExpansionFile(String path) {
		// Entries are looked up under the same assets/ prefix the APK uses, e.g. "data/a.bin"
		// becomes "assets/data/a.bin".
		String assetPath = "assets/" + path;

		// With no expansion zip the method returns null before allocating streams; once non-null,
		// getExpansionFile() hands back the same cached object for the read below.
		if (getExpansionFile() == null) {
			Logging.log(TAG, "readFileFromExpansionFile(" + assetPath + ") -> Returning null ");
			return null;
		}

		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		byte[] data = null;

		try {
			inputStream = getExpansionFile().getInputStream(assetPath);
			byteArrayOutputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, length);
			}

			byteArrayOutputStream.flush();
			data = byteArrayOutputStream.toByteArray();
			Logging.log(TAG, "File read: " + (data != null ? data.length : "null") + " bytes.");
		} catch (IOException e) {
			Logging.logError(TAG, "Exception while trying to read " + assetPath + " from expansion file.", e);
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			if (byteArrayOutputStream != null)
				try {
					byteArrayOutputStream.close();
				} catch (Exception e) {
				}
		}
		if (data == null) {
			Logging.log(TAG, "readFileFromExpansionFile(" + assetPath + ") -> Returning null ");
		}

		return data;
	}
}
