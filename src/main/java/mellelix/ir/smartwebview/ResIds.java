/*
 * Gathers string resource ids in one place: messages, labels and titles that the UI shows,
 * together with settings such as the splash type, the user agent and screenshot protection.
 * AppTest overrides these resources by their entry names, so renaming a resource changes the name
 * a test must set.
 */
package mellelix.ir.smartwebview;

/**
 * String resource ids. The settings among them are the same resources AppConfig reads by name.
 */
public abstract class ResIds {
    public static final int packageAnchor = R.string.app_name;
    public static final int startTitle = R.string.start_title;
    /**
     * Some constant names differ from their resource names: splashMode reads splash_type and
     * userAgent reads custom_user_agent. Tests override values by the resource name.
     */
    public static final int splashMode = R.string.splash_type;
    public static final int userAgent = R.string.custom_user_agent;
    public static final int screenshotProtection = R.string.screenshot_protection;
    public static final int channelName = R.string.channel_name;
    public static final int channelDescription = R.string.channel_description;
    public static final int exitCountFormat = R.string.exit_count_format;
    /**
     * Shown as a toast when a page asks for a file while uploads are off, as DeviceTest checks.
     */
    public static final int fileChooserDisabledMessage = R.string.file_chooser_disabled_message;
    public static final int invalidUrlMessage = R.string.invalid_url_message;
    public static final int locationGrantedMessage = R.string.location_granted_message;
    public static final int locationDeniedMessage = R.string.location_denied_message;
    public static final int positiveLabel = R.string.positive_label;
    public static final int negativeLabel = R.string.negative_label;
    public static final int noBrowserMessage = R.string.no_browser_message;
    public static final int noDialerMessage = R.string.no_dialer_message;
    public static final int noInternetMessage = R.string.no_internet_message;
    public static final int notificationGrantedMessage = R.string.notification_granted_message;
    public static final int notificationDeniedMessage = R.string.notification_denied_message;
    public static final int notificationRationaleTitle = R.string.notification_rationale_title;
    public static final int notificationRationaleMessage = R.string.notification_rationale_message;
    public static final int pressBackAgainMessage = R.string.press_back_again_message;
    public static final int rateMessage = R.string.rate_message;
    /**
     * Title of the chooser that MenuProvider.shareApk opens.
     */
    public static final int shareChooserTitle = R.string.share_chooser_title;
    public static final int webViewFailedMessage = R.string.web_view_failed_message;
}
