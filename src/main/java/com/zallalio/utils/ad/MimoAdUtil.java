/*
 * Wraps the Mimo ad SDK for a game, covering SDK start-up, routing from the launch screen, and the
 * load, show and close cycle of banner, interstitial, full-screen video and rewarded video ads.
 * Every load and show method returns early until initMimoSDK has set hasInitMimoSDK, so that call
 * comes first. initMimoAdContainer then builds the banner container and preloads the three
 * full-screen formats. The readiness flags are static and are written by the SDK load callbacks,
 * so a show method acts on state a callback set earlier. A show call with nothing ready starts a
 * new load instead, and closing an interstitial, full-screen or rewarded ad starts a load of the
 * next one.
 */
package com.zallalio.utils.ad;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zallalio.utils.game.MainActivity;
import com.zallalio.utils.game.MiGameUtil;
import com.miui.zeus.mimo.sdk.BannerAd;
import com.miui.zeus.mimo.sdk.InterstitialAd;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.RewardVideoAd;

public class MimoAdUtil {
    private final String TAG = "MimoAdUtil";
    /*
     * 为false时不展示米盟开屏广告，直接进入主界面
     */
    public static boolean canShowMimoSplash = false;
    /*
     * 横幅广告
     */
    private BannerAd mBannerAd;
    // 插屏广告
    private InterstitialAd mInterAd;
    // 全屏广告
    private InterstitialAd mFullScreenAd;
    // 激励广告
    private RewardVideoAd mRewardVideoAd;

    /**
     * Static readiness flags, set true only by the matching load success callback and cleared on
     * load failure. The interstitial, full-screen and reward flags are also cleared when their ad
     * is closed.
     * Show methods display an ad only while its flag is true.
     */
    private static boolean canShowInterAd = false;
    private static boolean canShowFullScreenAd = false;
    private static boolean canShowRewardVideoAd = false;
    /**
     * Set in initMimoSDK and checked first by every load and show method, so no ad is requested
     * before the SDK is initialized.
     */
    public static boolean hasInitMimoSDK = false;
    /**
     * Captured in initMimoAdContainer, and getPx reads its density, so getPx cannot run before
     * that method.
     */
    private DisplayMetrics displayMetrics;
    private FrameLayout mBannerContainer;
    /**
     * Set by the reward video's onReward callback and read on dismissal to decide whether the
     * caller gets onRewardVideoComplete. closeRewardVideoAd clears it, so a reward never carries
     * over to the next video.
     */
    private boolean hasReward = false;

    // 初始化MimoSDK
    public void initMimoSDK(final Activity activity){
        MimoSdk.init(activity.getApplicationContext());
        MimoSdk.setDebugOn(false);
        MimoSdk.setStagingOn(false);
        Log.e(TAG, "onSuccess: 米盟广告SDK初始化成功");
        // The flag is set right after init with no success callback, so later load calls go ahead
        // as soon as this method returns.
        hasInitMimoSDK = true;
        // Routing to the next screen goes through MiGameUtil instead of calling showSplashAd here
        // directly.
        MiGameUtil.showSplashAd(activity);
    }

    // 显示开屏图
    public void showSplashAd(Activity activity){
        // Both flags must be true to open MimoSplashActivity; otherwise the game goes straight to
        // MainActivity.
        if (hasInitMimoSDK && canShowMimoSplash){
            Intent intent = new Intent(activity,MimoSplashActivity.class);
            activity.startActivity(intent);
        }else {
            Intent intent = new Intent(activity,MainActivity.class);
            activity.startActivity(intent);
        }
        // Finishing in both branches removes the launching activity from the back stack, so Back
        // does not return to it.
        activity.finish();
    }
    /*
     * 准备好广告的位置和大小
     */
    public void initMimoAdContainer(final Activity activity,final ViewGroup viewGroup){
        displayMetrics = activity.getResources().getDisplayMetrics();
        // View creation and addView must run on the UI thread. Called off that thread, the
        // runnable may run after this method returns, so mBannerContainer can still be null for a
        // short time.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerContainer = new FrameLayout(activity);
                // Sizes are given in dp and converted to pixels, so at density 2.0 the container
                // is 1200 by 180 pixels, centered horizontally in viewGroup.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getPx(600),getPx(90));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                mBannerContainer.setLayoutParams(params);
                viewGroup.addView(mBannerContainer);
            }
        });
        // Preloading here means the first show call usually finds an ad ready. Each load returns
        // early if the SDK is not yet initialized.
        loadInterAd();
        loadFullscreenAd();
        loadRewardVideoAd();
    }

    private int getPx(float dp) {
        // The cast truncates toward zero, so 90 dp at density 2.625 gives 236.25, stored as 236.
        return (int) (dp * displayMetrics.density);
    }

    /*
     * 加载and展示横幅广告
     */
    public void loadAndShowBannerAd(final Activity activity){
        // initMimoAdContainer must have run first, because the runnable below calls removeAllViews
        // on mBannerContainer.
        if (!hasInitMimoSDK){
            return;
        }
        // The old banner is captured here, so the runnable destroys it even when, called from
        // another thread, it runs after mBannerAd is replaced below.
        final BannerAd oldBannerAd = mBannerAd;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerContainer.removeAllViews();
                if (oldBannerAd != null){
                    oldBannerAd.destroy();
                }
            }
        });
        mBannerAd = new BannerAd();
        mBannerAd.loadAd("YOUR_MIMO_BANNER_ID", new BannerAd.BannerLoadListener() {
            @Override
            public void onAdLoadFailed(int errorCode, String message) {
                Log.e(TAG, "onAdLoadFailed: 米盟Banner广告渲染失败，错误码：" + errorCode + "错误信息：" + message);
            }

            @Override
            public void onBannerAdLoadSuccess() {
                Log.e(TAG, "onBannerAdLoadSuccess: 米盟Banner广告加载成功");
                // The banner is shown only after its load succeeds, inside the container built by
                // initMimoAdContainer.
                mBannerAd.showAd(activity, mBannerContainer, new BannerAd.BannerInteractionListener() {
                    @Override
                    public void onAdClick() {
                        Log.e(TAG, "onAdClick: 点击米盟Banner广告");
                    }

                    @Override
                    public void onAdShow() {
                        Log.e(TAG, "onAdShow: 展示米盟Banner广告");
                    }

                    @Override
                    public void onAdDismiss() {
                        Log.e(TAG, "onAdDismiss: 米盟Banner广告消失");
                    }

                    @Override
                    public void onRenderSuccess() {
                        Log.e(TAG, "onRenderSuccess: 米盟Banner广告渲染成功");
                    }

                    @Override
                    public void onRenderFail(int errorCode, String message) {
                        Log.e(TAG, "onRenderFail: 米盟Banner广告渲染失败，错误码：" + errorCode + "错误信息："+ message);
                    }
                });
            }
        });
    }

    /*
     * 关闭横幅广告
     */
    public void closeBannerAd(){
        // The null check covers calls made before any banner was loaded.
        if (mBannerAd != null){
            mBannerAd.destroy();
        }
    }

    // 加载插屏广告
    private void loadInterAd(){
        if (!hasInitMimoSDK){
            return;
        }
        mInterAd = new InterstitialAd();
        mInterAd.loadAd("YOUR_MIMO_INTERSTITIAL_ID", new InterstitialAd.InterstitialAdLoadListener() {
            @Override
            public void onAdLoadSuccess() {
                Log.e(TAG, "onAdLoadSuccess: 米盟插屏广告加载成功");
                canShowInterAd = true;
            }

            @Override
            public void onAdLoadFailed(int errorCode, String message) {
                Log.e(TAG, "onAdLoadFailed: 米盟插屏广告加载失败，错误码：" + errorCode + "错误信息：" + message);
                canShowInterAd = false;
            }
        });
    }

    // 显示插屏广告
    public void showInterAd(Activity activity){
        if (!hasInitMimoSDK){
            return;
        }
        // An ad is shown only after its load callback marked it ready. Otherwise a new load starts
        // and nothing appears on this call, so a later call is needed.
        if (canShowInterAd){
            if (mInterAd != null){
                mInterAd.show(activity, new InterstitialAd.InterstitialAdInteractionListener() {
                    @Override
                    public void onAdClick() {
                        Log.e(TAG, "onAdClick: 点击米盟插屏广告");
                    }

                    @Override
                    public void onAdShow() {
                        Log.e(TAG, "onAdShow: 展示米盟插屏广告");
                    }

                    @Override
                    public void onAdClosed() {
                        Log.e(TAG, "onAdClosed: 关闭米盟插屏广告");
                        // Destroying and reloading on close queues the next interstitial for the
                        // following showInterAd.
                        closeInterAd();
                        loadInterAd();
                    }

                    @Override
                    public void onRenderFail(int errorCode, String message) {
                        Log.e(TAG, "onRenderFail: 米盟插屏广告渲染失败，错误码：" + errorCode + "错误信息：" + message);
                    }

                    @Override
                    public void onVideoStart() {

                    }

                    @Override
                    public void onVideoPause() {

                    }

                    @Override
                    public void onVideoResume() {

                    }

                    @Override
                    public void onVideoEnd() {

                    }
                });
            }else {
                loadInterAd();
            }

        }else {
            loadInterAd();
        }
    }

    public void closeInterAd(){
        if (mInterAd != null){
            // destroy runs only for an ad whose load succeeded.
            if (canShowInterAd){
                mInterAd.destroy();
                canShowInterAd = false;
            }
        }
    }

    // 加载全屏视频广告
    public void loadFullscreenAd(){
        if (!hasInitMimoSDK){
            return;
        }
        mFullScreenAd = new InterstitialAd();
        mFullScreenAd.loadAd("YOUR_MIMO_FULLSCREEN_ID", new InterstitialAd.InterstitialAdLoadListener() {
            @Override
            public void onAdLoadSuccess() {
                Log.e(TAG, "onAdLoadSuccess: 米盟插屏视频广告加载成功");
                canShowFullScreenAd = true;
            }

            @Override
            public void onAdLoadFailed(int errorCode, String message) {
                Log.e(TAG, "onAdLoadFailed: 米盟插屏视频广告加载失败，错误码：" + errorCode + "错误信息："+ message);
                canShowFullScreenAd = false;
            }
        });
    }
    // 展示全屏视频广告
    public void showFullscreenAd(Activity activity){
        if (!hasInitMimoSDK){
            return;
        }
        if (canShowFullScreenAd){
            if (mFullScreenAd != null){
                mFullScreenAd.show(activity, new InterstitialAd.InterstitialAdInteractionListener() {
                    @Override
                    public void onAdClick() {
                        Log.e(TAG, "onAdClick: 点击米盟插屏视频广告");
                    }

                    @Override
                    public void onAdShow() {
                        Log.e(TAG, "onAdShow: 展示米盟插屏视频广告");
                    }

                    @Override
                    public void onAdClosed() {
                        Log.e(TAG, "onAdClosed: 关闭米盟插屏视频广告");
                        // Same close-then-reload cycle as the interstitial, queueing the next
                        // full-screen ad.
                        closeFullScreenAd();
                        loadFullscreenAd();
                    }

                    @Override
                    public void onRenderFail(int errorCode, String message) {
                        Log.e(TAG, "onRenderFail: 米盟插屏视频广告渲染失败，错误码：" + errorCode + "错误信息：" + message);
                    }

                    @Override
                    public void onVideoStart() {
                        Log.e(TAG, "onVideoStart: 开始播放米盟插屏视频广告");
                    }

                    @Override
                    public void onVideoPause() {
                        Log.e(TAG, "onVideoPause: 米盟插屏视频广告暂停");
                    }

                    @Override
                    public void onVideoResume() {
                        Log.e(TAG, "onVideoResume: 米盟插屏视频广告继续播放");
                    }

                    @Override
                    public void onVideoEnd() {
                        Log.e(TAG, "onVideoEnd: 米盟插屏视频广告播放完成");
                    }
                });
            }else {
                loadFullscreenAd();
            }
        }else {
            loadFullscreenAd();
        }
    }

    // 关闭全屏视频广告
    public void closeFullScreenAd(){
        if (mFullScreenAd != null){
            if (canShowFullScreenAd){
                mFullScreenAd.destroy();
                // With the flag cleared, showFullscreenAd starts a load instead of showing the
                // destroyed ad until the next load succeeds.
                canShowFullScreenAd = false;
            }
        }
    }
    // 激励视频广告
    private void loadRewardVideoAd(){
        if (!hasInitMimoSDK){
            return;
        }
        // Each call replaces mRewardVideoAd with a new object, and its listener sets the shared
        // flag when loading finishes.
        mRewardVideoAd = new RewardVideoAd();
        mRewardVideoAd.loadAd("YOUR_MIMO_REWARD_VIDEO_ID", new RewardVideoAd.RewardVideoLoadListener() {
            @Override
            public void onAdLoadFailed(int errorCode, String message) {
                Log.e(TAG, "onAdLoadFailed: 米盟激励视频广告加载失败，错误码：" + errorCode + "错误信息：" + message);
                canShowRewardVideoAd = false;
            }

            @Override
            public void onAdRequestSuccess() {
                Log.e(TAG, "onAdRequestSuccess: 米盟激励视频广告请求成功");
            }

            @Override
            public void onAdLoadSuccess() {
                Log.e(TAG, "onAdLoadSuccess: 米盟激励视频广告加载成功");
                canShowRewardVideoAd = true;
            }
        });
    }

    /**
     * The callback gets onNoRewardVideo when no ad is ready or showing fails. It gets
     * onRewardVideoComplete on dismissal only if onReward fired first; a dismissal without a
     * reward calls neither.
     */
    public void showRewardVideoAd(Activity activity,final RewardVideoAdListner callback){
        if (!hasInitMimoSDK){
            return;
        }
        if (canShowRewardVideoAd){
            if (mRewardVideoAd != null){
                mRewardVideoAd.showAd(activity, new RewardVideoAd.RewardVideoInteractionListener() {
                    @Override
                    public void onAdPresent() {
                        Log.e(TAG, "onAdPresent: 展示米盟激励视频广告");
                    }

                    @Override
                    public void onAdClick() {
                        Log.e(TAG, "onAdClick: 点击米盟激励视频广告");
                    }

                    @Override
                    public void onAdDismissed() {
                        Log.e(TAG, "onAdDismissed: 关闭米盟激励视频广告");
                        // The reward is paid only if onReward arrived before dismissal, so closing
                        // early leaves hasReward false and the callback gets no call.
                        if (hasReward){
                            callback.onRewardVideoComplete();
                        }
                        // Resets the reward state and preloads the next video.
                        closeRewardVideoAd();
                    }

                    @Override
                    public void onAdFailed(String message) {
                        Log.e(TAG, "onAdFailed: 米盟激励视频展示失败：" + message);
                        // This path reports the failure but starts no new load.
                        callback.onNoRewardVideo();
                    }

                    @Override
                    public void onVideoStart() {
                        Log.e(TAG, "onVideoStart: 开始播放米盟激励视频广告");
                    }

                    @Override
                    public void onVideoPause() {
                        Log.e(TAG, "onVideoPause: 米盟激励视频广告暂停");
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.e(TAG, "onVideoComplete: 米盟激励视频广告播放完成");
                    }

                    @Override
                    public void onPicAdEnd() {
                        Log.e(TAG, "onPicAdEnd: 米盟图片类型激励视频广告播放完成");
                    }

                    @Override
                    public void onReward() {
                        Log.e(TAG, "onReward: 获得米盟激励视频奖励");
                        hasReward = true;
                    }
                });
            }else{
                // With no ad ready, the caller learns at once and a load starts for the next
                // attempt.
                callback.onNoRewardVideo();
                loadRewardVideoAd();
            }
        }else {
            callback.onNoRewardVideo();
            loadRewardVideoAd();
        }
    }

    public void closeRewardVideoAd(){
        if (mRewardVideoAd != null){
            if (canShowRewardVideoAd){
                // recycle releases the shown video, and clearing the flag stops the next show from
                // using it before the reload completes.
                mRewardVideoAd.recycle();
                canShowRewardVideoAd = false;
            }
        }
        // Runs whichever branch was taken above, so each new video starts without a reward.
        hasReward = false;
        loadRewardVideoAd();
    }
    /**
     * Callback contract for showRewardVideoAd. onNoRewardVideo may run synchronously inside that
     * call or later from the SDK's failure callback. onRewardVideoComplete runs only later, on
     * dismissal.
     */
    public interface RewardVideoAdListner{
        //广告展示完成，可以给用户加奖励了
        void onRewardVideoComplete();
        //激励视频加载失败
        void onNoRewardVideo();
    }
}
