/*
 * Base class for the Robolectric tests. It launches MainActivity and lets each test override
 * settings that the app reads as string resources. The Settings shadow intercepts
 * Resources.getText and answers from a static map keyed by resource entry name, falling back to
 * the real resources. A test calls set() before launch() for settings read at start-up, and
 * clear() empties the map and FileProvider's cached roots after every test. Helpers reach the
 * WebView shadow and its clients, press dialog buttons, answer permission prompts and advance the
 * main looper.
 */
package mellelix.ir.smartwebview;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts MainActivity as the launcher does, with the settings a test gives in place of the
 * shipped string resources of the same name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Settings.class)
public abstract class AppTest {

    /**
     * The home address the tests expect the shipped settings to open. Permission and location
     * tests use it as the page origin the app accepts.
     */
    static final String HOME = "https://www.google.com";

    @Implements(Resources.class)
    public static class Settings extends ShadowResources {
        /**
         * The map is static so its values survive every launch within one test. Only clear()
         * empties it, so nothing carries over into the next test.
         */
        static final Map<String, String> values = new HashMap<>();

        /**
         * Robolectric fills this with the Resources instance the shadow belongs to.
         */
        @RealObject Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            // The lookup is keyed by entry name, so set("display_fab", "false") replaces the text
            // of the resource named display_fab wherever it is read through getText.
            String value = values.get(real.getResourceEntryName(id));
            // @Direct calls the real Resources method and bypasses this shadow. Calling
            // real.getText here would re-enter this method and recurse.
            return value != null ? value : reflector(Real.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct CharSequence getText(int id);
        }
    }

    /**
     * Both fields are set by the latest launch(). A second launch in one test replaces them, while
     * the earlier activity is left as it was.
     */
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @After
    public void clear() throws Exception {
        Settings.values.clear();
        // FileProvider keeps its roots for the process; each test has its own data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * The value takes effect on the next resource read. Settings that are read only at start-up
     * must therefore be set before launch().
     */
    static void set(String name, String value) {
        Settings.values.put(name, value);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    MainActivity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch(intent);
    }

    MainActivity launch(Intent intent) {
        // setup() drives create, start, resume and visible, so the layout and WebView exist when
        // this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    ShadowWebView web() {
        return shadowOf(activity.webView);
    }

    WebViewClient client() {
        return web().getWebViewClient();
    }

    WebChromeClient chrome() {
        return web().getWebChromeClient();
    }

    /** Presses a button of the latest AlertDialog; its listener runs on the main looper. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // idle(0) runs the tasks that are already queued without moving the clock.
        idle(0);
    }

    /** Answers the last system permission prompt the way the platform does. */
    PermissionsRequest answerPermission(int result) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only one result value is supplied, and the tests read only the first requested
        // permission.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Passes back the original requestCode, so the activity can match this result to the
        // prompt it opened.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                asked.requestCode, Activity.RESULT_OK, data);
        return asked;
    }

    static void idle(long millis) {
        // Advances the paused main looper by millis and runs every task due by then. Tasks due
        // later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
