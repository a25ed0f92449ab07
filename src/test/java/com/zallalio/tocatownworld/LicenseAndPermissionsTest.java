/*
 * Drives MainActivity through Robolectric under different TocaConfiguration.platform values to
 * check the start-up gate. A GooglePlay build ends at the store listing and never reaches Unity,
 * while Kindle and Nextbook builds skip the licence fragment and go through the storage-permission
 * dialogs until UnityPlayer.currentActivity is set. Each test builds the game with startGame,
 * answers every dialog through its neutral button with pressNeutral, and feeds permission answers
 * straight into onRequestPermissionsResult. The last test names TestPartnerManager in manifest
 * metadata and checks that it receives onDestroy.
 */
package com.zallalio.tocatownworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.renratia.TocaConfiguration;
import com.renratia.activity.tasks.LicenseFragment;
import com.renratia.licensing.PartnerLicenseManager;
import com.unity3d.player.UnityPlayer;
import com.zallalio.utils.game.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LicenseAndPermissionsTest extends AppTestBase {

    /**
     * The single permission the start-up flow asks for; tests compare it with the first entry of
     * the last permission request and grant it through the shadow application.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * setup() takes the activity through create, start and resume; idle() follows so the dialogs,
     * fragments and started intents from start-up are in place before a test inspects them.
     */
    private MainActivity startGame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Only the most recently created AlertDialog is read, so a test must check a message before
     * another dialog opens.
     */
    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * idle() follows the click so the next assertion sees what the click led to: a permission
     * request, a new dialog or a started settings screen.
     */
    private static void pressNeutral() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
    }

    @Test
    public void googlePlayBuildIsRefusedAndSentToTheStore() {
        MainActivity activity = startGame();
        // The platform is not set in this test, so this asserts that GooglePlay is the starting
        // value; on that platform the licence check starts the store intent instead of the game.
        assertEquals(TocaConfiguration.Platform.GooglePlay, TocaConfiguration.platform);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store link is the market details URL with this app's package name as the id
        // parameter.
        assertEquals("http://market.android.com/details?id=" + activity.getPackageName(), store.getDataString());
        // A hidden loading layout, no PermissionsFragment and no Unity activity together show that
        // start-up stopped at the licence step.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PermissionsFragment"));
        assertNull(UnityPlayer.currentActivity);
    }

    @Test
    public void skippedLicenceRunsPermissionsThroughDenialAndAppSettingsToTheGame() {
        // Kindle adds no licence fragment, so the first thing shown is the permission explanation
        // dialog.
        TocaConfiguration.platform = TocaConfiguration.Platform.Kindle;
        MainActivity activity = startGame();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(LicenseFragment.Companion.getTAG()));
        // Only the start of the message is checked; it begins with the same app name that later
        // replaces the [App Name] placeholder.
        assertTrue(latestDialogMessage().startsWith("小镇世界需要"));
        pressNeutral();
        // Pressing the neutral button makes the activity request storage, which shows up as the
        // first entry of the last recorded request.
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Denied for good: the user is sent to the app settings.
        activity.onRequestPermissionsResult(123, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // permissions_info_2 contains an [App Name] placeholder; the expected text fills it in the
        // same way the activity does.
        assertEquals(activity.getString(R.string.permissions_info_2).replace("[App Name]", "小镇世界"), latestDialogMessage());
        pressNeutral();
        // The settings screen is started for a result, so its return is delivered below with
        // receiveResult.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The game must not start while the permission is still denied.
        assertNull(UnityPlayer.currentActivity);

        // The grant is made in the shadow application before the result comes back, as if the user
        // switched it on in settings; after the result the activity has to see the grant and start
        // Unity.
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void deniedWithRationaleAsksAgainAndGrantCompletes() {
        TocaConfiguration.platform = TocaConfiguration.Platform.Nextbook;
        MainActivity activity = startGame();
        pressNeutral();
        // With the rationale flag set to true, the denial is one the user can still reverse, so
        // the activity asks again instead of sending the user to settings. The new dialog's
        // neutral button reads permissions_next.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onRequestPermissionsResult(123, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissions_next), again.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        pressNeutral();
        // Answering the second request with a grant is enough for the game to start with this
        // activity as Unity's current activity.
        activity.onRequestPermissionsResult(123, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertSame(activity, UnityPlayer.currentActivity);
    }

    /**
     * Partner licence manager named in manifest metadata; it only records the activity it receives
     * in onDestroy.
     */
    public static class TestPartnerManager implements PartnerLicenseManager {
        /**
         * Static because the app creates its own instance from the class name, so the test holds
         * no reference to it.
         */
        static Activity destroyedWith;

        @Override
        public void onDestroy(Activity activity) {
            destroyedWith = activity;
        }
    }

    @Test
    public void partnerManagerFromMetaDataIsLoadedAndTornDown() {
        TocaConfiguration.platform = TocaConfiguration.Platform.Kindle;
        // Writing the class name under this metadata key into the installed package info before
        // the activity is built lets start-up find and create TestPartnerManager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.renratia.licensing.classname", TestPartnerManager.class.getName());
        // The controller is kept so that the same activity can be destroyed at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The partner check holds the game back: no permissions step yet.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("PermissionsFragment"));
        // Destroying the activity must pass it on to the partner manager's onDestroy.
        controller.destroy();
        assertNotNull(TestPartnerManager.destroyedWith);
    }
}
