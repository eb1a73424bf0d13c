/*
 * Handles file-upload requests from a WebView page by starting Android pickers, a camera capture
 * or both, then handing the chosen content URIs back to the page. onShowFileChooser stores the
 * page's callback and picks a direct-camera, image-chooser or generic file-chooser path from the
 * accept types and the two setter flags. When the camera permission is missing, the pending flags
 * record which path to resume, and onRequestPermissionsResult continues it. onActivityResult
 * answers the stored callback with the picked or captured URIs. resetState answers with null when
 * a flow is dropped.
 */
package mellelix.ir.smartwebview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileChooserHelper {

    private final Activity activity;
    private final int requestCode;

    /**
     * Pending page callback; onActivityResult or resetState answers it and then nulls it, so it is
     * never answered twice.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Single-URI callback, answered in onActivityResult only when filePathCallback is null.
     */
    private ValueCallback<Uri> uploadMessage;

    /**
     * Content URI of the file the camera app writes into; onActivityResult falls back to it when
     * the result intent carries no URI.
     */
    private Uri cameraImageUri;
    private String cameraImagePath;

    private boolean directCamera = false;
    private boolean cameraInChooser = false;
    private boolean allowMultiple = false;

    /**
     * Record which flow to resume once the camera permission dialog returns to
     * onRequestPermissionsResult.
     */
    private boolean pendingCameraRequest = false;
    private boolean pendingGalleryRequest = false;
    private String[] acceptTypes;
    private boolean captureEnabled;

    public FileChooserHelper(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /**
     * Answering pending callbacks with null lets the page's file input finish instead of waiting;
     * when nothing is pending this only clears the camera and pending fields.
     */
    private void resetState() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        cameraImageUri = null;
        cameraImagePath = null;
        pendingCameraRequest = false;
        pendingGalleryRequest = false;
    }

    /**
     * Creates the output file before building the intent, so cameraImageUri is set before the
     * camera starts and onActivityResult can use it.
     */
    private Intent createCameraIntent() {
        File photoFile = createImageFile();
        if (photoFile == null) {
            Toast.makeText(activity, "خطا در ایجاد فایل تصویر", Toast.LENGTH_SHORT).show();
            return null;
        }

        cameraImagePath = photoFile.getAbsolutePath();
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with the
        // authority "<package>.provider" is declared and its paths cover the photo file.
        cameraImageUri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".provider",
                photoFile
        );

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        // Lets the camera app open the content URI it is told to write to.
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return cameraIntent;
    }

    private File createImageFile() {
        // Prefix is "JPEG_" plus the time in yyyyMMdd_HHmmss form and an underscore;
        // createTempFile appends unique characters and ".jpg".
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + "_";

        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is unavailable, so app-internal
        // storage is used instead.
        if (storageDir == null) {
            storageDir = activity.getFilesDir();
        }

        // A missing directory that cannot be created yields null, which createCameraIntent reports
        // with a toast.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            return null;
        }

        try {
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            Log.e("FileUploadHelper", "Error creating image file", e);
            return null;
        }
    }

    private boolean isCameraEnabled() {
        try {
            // getIdentifier returns 0 when the app defines no "camera_enable" string, and then the
            // camera counts as enabled; any other value than "true" (in any case) disables it.
            int resId = activity.getResources().getIdentifier("camera_enable", "string", activity.getPackageName());
            if (resId == 0) return true;
            String value = activity.getString(resId);
            return value.equalsIgnoreCase("true");
        } catch (Exception e) {
            Log.e("FileUploadHelper", "isCameraEnabled error", e);
            return true;
        }
    }

    private boolean acceptsImageType(String[] types) {
        if (types == null || types.length == 0) return true;
        if (types[0].isEmpty()) return true;
        if (types[0].equals("*/*")) return true;

        for (String type : types) {
            String lower = type.toLowerCase();
            if (lower.contains("image/") ||
                    lower.contains(".jpg") ||
                    lower.contains(".jpeg") ||
                    lower.contains(".png") ||
                    lower.contains(".gif") ||
                    lower.contains(".webp")) {
                return true;
            }
        }
        return false;
    }

    private boolean launchCamera() {
        Intent cameraIntent = createCameraIntent();
        // A failed file creation answers the callback with null so the page is not left waiting.
        if (cameraIntent == null) {
            resetState();
            return false;
        }
        activity.startActivityForResult(cameraIntent, requestCode);
        return true;
    }

    private void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Mirrors the page's multiple-selection mode so the picker can return several items via
        // ClipData.
        if (allowMultiple) {
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.startActivityForResult(Intent.createChooser(galleryIntent, "انتخاب تصویر"), requestCode);
    }

    private void openGalleryWithCamera() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (allowMultiple) {
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent chooser = Intent.createChooser(galleryIntent, "انتخاب تصویر");
        // The camera is offered as an extra entry beside the gallery apps; if its file cannot be
        // made, only the gallery is shown.
        if (isCameraEnabled()) {
            Intent cameraIntent = createCameraIntent();
            if (cameraIntent != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
        }
        activity.startActivityForResult(chooser, requestCode);
    }

    private void requestCameraPermission() {
        // The rationale dialog appears only when Android reports that the user previously denied
        // the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(activity)
                    .setTitle("مجوز دوربین")
                    .setMessage("برای عکس گرفتن با دوربین به مجوز دسترسی نیاز داریم")
                    .setPositiveButton("باشه", (dialog, which) -> {
                        // Code 100 must match the check in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 100);
                    })
                    .setNegativeButton("انصراف", (dialog, which) -> {
                        // Declining answers the page with null.
                        resetState();
                        pendingCameraRequest = false;
                        pendingGalleryRequest = false;
                        Toast.makeText(activity, "برای آپلود عکس با دوربین به مجوز نیاز است", Toast.LENGTH_LONG).show();
                    })
                    .setOnCancelListener(dialog -> resetState())
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 100);
        }
    }

    public void cancel() {
        resetState();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return;
        }

        // A cancel answers the callback with null, so the page sees no file.
        if (resultCode == Activity.RESULT_CANCELED) {
            resetState();
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            if (filePathCallback != null) {
                Uri[] results = null;

                // ClipData is read first because multiple selections arrive there, e.g. three
                // picked images give a three-element array; then the single data URI; then the
                // camera file when a capture returns no data.
                if (data != null && data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data != null && data.getData() != null) {
                    results = new Uri[]{data.getData()};
                } else if (cameraImageUri != null) {
                    results = new Uri[]{cameraImageUri};
                }

                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
            else if (uploadMessage != null) {
                Uri result = null;
                if (data != null && data.getData() != null) {
                    result = data.getData();
                } else if (cameraImageUri != null) {
                    result = cameraImageUri;
                }
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }

        // The camera file reference belongs to one request and is cleared after every handled
        // result.
        cameraImageUri = null;
        cameraImagePath = null;
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == 100) {
            boolean cameraEnabled = isCameraEnabled();
            // cameraEnabled is read again so a resource disabling the camera still applies after
            // the grant.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "مجوز دوربین فعال شد", Toast.LENGTH_SHORT).show();

                if (pendingCameraRequest) {
                    pendingCameraRequest = false;
                    if (cameraEnabled) {
                        launchCamera();
                    } else {
                        resetState();
                    }
                } else if (pendingGalleryRequest) {
                    pendingGalleryRequest = false;
                    if (cameraEnabled) {
                        openGalleryWithCamera();
                    } else {
                        openGallery();
                    }
                }
            } else {
                // Denial ends a direct-camera request, but a gallery request still opens without
                // the camera entry so the callback is answered.
                if (pendingCameraRequest) {
                    pendingCameraRequest = false;
                    Toast.makeText(activity, "برای آپلود عکس با دوربین به مجوز نیاز است", Toast.LENGTH_LONG).show();
                    resetState();
                } else if (pendingGalleryRequest) {
                    pendingGalleryRequest = false;
                    // بدون دوربین ادامه بده
                    openGallery();
                }
            }
        }
    }

    /**
     * Returning true means the callback has been answered here or will be answered later, from
     * onActivityResult or the permission flow, so WebView must not answer it again.
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning false without a callback leaves the chooser to WebView.
        if (filePathCallback == null) {
            return false;
        }

        this.filePathCallback = filePathCallback;
        // Clears leftovers from an earlier request before the new flow fills them.
        this.uploadMessage = null;
        cameraImageUri = null;

        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        int mode = fileChooserParams.getMode();
        // Only MODE_OPEN_MULTIPLE enables multiple selection; other modes pick one item.
        allowMultiple = (mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

        boolean isImageAccepted = acceptsImageType(acceptTypes);
        boolean cameraEnabled = isCameraEnabled();
        boolean hasCameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        Intent intentToFire = null;

        // Direct camera takes precedence over the chooser when images are accepted; each exit
        // answers the callback now or leaves a flow that answers it later.
        if (isImageAccepted && directCamera) {
            if (!cameraEnabled) {
                Toast.makeText(activity, "دوربین در این اپ غیرفعال است", Toast.LENGTH_SHORT).show();
                resetState();
                return true;
            }
            if (!hasCameraPermission) {
                pendingCameraRequest = true;
                requestCameraPermission();
                return true;
            } else {
                launchCamera();
                return true;
            }
        } else if (isImageAccepted) {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
            galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (allowMultiple) {
                galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            Intent chooser = Intent.createChooser(galleryIntent, "انتخاب تصویر");

            // The camera entry needs the permission first, so the chooser waits until
            // onRequestPermissionsResult rebuilds it with openGalleryWithCamera or openGallery.
            if (cameraInChooser && cameraEnabled) {
                if (!hasCameraPermission) {
                    pendingGalleryRequest = true;
                    this.acceptTypes = acceptTypes;
                    this.captureEnabled = fileChooserParams.isCaptureEnabled();
                    requestCameraPermission();
                    return true;
                } else {
                    Intent cameraIntent = createCameraIntent();
                    if (cameraIntent != null) {
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                    }
                }
            }

            intentToFire = chooser;
        } else {
            // Non-image types get a generic picker of any type.
            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileIntent.setType("*/*");
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (allowMultiple) {
                fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // Example: accept types {"application/pdf"} narrow the picker to PDFs; an empty first
            // entry leaves it open to everything.
            if (acceptTypes != null && acceptTypes.length > 0 && !acceptTypes[0].isEmpty()) {
                fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
            }
            intentToFire = Intent.createChooser(fileIntent, "انتخاب فایل");
        }

        if (intentToFire != null) {
            activity.startActivityForResult(intentToFire, this.requestCode);
            return true;
        }

        resetState();
        return true;
    }

    /**
     * Read on the next onShowFileChooser call, so set it before the page opens a chooser.
     */
    public void setCameraInChooser(boolean cameraInChooser) {
        this.cameraInChooser = cameraInChooser;
    }

    /**
     * Also read per request, and when true and images are accepted, it skips the chooser entirely.
     */
    public void setDirectCamera(boolean directCamera) {
        this.directCamera = directCamera;
    }
}
