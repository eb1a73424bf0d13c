/*
 * Re-exports the view ids used in the layouts as constants: the swipe container, the WebView, the
 * progress bar, the overlays, the splash views and the exit-dialog buttons.
 */
package mellelix.ir.smartwebview;

/**
 * View ids of the app's layouts.
 */
public abstract class IdRes {
    public static final int swipeRefreshLayout = R.id.swipeRefreshLayout;
    public static final int mainWebView = R.id.mainWebView;
    public static final int progressBarId = R.id.progressBarId;
    public static final int overlayView = R.id.overlayView;
    public static final int exitCountView = R.id.exitCountView;
    public static final int fabMenuId = R.id.fabMenuId;
    public static final int splashContainer = R.id.splashContainer;
    public static final int splashTitle = R.id.splashTitle;
    public static final int splashVideoView = R.id.splashVideoView;
    public static final int dialogCancelButton = R.id.dialogCancelButton;
    public static final int dialogExitButton = R.id.dialogExitButton;
}
