/*
 * Moves a WebView's fullscreen video view into the window's decor view and restores the normal
 * layout afterwards. showCustomView saves the current system UI flags and requested orientation,
 * hides the WebView and the extra views, adds the video view and switches to immersive landscape.
 * exitFullscreen undoes each step from the saved values and tells WebView the view is hidden.
 * removeCustomView only detaches the view and clears state, without restoring window settings.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class FullscreenHelper {

    private final Activity activity;
    private final WebView webView;
    /**
     * Views hidden alongside the WebView while video is shown; null entries are skipped.
     */
    private final View[] nonVideoViews;
    private boolean inFullscreen = false;

    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Captured in showCustomView and restored in exitFullscreen.
     */
    private int originalSystemUiVisibility;
    private int originalOrientation;

    public FullscreenHelper(Activity activity, WebView webView, View... nonVideoViews) {
        this.activity = activity;
        this.webView = webView;
        this.nonVideoViews = nonVideoViews;
    }

    /**
     * Asks the page through JavaScript to leave fullscreen and returns true when fullscreen was
     * active, so a caller can treat the event as handled; it does not tear down the view itself.
     */
    public boolean exitVideoFullscreen() {
        if (inFullscreen) {
            if (webView != null) {
                webView.evaluateJavascript("(function(){var v=document.querySelector('video');if(v && v.webkitExitFullscreen) v.webkitExitFullscreen();else if(document.webkitExitFullscreen) document.webkitExitFullscreen();})()", null);
            }
            return true;
        }
        return false;
    }

    public void exitFullscreen() {
        if (customView == null) return;

        // The cast throws ClassCastException if the decor view is not a FrameLayout.
        ViewGroup decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(customView);
        customView = null;

        if (webView != null) webView.setVisibility(View.VISIBLE);
        if (nonVideoViews != null) {
            for (View v : nonVideoViews) {
                if (v != null) v.setVisibility(View.VISIBLE);
            }
        }

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
        activity.setRequestedOrientation(originalOrientation);

        // Notifying the callback lets WebView resume normal rendering of the page.
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        inFullscreen = false;
    }

    /**
     * Unlike exitFullscreen, window flags, system UI and orientation stay as they are and the
     * callback is not notified.
     */
    public void removeCustomView() {
        if (customView != null) {
            ViewGroup parent = (FrameLayout) activity.getWindow().getDecorView();
            parent.removeView(customView);
            customView = null;
        }
        customViewCallback = null;
        inFullscreen = false;
    }

    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second view while one is shown is refused by reporting it hidden at once.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // Saved before any change so exitFullscreen restores the pre-fullscreen values.
        originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        originalOrientation = activity.getRequestedOrientation();
        customViewCallback = callback;
        customView = view;

        // مخفی کردن سایر ویوها
        if (webView != null) webView.setVisibility(View.GONE);
        if (nonVideoViews != null) {
            for (View v : nonVideoViews) {
                if (v != null) v.setVisibility(View.GONE);
            }
        }

        ViewGroup decor = (FrameLayout) activity.getWindow().getDecorView();
        // Black fill covers letterbox areas around the video.
        view.setBackgroundColor(Color.BLACK);
        decor.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Sticky immersive mode hides both bars and brings them back only briefly on a swipe.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        inFullscreen = true;
    }
}
