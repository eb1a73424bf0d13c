/*
 * Robolectric tests of how MainActivity routes URLs and keys: deep links at launch, link taps,
 * load-error retries, pull-to-refresh, the back key, fullscreen video and SSL errors. tap reports
 * whether the app took a URL (true) or left it to the WebView (false). started pops the next
 * activity the app launched, and offline clears the active network so the app sees no connection.
 * Several tests relaunch after changing a setting with set.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class NavigationTest extends AppTest {

    /**
     * Error page loaded when no language is set; language en gives error.html instead.
     */
    private static final String ERROR_FA = "file:///android_asset/errorfa.html";

    private String deepLink(Intent intent) {
        launch(intent);
        return web().getLastLoadedUrl();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean tap(String url) {
        return client().shouldOverrideUrlLoading(activity.webView, url);
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void deepLinksOpenTheirPage() {
        assertEquals(HOME + "/a", deepLink(new Intent().putExtra("url", HOME + "/a")));
        assertEquals("http://www.google.com/b", deepLink(view("app://www.google.com/b")));
        assertEquals("https://www.google.com/c", deepLink(view("apps://www.google.com/c")));
        assertEquals(HOME, deepLink(new Intent().putExtra("url", "not a url")));
        deepLink(view("https://example.org/d"));
        assertEquals("https://example.org/d", started().getDataString());
    }

    @Test
    public void linkRulesKeepSiteLinksInsideAndSendTheRestOut() {
        launch();
        assertFalse(tap(HOME + "/page"));
        assertTrue(tap("https://example.org/"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());

        // Each special scheme is consumed and answered with the intent action paired with it; the
        // first element doubles as the assertion message, so a failure names the scheme.
        String[][] schemes = {
                {"tel:123", Intent.ACTION_DIAL}, {"smsto:123", Intent.ACTION_SENDTO},
                {"geo:1,2", Intent.ACTION_VIEW}, {"market://details?id=x", Intent.ACTION_VIEW},
                {"share:" + HOME, Intent.ACTION_CHOOSER}, {"rate:", Intent.ACTION_VIEW},
                {"exit:", Intent.ACTION_MAIN}};
        for (String[] s : schemes) {
            assertTrue(tap(s[0]));
            assertEquals(s[0], s[1], started().getAction());
        }

        // With no network a site link is still consumed, and the app shows a toast instead of
        // loading it.
        offline();
        assertTrue(tap(HOME + "/other"));
        assertEquals(activity.getString(ResIds.noInternetMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exclusionListAndExternalSettingKeepOffSiteLinksInside() {
        set("ASWV_EXC_LIST", "example.org,example.net");
        launch();
        assertFalse(tap("https://example.net/x"));
        assertTrue(tap("https://example.com/x"));
        assertEquals("https://example.com/x", started().getDataString());
        set("ASWP_EXTURL", "true");
        launch();
        assertFalse(tap("https://example.com/x"));
        assertNull(started());
    }

    @Test
    public void offlineStartShowsTheErrorPageOfTheLanguage() {
        offline();
        assertEquals(ERROR_FA, deepLink(null));
        set("language", "en");
        assertEquals("file:///android_asset/error.html", deepLink(null));
    }

    /**
     * Each error schedules a reload of the failed URL. Loading about:blank in between shows that
     * the reload comes at 2000 ms and not at 1999. The third error shows the error page instead,
     * and its refresh: link reloads the failed page.
     */
    @Test
    public void loadErrorsRetryTwoSecondsApartThenShowTheErrorPageWhoseRefreshReloads() {
        launch();
        String page = HOME + "/p";
        for (int i = 1; i <= 2; i++) {
            client().onReceivedError(activity.webView, -2, "failed", page);
            activity.webView.loadUrl("about:blank");
            idle(1999);
            assertEquals("about:blank", web().getLastLoadedUrl());
            idle(1);
            assertEquals(page, web().getLastLoadedUrl());
        }
        client().onReceivedError(activity.webView, -2, "failed", page);
        idle(2000);
        assertEquals(ERROR_FA, web().getLastLoadedUrl());

        assertTrue(tap("refresh:"));
        assertEquals(page, web().getLastLoadedUrl());
        // A retry still pending when the activity is destroyed must run without failing the test.
        client().onReceivedError(activity.webView, -2, "failed", page);
        controller.destroy();
        idle(2000);
    }

    @Test
    public void pullToRefreshReloadsTheCurrentPage() throws Exception {
        set("ASWP_PULLFRESH", "true");
        launch();
        activity.webView.loadUrl(HOME + "/now");
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read to fire a refresh. The current page then reloads with itself as Referer.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();
        assertEquals(HOME + "/now", web().getLastLoadedUrl());
        assertEquals(HOME + "/now", web().getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void backGoesBackThenToastsThenAsksBeforeExit() throws Exception {
        launch();
        web().setCanGoBack(true);
        back();
        assertEquals(1, web().getGoBackInvocations());

        web().setCanGoBack(false);
        // Over 2000 ms of real time passes so this press counts as a first press: it toasts, and
        // the next press opens the exit dialog.
        Thread.sleep(2001);
        back();
        assertEquals(activity.getString(ResIds.pressBackAgainMessage), ShadowToast.getTextOfLatestToast());
        back();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(IdRes.dialogCancelButton).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        back();
        ShadowDialog.getLatestDialog().findViewById(IdRes.dialogExitButton).performClick();
        assertTrue(activity.isFinishing());

        set("dispaly_exit_dialog", "false");
        launch();
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void singlePageAppsAreAskedToGoBack() {
        set("is_spa", "true");
        launch();
        // With is_spa on, each back press asks the page through androidBack(), and answers arrive
        // JSON-quoted as evaluateJavascript returns them. "back" leaves the app open; "exit" opens
        // the exit dialog without finishing.
        for (String answer : new String[]{"\"back\"", "\"back\"", "\"exit\""}) {
            assertNull(ShadowDialog.getLatestDialog());
            back();
            assertEquals("javascript:androidBack();", web().getLastEvaluatedJavascript());
            web().getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fullscreenVideoHidesTheOtherViewsUntilHidden() {
        launch();
        View video = new FrameLayout(activity);
        boolean[] hidden = {false};
        // Showing a custom view hides the WebView and the FAB menu and attaches the view to the
        // decor view. Back then asks the page to leave fullscreen. onHideCustomView runs the
        // callback, shows the views again and detaches the video.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.fabMenu.getVisibility());
        assertEquals(activity.getWindow().getDecorView(), video.getParent());

        back();
        assertTrue(web().getLastEvaluatedJavascript().contains("webkitExitFullscreen"));
        chrome().onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.swipeRefresh.getVisibility());
        assertNull(video.getParent());
    }

    @Test
    public void sslErrorDialogProceedsOrCancels() {
        launch();
        String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answer[0] = "proceed"; }
            @Override public void cancel() { answer[0] = "cancel"; }
        };
        // A null SslError is enough here; the dialog's positive button calls proceed and the
        // negative one cancel.
        client().onReceivedSslError(activity.webView, handler, null);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("proceed", answer[0]);
        client().onReceivedSslError(activity.webView, handler, null);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("cancel", answer[0]);
    }
}
