/*
 * Drives StartActivity through consent and start-up on Robolectric. Accepting stores isAccept in
 * the mark preferences and asks for storage permission, and a grant copies the bundled save.obb
 * and opens MainActivity. Refusing, or denying twice, finishes the app, and an OBB copied earlier
 * goes to the splash ad when canShowMimoSplash is set. Permission answers are delivered by hand to
 * the fragment found under EasyPermission.FRAGMENT_TAG.
 */
package com.zallalio.tocatownworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.dasinwong.easypermission.EasyPermission;
import com.zallalio.utils.ad.MimoAdUtil;
import com.zallalio.utils.ad.MimoSplashActivity;
import com.zallalio.utils.game.MainActivity;
import com.zallalio.utils.game.StartActivity;
import com.zallalio.utils.obb.FileUtil;
import com.zallalio.utils.progressbar.NumberProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.file.Files;

public class ConsentAndStartTest extends AppTestBase {

    private StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Answers the permission request that the EasyPermission stand-in made. */
    static void answerStoragePermission(android.app.Activity activity, boolean grant) {
        // Runs posted work first so the request fragment is attached before it is looked up.
        idle();
        EasyPermission.RequestFragment fragment = (EasyPermission.RequestFragment)
                activity.getFragmentManager().findFragmentByTag(EasyPermission.FRAGMENT_TAG);
        assertNotNull("no permission request", fragment);
        // Cleared so a later peek sees only activities started in answer to this result.
        shadowOf(activity).clearNextStartedActivities();
        if (grant) {
            // Also granted in the shadow, so a later permission check agrees with the result
            // delivered below.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        fragment.onRequestPermissionsResult(0x2d, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test
    public void acceptGrantCopiesObbAndOpensGame() throws Exception {
        StartActivity activity = start();
        assertEquals("欢迎使用《小镇世界》", ((TextView) activity.findViewById(R.id.tv_welcomeTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_start).getVisibility());

        activity.findViewById(R.id.btn_accept).performClick();
        // Accepting writes isAccept=true and hides the accept button before the permission
        // request.
        assertTrue(activity.getSharedPreferences("mark", 0).getBoolean("isAccept", false));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_accept).getVisibility());
        answerStoragePermission(activity, true);

        // The copy runs on its own thread, so the test polls while idling the main looper until an
        // activity start appears.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(MimoAdUtil.hasInitMimoSDK);
        // The bar ends at 100, and the copied file matches the asset byte for byte.
        assertEquals(100, ((NumberProgressBar) activity.findViewById(R.id.progress_obb)).getProgress());
        assertEquals("资源解压完毕", ((TextView) activity.findViewById(R.id.tv_prompt)).getText().toString());
        try (InputStream bundled = app.getAssets().open("save.obb")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(FileUtil.getInstance(app).getObbFile().toPath()));
        }
    }

    @Test
    public void consentLinksOpenTheirTexts() {
        StartActivity activity = start();
        Spanned intro = (Spanned) ((TextView) activity.findViewById(R.id.tv_appIntro)).getText();
        ClickableSpan[] links = intro.getSpans(0, intro.length(), ClickableSpan.class);
        // Three clickable spans appear in text order, for the privacy policy, user agreement and
        // game privacy texts. Each click must open a dialog showing the matching text.
        assertEquals(3, links.length);
        String[] expected = {app.getString(R.string.privacy_text), app.getString(R.string.agreement_text),
                app.getString(R.string.migame_privacy_text)};
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(null);
            assertEquals(expected[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // The first span covers exactly the bracketed privacy-policy title.
        assertEquals("《隐私政策》", intro.subSequence(intro.getSpanStart(links[0]), intro.getSpanEnd(links[0])).toString());
    }

    @Test
    public void refuseExitsAndKeepsConsentScreenNextTime() {
        StartActivity activity = start();
        activity.findViewById(R.id.btn_refuse).performClick();
        assertTrue(activity.isFinishing());
        // With true as the default, a false result proves the key was written as false rather than
        // left missing.
        assertFalse(activity.getSharedPreferences("mark", 0).getBoolean("isAccept", true));
        // A second launch shows the consent screen again.
        assertEquals(View.VISIBLE, start().findViewById(R.id.ll_start).getVisibility());
    }

    @Test
    public void deniedStorageAsksAgainOrExits() {
        app.getSharedPreferences("mark", 0).edit().putBoolean("isAccept", true).commit();
        StartActivity activity = start();
        // An earlier consent skips the consent screen and goes straight to the request.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_start).getVisibility());
        answerStoragePermission(activity, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first denial brings a dialog whose positive button asks again.
        assertEquals("允许该权限", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerStoragePermission(activity, false);
        // The second denial's dialog is declined with its negative button, which must finish the
        // activity without starting another.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
    }

    @Test
    public void obbAlreadyCopiedStartsGameAndSplashAdFallsThroughToGame() throws Exception {
        app.getSharedPreferences("mark", 0).edit().putBoolean("isAccept", true).commit();
        java.io.File obb = FileUtil.getInstance(app).getObbFile();
        obb.getParentFile().mkdirs();
        // A one-byte file already sits at the target path before launch.
        Files.write(obb.toPath(), new byte[]{1});
        MimoAdUtil.canShowMimoSplash = true;

        StartActivity activity = start();
        answerStoragePermission(activity, true);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // With canShowMimoSplash set, start-up goes to the splash activity instead of
        // MainActivity.
        assertEquals(MimoSplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The file is still one byte, so it was neither copied over nor deleted.
        assertEquals(1, Files.size(obb.toPath()));

        MimoSplashActivity splash = Robolectric.buildActivity(MimoSplashActivity.class).setup().get();
        // The splash activity starts MainActivity and finishes right after setup.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
