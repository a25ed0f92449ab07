/*
 * Checks the static helpers Unity calls for device info, file reading, resources and a view
 * overlay, with UnityPlayer.currentActivity set to a plain activity. Before each test, setStatic
 * clears the cached expansion-file state in CachedFileStreamNativeBridge and the FileStorage
 * instance, so a lookup made in one test is not reused in the next. obb is the path where the
 * reader is expected to find the expansion file.
 */
package com.zallalio.tocatownworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renratia.plugins.TBDeviceInfo;
import com.renratia.plugins.jarfilereader.CachedFileStreamNativeBridge;
import com.renratia.plugins.jarfilereader.FileStorage;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.TerriblyHackyFixes;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;

public class PluginsTest extends AppTestBase {

    private Activity activity;
    private File obb;

    @Before
    public void unity() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        setStatic(CachedFileStreamNativeBridge.class, "_shouldCheckForExpansionFile", true);
        setStatic(CachedFileStreamNativeBridge.class, "_expansionPath", null);
        setStatic(FileStorage.class, "instance", null);
        // Follows the main.<version code>.<package>.obb naming under Android/obb/<package>; the 10
        // matches the version code that deviceInfoDescribesDeviceAndApp asserts.
        obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName()
                + "/main.10." + app.getPackageName() + ".obb");
    }

    private static String read(String path) {
        // ReadFile returns null when no file is found, and that null is passed through so tests
        // can assert the file is absent.
        byte[] bytes = CachedFileStreamNativeBridge.ReadFile(path);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void deviceInfoDescribesDeviceAndApp() {
        assertEquals(Locale.getDefault().toString(), TBDeviceInfo.getLocale());
        assertEquals(Build.VERSION.SDK_INT, TBDeviceInfo.getSDKLevel());
        assertEquals(activity.getResources().getDisplayMetrics().density, TBDeviceInfo.getScreenDensity(), 0.001f);
        assertEquals(TimeZone.getDefault().getID(), TBDeviceInfo.getTimeZoneName());
        // The version code 10 and version name "1.0" are those of the build under test.
        assertEquals(10, TBDeviceInfo.getVersionCode());
        assertEquals("1.0", TBDeviceInfo.getVersionName());
    }

    @Test
    public void readFileComesFromApkAssetsThenFromTheExpansionZip() throws Exception {
        // With no expansion file on storage, the file is read from the APK's assets.
        assertEquals("hello from the apk assets\n", read("data/hello.txt"));
        assertNull(read("data/missing.txt"));

        // Copies the bundled save.obb asset to the expansion path; because setup cleared the
        // cached state, the next read looks for this file and finds it.
        obb.getParentFile().mkdirs();
        try (InputStream bundled = app.getAssets().open("save.obb")) {
            Files.write(obb.toPath(), bundled.readAllBytes());
        }
        // Once the file exists, the same path returns the copy stored inside the expansion file.
        assertEquals("hello from the expansion file\n", read("data/hello.txt"));
        assertNull(read("data/missing.txt"));
        // findThalesExpansionFile reports the canonical path of the same file.
        assertEquals(obb.getCanonicalPath(), TerriblyHackyFixes.findThalesExpansionFile(activity));
    }

    @Test
    public void resourceUtilReadsByName() {
        assertEquals("http://localhost:18090", ResourceUtil.getResourceString(activity, "lifeserver_url"));
        // An unknown string name returns an empty string.
        assertEquals("", ResourceUtil.getResourceString(activity, "no_such_string"));
        assertTrue(ResourceUtil.getResourceBoolean(activity, ResourceUtil.uses_apk_expansion));
        assertEquals(R.layout.activity_start, (int) ResourceUtil.getResourceIdentifier(activity, "activity_start", ResourceUtil.DefType.layout));
        ResourceUtil.UnityVersion version = ResourceUtil.getUnityVersion(activity);
        assertEquals("2018.4.36", version.getVersionString());
        // The player-prefs name is the package name followed by ".v2.playerprefs".
        assertEquals(app.getPackageName() + ".v2.playerprefs", ResourceUtil.getSharedPreferenceName(activity));
    }

    @Test
    public void overlayIsAddedNextToTheLeafView() {
        // The helper adds an ImageView as the last child of the content view's parent, with alpha
        // 0.10.
        TerriblyHackyFixes.viewOverlayAlphaBug(activity);
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content).getParent();
        ImageView overlay = (ImageView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(0.10f, overlay.getAlpha(), 0.001f);
    }
}
