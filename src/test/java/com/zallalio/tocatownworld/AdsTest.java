/*
 * Checks MimoAdUtil when no ads are available. Before init, a reward-video request calls neither
 * listener method. After init, every ad call leaves the banner container empty and reward video
 * reports onNoRewardVideo. A banner request from another thread replaces the previous BannerAd and
 * destroys it.
 */
package com.zallalio.tocatownworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.BannerAd;
import com.renratia.utils.ViewUtil;
import com.zallalio.utils.ad.MimoAdUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AdsTest extends AppTestBase {

    @Test
    public void adCallsTakeTheirNoAdPathsOnlyAfterInit() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MimoAdUtil ads = new MimoAdUtil();
        List<String> heard = new ArrayList<>();
        MimoAdUtil.RewardVideoAdListner listener = new MimoAdUtil.RewardVideoAdListner() {
            @Override
            public void onRewardVideoComplete() {
                heard.add("complete");
            }

            @Override
            public void onNoRewardVideo() {
                heard.add("none");
            }
        };
        ads.showRewardVideoAd(activity, listener);
        // Expects no listener call while the SDK flag is still unset.
        assertEquals(0, heard.size());

        MimoAdUtil.hasInitMimoSDK = true;
        FrameLayout root = (FrameLayout) ViewUtil.getRootContainer(activity);
        ads.initMimoAdContainer(activity, root);
        // The container is expected as the root's last child, 90dp high in pixels.
        FrameLayout banner = (FrameLayout) root.getChildAt(root.getChildCount() - 1);
        assertEquals((int) (90 * activity.getResources().getDisplayMetrics().density), banner.getLayoutParams().height);

        ads.loadAndShowBannerAd(activity);
        ads.showInterAd(activity);
        ads.showFullscreenAd(activity);
        ads.showRewardVideoAd(activity, listener);
        assertEquals(0, banner.getChildCount());
        // Of the four calls, only reward video reaches the listener, once, through its no-ad path;
        // the activity must still be running.
        assertEquals(List.of("none"), heard);
        assertFalse(activity.isFinishing());

        BannerAd first = banner(ads);
        Thread gameThread = new Thread(() -> ads.loadAndShowBannerAd(activity));
        // Asks for a banner from a non-main thread; idle then runs whatever it posted to the main
        // looper before the fields are checked.
        gameThread.start();
        gameThread.join();
        idle();
        assertTrue(first.destroyed);
        assertFalse(banner(ads).destroyed);
    }

    private static BannerAd banner(MimoAdUtil ads) throws Exception {
        // Reads the private mBannerAd field by reflection, since the test needs the live instance.
        Field field = MimoAdUtil.class.getDeclaredField("mBannerAd");
        field.setAccessible(true);
        return (BannerAd) field.get(ads);
    }
}
