/*
 * Exercises the Life World cloud features against a LifeServer that is started on its fixed port
 * before each test and stopped after it. Calls arrive three ways: through
 * WorldNativeBridge.INSTANCE, through the APIKt helpers, and through the app's content provider
 * via query(). All three share the preferences returned by getLifePrefs, and the tests set and
 * read its token, registered-flag and platform keys. UnityPlayer.currentActivity is pointed at a
 * plain Activity so that bridge calls which start activities have one to use.
 */
package com.zallalio.tocatownworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.renratia.TocaConfiguration;
import com.renratia.life.world.APIKt;
import com.renratia.life.world.WorldNativeBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigInteger;
import java.security.MessageDigest;

import lifeserver.LifeServer;

public class LifeWorldTest extends AppTestBase {

    /**
     * Base URI of the app's content provider; query and update append a path such as token, device
     * or redeem.
     */
    private static final String PROVIDER = "content://com.zallalio.tocatownworld.LifeContentProvider/";

    private LifeServer server;
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // The server is started first so that any registration a test triggers finds it listening.
        server = new LifeServer(LifeServer.PORT).start();
        TocaConfiguration.platform = TocaConfiguration.Platform.Kindle;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // launchRedeem starts its screen from this activity, which is why that test reads the
        // started intent from this activity's shadow.
        UnityPlayer.currentActivity = activity;
        prefs = APIKt.getLifePrefs(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String query(String path) {
        // Returns the first column of the first row for one path, and try-with-resources closes
        // the cursor. A path the provider does not know throws IllegalArgumentException, as
        // providerAnswersQueriesAndUpdates checks.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(PROVIDER + path), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void unityBridgeGetsTokenRegistersAndReportsStatus() throws Exception {
        // No token is stored before registration, so the bridge returns an empty string.
        assertEquals("", WorldNativeBridge.INSTANCE.getToken());
        WorldNativeBridge.INSTANCE.register();
        // The registered flag does not read true right after register returns, so waitFor polls it
        // until it does.
        waitFor(() -> prefs.getBoolean("lifeserver_hasregistered_on_server", false));
        String token = WorldNativeBridge.INSTANCE.getToken();
        // The server must have an account under the new token and must record that token against
        // this package.
        assertTrue(server.accounts.containsKey(token));
        assertEquals(token, server.products.get(app.getPackageName()));

        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] sha1 = MessageDigest.getInstance("SHA1").digest(androidId.getBytes());
        // The device id is the SHA-1 of ANDROID_ID written as 40 lowercase hex digits.
        // BigInteger(1, digest) reads the 20 bytes as a positive number, and %040x puts back any
        // leading zeros it would drop, so a digest that starts with byte 0x0a prints as "0a…" and
        // not "a…".
        String expected = String.format("%040x", new BigInteger(1, sha1));
        assertEquals(expected, WorldNativeBridge.INSTANCE.getDeviceId());
        // The server stored the same hashed id for this account.
        assertEquals(expected, server.accounts.get(token));

        // appStatus takes a JSON array of package names and returns an object keyed by package.
        // Here the registered app maps to "registered", and the package that is not installed is
        // left out entirely.
        JSONObject status = new JSONObject(WorldNativeBridge.INSTANCE.appStatus("[\"" + app.getPackageName() + "\", \"not.installed\"]"));
        assertEquals("registered", status.getString(app.getPackageName()));
        assertFalse(status.has("not.installed"));
        assertTrue(WorldNativeBridge.INSTANCE.simpleRedeem(app.getPackageName()));

        // The reset path answers "Ok", and with this Kindle setup the redeem path answers
        // "simple".
        assertEquals("Ok", query("reset"));
        assertEquals("simple", query("redeem"));
        WorldNativeBridge.INSTANCE.redeemAllSimpleRedeems();
        // After the reset query and redeemAllSimpleRedeems, the registered flag still reads true.
        assertTrue(prefs.getBoolean("lifeserver_hasregistered_on_server", false));

        // A token set through the bridge can be read back through the provider's token path, so
        // both use the same stored value.
        WorldNativeBridge.INSTANCE.setToken("from-unity");
        assertEquals("from-unity", query("token"));
    }

    @Test
    public void launchRedeemOpensTheOtherAppsRedeemScreen() {
        // An extra package whose only activity is StandaloneRedeemActivity; launchRedeem has to
        // find that activity in the package and start it.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.redeemer";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        ActivityInfo redeem = new ActivityInfo();
        redeem.name = "com.example.redeemer.StandaloneRedeemActivity";
        redeem.packageName = other.packageName;
        redeem.applicationInfo = other.applicationInfo;
        other.activities = new ActivityInfo[]{redeem};
        shadowOf(app.getPackageManager()).installPackage(other);

        WorldNativeBridge.INSTANCE.launchRedeem(other.packageName);
        assertEquals(redeem.name, shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void staleTokenIsRefreshedOnceAndRegistrationRetried() {
        prefs.edit().putString("lifeserver_token", "stale").commit();
        // With a token the server does not know and false as the last argument, the call fails but
        // still stores a fresh token that the server has an account for.
        assertFalse(APIKt.registerInCloud(app, app.getPackageName(), false));
        String fresh = prefs.getString("lifeserver_token", "");
        assertNotEquals("stale", fresh);
        assertTrue(server.accounts.containsKey(fresh));

        prefs.edit().putString("lifeserver_token", "stale again").commit();
        // With true as the last argument, the same stale-token case succeeds in a single call
        // after the token is refreshed.
        assertTrue(APIKt.registerInCloud(app, app.getPackageName(), true));
        assertTrue(server.accounts.containsKey(prefs.getString("lifeserver_token", "")));
    }

    @Test
    public void serverDownFailsRegistrationCleanly() {
        prefs.edit().putString("lifeserver_token", "known").commit();
        // With the server stopped, registration returns false without throwing, the registered
        // flag stays false, and the reachability check also reports false.
        server.stop();
        assertFalse(APIKt.registerInCloud(app, app.getPackageName(), true));
        assertFalse(prefs.getBoolean("lifeserver_hasregistered_on_server", false));
        assertFalse(APIKt.isLifeServerReachable(app));
        // Removing the stored token still yields false.
        prefs.edit().remove("lifeserver_token").commit();
        assertFalse(APIKt.registerInCloud(app, app.getPackageName(), true));
    }

    @Test
    public void providerAnswersQueriesAndUpdates() {
        ContentResolver resolver = app.getContentResolver();
        // Fixed answers: version "1.0" and world version "1". Apps is empty here, and device is
        // the 40-character hex id described in the bridge test.
        assertEquals("1.0", query("version"));
        assertEquals("1", query("worldversion"));
        assertEquals("", query("apps"));
        assertEquals(40, query("device").length());

        ContentValues values = new ContentValues();
        values.put("token", "abc");
        // Updating the token changes one row, and the new value reads back.
        assertEquals(1, resolver.update(Uri.parse(PROVIDER + "token"), values, null, null));
        assertEquals("abc", query("token"));
        values = new ContentValues();
        values.put("device", "");
        // An update with an empty device value changes nothing and reports 0 rows.
        assertEquals(0, resolver.update(Uri.parse(PROVIDER + "device"), values, null, null));
        assertThrows(IllegalArgumentException.class, () -> query("nothing"));
    }

    @Test
    public void googlePlayRedeemsByLaunching() {
        // The life_platform preference chooses the redeem mode: "GooglePlay" gives "launch", and
        // an unrecognised name falls back to "simple".
        prefs.edit().putString("life_platform", "GooglePlay").commit();
        assertEquals("launch", query("redeem"));
        prefs.edit().putString("life_platform", "NotAPlatform").commit();
        assertEquals("simple", query("redeem"));
    }
}
