/*
 * Shows a full-screen splash ad in a container built in code. Whether the ad is dismissed or fails
 * to load, it then moves on to MainActivity.
 */
package com.zallalio.utils.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.SplashAd;
import com.zallalio.utils.game.MainActivity;

/**
 * 米盟开屏广告，结束后进入主界面
 */
public class MimoSplashActivity extends Activity {

    private static final String TAG = "MimoSplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        new SplashAd().loadAndShow(container, "YOUR_MIMO_SPLASH_ID", new SplashAd.SplashAdListener() {
            @Override
            public void onAdDismissed() {
                goToMain();
            }

            @Override
            public void onAdLoadFailed(int errorCode, String message) {
                // A failed load logs the SDK's code and message and still leaves for the game, so
                // the splash never blocks start-up.
                Log.e(TAG, "onAdLoadFailed: 米盟开屏广告加载失败，错误码：" + errorCode + "错误信息：" + message);
                goToMain();
            }
        });
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back in the game does not return to
        // it.
        finish();
    }
}
