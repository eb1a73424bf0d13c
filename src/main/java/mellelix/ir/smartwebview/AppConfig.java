/*
 * Holds the app's settings as static fields shared by the whole process, filled by init from
 * string resources and then read directly by other classes. init looks each key up by name through
 * readString, which falls back to a default when the resource is missing or unreadable. It then
 * derives host, homeUrl and onlineMode from what it just read and resets the launch state. The
 * helper methods compute only from these fields, so their answers mean something only after init
 * has run. shouldOpenExternally relies on UrlHandler.extractHost giving hosts in the same
 * lower-case, www-stripped form stored in host.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.Arrays;

/**
 * کلاس پیکربندی مرکزی اپلیکیشن
 * مدیریت متادیتا، تنظیمات WebView و وضعیت Launch
 */
public abstract class AppConfig {

    // ==================== Launch & Metadata ====================
    public static String configVersion = "1";
    /**
     * Counts launches for this process only: init sets it back to 0, incrementLaunchCount raises
     * it, and isEarlyLaunch compares it with 3.
     */
    public static int launchCount = 0;
    public static boolean onlineMode = false;
    public static boolean pendingReload = false;
    public static boolean reloadRequested = false;
    public static boolean firstRun;

    // ==================== WebView Settings ====================
    public static boolean jsEnabled;
    public static boolean fileUploadEnabled;
    public static boolean cameraUploadEnabled;
    public static boolean onlyCameraUpload;
    public static boolean fullscreenAllowed;
    public static boolean locationEnabled;
    public static boolean ratingsEnabled;
    public static boolean progressBarEnabled;
    public static boolean zoomEnabled;
    public static boolean smartFormEnabled;
    public static boolean offlineEnabled;
    public static boolean downloadEnabled;
    public static boolean toolbarEnabled;
    public static boolean pullToRefreshEnabled;
    public static boolean externalUrlEnabled;
    public static boolean multiWindowEnabled;

    // ==================== UI & Notifications ====================
    public static String appName;
    public static boolean exitButtonVisible;
    public static boolean circleProgressVisible;
    public static boolean fabVisible;
    public static boolean notificationsEnabled;

    // ==================== URL & Host ====================
    public static String url;
    public static String host;
    public static String excludedHosts;

    // ==================== Language & User Agent ====================
    public static String language;
    public static String userAgent;

    // ==================== Splash & Exit Configuration ====================
    public static String splashType;
    public static String exitType;
    public static boolean isSpa;
    public static boolean exitDialogEnabled;

    // ==================== Expiration Logic ====================
    public static long creationDate;
    public static int expireDay; // -1: unlimited

    // ==================== Support ====================
    public static String supportTel;
    public static String homeUrl;

    // ==================== Helper Methods ====================

    /**
     * محاسبه روزهای باقی‌مانده تا انقضا
     */
    public static int daysRemaining() {
        // -1 means no expiry. Otherwise the time left is divided into whole days, truncated, and
        // one is added. Multiplying by the long literal keeps the product in long. Example:
        // expireDay 30 adds 2,592,000,000 ms to creationDate; with 10.5 days left the result is 10
        // + 1 = 11.
        if (expireDay == -1) return -1;
        long now = System.currentTimeMillis();
        long expiryMillis = creationDate + (expireDay * 86400000L);
        return (int) ((expiryMillis - now) / 86400000L) + 1;
    }

    /**
     * بررسی منقضی شدن اپلیکیشن
     */
    public static boolean isExpired() {
        // Expiry is creationDate plus expireDay whole days, and only times strictly after it count
        // as expired.
        if (expireDay == -1) return false;
        long now = System.currentTimeMillis();
        long expiryMillis = creationDate + (expireDay * 86400000L);
        return now > expiryMillis;
    }

    /**
     * بررسی نیاز به باز کردن URL در مرورگر خارجی
     */
    public static boolean shouldOpenExternally(String u) {
        if (u == null || host == null) return false;
        String h = UrlHandler.extractHost(u);
        if (externalUrlEnabled) return false;
        // The list is comma-separated and a host must equal one of its entries. A URL with no
        // extractable host yields "", which stays inside.
        return !h.equals(host) && !h.isEmpty()
                && !Arrays.asList(excludedHosts.split("\\s*,\\s*")).contains(h);
    }

    /**
     * بررسی زبان فارسی
     */
    public static boolean isPersian() {
        return "fa".equalsIgnoreCase(language);
    }

    /**
     * بررسی فاز ابتدایی اجرا
     */
    public static boolean isEarlyLaunch() {
        // True for the first three counted launches (0, 1 and 2).
        return launchCount < 3;
    }

    public static void incrementLaunchCount() { launchCount++; }

    // ==================== Helper Methods ====================

    private static String readString(Resources res, String name, String defaultValue) {
        try {
            // Looks the string up by name at run time in the package resolved from
            // ResIds.packageAnchor. getIdentifier returns 0 when no such string exists, which
            // falls through to defaultValue.
            int id = res.getIdentifier(name, "string",
                    res.getResourcePackageName(ResIds.packageAnchor));
            if (id != 0) {
                return res.getString(id);
            }
        } catch (Exception e) {
            // A lookup failure is logged and also ends in defaultValue, so init carries on with
            // its built-in defaults.
            Log.e("AppConfig", "Error reading: " + name, e);
        }
        return defaultValue;
    }

    // ==================== Configuration Loader ====================

    /**
     * Configure Application Settings from Resources.
     */
    public static void init(Context ctx) {
        Resources res = ctx.getResources();

        // WebView Settings
        jsEnabled = Boolean.parseBoolean(readString(res, "ASWP_JSCRIPT", "true"));
        fileUploadEnabled = Boolean.parseBoolean(readString(res, "ASWP_FUPLOAD", "true"));
        cameraUploadEnabled = Boolean.parseBoolean(readString(res, "ASWP_CAMUPLOAD", "false"));
        onlyCameraUpload = Boolean.parseBoolean(readString(res, "ASWP_ONLYCAM", "false"));
        // Not read from resources; it is always set on.
        fullscreenAllowed = true;
        locationEnabled = Boolean.parseBoolean(readString(res, "ASWP_LOCATION", "false"));
        ratingsEnabled = Boolean.parseBoolean(readString(res, "ASWP_RATINGS", "false"));
        progressBarEnabled = Boolean.parseBoolean(readString(res, "ASWP_PBAR", "true"));
        zoomEnabled = Boolean.parseBoolean(readString(res, "ASWP_ZOOM", "false"));
        smartFormEnabled = Boolean.parseBoolean(readString(res, "ASWP_SFORM", "true"));
        offlineEnabled = Boolean.parseBoolean(readString(res, "ASWP_OFFLINE", "false"));
        downloadEnabled = Boolean.parseBoolean(readString(res, "ASWV_Download", "true"));
        toolbarEnabled = Boolean.parseBoolean(readString(res, "ASWV_Toolbar", "true"));
        pullToRefreshEnabled = Boolean.parseBoolean(readString(res, "ASWP_PULLFRESH", "false"));
        externalUrlEnabled = Boolean.parseBoolean(readString(res, "ASWP_EXTURL", "false"));
        multiWindowEnabled = Boolean.parseBoolean(readString(res, "ASWP_MultiWin", "false"));

        // UI Settings
        appName = readString(res, "app_name", "");
        // equalsIgnoreCase("true") gives the same result as parseBoolean would here.
        exitButtonVisible = readString(res, "display_exit", "true").equalsIgnoreCase("true");
        circleProgressVisible = readString(res, "display_circle_progress", "true").equalsIgnoreCase("true");
        fabVisible = readString(res, "display_fab", "true").equalsIgnoreCase("true");
        notificationsEnabled = Boolean.parseBoolean(readString(res, "enable_notifications", "false"));

        // URL & Host
        url = readString(res, "ASWV_URL", "https://www.google.com");
        // Must come after url is read. It is the lower-case, www-stripped host that
        // shouldOpenExternally compares against, or empty for file: and other non-http URLs.
        host = UrlHandler.extractHost(url);
        excludedHosts = readString(res, "ASWV_EXC_LIST", "");

        // Language & User Agent
        language = readString(res, "language", "fa");
        userAgent = readString(res, "custom_user_agent", "default");

        // Splash & Exit Configuration
        splashType = readString(res, "splash_type", "0");
        exitType = readString(res, "exit_type", "default");
        isSpa = readString(res, "is_spa", "false").equalsIgnoreCase("true");
        exitDialogEnabled = readString(res, "dispaly_exit_dialog", "true").equalsIgnoreCase("true");

        // Expiration Configuration - با پارس ایمن
        String cd = readString(res, "creation_date", "0");
        try {
            // A missing or non-numeric value falls back to 0 instead of aborting init.
            creationDate = Long.parseLong(cd);
        } catch (NumberFormatException e) {
            creationDate = 0L;
        }

        String ed = readString(res, "expire_day", "-1");
        try {
            // Non-numeric values become -1, which daysRemaining and isExpired treat as no expiry.
            expireDay = Integer.parseInt(ed);
        } catch (NumberFormatException e) {
            expireDay = -1;
        }

        // Support
        supportTel = readString(res, "support_tel", "");
        // The home page starts out equal to the configured start URL.
        homeUrl = url;

        // Initialize State
        launchCount = 0;
        pendingReload = false;
        reloadRequested = false;
        firstRun = true;

        // online/offline logic
        onlineMode = !offlineEnabled && !url.startsWith("file:///");

        Log.d("AppConfig", "AppConfig initialized");
    }
}
