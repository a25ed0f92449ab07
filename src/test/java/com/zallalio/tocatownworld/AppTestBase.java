package com.zallalio.tocatownworld;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.renratia.TocaConfiguration;
import com.renratia.life.world.LifeContentProvider;
import com.unity3d.player.UnityPlayer;
import com.zallalio.utils.ad.MimoAdUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Puts the app's static state back between tests, as a fresh process would have it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Granted at install on a device: normal permissions.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every device has one; Robolectric leaves it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The system creates the manifest's provider for a running app.
        Robolectric.setupContentProvider(LifeContentProvider.class, app.getPackageName() + ".LifeContentProvider");
    }

    @After
    public void resetStatics() throws Exception {
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(TocaConfiguration.class, "platform", null);
        setStatic(MimoAdUtil.class, "hasInitMimoSDK", false);
        setStatic(MimoAdUtil.class, "canShowMimoSplash", false);
        UnityPlayer.currentActivity = null;
        UnityPlayer.sentMessages.clear();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work handed to other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
