/*
 * Measures the intervals between finished page loads on the monotonic elapsedRealtime clock,
 * logging only while tracking is on.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

/**
 * While tracking is on, logs each finished page's URL with the milliseconds since start() or
 * since the previous finished page.
 */
public class PageLoadTracker {

    private static final String TAG = "PageLoadTracker";

    private boolean trackingEnabled;
    private long lastMark;

    public PageLoadTracker(Context context, WebView webView) {
    }

    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    public void start() {
        // Without start(), lastMark is 0, so the first logged time counts from boot.
        lastMark = SystemClock.elapsedRealtime();
    }

    public void onPageFinished(String url) {
        // While tracking is off, the mark does not advance, so the first interval after it is
        // turned back on includes the time it was off.
        if (!trackingEnabled) return;
        long now = SystemClock.elapsedRealtime();
        // For example, start() at 10000 ms and a page finishing at 10850 ms logs 850 ms. That
        // finish then becomes the mark for the next page.
        Log.d(TAG, url + " loaded in " + (now - lastMark) + " ms");
        lastMark = now;
    }
}
