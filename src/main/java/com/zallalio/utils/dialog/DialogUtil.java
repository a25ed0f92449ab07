/*
 * Shows the privacy policy or the user agreement, both through showText, as a dialog with a
 * string-resource title and text and one OK button.
 */
package com.zallalio.utils.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.zallalio.tocatownworld.R;

/**
 * 弹窗：隐私政策和用户协议
 */
public class DialogUtil {

    public interface DialogClickListener {
        void onConfirmClick();

        void onCancleClick();
    }

    public static void showPrivacy(Activity activity) {
        showText(activity, R.string.privacy_title, R.string.privacy_text);
    }

    public static void showAgreement(Activity activity) {
        showText(activity, R.string.agreement_title, R.string.agreement_text);
    }

    public static void showText(Activity activity, int titleId, int textId) {
        // With a null listener the OK button only closes the dialog; the dialog stays cancelable
        // by default, so Back also closes it.
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(textId)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }
}
