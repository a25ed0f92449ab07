/*
 * Locates the app's expansion (OBB) file by depth-first search through a fixed list of storage
 * folders, and adds a faint image overlay to the activity's view tree. findThalesExpansionFile
 * builds the candidate roots in priority order and derives the expected
 * main.<versionCode>.<package>.obb name. It hands each root to findFirstFileRecursively and
 * returns the first hit, or "" when none matches. viewOverlayAlphaBug builds the overlay on the
 * calling thread and posts only the addView step to the UI thread.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class TerriblyHackyFixes {

	private static final String TAG = TerriblyHackyFixes.class.getSimpleName();

	/**
	 * Depth-first search returning the canonical path of the first regular file named filename,
	 * entering subdirectories as listFiles yields them; a missing base, a plain file as base, or
	 * no match gives null.
	 */
	private static String findFirstFileRecursively(String basePath, String filename) throws IOException {
		File baseDir = new File(basePath);
		if (baseDir.exists() && baseDir.isDirectory()) {
			Log.i(TAG, "***** Directory [" + baseDir.getCanonicalPath() + "] exists, scanning for obb.");
			File[] files = baseDir.listFiles();
			// listFiles returns null when the directory can't be read, so this branch only logs
			// and the search of this folder yields null instead of failing.
			if(files == null){
				Log.w(TAG, "Could not list directory: [" + baseDir.getCanonicalPath() + "] read permission might be missing.");
			}else {
				for (File file : files) {
					if (file.exists()) {
						if (file.isFile() && file.getName().equals(filename)) {
							return file.getCanonicalPath();
						} else if (file.isDirectory()) {
							String found = findFirstFileRecursively(file.getCanonicalPath(), filename);
							if (found != null) {
								return found;
							}
						}
					}
				}
			}
		}
		return null;
	}

	public static String findThalesExpansionFile(Activity activity) throws IOException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, PackageManager.NameNotFoundException {
		String packageName = activity.getPackageName();
		PackageManager packageManager = activity.getPackageManager();
		int versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;

		List<String> baseSearchPaths = new ArrayList<String>();

		boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// With storage unmounted, only the fixed absolute paths below are searched.
		if (isExternalStorageAvailable) {
			String externalStorageRoot = Environment.getExternalStorageDirectory().getCanonicalPath();

			baseSearchPaths.add(externalStorageRoot + "/Android/obb/thales/content");
			baseSearchPaths.add(externalStorageRoot + "/Android/thales/content");
			baseSearchPaths.add(externalStorageRoot + "/thales/content/Android/obb");
			baseSearchPaths.add(externalStorageRoot + "/Android/obb");
			baseSearchPaths.add(externalStorageRoot + "/thales/content/Android");
			baseSearchPaths.add(externalStorageRoot + "/Android");
			baseSearchPaths.add(externalStorageRoot + "/thales/content");
			baseSearchPaths.add(externalStorageRoot + "/thales");

			// getExternalFilesDir can return null when shared storage is unavailable; its subpaths
			// come after the external-root ones, so a match under the storage root wins.
			File absoluteExternalStorage = activity.getExternalFilesDir(null);
			if(absoluteExternalStorage != null){
				String absoluteStorageRoot = absoluteExternalStorage.getCanonicalPath();
				baseSearchPaths.add(absoluteStorageRoot + "/Android/obb/thales/content");
				baseSearchPaths.add(absoluteStorageRoot + "/Android/thales/content");
				baseSearchPaths.add(absoluteStorageRoot + "/thales/content/Android/obb");
				baseSearchPaths.add(absoluteStorageRoot + "/Android/obb");
				baseSearchPaths.add(absoluteStorageRoot + "/thales/content/Android");
				baseSearchPaths.add(absoluteStorageRoot + "/Android");
				baseSearchPaths.add(absoluteStorageRoot + "/thales/content");
				baseSearchPaths.add(absoluteStorageRoot + "/thales");
				baseSearchPaths.add(absoluteStorageRoot);
			}
		}

		baseSearchPaths.add("/system/glibc/Android/obb/thales/content");
		baseSearchPaths.add("/system/glibc/Android/thales/content");
		baseSearchPaths.add("/system/glibc/thales/content/Android/obb");
		baseSearchPaths.add("/system/glibc/thales/content/Android");
		baseSearchPaths.add("/system/glibc/thales/content");
		baseSearchPaths.add("/system/glibc/thales");
		baseSearchPaths.add("/thales/content/Android/obb");
		baseSearchPaths.add("/thales/content");
		baseSearchPaths.add("/thales");

		// For versionCode 12 and package a.b the search looks for main.12.a.b.obb.
		String obbFilename = "main." + versionCode + "." + packageName + ".obb";

		// Roots are tried strictly in list order and the first match returns at once, so a copy in
		// an earlier root wins over one in a later or enclosing root.
		for(String basePath : baseSearchPaths){
			Log.d(TAG, "***** Looking for " + obbFilename + " in: " + basePath);
			String obbFilePath = findFirstFileRecursively(basePath, obbFilename);
			if(obbFilePath == null){
				Log.d(TAG, "***** Looking for " + obbFilename + " in: " + basePath + "/" + packageName);
				// Second try under basePath/<package>/, the per-package layout of the standard obb
				// folder.
				obbFilePath = findFirstFileRecursively(basePath + "/" + packageName+"/", obbFilename);
				if(obbFilePath != null){
					Log.d(TAG, "***** Found OBB at: " + obbFilePath);
					return obbFilePath;
				}
			} else {
				Log.d(TAG, "***** Found OBB at: " + obbFilePath);
				return obbFilePath;
			}
		}
		return "";
	}

	public static void viewOverlayAlphaBug(final Activity activity) {
		Logging.log(TAG, "viewOverlayAlphaBug");

		final ImageView overlay = new ImageView(activity);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		overlay.setPadding(0, 0, 0, 0);
		overlay.setImageResource(R.drawable.x86);
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		overlay.setBackgroundColor(Color.TRANSPARENT);


		// Alpha 0.10 keeps the image nearly invisible while it still sits in the drawn view tree.
		overlay.setAlpha(0.10f);
		overlay.setLayoutParams(params);

		ViewGroup container = ViewUtil.getRootContainer(activity);
		View leafView = ViewUtil.getLeafView(container);
		// The overlay goes into the parent of the leaf view that ViewUtil finds under the root
		// container; this lookup runs on the calling thread.
		final ViewGroup rootGroup = (ViewGroup) leafView.getParent();

		// Changes to the view hierarchy must happen on the UI thread, so only addView is posted
		// there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logging.log(TAG, "x86 hack pixel added");
				rootGroup.addView(overlay);
			}
		});
	}
}
