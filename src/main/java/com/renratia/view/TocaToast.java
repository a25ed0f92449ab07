/*
 * A lazily created single instance shows plain Android toasts, with the duration passed straight
 * to Toast.makeText.
 */
package com.renratia.view;

import android.content.Context;
import android.widget.Toast;

public class TocaToast {

	public enum ToastIcon {
		NONE,
		FAIL
	}

	private static TocaToast instance;

	public static TocaToast getInstance() {
		if (instance == null) {
			instance = new TocaToast();
		}
		return instance;
	}

	public void toastMessage(Context context, String message, ToastIcon icon, int duration) {
		Toast toast = Toast.makeText(context, message, duration);
		if (icon == ToastIcon.FAIL) {
			toast.setText("\u26A0 " + message);
		}
		toast.show();
	}
}
