/*
 * Runs the app as a full-screen WebView shell. onCreate reads AppConfig, builds the helpers,
 * configures WebSettings, picks a launch URL from the intent or AppConfig.url, and then shows the
 * splash. Page navigations go through WebClient into handleUrlOverride, and programmatic loads go
 * through loadUrl. Both update the shared currentUrl, which never holds an error page or an
 * internal URL, so reloads and error retries have a real page to return to. The loading overlay
 * depends on overlayEnabled and on AppConfig.firstRun, which the splash timers and onPageFinished
 * toggle. Load errors retry until AppConfig.launchCount passes 2, and then the bundled error page
 * is shown.
 */
package mellelix.ir.smartwebview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Time in milliseconds of the last back press that armed an exit; a second press within 2000
     * ms of it exits. onCreate seeds it with the launch time, so a back press on the root page
     * within 2 s of launch already counts as the second press.
     */
    private static long back_pressed;

    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Stops duplicate location requests from stacking while the system prompt is open; it is
     * cleared again when request code 1 returns in onRequestPermissionsResult.
     */
    private boolean locationPermissionRequested = false;
    /**
     * Same one-shot guard for the notification request (code 4), cleared when that result arrives.
     */
    private boolean notificationPermissionRequested = false;

    // ─── Helpers ────────────────────────────────────────────────────────────
    private FullscreenHelper customViewHelper;
    private PermissionHelper permissionHelper;
    private DownloadHandler downloadHelper;
    private FileChooserHelper fileChooserHelper;
    /**
     * Started in onCreate and told about every finished page by WebClient.onPageFinished.
     */
    private PageLoadTracker pageTracker;
    /**
     * Built in onCreate with the WebView and the FAB menu, and asked once to populate the menu.
     */
    private FabMenuBuilder menuController;

    private boolean pageLoading;
    /**
     * Starts as AppConfig.notificationsEnabled and is cleared when the user refuses the
     * notification permission or its rationale. It gates channel creation and token fetching.
     */
    private boolean notificationsEnabled;
    /**
     * Copied from AppConfig.circleProgressVisible; when false, setOverlayVisible does nothing and
     * the overlay stays hidden.
     */
    private boolean overlayEnabled;

    /**
     * Filled only by the asynchronous success listener in fetchFcmToken, so it stays null until
     * the first token arrives.
     */
    public String fcmToken;
    /**
     * Taken from AppConfig.onlineMode; when true, each received token is also written as a cookie
     * for AppConfig.url.
     */
    Boolean fcmEnabled;
    Context context;

    String startTitle = "";

    int appStartId;

    /**
     * Assigned only in splash mode "3", where it plays the raw splash video.
     */
    VideoView splashVideo;

    // Core UI components
    WebView webView;
    ProgressBar progressBar;
    FloatingActionsMenu fabMenu;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Last real page, used as the reload and retry target. Every writer skips error pages and
     * internal URLs, so it never points at the bundled error page or a pseudo-scheme.
     */
    private String currentUrl;

    /**
     * Holds a geolocation prompt from the page while the system location dialog is open.
     * onRequestPermissionsResult answers it and then clears it together with geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    private boolean isErrorPage(String url) {
        if (url == null || url.isEmpty()) return false;
        return url.startsWith("file:///android_asset/") ||
                url.contains("error.html") || url.contains("errorfa.html");
    }

    /**
     * Internal URLs are the four pseudo-schemes handled in handleUrlOverride plus whatever
     * UrlHandler.isSpecialScheme accepts. Such URLs are never remembered as currentUrl, so a
     * reload never replays an action like exit:.
     */
    private boolean isInternalUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        return url.startsWith("refresh:") ||
                url.startsWith("exit:") ||
                url.startsWith("offloc:") ||
                url.startsWith("fcm:") ||
                UrlHandler.isSpecialScheme(url);
    }

    /**
     * Uses request code 1, the same code that hasPermission(1) checks and that
     * onRequestPermissionsResult routes to the geolocation callback. FileChooserHelper is also
     * built with code 1 and sees every permission result.
     */
    private void requestLocationPermission() {
        if (!locationPermissionRequested) {
            locationPermissionRequested = true;
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    /**
     * Only asks on API 33 and above, and only while the permission is missing. After an earlier
     * refusal it shows a rationale dialog first, and a negative answer turns notifications off for
     * this activity.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // If the user has already denied, explain and offer retry
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.POST_NOTIFICATIONS)) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(ResIds.notificationRationaleTitle))
                            .setMessage(getString(ResIds.notificationRationaleMessage))
                            .setPositiveButton(getString(ResIds.positiveLabel), (d, w)
                                    -> requestPostNotificationPermission())
                            .setNegativeButton(getString(ResIds.negativeLabel), (d, w)
                                    -> notificationsEnabled = false)
                            .show();
                } else {
                    requestPostNotificationPermission();
                }
            }
        }
    }

    /**
     * The guard flag is set even below API 33, where no request is sent; there it stays set,
     * because no code 4 result ever arrives to clear it.
     */
    private void requestPostNotificationPermission() {
        if (!notificationPermissionRequested) {
            notificationPermissionRequested = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        4);
            }
        }
    }

    /**
     * firstRun is false from the start of a splash until its 3000 ms timer ends or the first page
     * finishes. During that window every show request here hides the overlay instead.
     */
    private void setOverlayVisible(boolean visible) {
        if (!overlayEnabled) return;
        if (!AppConfig.firstRun) {
            // While firstRun is false the overlay is always hidden, regardless of caller intent
            View overlay = findViewById(IdRes.overlayView);
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
            return;
        }
        // Otherwise, normal show/hide rules apply
        View overlay = findViewById(IdRes.overlayView);
        if (overlay != null) {
            overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The channel id is AppConfig.configVersion. Creation and NotificationChannels.initialize()
     * run only when no channel with that id exists, so later runs leave an existing channel's
     * settings as they were.
     */
    private void createNotificationChannel() {
        if (!notificationsEnabled) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null) return;

        // An existing channel ends the method here, so the settings below apply only to a newly
        // created channel.
        if (nm.getNotificationChannel(AppConfig.configVersion) != null) {
            return;
        }

        NotificationChannels.initialize();

        NotificationChannel channel = new NotificationChannel(
                AppConfig.configVersion,
                getString(ResIds.channelName),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(getString(ResIds.channelDescription));
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setShowBadge(true);

        nm.createNotificationChannel(channel);
    }

    /**
     * Runs in onCreate and again on every onResume. The resource value "true", in any case, sets
     * FLAG_SECURE; any other value clears it.
     */
    private void applyScreenshotPolicy() {
        try {
            String val = getString(ResIds.screenshotProtection);
            if (val.equalsIgnoreCase("true")) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Screenshot protection error", e);
        }
    }

    /**
     * The splashMode resource selects a layout: "1", "2" or "3" (video). Each mode clears
     * firstRun, hides the action bar, uses the splash status bar color and, after 3000 ms, hides
     * the container, restores the main color and sets firstRun again. Any other value, or any
     * failure while inflating, hides the container at once.
     */
    private void showSplashScreen() {
        RelativeLayout splashContainer = findViewById(IdRes.splashContainer);
        if (splashContainer == null) {
            setStatusBarForMode("main");
            return;
        }

        String mode = getString(ResIds.splashMode);
        View splashView;

        if (mode.equals("1")) {
            AppConfig.firstRun = false;
            try {
                splashView = getLayoutInflater().inflate(LayoutRes.splashLayout1, splashContainer, false);
                splashContainer.addView(splashView);

                // Mode 1 hides the title view that the inflated layout may contain.
                TextView splashTitle = findViewById(IdRes.splashTitle);
                if (splashTitle != null) splashTitle.setVisibility(View.GONE);

                if (getActionBar() != null) {
                    getActionBar().hide();
                }
                setStatusBarForMode("splash");

                // The delayed hide restores firstRun to true, so overlay requests work again once
                // the splash is gone.
                new Handler().postDelayed(() -> {
                    findViewById(IdRes.splashContainer).setVisibility(View.GONE);
                    setStatusBarForMode("main");
                    AppConfig.firstRun = true;
                }, 3000);
            } catch (Exception e) {
                setStatusBarForMode("main");
                findViewById(IdRes.splashContainer).setVisibility(View.GONE);
            }

        } else if (mode.equals("2")) {
            AppConfig.firstRun = false;
            try {
                splashView = getLayoutInflater().inflate(LayoutRes.splashLayout2, splashContainer, false);
                splashContainer.addView(splashView);

                if (getActionBar() != null) {
                    getActionBar().hide();
                }
                setStatusBarForMode("splash");

                new Handler().postDelayed(() -> {
                    findViewById(IdRes.splashContainer).setVisibility(View.GONE);
                    setStatusBarForMode("main");
                    AppConfig.firstRun = true;
                }, 3000);
            } catch (Exception e) {
                setStatusBarForMode("main");
                findViewById(IdRes.splashContainer).setVisibility(View.GONE);
            }

        } else if (mode.equals("3")) {
            AppConfig.firstRun = false;
            try {
                splashView = getLayoutInflater().inflate(LayoutRes.splashLayout3, splashContainer, false);
                splashContainer.addView(splashView);

                splashVideo = findViewById(IdRes.splashVideoView);
                if (splashVideo != null) {
                    // Builds an android.resource URI from the package name and the raw resource id
                    // of the splash video.
                    Uri videoUri = Uri.parse(
                            "android.resource://" + getPackageName() + "/" + RawRes.splashVideo
                    );
                    splashVideo.setVideoURI(videoUri);

                    setStatusBarForMode("splash");
                    if (getActionBar() != null) {
                        getActionBar().hide();
                    }

                    // In mode 3 the 3000 ms timer starts only once the video is prepared, so a
                    // slow video keeps the splash up for longer.
                    splashVideo.setOnPreparedListener(mp -> {
                        // Loops so the video keeps playing until the container is hidden.
                        mp.setLooping(true);
                        splashVideo.start();

                        new Handler().postDelayed(() -> {
                            findViewById(IdRes.splashContainer).setVisibility(View.GONE);
                            setStatusBarForMode("main");
                            AppConfig.firstRun = true;
                        }, 3000);
                    });
                } else {
                    setStatusBarForMode("main");
                    findViewById(IdRes.splashContainer).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                setStatusBarForMode("main");
                findViewById(IdRes.splashContainer).setVisibility(View.GONE);
            }

        } else {
            setStatusBarForMode("main");
            findViewById(IdRes.splashContainer).setVisibility(View.GONE);
        }
    }

    /**
     * Stops any load in progress and loads the bundled error page that matches
     * AppConfig.isPersian(). If AppConfig.launchCount is 3, loadUrl resets it to 0 and calls this
     * method once more; that second call passes 0 and loads the page.
     */
    private void showErrorPage() {
        setOverlayVisible(false);

        if (webView != null) {
            webView.stopLoading();
        }

        if (AppConfig.isPersian()) {
            loadUrl("file:///android_asset/errorfa.html", false, AppConfig.launchCount);
        } else {
            loadUrl("file:///android_asset/error.html", false, AppConfig.launchCount);
        }
    }

    private void showExitDialog() {

        // Uses a dialog theme without an action bar; the layout supplies the cancel and exit
        // buttons.
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutRes.exitDialogLayout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView cancelBtn = dialog.findViewById(IdRes.dialogCancelButton);
        TextView exitBtn = dialog.findViewById(IdRes.dialogExitButton);

        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        exitBtn.setOnClickListener(v -> {
            dialog.dismiss();
            // finishAffinity closes every activity in this task, not just this one.
            finishAffinity();
        });

        // Make the dialog window itself transparent
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.55f); // Control the backdrop darkness directly
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = window.getAttributes();
            // The dialog takes 80 % of the screen width; on a 1080 px wide screen that is 864 px.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        dialog.show();
    }

    /**
     * Sends the user to the launcher without finishing the activity, so the page stays loaded in
     * the background.
     */
    public void goToHomeScreen() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No home activity", e);
        }
    }

    /**
     * Single entry point for programmatic loads. It records the URL as currentUrl before any
     * checks, diverts to the error page once launchCount exceeds 2, and opens the URL outside the
     * app or in the WebView. In-app loads need a valid URL or an error page; anything else only
     * shows a toast.
     */
    void loadUrl(String url, Boolean openExternally, int launchCount) {

        if (fabMenu != null && fabMenu.isExpanded()) {
            fabMenu.collapse();
        }

        // The URL is recorded before the validity and external checks, so an invalid URL, or one
        // opened in another app, can still become the reload target.
        if (url != null && !isErrorPage(url) && !isInternalUrl(url)) {
            currentUrl = url;
        }

        // Resets the count before showErrorPage, which calls back into this method with 0 and so
        // cannot loop.
        if (launchCount > 2) {
            AppConfig.launchCount = 0;
            showErrorPage();
            return;
        }

        if (openExternally) {
            setOverlayVisible(false);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(ResIds.noBrowserMessage), Toast.LENGTH_SHORT).show();
            }
        } else if (UrlHandler.isValidUrl(url) || isErrorPage(url)) {
            // The overlay is shown only after first run; during the splash it stays hidden.
            if (AppConfig.firstRun) {
                setOverlayVisible(true);
            }
            Map<String, String> headers = new HashMap<>();
            // Sends the page currently shown as the Referer, or an empty value when the WebView
            // has no URL yet.
            headers.put("Referer", webView.getUrl() != null ? webView.getUrl() : "");
            webView.loadUrl(url, headers);
        } else {
            Toast.makeText(this, getString(ResIds.invalidUrlMessage), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Code 1 is fine location. Code 4 is notifications, which count as granted below API 33 where
     * no runtime permission exists. Every other code reports false.
     */
    public boolean hasPermission(int code) {
        switch (code) {
            case 1:
                return ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            case 4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return ContextCompat.checkSelfPermission(this,
                            Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * The token request runs asynchronously, so the value returned is whatever an earlier callback
     * cached; on the first call it is usually "". The fcm: action therefore may append an empty
     * token until a token has arrived.
     */
    public String fetchFcmToken() {
        if (!notificationsEnabled) return "";
        try {
            // Initializes Firebase only when no app instance exists yet, so repeated calls do not
            // initialize it twice.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this);
            }
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> {

                        if (token != null) {

                            fcmToken = token;
                            if (fcmEnabled) {
                                CookieManager.getInstance().setAcceptCookie(true);
                                CookieManager.getInstance().setCookie(AppConfig.url, "FCM_TOKEN=" + token);
                            }

                        }

                    })
                    .addOnFailureListener(e -> Log.e(TAG, "FCM token failed", e));
        } catch (Exception e) {
            Log.e(TAG, "FCM error", e);
        }

        return fcmToken != null ? fcmToken : "";
    }

    /**
     * Returns "lat,lng" or the fallback "0,0". The fallback is used when location is disabled, the
     * permission is missing, there is no fix, the fix is exactly 0,0, or the tracker throws. For
     * example, a fix of 12.5, 3.25 returns "12.5,3.25".
     */
    public String fetchLocation() {
        if (!AppConfig.locationEnabled || !hasPermission(1)) {
            return "0,0";
        }
        try {
            LocationTracker gps = new LocationTracker(this);
            double lat = gps.getLatitude();
            double lng = gps.getLongitude();
            if (gps.hasFix() && (lat != 0.0 || lng != 0.0)) {
                // The lat and long cookies for AppConfig.url are written only when offline mode is
                // off.
                if (!AppConfig.offlineEnabled) {
                    CookieManager.getInstance().setAcceptCookie(true);
                    CookieManager.getInstance().setCookie(AppConfig.url, "lat=" + lat);
                    CookieManager.getInstance().setCookie(AppConfig.url, "long=" + lng);
                }
                return lat + "," + lng;
            }
        } catch (Exception e) {
            Log.e(TAG, "Location error", e);
        }
        return "0,0";
    }

    /**
     * Posted 60000 ms after onCreate when ratings are enabled. It does nothing if the activity is
     * already finishing or destroyed. The positive button feeds the rate: pseudo-URL through
     * handleUrlOverride as if the page had navigated to it.
     */
    public void onStartupTimeout() {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setMessage(getString(ResIds.rateMessage))
                .setPositiveButton(getString(ResIds.positiveLabel), (d, w)
                        -> handleUrlOverride(webView, "rate:"))
                .setNegativeButton(getString(ResIds.negativeLabel), null)
                .show();
    }

    /**
     * Reloads the current page. If on error page, reload the saved URL instead.
     */
    public void reloadCurrentPage() {
        // Shows the overlay directly, bypassing setOverlayVisible, so it appears even while
        // firstRun is false.
        if (overlayEnabled) {
            View overlay = findViewById(IdRes.overlayView);
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }
        }

        // Tries currentUrl first, then the WebView's own URL, then AppConfig.url, and uses each
        // one only if it is not an error page, not internal and valid. After a failed load of a
        // page, currentUrl still holds that page, so a refresh from the error page retries it.
        String target = (currentUrl != null && !currentUrl.isEmpty()
                && !isErrorPage(currentUrl)
                && !isInternalUrl(currentUrl)
                && UrlHandler.isValidUrl(currentUrl))
                ? currentUrl
                : (webView != null && webView.getUrl() != null
                && !isErrorPage(webView.getUrl())
                && !isInternalUrl(webView.getUrl())
                && UrlHandler.isValidUrl(webView.getUrl()))
                ? webView.getUrl()
                : AppConfig.url;

        Log.d(TAG, "pull_fresh \u2192 target=" + target + " | CURR_URL=" + currentUrl);
        loadUrl(target, false, AppConfig.launchCount);
    }

    /**
     * Returns true when the URL was handled here and the WebView must not load it, and false to
     * let the WebView load it itself. The order matters: pseudo-schemes first, then special
     * schemes even while offline, then the offline block, then external opening.
     */
    public boolean handleUrlOverride(WebView view, String url) {
        if (fabMenu != null && fabMenu.isExpanded()) {
            fabMenu.collapse();
        }

        if (url == null) return false;

        if (url.startsWith("refresh:")) {
            setOverlayVisible(true);
            reloadCurrentPage();
            return true;
        }
        if (url.startsWith("exit:")) {
            setOverlayVisible(false);
            goToHomeScreen();
            return true;
        }
        if (url.startsWith("offloc:")) {
            setOverlayVisible(true);
            // Appends the coordinates as a loc query parameter, for example AppConfig.url +
            // "?loc=12.5,3.25", or "?loc=0,0" when no location is available.
            loadUrl(AppConfig.url + "?loc=" + fetchLocation(), false, AppConfig.launchCount);
            return true;
        }
        if (url.startsWith("fcm:")) {
            setOverlayVisible(true);
            loadUrl(AppConfig.url + "?fcm=" + fetchFcmToken(), false, AppConfig.launchCount);
            return true;
        }

        // Connectivity is checked here but only used by the offline branch below.
        boolean online = NetworkChecker.isOnline(this);
        if (UrlHandler.isSpecialScheme(url)) {
            setOverlayVisible(false);
            return UrlHandler.handleUrl(this, view, url);
        }
        // When offline and offline mode is off, the navigation is consumed with a toast, so
        // nothing loads.
        if (!online && !AppConfig.offlineEnabled) {
            setOverlayVisible(false);
            Toast.makeText(getApplicationContext(),
                    getString(ResIds.noInternetMessage), Toast.LENGTH_SHORT).show();
            return true;
        }
        if (AppConfig.shouldOpenExternally(url)) {
            setOverlayVisible(false);
            loadUrl(url, true, AppConfig.launchCount);
            return true;
        }
        // Ordinary URLs are left to the WebView, with the overlay shown until onPageFinished hides
        // it.
        setOverlayVisible(true);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the code FileChooserHelper was built with, is forwarded to it.
        if (requestCode == 1) {
            if (fileChooserHelper != null) {
                fileChooserHelper.onActivityResult(
                        requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // Must run before anything else reads AppConfig fields.
        AppConfig.init(this);

        // Applied before setContentView, so the secure flag is already in place when the window
        // first draws.
        applyScreenshotPolicy();

        setContentView(LayoutRes.mainLayout);
        swipeRefresh = findViewById(IdRes.swipeRefreshLayout);

        overlayEnabled = AppConfig.circleProgressVisible;
        if (!overlayEnabled) {
            View overlay = findViewById(IdRes.overlayView);
            if (overlay != null) overlay.setVisibility(View.GONE);
        }

        // An expired app opens DisableActivity and returns before the WebView and the helpers
        // exist; onDestroy copes with those fields being null.
        if (AppConfig.isExpired()) {
            startActivity(new Intent(this, DisableActivity.class));
            finish();
            return;
        }

        TextView exitCountView = findViewById(IdRes.exitCountView);
        // An expireDay of -1 hides the countdown. Otherwise the view shows the remaining days, and
        // tapping it dials or opens AppConfig.supportTel.
        if (AppConfig.expireDay == -1 || exitCountView == null) {
            if (exitCountView != null) exitCountView.setVisibility(View.GONE);
        } else {
            String text = String.format(getString(ResIds.exitCountFormat),
                    AppConfig.daysRemaining());
            exitCountView.setText(text);
            exitCountView.setOnClickListener(v ->
                    openUrlOrDial(AppConfig.supportTel));
        }

        pageLoading = false;
        notificationsEnabled = AppConfig.notificationsEnabled;
        // Creates the channel, asks for the permission and starts an early token fetch, so that a
        // token may already be cached when fcm: is used.
        if (notificationsEnabled) {
            createNotificationChannel();
            requestNotificationPermission();
            fetchFcmToken();
        }

        // Seeds the reload target so reloadCurrentPage has a URL before any page has started.
        currentUrl = AppConfig.url;

        startTitle = getString(ResIds.startTitle);
        back_pressed = System.currentTimeMillis();

        appStartId = NovinApp.getStartId();

        context = this;

        fabMenu = findViewById(IdRes.fabMenuId);
        // The WebView is looked up here directly because the webView field is assigned only
        // further down.
        menuController = new FabMenuBuilder(this, context, findViewById(IdRes.mainWebView), fabMenu);
        menuController.populateMenu();

        if (AppConfig.progressBarEnabled) {
            progressBar = findViewById(IdRes.progressBarId);
        } else {
            View pb = findViewById(IdRes.progressBarId);
            if (pb != null) pb.setVisibility(View.GONE);
        }

        if (AppConfig.ratingsEnabled) {
            // One minute after start the rating prompt appears, unless the activity has finished
            // by then.
            new Handler().postDelayed(this::onStartupTimeout, 60000);
        }

        fcmEnabled = AppConfig.onlineMode;

        webView = findViewById(IdRes.mainWebView);
        if (webView == null) {
            Toast.makeText(this,
                    getString(ResIds.webViewFailedMessage), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        webView.setHapticFeedbackEnabled(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();

        if (fabMenu != null) {
            // Collapses an open FAB menu as soon as the page scrolls down (new scrollY above old).
            webView.setOnScrollChangeListener((v, sx, sy, ox, oy) -> {
                if (fabMenu != null && sy > oy && fabMenu.isExpanded()) {
                    fabMenu.collapse();
                }
            });
        }

        if (AppConfig.pullToRefreshEnabled && swipeRefresh != null) {
            // Pull to refresh prefers the WebView's own URL over currentUrl, the reverse of
            // reloadCurrentPage, and does not check validity here. loadUrl rejects an invalid URL
            // with a toast.
            swipeRefresh.setOnRefreshListener(() -> {
                String refreshUrl;
                if (webView != null && webView.getUrl() != null &&
                        !isErrorPage(webView.getUrl()) &&
                        !isInternalUrl(webView.getUrl())) {
                    refreshUrl = webView.getUrl();
                } else if (currentUrl != null && !currentUrl.isEmpty() &&
                        !isErrorPage(currentUrl) && !isInternalUrl(currentUrl)) {
                    refreshUrl = currentUrl;
                } else {
                    refreshUrl = AppConfig.url;
                }
                loadUrl(refreshUrl, false, AppConfig.launchCount);
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            });
            // Attached after 500 ms. Swipe refresh stays enabled only while the page is scrolled
            // to the very top, so pulling down inside a scrolled page scrolls it instead of
            // refreshing.
            new Handler().postDelayed(() -> {
                if (webView != null && swipeRefresh != null) {
                    try {
                        ViewTreeObserver vto = webView.getViewTreeObserver();
                        vto.addOnScrollChangedListener(() -> {
                            if (webView != null && swipeRefresh != null) {
                                swipeRefresh.setEnabled(webView.getScrollY() == 0);
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "Error setting ViewTreeObserver", e);
                    }
                }
            }, 500);
        } else {
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(false);
            }
        }

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(AppConfig.jsEnabled);

        // An empty resource value or "default" falls back to a mobile Chrome-style agent built
        // around the device's Android release.
        String customUA = getString(ResIds.userAgent);
        if (customUA != null && !customUA.trim().isEmpty() &&
                !customUA.equalsIgnoreCase("default")) {
            s.setUserAgentString(customUA);
        } else {
            s.setUserAgentString("Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE +
                    "; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/131.0.0.0 Mobile Safari/537.36");
        }

        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // In offline mode cached pages are used whenever present, and the network is used only on
        // a cache miss.
        s.setCacheMode(AppConfig.offlineEnabled ?
                WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setBlockNetworkLoads(false);
        s.setSaveFormData(false);
        s.setPluginState(WebSettings.PluginState.ON);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(AppConfig.zoomEnabled);
        s.setBuiltInZoomControls(AppConfig.zoomEnabled);
        s.setDisplayZoomControls(false);
        s.setLoadsImagesAutomatically(true);
        s.setBlockNetworkImage(false);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        s.setEnableSmoothTransition(true);
        s.setGeolocationEnabled(AppConfig.locationEnabled);

        s.setSupportMultipleWindows(AppConfig.multiWindowEnabled);
        downloadHelper = new DownloadHandler(this);
        // Every download hides the overlay first. It is refused with a short inline message when
        // downloads are disabled, and with a longer inline message while AppConfig.pendingReload
        // is set; otherwise DownloadHandler performs it.
        webView.setDownloadListener((url, ua, cd, mt, cl) -> {
            setOverlayVisible(false);
            if (!AppConfig.downloadEnabled) {
                Toast.makeText(this,
                        "\u062f\u0627\u0646\u0644\u0648\u062f \u063a\u06cc\u0631 \u0641\u0639\u0627\u0644 \u0627\u0633\u062a",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (AppConfig.pendingReload) {
                Toast.makeText(this,
                        "\u0628\u0647 \u062f\u0644\u06cc\u0644 \u062e\u0637\u0627\u06cc \u0627\u0645\u0646\u06cc\u062a\u06cc (SSL) \u0627\u0645\u06a9\u0627\u0646 \u062f\u0627\u0646\u0644\u0648\u062f \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f",
                        Toast.LENGTH_LONG).show();
                return;
            }
            downloadHelper.download(url, ua, cd, mt);
        });

        permissionHelper = new PermissionHelper(this);

        // FullscreenHelper receives the swipe layout, the FAB menu and the progress bar along with
        // the WebView; progressBar is null here when the progress bar is disabled.
        customViewHelper = new FullscreenHelper(this, webView, new View[]{swipeRefresh, fabMenu, progressBar});

        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new ChromeClient());

        pageTracker = new PageLoadTracker(this, webView);
        pageTracker.setTrackingEnabled(true);
        pageTracker.start();

        // Built with request code 1, the same code used for location; onRequestPermissionsResult
        // hands it every result before the location handling runs.
        fileChooserHelper = new FileChooserHelper(this, 1);
        fileChooserHelper.setDirectCamera(AppConfig.onlyCameraUpload);
        fileChooserHelper.setCameraInChooser(AppConfig.cameraUploadEnabled);

        // When offline without offline mode, the error page is shown and any deep link in the
        // intent is ignored.
        if (!NetworkChecker.isOnline(this) &&
                !AppConfig.offlineEnabled) {
            showErrorPage();
        } else {
            String launchUrl = null;
            Intent deepIntent = getIntent();
            if (deepIntent != null) {
                if (deepIntent.hasExtra("url")) {
                    launchUrl = deepIntent.getStringExtra("url");
                } else {
                    Uri data = deepIntent.getData();
                    if (data != null) {
                        String scheme = data.getScheme();
                        if (scheme.equalsIgnoreCase("app") || scheme.equalsIgnoreCase("apps")) {
                            launchUrl = data.toString()
                                    .replace("app://", "http://")
                                    .replace("apps://", "https://");
                        } else {
                            launchUrl = data.toString();
                        }
                    }
                }
            }
            // Empty or invalid launch URLs fall back to AppConfig.url, and URLs configured for
            // external handling open in another app.
            if (launchUrl == null || launchUrl.equals("")
                    || !UrlHandler.isValidUrl(launchUrl)) {
                loadUrl(AppConfig.url, false, AppConfig.launchCount);
            } else if (AppConfig.shouldOpenExternally(launchUrl)) {
                loadUrl(launchUrl, true, AppConfig.launchCount);
            } else {
                loadUrl(launchUrl, false, AppConfig.launchCount);
            }
        }

        // Runs after the first load has started, so the splash clears firstRun while that page is
        // still loading.
        showSplashScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.mainMenu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The clients are detached before destroy so no WebView callback reaches the activity
        // afterwards. Nulling webView makes delayed runnables, such as the error retry, return
        // early.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(null);
            swipeRefresh = null;
        }
        // The helpers release their resources; permissionHelper and customViewHelper are also
        // nulled so later callbacks fall back to their null branches.
        if (downloadHelper != null) downloadHelper.release();
        if (fileChooserHelper != null) fileChooserHelper.cancel();
        if (permissionHelper != null) {
            permissionHelper.cancel();
            permissionHelper = null;
        }
        if (customViewHelper != null) {
            customViewHelper.removeCustomView();
            customViewHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves video fullscreen, if FullscreenHelper reports that it was in it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customViewHelper != null && customViewHelper.exitVideoFullscreen()) {
                return true;
            }
        }
        // Back is always consumed while a WebView exists, so the system default back handling
        // never runs here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null) {
            if (!AppConfig.isSpa) {
                if (webView.canGoBack()) {
                    // Records the URL the WebView reports right after goBack as currentUrl, with
                    // the same exclusions as elsewhere.
                    setOverlayVisible(true);
                    webView.goBack();
                    String backUrl = webView.getUrl();
                    if (backUrl != null && !isErrorPage(backUrl) && !isInternalUrl(backUrl)) {
                        currentUrl = backUrl;
                    }
                } else {
                    // Double press: a first press at t=0 shows the toast and stores the time; a
                    // second press at t=1500 exits or shows the exit dialog; a press at t=2500
                    // only re-arms the timer.
                    if (back_pressed + 2000 > System.currentTimeMillis()) {
                        if (AppConfig.exitDialogEnabled) {
                            showExitDialog();
                        } else {

                            finish();
                        }
                    } else {
                        if (AppConfig.exitButtonVisible) {
                            Toast.makeText(this, getString(ResIds.pressBackAgainMessage), Toast.LENGTH_SHORT).show();
                        }
                        back_pressed = System.currentTimeMillis();
                    }
                }
            } else {
                // In SPA mode the page's androidBack() function decides. The callback receives a
                // JSON-encoded value, so contains matches a quoted "exit", and a result containing
                // exit goes through the same 2000 ms double-press rule.
                webView.evaluateJavascript("javascript:androidBack();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        if (result != null) {
                            result = result.toLowerCase();
                            if (result.contains("exit")) {

                                if (back_pressed + 2000 > System.currentTimeMillis()) {
                                    if (AppConfig.exitDialogEnabled) {
                                        showExitDialog();
                                    } else {
                                        finish();
                                    }
                                } else {
                                    if (AppConfig.exitButtonVisible) {
                                        Toast.makeText(MainActivity.this, getString(ResIds.pressBackAgainMessage), Toast.LENGTH_SHORT).show();
                                    }
                                    back_pressed = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                });
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The file chooser sees every result first. PermissionHelper gets the next claim, and a
        // result it consumes skips the location and notification handling below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (fileChooserHelper != null) {
            fileChooserHelper.onRequestPermissionsResult(
                    requestCode, grantResults);
        }

        if (permissionHelper != null &&
                permissionHelper.onRequestPermissionsResult(
                        requestCode, grantResults)) {
            return;
        }

        switch (requestCode) {
            case 1: // Location
                // Clearing the guard allows a later prompt to ask again.
                locationPermissionRequested = false;

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,
                            getString(ResIds.locationGrantedMessage),
                            Toast.LENGTH_SHORT).show();

                    // Answers the held page request without retaining the grant, then refreshes
                    // the location cookies.
                    if (geoCallback != null && geoOrigin != null) {
                        geoCallback.invoke(geoOrigin, true, false);
                    }
                    fetchLocation();

                } else {
                    Toast.makeText(this,
                            getString(ResIds.locationDeniedMessage),
                            Toast.LENGTH_SHORT).show();

                    if (geoCallback != null && geoOrigin != null) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                }
                geoCallback = null;
                geoOrigin = null;
                break;

            case 4: // Notifications
                notificationPermissionRequested = false;

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,
                            getString(ResIds.notificationGrantedMessage),
                            Toast.LENGTH_SHORT).show();
                    createNotificationChannel();
                } else {
                    Toast.makeText(this,
                            getString(ResIds.notificationDeniedMessage),
                            Toast.LENGTH_SHORT).show();
                    // A refusal turns notifications off for the rest of this activity's life, so
                    // channel creation and token fetches stop.
                    notificationsEnabled = false;
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screenshot policy is re-applied and the location cookies are refreshed on every
        // return to the foreground.
        applyScreenshotPolicy();

        if (AppConfig.locationEnabled && hasPermission(1)) {
            fetchLocation();
        }
    }

    /**
     * tel: URIs open the dialer, with a toast if no dialer exists; any other URL is handed to
     * loadUrl for opening outside the app.
     */
    public void openUrlOrDial(String u) {
        if (u.startsWith("tel:")) {
            try {
                startActivity(new Intent(
                        Intent.ACTION_DIAL, Uri.parse(u)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this,
                        getString(ResIds.noDialerMessage),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            loadUrl(u, true, AppConfig.launchCount);
        }
    }

    /**
     * "splash" in any case selects the splash color; any other mode string selects the main status
     * bar color.
     */
    public void setStatusBarForMode(String mode) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int color;
        if (mode.equalsIgnoreCase("splash")) {
            color = getResources().getColor(ColorRes.splashStatusBarColor);
        } else {
            color = getResources().getColor(ColorRes.statusBarColor);
        }
        getWindow().setStatusBarColor(color);
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            if (resultMsg != null) {
                resultMsg.sendToTarget();
            }
            return false;
        }

        /**
         * Denies the page when location is disabled and allows it at once when already granted,
         * without retaining either answer. Otherwise it holds the callback and origin until
         * request code 1 returns.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            if (!AppConfig.locationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            if (hasPermission(1)) {
                callback.invoke(origin, true, false);
            } else {
                geoCallback = callback;
                geoOrigin = origin;
                requestLocationPermission();
            }
        }

        @Override
        public void onHideCustomView() {
            if (customViewHelper != null) {
                customViewHelper.exitFullscreen();
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (permissionHelper != null) {
                permissionHelper.onPermissionRequest(request);
            } else {
                request.deny();
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            if (permissionHelper != null) {
                permissionHelper.onPermissionRequestCanceled(request);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (AppConfig.progressBarEnabled && progressBar != null) {
                progressBar.setProgress(progress);
                // The bar is reset to empty once a load reaches 100, so no full bar remains after
                // a page completes.
                if (progress == 100) progressBar.setProgress(0);
            }
        }

        @Override
        public void onShowCustomView(View view,
                                      CustomViewCallback callback) {
            // Without a helper the WebView is told at once that the custom view is hidden, so it
            // does not wait on a fullscreen that never appears.
            if (customViewHelper != null) {
                customViewHelper.showCustomView(view, callback);
            } else {
                callback.onCustomViewHidden();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view,
                                          ValueCallback<Uri[]> filePathCallback,
                                          FileChooserParams fileChooserParams) {
            // Returning false tells the WebView that no chooser was shown.
            if (!AppConfig.fileUploadEnabled) {
                Toast.makeText(getApplicationContext(),
                        getString(ResIds.fileChooserDisabledMessage),
                        Toast.LENGTH_LONG).show();
                return false;
            }
            return fileChooserHelper.onShowFileChooser(
                    view, filePathCallback, fileChooserParams);
        }
    }

    private class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Setting firstRun here ends the splash suppression early, so a page that finishes
            // before the 3000 ms timer makes later overlay requests work at once.
            super.onPageFinished(view, url);

            // 1. Mark the first page as loaded
            if (!AppConfig.firstRun) {
                AppConfig.firstRun = true;
            }

            // 2. Hide the loading overlay
            setOverlayVisible(false);

            // 3. Notify the tracker and flush cookies
            if (pageTracker != null) pageTracker.onPageFinished(url);
            try {
                // Flushing after each page persists cookies written during the load, such as the
                // token, lat and long values.
                CookieManager.getInstance().flush();
            } catch (Exception e) {
                Log.e(TAG, "Cookie flush failed", e);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Refreshes the lat and long cookies at every page start while location is allowed.
            if (AppConfig.locationEnabled && hasPermission(1)) {
                fetchLocation();
            }
            pageLoading = false;
            if (url != null && !isErrorPage(url) && !isInternalUrl(url)) {
                currentUrl = url;
            }
            // Special-scheme URLs never show the overlay, since handleUrlOverride passes them to
            // UrlHandler instead of loading them.
            if (!UrlHandler.isSpecialScheme(url)) {
                setOverlayVisible(true);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // The older callback handles every error it receives as a page failure.
            handleLoadError(failingUrl);
        }

        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures count, so a failed image or script inside a page does not
            // replace it with the error page.
            if (request.isForMainFrame()) {
                handleLoadError(request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // The URL reported by the SslError is shown in the inline message, or an empty value
            // when it is missing.
            String domain = "";

            if (error != null && error.getUrl() != null) {
                domain = error.getUrl();
            }

            if (!isFinishing() && !isDestroyed()) {
                // The inline dialog cannot be dismissed, so the user must choose between the
                // proceed and cancel buttons, which call handler.proceed and handler.cancel.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("\u062c\u0632\u0626\u06cc\u0627\u062a \u062e\u0637\u0627\u06cc SSL")
                        .setMessage("\u0627\u062a\u0635\u0627\u0644 \u0627\u0645\u0646 \u0628\u0647 \u062f\u0627\u0645\u0646\u0647 "
                                + domain
                                + " \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f.\n \u0622\u06cc\u0627 \u0627\u062f\u0627\u0645\u0647 \u0645\u06cc \u062f\u0647\u06cc\u062f\u061f")
                        .setCancelable(false)
                        .setPositiveButton("\u0627\u062f\u0627\u0645\u0647", (dialog, which) -> handler.proceed())
                        .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", (dialog, which) -> handler.cancel())
                        .show();
            } else {
                // No user to ask; refuse the connection
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // currentUrl is recorded before handleUrlOverride runs, even for URLs that are then
            // blocked offline or opened externally.
            if (url != null && !isErrorPage(url) && !isInternalUrl(url)) {
                currentUrl = url;
            }
            return handleUrlOverride(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Same bookkeeping for the request-based callback, whose URL comes from the request.
            if (url != null && !isErrorPage(url) && !isInternalUrl(url)) {
                currentUrl = url;
            }
            return handleUrlOverride(view, url);
        }

        /**
         * Stops the load and shows the error page when offline without offline mode. While
         * AppConfig.isEarlyLaunch() holds, it counts an attempt and retries after 2000 ms, using
         * the failing URL, else currentUrl, else AppConfig.url; otherwise it shows the error page.
         * If the count passes 2, the retried loadUrl shows the error page instead.
         */
        private void handleLoadError(String failingUrl) {
            setOverlayVisible(false);
            if (webView != null) {
                webView.stopLoading();
            }
            if (!NetworkChecker.isOnline(MainActivity.this) &&
                    !AppConfig.offlineEnabled) {
                showErrorPage();
                return;
            }
            if (AppConfig.isEarlyLaunch()) {
                AppConfig.incrementLaunchCount();
                new Handler().postDelayed(() -> {
                    // The activity may have been destroyed during the 2000 ms delay; onDestroy
                    // nulls webView, which this check relies on.
                    if (webView == null) return;
                    String target = (failingUrl != null &&
                            !isErrorPage(failingUrl) &&
                            !isInternalUrl(failingUrl))
                            ? failingUrl
                            : (currentUrl != null &&
                            !isErrorPage(currentUrl) &&
                            !isInternalUrl(currentUrl))
                            ? currentUrl
                            : AppConfig.url;
                    loadUrl(target, false, AppConfig.launchCount);
                }, 2000);
            } else {
                showErrorPage();
            }
        }
    }
}
