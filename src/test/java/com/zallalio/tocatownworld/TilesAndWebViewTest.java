/*
 * Starts MainActivity with storage already granted so start-up goes straight to the game, then
 * exercises cross-promo tiles and TocaWebView. Tiles are shown and hidden by posting a
 * CrossPromoEvent on the default EventBus, and found in the root container by the drawable they
 * were created from. Clicks and web view callbacks are checked through UnityPlayer.sentMessages,
 * where each entry holds the target object, the method name and the argument. The web view is
 * closed by its close button, by back press and by a custom-scheme link, and the last test shows a
 * server precheck that fails.
 */
package com.zallalio.tocatownworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.TocaConfiguration;
import com.renratia.events.Events;
import com.renratia.utils.ViewUtil;
import com.renratia.view.TocaWebView;
import com.renratia.view.TocaWebViewProperties;
import com.unity3d.player.UnityPlayer;
import com.zallalio.utils.game.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Map;

public class TilesAndWebViewTest extends AppTestBase {

    /**
     * The platform is set and storage granted before the activity is built, so start-up finds the
     * permission and reaches the game without dialogs.
     */
    private MainActivity game(TocaConfiguration.Platform platform) {
        TocaConfiguration.platform = platform;
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Only direct children of root are checked, matched on the resource id their drawable was
     * created from; returns null when none match.
     */
    private static ImageView tileWithImage(ViewGroup root, int drawable) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ImageView && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == drawable) {
                return (ImageView) child;
            }
        }
        return null;
    }

    /**
     * Each event carries a single action with its show flag and an empty string as its second
     * argument; idle() lets the tile change apply before the caller looks.
     */
    private static void promo(Events.CrossPromoAction action, boolean show) {
        EventBus.getDefault().post(new Events.CrossPromoEvent(Map.of(action, show), ""));
        idle();
    }

    @Test
    public void tilesShowHideReuseAndClick() {
        MainActivity activity = game(TocaConfiguration.Platform.Kindle);
        ViewGroup root = ViewUtil.getRootContainer(activity);
        promo(Events.CrossPromoAction.GROWNUPS, true);
        promo(Events.CrossPromoAction.SETTINGS, true);
        ImageView grownups = tileWithImage(root, R.drawable.forgrownups);
        ImageView settings = tileWithImage(root, R.drawable.settings);
        assertEquals(View.VISIBLE, grownups.getVisibility());
        assertEquals(View.VISIBLE, settings.getVisibility());

        promo(Events.CrossPromoAction.GROWNUPS, false);
        promo(Events.CrossPromoAction.SETTINGS, false);
        // Hiding sets the tiles to GONE without removing them from root.
        assertEquals(View.GONE, grownups.getVisibility());
        assertEquals(View.GONE, settings.getVisibility());
        int children = root.getChildCount();
        promo(Events.CrossPromoAction.GROWNUPS, true);
        promo(Events.CrossPromoAction.SETTINGS, true);
        // Showing the tiles again reuses the same ImageViews, so the number of children does not
        // change.
        assertEquals(children, root.getChildCount());
        assertEquals(View.VISIBLE, grownups.getVisibility());

        settings.performClick();
        grownups.performClick();
        // Messages arrive in click order, and the third field names the tile: settings first, then
        // grownups.
        assertArrayEquals(new String[]{"TocaGrowTool", "OnTileClicked", "SettingsTile"}, UnityPlayer.sentMessages.get(0));
        assertArrayEquals(new String[]{"TocaGrowTool", "OnTileClicked", "GrownupsTile"}, UnityPlayer.sentMessages.get(1));
    }

    @Test
    public void nextbookGetsTheJapaneseParentsTile() {
        MainActivity activity = game(TocaConfiguration.Platform.Nextbook);
        promo(Events.CrossPromoAction.GROWNUPS, true);
        // On Nextbook, the grownups action uses the forparents_jp drawable in place of
        // forgrownups.
        assertNotNull(tileWithImage(ViewUtil.getRootContainer(activity), R.drawable.forparents_jp));
    }

    /**
     * Every test uses a native close button, forwarding of non-http links and the same
     * didDisappear callback name; only the URL and the precheck flag vary.
     */
    private static TocaWebViewProperties props(String url, boolean precheck) {
        TocaWebViewProperties props = new TocaWebViewProperties();
        props.url = url;
        props.precheckServer = precheck;
        props.nativeCloseButton = true;
        props.forwardNonHttpLinks = true;
        props.callbackDidDisappear = "OnWebViewDidDisappear";
        return props;
    }

    @Test
    public void webViewOpensClosesAndForwardsCustomLinks() {
        MainActivity activity = game(TocaConfiguration.Platform.Kindle);
        ViewGroup root = ViewUtil.getRootContainer(activity);
        TocaWebView webView = new TocaWebView();
        webView.show(activity, props("http://localhost:18090/help", false), new FrameLayout(activity));
        idle();
        // The page is looked up in the activity's root container, not in the FrameLayout passed to
        // show.
        WebView page = root.findViewById(R.id.tocawebview_webview);
        // A lang query parameter is added to the URL, mixed content is never allowed, and the web
        // view sets itself as the back-button listener while it is open.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://localhost:18090/help?lang="));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        assertSame(webView, activity.getBackButtonListener());

        activity.findViewById(R.id.tocawebview_close).performClick();
        idle();
        // The close button removes the page and clears the back-button listener.
        assertNull(root.findViewById(R.id.tocawebview_webview));
        assertNull(activity.getBackButtonListener());

        webView = new TocaWebView();
        webView.show(activity, props("http://localhost:18090/help", false), new FrameLayout(activity));
        idle();
        // Back press while the web view is open closes it, and the activity keeps running.
        activity.onBackPressed();
        idle();
        assertNull(root.findViewById(R.id.tocawebview_webview));
        assertFalse(activity.isFinishing());

        webView = new TocaWebView();
        webView.show(activity, props("http://localhost:18090/help", false), new FrameLayout(activity));
        idle();
        page = root.findViewById(R.id.tocawebview_webview);
        // A non-http link goes to Unity as OnWebViewCustomLink with the full link, and the web
        // view closes.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tocaapp://open/store");
        idle();
        assertArrayEquals(new String[]{"TocaGrowTool", "OnWebViewCustomLink", "tocaapp://open/store"},
                UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));
        assertNull(root.findViewById(R.id.tocawebview_webview));

        webView = new TocaWebView();
        webView.show(activity, props("http://localhost:18090/help", false), new FrameLayout(activity));
        idle();
        page = root.findViewById(R.id.tocawebview_webview);
        int sent = UnityPlayer.sentMessages.size();
        Uri link = Uri.parse("tocaapp://open/shop");
        // The WebResourceRequest overload is called with a proxy that returns the link Uri from
        // every method it is asked for; it must produce exactly one new message carrying that
        // link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> link));
        idle();
        assertEquals(sent + 1, UnityPlayer.sentMessages.size());
        assertArrayEquals(new String[]{"TocaGrowTool", "OnWebViewCustomLink", link.toString()}, UnityPlayer.sentMessages.get(sent));
    }

    @Test
    public void unreachableServerToastsAndTellsUnity() {
        MainActivity activity = game(TocaConfiguration.Platform.Kindle);
        // With precheck on and an HTTPS localhost URL that does not answer, a toast ending in
        // web_cant_load_url appears, Unity gets OnWebViewDidDisappear with "ok", and no page is
        // added.
        new TocaWebView().show(activity, props("https://localhost/help", true), new FrameLayout(activity));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.web_cant_load_url)));
        assertArrayEquals(new String[]{"TocaGrowTool", "OnWebViewDidDisappear", "ok"}, UnityPlayer.sentMessages.get(0));
        assertNull(ViewUtil.getRootContainer(activity).findViewById(R.id.tocawebview_webview));
    }
}
