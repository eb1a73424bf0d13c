/*
 * Decides whether web content in the host Activity may use the camera or microphone. The host
 * hands each PermissionRequest to onPermissionRequest, which rejects it on a host mismatch, a
 * disabled feature flag, a camera-plus-microphone request, or a request needing neither device. It
 * also rejects it while another request is pending. A request that passes is stored with its
 * device kind. If the runtime permission is already held, a confirm dialog grants or denies.
 * Otherwise an intro dialog calls requestPermissions, and the Activity must forward the result to
 * onRequestPermissionsResult. Every ending path calls resetState, so a later request can be
 * accepted.
 */
package mellelix.ir.smartwebview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private static final String TAG = "WebMediaPermMgr";
    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult, so results for other
     * request codes are left to the caller.
     */
    private static final int REQUEST_CODE_SYSTEM_PERMISSION = 200;

    private final Activity activity;
    /**
     * The single pending web request; while it is non-null, every new request is denied, and it
     * stays set until a grant, a deny or cancel runs resetState.
     */
    private PermissionRequest request;
    private boolean videoRequested = false;
    private boolean audioRequested = false;
    /**
     * Stops a second dialog from opening; each dialog button clears it, and so does resetState.
     */
    private boolean dialogShowing = false;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The checks run in a fixed order, so the first failing one picks the toast: a
     * camera-plus-microphone request with the camera flag off gets the camera-disabled message,
     * not the combined one.
     */
    public void onPermissionRequest(PermissionRequest request) {
        if (request == null) return;

        final String requestOrigin = request.getOrigin().toString();
        Log.d(TAG, "onPermissionRequest from: " + requestOrigin);

        if (!isSameOrigin(requestOrigin)) {
            Log.w(TAG, "DENIED - unauthorized origin: " + requestOrigin);
            showToast("دسترسی فقط برای سایت اصلی مجاز است");
            request.deny();
            return;
        }

        boolean videoNeeded = false;
        boolean audioNeeded = false;

        // Only video and audio capture are counted; any other resource is ignored, so a request
        // naming only other resources falls to the deny below.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) videoNeeded = true;
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) audioNeeded = true;
        }

        // ─── feature flags چک ساده‌ست ─────────────────────────────
        boolean cameraEnabled = isFeatureEnabled("camera_enable");
        boolean micEnabled    = isFeatureEnabled("microphone_enable");

        if (videoNeeded && !cameraEnabled) {
            Log.d(TAG, "Camera disabled by app config");
            showToast("دوربین در این اپ غیرفعال است");
            request.deny();
            return;
        }

        if (audioNeeded && !micEnabled) {
            Log.d(TAG, "Microphone disabled by app config");
            showToast("میکروفن در این اپ غیرفعال است");
            request.deny();
            return;
        }

        // Each request may ask for only one device, so exactly one of the two flags is true past
        // the next check.
        if (videoNeeded && audioNeeded) {
            Log.w(TAG, "DENIED - camera+audio together not allowed");
            showToast("درخواست همزمان دوربین و میکروفن مجاز نیست");
            request.deny();
            return;
        }

        if (!videoNeeded && !audioNeeded) {
            request.deny();
            return;
        }

        // While an earlier request is still pending, this one is denied so the earlier one keeps
        // its dialog and its answer.
        if (this.request != null) {
            request.deny();
            return;
        }

        // Stored before any dialog opens, so the dialog callbacks and onRequestPermissionsResult
        // can act on it later.
        this.request = request;
        videoRequested = videoNeeded;
        audioRequested = audioNeeded;

        // Because of the checks above, a false videoNeeded here means audio alone, hence
        // RECORD_AUDIO.
        String systemPerm = videoNeeded ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;

        if (hasSystemPermission(systemPerm)) {
            Log.d(TAG, "System permission already granted → show confirm dialog only");
            showConfirmDialog(videoNeeded);
        } else {
            Log.d(TAG, "System permission not granted → show intro dialog first");
            showIntroDialog(videoNeeded);
        }
    }

    /**
     * Returns false only for another request code; it returns true even with nothing pending, so
     * the caller treats this code as handled.
     */
    public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE_SYSTEM_PERMISSION) return false;

        if (request == null) return true;

        // An empty grantResults array, as when the system prompt is interrupted, counts as a
        // refusal and denies the web request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "System permission granted → direct grant");
            // No confirm dialog follows here, because the user has just approved the system prompt
            // for this same device.
            grantMedia(videoRequested);
        } else {
            String msg = videoRequested ? "دسترسی دوربین رد شد" : "دسترسی میکروفن رد شد";
            showToast(msg);
            request.deny();
            resetState();
        }
        return true;
    }

    /**
     * The positive button leaves the request pending and only clears dialogShowing; the grant or
     * deny comes later through onRequestPermissionsResult.
     */
    private void showIntroDialog(boolean isCamera) {
        if (dialogShowing) return;
        dialogShowing = true;

        String title   = isCamera ? "دسترسی به دوربین" : "دسترسی به میکروفن";
        String message = isCamera
                ? "برای این قابلیت (مثلاً اسکن QR Code) نیاز به دسترسی دوربین داریم.\n\n" +
                "در مرحله بعد، سیستم از شما اجازه دسترسی دوربین را می‌خواهد.\n\n" +
                "لطفاً روی «تایید» بزنید."
                : "برای این قابلیت (مثلاً ارسال صدا یا چت صوتی) نیاز به دسترسی میکروفن داریم.\n\n" +
                "در مرحله بعد، سیستم از شما اجازه دسترسی میکروفن را می‌خواهد.\n\n" +
                "لطفاً روی «تایید» بزنید.";

        // The dialog is built on the UI thread, and setCancelable(false) means only one of the two
        // buttons can close it, so it always ends in a request or a deny.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("تایید", (d, w) -> {
                    dialogShowing = false;
                    String perm = isCamera ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
                    Log.d(TAG, "Requesting system permission: " + perm);
                    ActivityCompat.requestPermissions(activity, new String[]{perm}, REQUEST_CODE_SYSTEM_PERMISSION);
                })
                .setNegativeButton("انصراف", (d, w) -> {
                    dialogShowing = false;
                    Log.d(TAG, "User cancelled intro dialog");
                    if (request != null) request.deny();
                    resetState();
                })
                .setCancelable(false)
                .show());
    }

    /**
     * dialogShowing is set before the null check and cleared again if nothing is pending, so a
     * stale call opens no dialog.
     */
    private void showConfirmDialog(boolean isCamera) {
        if (dialogShowing) return;
        dialogShowing = true;

        if (request == null) {
            dialogShowing = false;
            return;
        }

        String title   = isCamera ? "اجازه دسترسی دوربین" : "اجازه دسترسی میکروفن";
        String message = isCamera
                ? AppConfig.appName + "\n\nمی‌خواهد به دوربین شما دسترسی داشته باشد.\n\nآیا اجازه می‌دهید؟"
                : AppConfig.appName + "\n\nمی‌خواهد به میکروفن شما دسترسی داشته باشد.\n\nآیا اجازه می‌دهید؟";

        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("اجازه می‌دهم", (d, w) -> {
                    dialogShowing = false;
                    Log.d(TAG, "User granted: " + (isCamera ? "camera" : "audio"));
                    grantMedia(isCamera);
                })
                .setNegativeButton("اجازه نمی‌دهم", (d, w) -> {
                    dialogShowing = false;
                    Log.d(TAG, "User denied: " + (isCamera ? "camera" : "audio"));
                    if (request != null) request.deny();
                    resetState();
                })
                .setCancelable(false)
                .show());
    }

    /**
     * Grants only the one resource kind passed in, even if the request listed more; a failing
     * grant is logged, and the state is still reset so the helper does not stay blocked.
     */
    private void grantMedia(boolean isCamera) {
        if (request == null) return;

        List<String> resources = new ArrayList<>();
        resources.add(isCamera ? PermissionRequest.RESOURCE_VIDEO_CAPTURE
                : PermissionRequest.RESOURCE_AUDIO_CAPTURE);

        try {
            request.grant(resources.toArray(new String[0]));
            Log.d(TAG, "grant() called for " + (isCamera ? "camera" : "audio"));
        } catch (Exception e) {
            Log.e(TAG, "grant() failed", e);
        }

        resetState();
    }

    // ==================== Helpers ====================

    private boolean hasSystemPermission(String perm) {
        return ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads a string resource named by key and treats it as enabled unless its text equals "true"
     * ignoring case; for example "TRUE" enables and "yes" disables, while a missing resource or an
     * exception enables.
     */
    private boolean isFeatureEnabled(String key) {
        try {
            int resId = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
            if (resId == 0) return true; // فرض کنیم فعال مگر خلاف آن
            return activity.getString(resId).equalsIgnoreCase("true");
        } catch (Exception e) {
            Log.e(TAG, "isFeatureEnabled error for " + key, e);
            return true;
        }
    }

    private boolean isSameOrigin(String origin) {
        if (origin == null || origin.isEmpty()) return false;
        try {
            Uri requestUri = Uri.parse(origin);
            Uri appUri = Uri.parse(AppConfig.url);
            String h1 = requestUri.getHost();
            String h2 = appUri.getHost();
            if (h1 == null || h2 == null) return false;

            h1 = h1.toLowerCase().replaceFirst("^www\\.", "");
            h2 = h2.toLowerCase().replaceFirst("^www\\.", "");

            boolean ok = h1.equals(h2);
            Log.d(TAG, "Origin check → " + h1 + " vs " + h2 + " = " + ok);
            return ok;
        } catch (Exception e) {
            Log.e(TAG, "Origin check error", e);
            return false;
        }
    }

    private void showToast(String msg) {
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Clearing the request here is what lets onPermissionRequest accept the next request.
     */
    private void resetState() {
        request = null;
        videoRequested = false;
        audioRequested = false;
        dialogShowing = false;
    }

    /**
     * Resets only when no dialog is open; if one is showing, the stored request stays, and that
     * dialog's buttons later act on it.
     */
    public void onPermissionRequestCanceled(PermissionRequest request) {
        Log.d(TAG, "onPermissionRequestCanceled: " + (request != null ? request.getOrigin() : "null"));
        if (!dialogShowing) resetState();
    }

    /**
     * Denies any pending request, ignoring exceptions from deny, then resets state; a dialog
     * already on screen is not dismissed.
     */
    public void cancel() {
        if (request != null) {
            try { request.deny(); } catch (Exception ignored) {}
        }
        resetState();
    }
}
