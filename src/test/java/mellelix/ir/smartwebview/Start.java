/*
 * Launches MainActivity once, from the launcher intent or from an ACTION_VIEW intent when the url
 * property is set. It then drains the main looper and prints the loaded URL, any started activity,
 * the titled FAB items, and whether the splash and loading overlay are visible.
 */
package mellelix.ir.smartwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric, as its launcher does (or with -Durl=... as a deep
 * link), and prints what the screen then holds. Not part of the test run:
 * mvn -B -q test -Dtest=Start [-Durl=app://host/page]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty property, the default, means a plain launcher start.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work the activity posted during setup, so the printed state includes it.
        shadowOf(Looper.getMainLooper()).idle();

        // webView and fabMenu are null-checked, so a start that leaves them unset still prints the
        // rest.
        if (activity.webView != null) {
            System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) System.out.println("Started: " + started);
        for (int i = 0; activity.fabMenu != null && i < activity.fabMenu.getChildCount(); i++) {
            View child = activity.fabMenu.getChildAt(i);
            // Only FloatingActionButton children that have a title are printed.
            if (child instanceof FloatingActionButton && ((FloatingActionButton) child).getTitle() != null) {
                System.out.println("FAB item: " + ((FloatingActionButton) child).getTitle());
            }
        }
        System.out.println("Splash shown: " + shown(activity.findViewById(IdRes.splashContainer)));
        System.out.println("Loading overlay shown: " + shown(activity.findViewById(IdRes.overlayView)));
    }

    /**
     * A missing view counts as not shown.
     */
    private static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
