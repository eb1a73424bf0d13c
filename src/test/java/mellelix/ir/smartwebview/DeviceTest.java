/*
 * Drives MainActivity's device features through its WebView clients and checks what the activity
 * asks of the system. The features covered are upload choosers, camera capture, page camera and
 * microphone grants, geolocation, the offloc: link and downloads. Each test calls a client
 * directly with hand-made parameters, then plays the system's part by answering started
 * activities, permission prompts and dialogs. Chooser callbacks append to answers, so its indexes
 * count the answers across the whole test, relaunches included.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient.FileChooserParams;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class DeviceTest extends AppTest {

    /**
     * These are the resource strings a page asks for. The tests show they are granted only once
     * the matching Android permission, CAMERA or RECORD_AUDIO, is held.
     */
    private static final String CAMERA = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    /**
     * Each callback appends its Uri[], which may be null. One list serves every launch in a test.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    /**
     * Builds minimal FileChooserParams in which only the mode and the accept types carry data.
     * createIntent returns null, so the activity must build its own intents. The return value is
     * whatever onShowFileChooser returns.
     */
    private boolean choose(int mode, String... types) {
        return chrome().onShowFileChooser(activity.webView, answers::add, new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    private IntentForResult chooser() {
        // Pops the next activity started for a result, so each call consumes one.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(IntentForResult started, int result, Intent data) {
        // Delivers the result to the activity as if the started activity had finished.
        shadowOf(activity).receiveResult(started.intent, result, data);
    }


    private static void grant(String permission) {
        // Grants the permission at application level, so later checks pass without a prompt.
        shadowOf(app()).grantPermissions(permission);
    }

    /**
     * A PermissionRequest that records its outcome. granted holds the array passed to grant() and
     * denied turns true on deny(); if both are untouched, the request has not been answered yet.
     */
    private static class Request extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Hands the request to the chrome client and returns it, so the test can read the answer.
     */
    private Request ask(String origin, String... resources) {
        Request request = new Request(origin, resources);
        chrome().onPermissionRequest(request);
        return request;
    }

    @Test
    public void imageUploadOpensTheGalleryAndReturnsThePicks() {
        launch();
        // An image type opens a chooser that wraps an ACTION_GET_CONTENT intent with the same
        // type.
        assertTrue(choose(FileChooserParams.MODE_OPEN, "image/*"));
        IntentForResult gallery = chooser();
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri one = Uri.parse("content://media/1");
        // A single pick arrives as the result's data URI and becomes a one-element array.
        answer(gallery, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, answers.get(0));

        // MODE_OPEN_MULTIPLE adds EXTRA_ALLOW_MULTIPLE. Several picks arrive as ClipData and keep
        // their order.
        choose(FileChooserParams.MODE_OPEN_MULTIPLE, "image/png");
        gallery = chooser();
        pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri two = Uri.parse("content://media/2");
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent data = new Intent();
        data.setClipData(clip);
        answer(gallery, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{one, two}, answers.get(1));

        // An empty accept type still opens a chooser. A cancelled result answers the callback with
        // null rather than an empty array.
        choose(FileChooserParams.MODE_OPEN, "");
        answer(chooser(), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void cameraIsOfferedAfterThePermissionRoundTrip() {
        set("ASWP_CAMUPLOAD", "true");
        launch();
        // With camera upload on, choosing an image first asks for the CAMERA permission, and the
        // chooser opens only after it is granted.
        assertTrue(choose(FileChooserParams.MODE_OPEN, "image/*"));
        assertEquals(Manifest.permission.CAMERA, answerPermission(PackageManager.PERMISSION_GRANTED).requestedPermissions[0]);
        IntentForResult started = chooser();
        // The camera intent is added as an initial intent of the chooser. Its output is a content
        // URI under the provider's pictures path with a file name starting JPEG_.
        Intent camera = ((Intent[]) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://mellelix.ir.smartwebview.provider/pictures/JPEG_"));
        // The camera returns no data, so on RESULT_OK the callback gets the URI that was handed
        // out as EXTRA_OUTPUT.
        answer(started, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        set("ASWP_ONLYCAM", "true");
        // This is a second launch within the same test. ASWP_CAMUPLOAD is still set, and answers
        // keeps the first entry.
        launch();
        // When a rationale is due, a dialog appears first. Cancelling it answers the pending
        // callback, so answers grows to two.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        choose(FileChooserParams.MODE_OPEN, "image/jpeg");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(0);
        assertEquals(2, answers.size());
        grant(Manifest.permission.CAMERA);
        // Once CAMERA is granted, camera-only mode starts the capture intent itself rather than a
        // chooser.
        choose(FileChooserParams.MODE_OPEN, "image/jpeg");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, chooser().intent.getAction());
        set("camera_enable", "false");
        // camera_enable is set after launch yet still takes effect here. By the end, the callback
        // has been answered a third time, with null.
        assertTrue(choose(FileChooserParams.MODE_OPEN, "image/jpeg"));
        assertNull(answers.get(2));
    }

    @Test
    public void otherTypesOpenTheFileChooserUnlessUploadIsOff() {
        launch();
        choose(FileChooserParams.MODE_OPEN, "application/pdf", "text/plain");
        Intent files = chooser().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", files.getType());
        assertArrayEquals(new String[]{"application/pdf", "text/plain"},
                files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        set("ASWP_FUPLOAD", "false");
        // With uploads off, onShowFileChooser returns false and the disabled message appears as a
        // toast.
        launch();
        assertFalse(choose(FileChooserParams.MODE_OPEN, "image/*"));
        assertEquals(activity.getString(ResIds.fileChooserDisabledMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCameraIsGrantedAfterTheIntroAndTheSystemPermission() {
        launch();
        // A camera request from the home origin, here with a trailing slash, first shows an intro
        // dialog.
        Request request = ask(HOME + "/", CAMERA);
        // While that request waits on its dialog, a second request is refused at once.
        assertTrue(ask(HOME, AUDIO).denied);
        // Accepting the dialog leads to the system CAMERA prompt. After the grant, the page gets
        // exactly the resource it asked for.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, answerPermission(PackageManager.PERMISSION_GRANTED).requestedPermissions[0]);
        assertArrayEquals(new String[]{CAMERA}, request.granted);

        // With RECORD_AUDIO already held, only the dialog remains. The host without www is
        // accepted as well.
        grant(Manifest.permission.RECORD_AUDIO);
        request = ask("https://google.com", AUDIO);
        press(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{AUDIO}, request.granted);
    }

    @Test
    public void pageMediaRequestsAreRefusedByTheRules() {
        launch();
        // Another host is refused outright, and so is a request for camera and microphone
        // together.
        assertTrue(ask("https://example.org", CAMERA).denied);
        assertTrue(ask(HOME, CAMERA, AUDIO).denied);
        set("microphone_enable", "false");
        // With microphone_enable false, audio is refused without any dialog.
        assertTrue(ask(HOME, AUDIO).denied);

        Request request = ask(HOME, CAMERA);
        press(AlertDialog.BUTTON_POSITIVE);
        // A denied system permission turns into deny() on the page's request.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(request.denied);

        request = ask(HOME, CAMERA);
        press(AlertDialog.BUTTON_POSITIVE);
        // Once the page cancels while the system prompt is open, a later grant is not passed on to
        // that request.
        chrome().onPermissionRequestCanceled(request);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertNull(request.granted);
    }

    @Test
    public void locationAnswersThePageAndOfflocSendsTheFix() {
        set("ASWP_LOCATION", "true");
        // With location on, each geolocation prompt triggers a system ACCESS_FINE_LOCATION
        // request. The callback gets false after a denial and true after a grant.
        launch();
        List<Boolean> allowed = new ArrayList<>();
        chrome().onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> allowed.add(allow));
        answerPermission(PackageManager.PERMISSION_DENIED);
        chrome().onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> allowed.add(allow));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                answerPermission(PackageManager.PERMISSION_GRANTED).requestedPermissions[0]);
        assertEquals(List.of(false, true), allowed);

        // The grant plus a GPS last-known fix lets LocationTracker report 35.7 and 51.4.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.7);
        fix.setLongitude(51.4);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // offloc: is intercepted and returns true. The home page then loads with ?loc=35.7,51.4
        // appended, and lat and long cookies are set for it.
        assertTrue(activity.handleUrlOverride(activity.webView, "offloc:"));
        assertEquals(HOME + "?loc=35.7,51.4", web().getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(HOME);
        assertTrue(cookies.contains("lat=35.7") && cookies.contains("long=51.4"));
    }

    @Test
    public void downloadsGoToTheDownloadManager() {
        launch();
        String url = HOME + "/files/r";
        CookieManager.getInstance().setCookie(url, "session=1");
        // The listener forwards to DownloadHandler. The title and file name come from the
        // Content-Disposition, and the page's cookie and the given user agent become headers.
        web().getDownloadListener().onDownloadStart(url, "Agent/1",
                "attachment; filename=report.pdf", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("report.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=1")));
        assertTrue(request.getDestination().toString().endsWith("/Download/report.pdf"));

        // The first request received id 0, so this broadcast matches a stored id and produces the
        // completion toast.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle(0);
        assertEquals("دانلود کامل شد", ShadowToast.getTextOfLatestToast());

        // With a reload pending, the new download is not queued, so the request count stays at
        // one.
        AppConfig.pendingReload = true;
        web().getDownloadListener().onDownloadStart(url, "Agent/1", "", "application/pdf", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        set("ASWV_Download", "false");
        // After relaunching with downloads off, the listener answers with a toast, which the test
        // matches by its prefix.
        launch();
        web().getDownloadListener().onDownloadStart(url, "Agent/1", "", "application/pdf", 10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("دانلود"));
    }
}
