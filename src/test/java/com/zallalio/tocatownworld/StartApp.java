/*
 * Prints what the app shows at each step instead of asserting anything: each screen's visible
 * text, buttons, progress bars, dialog buttons and toasts, one line per item, prefixed with APP>.
 * current holds the activity being shown. It starts as StartActivity, is replaced on relaunch, and
 * is moved forward by followStartedActivity through each activity the previous one started.
 * Intents without a component are printed as system actions along the way. After a grant step, run
 * polls for up to five seconds for the next activity before following it.
 */
package com.zallalio.tocatownworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallalio.utils.game.MainActivity;
import com.zallalio.utils.game.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app the way the launcher does and prints what a person would see. The steps come
 * from -Dsteps (default "accept,grant"): accept, refuse, privacy, agreement, migame, grant, deny,
 * retry (the dialog's confirm button), exit (its cancel button), relaunch.
 */
public class StartApp extends AppTestBase {

    /**
     * The activity whose views, dialog and started intents the steps act on and print.
     */
    private Activity current;

    private static void say(String text) {
        // Newlines are flattened so each printed item stays on a single line.
        System.out.println("APP> " + text.replace("\n", " "));
    }

    /**
     * Only the latest AlertDialog is reported, and only while it is showing, with its hidden or
     * absent buttons skipped. Toasts are reset after printing so each one is reported once.
     */
    private void showScreen() {
        idle();
        say("screen " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finishing)" : ""));
        printViews(current.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            say("  dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) {
                    say("    [" + dialog.getButton(which).getText() + "]");
                }
            }
        }
        if (ShadowToast.shownToastCount() > 0) {
            say("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
    }

    /**
     * Walks the view tree depth first. An invisible view hides its whole subtree, because the
     * method returns before reaching its children. Empty text views are skipped, and buttons are
     * printed in brackets because Button is itself a TextView.
     */
    private void printViews(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            say("  " + (view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        } else if (view instanceof android.widget.ProgressBar) {
            say("  progress " + ((android.widget.ProgressBar) view).getProgress() + "/" + ((android.widget.ProgressBar) view).getMax());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The intro text holds clickable spans in order; indexes 0, 1 and 2 match the privacy,
     * agreement and migame steps in run.
     */
    private void tapLink(int index) {
        Spanned intro = (Spanned) ((TextView) current.findViewById(R.id.tv_appIntro)).getText();
        intro.getSpans(0, intro.length(), ClickableSpan.class)[index].onClick(current.findViewById(R.id.tv_appIntro));
    }

    /**
     * No idle here; the showScreen call that follows each step idles first.
     */
    private void pressDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    /** Follows the activity that the current one started, if any, as the system would. */
    private void followStartedActivity() throws Exception {
        waitFor(() -> { idle(); return true; });
        Intent next = shadowOf(current).getNextStartedActivity();
        // An intent without a component names no activity class to build, so it is only printed as
        // a system action, with its data if it has any.
        while (next != null && next.getComponent() == null) {
            say("  (system) " + next.getAction() + (next.getData() != null ? " " + next.getData() : ""));
            next = shadowOf(current).getNextStartedActivity();
        }
        if (next != null) {
            // Loads the class named in the intent and builds it with that same intent so it sees
            // the extras. The recursion below stops once an activity starts nothing.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, next).setup().get();
            showScreen();
            followStartedActivity();
        }
    }

    @Test
    public void run() throws Exception {
        // A null ShadowLog stream keeps Robolectric's log output out of the printed walkthrough.
        org.robolectric.shadows.ShadowLog.stream = null;
        String steps = System.getProperty("steps", "accept,grant");
        say("launch StartActivity, steps: " + steps);
        current = Robolectric.buildActivity(StartActivity.class).setup().get();
        showScreen();
        for (String step : steps.split(",")) {
            say("> " + step);
            // Steps are trimmed, so "accept, grant" also works. An unknown step is reported, and
            // continue skips the screen print for it.
            switch (step.trim()) {
                case "accept": current.findViewById(R.id.btn_accept).performClick(); break;
                case "refuse": current.findViewById(R.id.btn_refuse).performClick(); break;
                case "privacy": tapLink(0); break;
                case "agreement": tapLink(1); break;
                case "migame": tapLink(2); break;
                // Both grant and deny reuse ConsentAndStartTest's helper for answering the storage
                // request.
                case "grant": ConsentAndStartTest.answerStoragePermission(current, true); break;
                case "deny": ConsentAndStartTest.answerStoragePermission(current, false); break;
                case "retry": pressDialog(DialogInterface.BUTTON_POSITIVE); break;
                case "exit": pressDialog(DialogInterface.BUTTON_NEGATIVE); break;
                // Relaunch builds a new StartActivity and drops the old one from current.
                case "relaunch": current = Robolectric.buildActivity(StartActivity.class).setup().get(); break;
                default: say("unknown step " + step); continue;
            }
            showScreen();
            if (step.trim().equals("grant")) {
                // A grant can start the next activity later, so the loop idles every 10 ms until
                // an activity is queued or 5000 ms have passed, then follows the chain.
                long end = System.currentTimeMillis() + 5000;
                while (shadowOf(current).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                    idle();
                }
                showScreen();
                followStartedActivity();
                // If the chain reached MainActivity, the platform its licence check used is
                // printed.
                if (current instanceof MainActivity) {
                    say("the licence check ran for platform " + com.renratia.TocaConfiguration.platform);
                }
            }
        }
    }
}
