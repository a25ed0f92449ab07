/*
 * Stand-in for the Mimo SDK's reward video ad: a load never finds an ad, so nothing is ever shown
 * and no reward is ever given.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;

public class RewardVideoAd {

    public interface RewardVideoLoadListener {
        void onAdLoadFailed(int errorCode, String message);

        void onAdRequestSuccess();

        void onAdLoadSuccess();
    }

    public interface RewardVideoInteractionListener {
        void onAdPresent();

        void onAdClick();

        void onAdDismissed();

        void onAdFailed(String message);

        void onVideoStart();

        void onVideoPause();

        void onVideoComplete();

        void onPicAdEnd();

        void onReward();
    }

    public void loadAd(String tagId, RewardVideoLoadListener listener) {
        listener.onAdLoadFailed(MimoSdk.loadError(), MimoSdk.loadMessage());
    }

    public void showAd(Activity activity, RewardVideoInteractionListener listener) {
        listener.onAdFailed("no ad loaded");
    }

    public void recycle() {
    }
}
