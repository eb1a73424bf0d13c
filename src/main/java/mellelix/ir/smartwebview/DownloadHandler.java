/*
 * Queues web downloads with the system DownloadManager and shows a toast when one of them
 * finishes. The constructor registers a receiver for download-complete broadcasts. download()
 * builds a request that carries the page's cookies and user agent, enqueues it and records the id
 * it gets back. The receiver shows a toast only for ids in that set, and it forgets each id once
 * it has been seen. release() unregisters the receiver, and the listening flag makes any later
 * call do nothing.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands the page's downloads to the system DownloadManager, and tells the user when one of them
 * completes until release() is called.
 */
public class DownloadHandler {

    private static final String TAG = "DownloadHandler";

    private final Activity activity;
    /**
     * Holds the ids that enqueue returned during this handler's life and that have not been
     * reported yet. A broadcast for any other download finds no match here.
     */
    private final Set<Long> downloadIds = new HashSet<>();
    private boolean listening;

    private final BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // remove() both tests whether the id is in the set and forgets it, so a repeated
            // broadcast for the same download shows the toast only once.
            if (downloadIds.remove(id)) {
                Toast.makeText(activity, "دانلود کامل شد", Toast.LENGTH_SHORT).show();
            }
        }
    };

    public DownloadHandler(Activity activity) {
        this.activity = activity;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The completion broadcast comes from the download provider, another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(completeReceiver, filter);
        }
        listening = true;
    }

    public void download(String url, String userAgent, String contentDisposition, String mimeType) {
        try {
            // The name is derived from the URL, the Content-Disposition and the MIME type. For
            // example, "attachment; filename=report.pdf" gives report.pdf, which DeviceTest
            // checks.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // Sends the WebView's cookies for this URL, so the download runs in the same session
            // as the page. getCookie returns null when there are none, hence the check.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            request.addRequestHeader("User-Agent", userAgent);
            request.setTitle(fileName);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves the file in the public Downloads folder under the guessed name, so the
            // destination ends in /Download/report.pdf in the test.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the id that the completion broadcast later carries in
            // EXTRA_DOWNLOAD_ID.
            downloadIds.add(dm.enqueue(request));
            Toast.makeText(activity, "در حال دانلود " + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure, such as a URL the request rejects, ends in a log entry and an error
            // toast rather than an exception reaching the caller.
            Log.e(TAG, "Download failed", e);
            Toast.makeText(activity, "خطا در دانلود فایل", Toast.LENGTH_SHORT).show();
        }
    }

    public void release() {
        if (listening) {
            listening = false;
            activity.unregisterReceiver(completeReceiver);
        }
    }
}
