/*
 * Stand-in for the Mimo SDK's splash ad: a load never finds an ad, so the listener hears
 * onAdLoadFailed and the caller goes on without a splash.
 */
package com.miui.zeus.mimo.sdk;

import android.view.ViewGroup;

public class SplashAd {

    public interface SplashAdListener {
        void onAdDismissed();

        void onAdLoadFailed(int errorCode, String message);
    }

    public void loadAndShow(ViewGroup container, String tagId, SplashAdListener listener) {
        listener.onAdLoadFailed(MimoSdk.loadError(), MimoSdk.loadMessage());
    }
}
