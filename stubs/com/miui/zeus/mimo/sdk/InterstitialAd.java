/*
 * Stand-in for the Mimo SDK's interstitial ad: a load never finds an ad, so nothing is ever shown.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;

public class InterstitialAd {

    public interface InterstitialAdLoadListener {
        void onAdLoadSuccess();

        void onAdLoadFailed(int errorCode, String message);
    }

    public interface InterstitialAdInteractionListener {
        void onAdClick();

        void onAdShow();

        void onAdClosed();

        void onRenderFail(int errorCode, String message);

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoEnd();
    }

    /**
     * Every load fails, with NO_FILL after MimoSdk.init or -1 before it, unlike the real SDK,
     * which can deliver interstitial ads.
     */
    public void loadAd(String tagId, InterstitialAdLoadListener listener) {
        listener.onAdLoadFailed(MimoSdk.loadError(), MimoSdk.loadMessage());
    }

    public void show(Activity activity, InterstitialAdInteractionListener listener) {
        listener.onRenderFail(MimoSdk.loadError(), "no ad loaded");
    }

    public void destroy() {
    }
}
