/*
 * Routes links that a WebView should not load itself. handleUrl checks isSpecialScheme and, for a
 * recognised prefix, starts the matching Android intent or helper; extractHost and isValidUrl
 * serve callers that need host comparison or a validity check. Failed launches fall back in steps,
 * such as a store URI and then a web page, and handleUrl catches whatever still escapes and shows
 * a toast. All methods are static and keep no state, and each needs a Context able to start
 * activities.
 */
package mellelix.ir.smartwebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * کلاس مسئول پردازش انواع URL و لینک‌های اختصاصی
 */
public abstract class UrlHandler {

    /**
     * بازگشت به صفحه اصلی دستگاه (Home Screen)
     */
    private static void goHome(Context context) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is required when starting an activity from a Context that is not an Activity.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }

    /**
     * استخراج دامنه از URL
     */
    public static String extractHost(String url) {
        if (url == null || url.length() == 0) return "";
        // Only strings starting with http or www are parsed, so file: URLs and the like have no
        // host. A www-prefixed string without a scheme still fails in new URL and returns empty.
        if (!url.startsWith("http") && !url.startsWith("www")) return "";
        try {
            URL u = new URL(url);
            String host = u.getHost().toLowerCase();
            host = host.replaceFirst("^www\\.", "");
            return host;
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * باز کردن لینک بازار با سیستم Fallback
     */
    private static void openMarketLink(Context context, String marketUrl) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // Rewrites the market details prefix to a web store address that keeps the package id.
            // If that has no handler either, only a toast is shown.
            String backupUrl = marketUrl.replace("market://details?id=", "https://cafebazaar.ir/app/");
            try {
                Intent backupIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(backupUrl));
                backupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(backupIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, "خطا در باز کردن لینک", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * باز کردن نرم‌افزارهای پیام‌رسان با Fallback به بازار
     */
    private static void openMessagingApp(Context context, String url) {
        // A bare t.me/ link gets an https scheme so it parses as a web address.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.startsWith("t.me/") ? "https://" + url : url));
        String packageName = "";

        // The package is picked from the same prefixes handleUrl matched, and it is used only in
        // the store fallbacks below.
        if (url.startsWith("instagram://")) {
            packageName = "com.instagram.android";
        } else if (url.startsWith("whatsapp://")) {
            packageName = "com.whatsapp";
        } else if (url.startsWith("tg://") || url.startsWith("t.me/")) {
            packageName = "org.telegram.messenger";
        } else if (url.startsWith("ita://") || url.startsWith("eitaa://")) {
            packageName = "org.ir.eitaa";
        }

        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException ex) {
                // A failure here is not caught in this method; handleUrl's catch turns it into a
                // toast.
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(webIntent);
            }
        }
    }

    /**
     * پردازش URL‌های اختصاصی (Special URLs)
     */
    public static boolean handleUrl(Context context, WebView webView, String url) {
        // Returning false tells the caller to handle the URL normally.
        if (!isSpecialScheme(url)) {
            return false;
        }

        try {
            if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            } else if (url.startsWith("smsto:")) {
                context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
            } else if (url.startsWith("geo:") || url.startsWith("bazaar://")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (url.startsWith("market:")) {
                openMarketLink(context, url);
            } else if (url.startsWith("instagram://") ||
                    url.startsWith("whatsapp://") ||
                    url.startsWith("tg://") ||
                    url.startsWith("ita://") ||
                    url.startsWith("eitaa://") ||
                    url.startsWith("t.me/")) {
                openMessagingApp(context, url);
            } else if (url.startsWith("exit:")) {
                goHome(context);
            } else if (url.startsWith("rate:")) {
                rateApp(context);
            } else if (url.startsWith("share:")) {
                shareContent(context, webView, url);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "برنامه مورد نظر یافت نشد", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "خطا در اجرای عملیات", Toast.LENGTH_SHORT).show();
        }
        // True for every special scheme, even when the launch failed and a toast was shown, so the
        // caller does not load that URL.
        return true;
    }

    /**
     * بررسی معتبر بودن لینک
     */
    public static boolean isValidUrl(String link) {
        // Null or blank input is invalid.
        if (link == null || link.trim().isEmpty()) {
            return false;
        }

        try {
            new URL(link);
            return true;
        } catch (MalformedURLException e) {
            // بررسی مستقیم برای فایل‌های محلی
            if (link.startsWith("file:///android_asset/") ||
                    link.startsWith("file:///")) {
                return true;
            }
            return false;
        }
    }

    /**
     * بررسی آیا URL یک طرح خاص (Special Scheme) است
     */
    public static boolean isSpecialScheme(String url) {
        // Matching is by case-sensitive prefix, so TEL: is not treated as special.
        return url.startsWith("tel:") ||
                url.startsWith("smsto:") ||
                url.startsWith("rate:") ||
                url.startsWith("share:") ||
                url.startsWith("exit:") ||
                url.startsWith("geo:") ||
                url.startsWith("market:") ||
                url.startsWith("intent:") ||
                url.startsWith("bazaar://") ||
                url.startsWith("instagram://") ||
                url.startsWith("whatsapp://") ||
                url.startsWith("tg://") ||
                url.startsWith("t.me/") ||
                url.startsWith("ita://") ||
                url.startsWith("eitaa://");
    }

    /**
     * امتیازدهی به اپلیکیشن در فروشگاه
     */
    private static void rateApp(Context context) {
        // Rates this app by its own package name, falling back from the market URI to the store
        // web page. A failure of the fallback propagates to handleUrl.
        String pkgName = context.getPackageName();
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pkgName));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        }
    }

    /**
     * اشتراک‌گذاری محتوا
     */
    private static void shareContent(Context context, WebView webView, String url) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT,
                webView.getTitle() + "\nVisit: " + url.replace("share:", ""));
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(share,
                "اشتراک گذاری"));
    }
}
