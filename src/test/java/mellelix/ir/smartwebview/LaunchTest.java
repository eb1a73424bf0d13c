/*
 * Robolectric tests of what MainActivity does on start, built on helpers it inherits from AppTest.
 * Each test stores settings with set and then calls launch. It moves time forward with idle, which
 * advances the main looper clock so delayed posts run. WebView callbacks are called by hand
 * through chrome() and client(). Results are read back from the WebView shadow, the window, views
 * found by IdRes ids, started intents, dialogs and toasts.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class LaunchTest extends AppTest {

    /**
     * Resolves a colour resource to its ARGB int so it can be compared with the window's status
     * bar colour.
     */
    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    /**
     * Current window layout flags; tests mask them to see whether FLAG_SECURE was set.
     */
    private int flags() {
        return activity.getWindow().getAttributes().flags;
    }

    @Test
    public void launchLoadsTheHomeUrlAndFollowsThePage() {
        launch();
        assertTrue(activity.getApplication() instanceof NovinApp);
        assertEquals(NovinApp.getStartId(), activity.appStartId);
        assertEquals(HOME, web().getLastLoadedUrl());
        // The first load carries an empty Referer header rather than none at all.
        assertEquals("", web().getLastAdditionalHttpHeaders().get("Referer"));
        WebSettings s = activity.webView.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        // With no custom_user_agent set, the user agent is expected to keep a Chrome token.
        assertTrue(s.getUserAgentString().contains("Chrome/131"));
        assertEquals(WebSettings.LOAD_DEFAULT, s.getCacheMode());
        // FLAG_SECURE is clear by default, so screenshots stay allowed.
        assertEquals(0, flags() & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(View.GONE, activity.findViewById(IdRes.splashContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(IdRes.exitCountView).getVisibility());
        // Pull-to-refresh stays off unless ASWP_PULLFRESH turns it on, as NavigationTest does.
        assertFalse(activity.swipeRefresh.isEnabled());

        View overlay = activity.findViewById(IdRes.overlayView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Progress reported to the chrome client goes straight into the progress bar: 40 in gives
        // 40.
        chrome().onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        // Finishing the page hides the loading overlay and logs a PageLoadTracker line that starts
        // with the finished URL.
        client().onPageFinished(activity.webView, HOME);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(ShadowLog.getLogsForTag("PageLoadTracker").get(0).msg.startsWith(HOME));

        // The shadow is taken before destroy so it can be checked afterwards; destroying the
        // activity must destroy its WebView too.
        ShadowWebView web = web();
        controller.destroy();
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    public void settingsShapeTheScreen() {
        set("custom_user_agent", "Agent/1");
        set("ASWP_OFFLINE", "true");
        set("ASWP_PBAR", "false");
        set("display_circle_progress", "false");
        set("screenshot_protection", "true");
        // ASWP_OFFLINE true gives LOAD_CACHE_ELSE_NETWORK, and the custom agent replaces the whole
        // user agent string. ASWP_PBAR false hides the bar, display_circle_progress false hides
        // the overlay, and screenshot_protection sets FLAG_SECURE.
        launch();
        WebSettings s = activity.webView.getSettings();
        assertEquals("Agent/1", s.getUserAgentString());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, s.getCacheMode());
        assertEquals(View.GONE, activity.findViewById(IdRes.progressBarId).getVisibility());
        assertEquals(View.GONE, activity.findViewById(IdRes.overlayView).getVisibility());
        assertTrue((flags() & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void splashLayoutsHideAfterThreeSeconds() {
        // Splash types 1 and 2 behave the same. The splash container holds one child and the
        // splash status bar colour applies while it shows. After 3000 ms the container is gone and
        // the normal status bar colour is back.
        for (String mode : new String[]{"1", "2"}) {
            set("splash_type", mode);
            launch();
            View splash = activity.findViewById(IdRes.splashContainer);
            assertEquals(View.VISIBLE, splash.getVisibility());
            assertEquals(1, ((ViewGroup) splash).getChildCount());
            assertEquals(color(ColorRes.splashStatusBarColor), activity.getWindow().getStatusBarColor());
            idle(3000);
            assertEquals(View.GONE, splash.getVisibility());
            assertEquals(color(ColorRes.statusBarColor), activity.getWindow().getStatusBarColor());
        }
    }

    @Test
    public void videoSplashHidesThreeSecondsAfterItIsPrepared() {
        set("splash_type", "3");
        launch();
        VideoView video = activity.findViewById(IdRes.splashVideoView);
        // The video URI is built from the package name and the raw resource id.
        assertEquals("android.resource://mellelix.ir.smartwebview/" + RawRes.splashVideo,
                shadowOf(video).getVideoURIString());
        // For type 3 the timer starts at onPrepared, not at launch. 5000 ms without preparing
        // leaves the splash up, and only 3000 ms after onPrepared hides it.
        idle(5000);
        View splash = activity.findViewById(IdRes.splashContainer);
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        idle(3000);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void expiredAppStartsOnlyDisableActivity() {
        set("creation_date", "1700000000000");
        set("expire_day", "30");
        // A fixed old creation_date with 30 allowed days counts as expired, so MainActivity starts
        // DisableActivity and finishes itself.
        launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisableActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The started intent is replayed into DisableActivity, whose content view's first child
        // shows expired_message.
        DisableActivity disabled = Robolectric.buildActivity(DisableActivity.class, next).setup().get();
        ViewGroup content = disabled.findViewById(android.R.id.content);
        assertEquals(disabled.getString(R.string.expired_message),
                ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void daysLeftShowAndATapDialsSupport() {
        set("creation_date", String.valueOf(System.currentTimeMillis()));
        set("expire_day", "30");
        set("support_tel", "tel:02100000000");
        launch();
        TextView count = activity.findViewById(IdRes.exitCountView);
        // A creation time of now with expire_day 30 shows 30 days left through exitCountFormat;
        // tapping the count dials support_tel unchanged.
        assertEquals(String.format(activity.getString(ResIds.exitCountFormat), 30), count.getText());
        count.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02100000000", dial.getDataString());
    }

    @Test
    public void notificationsGetAChannelThePermissionAndThePushToken() {
        set("enable_notifications", "true");
        launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel id is AppConfig.configVersion.
        assertNotNull(nm.getNotificationChannel(AppConfig.configVersion));
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        // idle(0) runs the token listener that the task posts to the main looper; only after that
        // are fcmToken and the FCM_TOKEN cookie for HOME filled.
        idle(0);
        assertTrue(activity.fcmToken.length() > 0);
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("FCM_TOKEN=" + activity.fcmToken));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(ResIds.notificationGrantedMessage), ShadowToast.getTextOfLatestToast());

        // An fcm: link is handled in the app and reloads HOME with the token as the fcm query
        // parameter.
        assertTrue(activity.handleUrlOverride(activity.webView, "fcm:"));
        assertEquals(HOME + "?fcm=" + activity.fcmToken, web().getLastLoadedUrl());
    }

    @Test
    public void notificationRationaleAsksAgainAndADenialToasts() {
        set("enable_notifications", "true");
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS, true);
        launch();
        // When a rationale is due, nothing is requested at first. A dialog explains, and its
        // positive button sends the request with code 4.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, answerPermission(PackageManager.PERMISSION_DENIED).requestCode);
        assertEquals(activity.getString(ResIds.notificationDeniedMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingPromptAfterAMinuteOpensTheStore() {
        set("ASWP_RATINGS", "true");
        launch();
        // The rating prompt appears 60000 ms after launch: at 59000 ms no dialog exists, and one
        // second later it shows. Its positive button opens the store page for this package.
        idle(59000);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        idle(1000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=mellelix.ir.smartwebview", store.getDataString());
    }
}
