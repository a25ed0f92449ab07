/*
 * Static entry points for starting the ad SDK, showing the splash ad, showing the game platform's
 * privacy text, finishing an activity and showing a two-button confirm dialog. Each ad call builds
 * a new MimoAdUtil. Nothing is shared between calls except what MimoAdUtil keeps in statics such
 * as hasInitMimoSDK.
 */
package com.zallalio.utils.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zallalio.tocatownworld.R;
import com.zallalio.utils.ad.MimoAdUtil;
import com.zallalio.utils.dialog.DialogUtil;

/**
 * 游戏启动、退出和弹窗
 */
public class MiGameUtil {

    // 启动广告SDK，之后进入开屏或主界面
    public static void initGame(Activity activity) {
        new MimoAdUtil().initMimoSDK(activity);
    }

    public static void showSplashAd(Activity activity) {
        new MimoAdUtil().showSplashAd(activity);
    }

    public static void openMiGamePrivacy(Activity activity) {
        DialogUtil.showText(activity, R.string.migame_privacy_title, R.string.migame_privacy_text);
    }

    public static void exitMiGame(Activity activity) {
        // Finishes only the activity passed in, not the whole task or process.
        exitGame(activity);
    }

    public static void exitGame(Activity activity) {
        activity.finish();
    }

    public static void showCustomDialogWithCancel(Activity activity, String title, String message, String confirmText,
                                                  String cancelText, final DialogUtil.DialogClickListener listener) {
        // The dialog is not cancelable, so Back and outside taps do nothing and one of the two
        // buttons must be chosen. The listener must be non-null by the time either button is
        // tapped.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmClick();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancleClick();
                    }
                })
                .show();
    }
}
