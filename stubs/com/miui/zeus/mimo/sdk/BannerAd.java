/*
 * Stand-in for the Mimo SDK's banner ad: a load never finds an ad, so nothing is ever shown.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.view.ViewGroup;

public class BannerAd {

    public boolean destroyed;

    public interface BannerLoadListener {
        void onAdLoadFailed(int errorCode, String message);

        void onBannerAdLoadSuccess();
    }

    public interface BannerInteractionListener {
        void onAdClick();

        void onAdShow();

        void onAdDismiss();

        void onRenderSuccess();

        void onRenderFail(int errorCode, String message);
    }

    /**
     * Every load fails, with NO_FILL after MimoSdk.init or -1 before it, unlike the real SDK,
     * which can deliver banner ads.
     */
    public void loadAd(String tagId, BannerLoadListener listener) {
        listener.onAdLoadFailed(MimoSdk.loadError(), MimoSdk.loadMessage());
    }

    public void showAd(Activity activity, ViewGroup container, BannerInteractionListener listener) {
        listener.onRenderFail(MimoSdk.loadError(), "no ad loaded");
    }

    public void destroy() {
        destroyed = true;
    }
}
