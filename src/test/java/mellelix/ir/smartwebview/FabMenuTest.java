/*
 * Checks the floating menu built from menu.json: its items, labels and icons, and what each click
 * does. items() indexes the menu's children by title in display order, and click() presses one
 * item and returns the activity it started, if any. Items that only load a page are checked
 * through the WebView's last URL.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class FabMenuTest extends AppTest {

    private Map<String, FloatingActionButton> items() {
        Map<String, FloatingActionButton> items = new LinkedHashMap<>();
        for (int i = 0; i < activity.fabMenu.getChildCount(); i++) {
            View child = activity.fabMenu.getChildAt(i);
            // Children that are not buttons or have no title are skipped. A later button with the
            // same title replaces the earlier one in the map.
            if (child instanceof FloatingActionButton && ((FloatingActionButton) child).getTitle() != null) {
                items.put(((FloatingActionButton) child).getTitle(), (FloatingActionButton) child);
            }
        }
        return items;
    }

    private Intent click(String title) {
        items().get(title).performClick();
        // Returns null when the click started nothing, as happens for items that load a URL.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuHoldsTheShippedItemsAndEachActionRuns() throws Exception {
        launch();
        Map<String, FloatingActionButton> items = items();
        // The LinkedHashMap keeps the children's order, so this checks both the titles and their
        // order.
        assertEquals(Arrays.asList("خانه", "فروشگاه", "تماس با ما", "پیامک", "معرفی به دوستان",
                "ارسال برنامه", "خروج"), Arrays.asList(items.keySet().toArray()));
        // The label view is stored on the button as a tag under the library's fab_label id.
        TextView label = (TextView) items.get("خانه").getTag(com.getbase.floatingactionbutton.R.id.fab_label);
        assertEquals("خانه", label.getText().toString());
        // The icon is read by reflection from the library's private field. It must equal an
        // IconRes drawable id rather than the name given in JSON.
        Field icon = FloatingActionButton.class.getDeclaredField("mIcon");
        icon.setAccessible(true);
        assertEquals(IconRes.home, icon.get(items.get("خانه")));
        assertEquals(IconRes.exit, icon.get(items.get("خروج")));

        // The shop and home items load URLs in the WebView instead of starting an activity.
        click("فروشگاه");
        assertEquals(HOME + "/shopping", web().getLastLoadedUrl());
        click("خانه");
        assertEquals(HOME, web().getLastLoadedUrl());

        // The contact items start ACTION_DIAL with a tel: URI and ACTION_SENDTO with an smsto:
        // URI, with the leading plus encoded as %2B.
        Intent dial = click("تماس با ما");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B989120000000", dial.getDataString());
        Intent sms = click("پیامک");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:%2B989120000000", sms.getDataString());

        // Sharing wraps an ACTION_SEND in a chooser, hence EXTRA_INTENT. The shared text is the
        // home URL.
        Intent share = click("معرفی به دوستان").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(HOME, share.getStringExtra(Intent.EXTRA_TEXT));

        // This item goes through MenuProvider.shareApk. The URI points at the cache copy, and the
        // copy has the installed file's length.
        Intent apk = click("ارسال برنامه").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", apk.getType());
        Uri uri = apk.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://mellelix.ir.smartwebview.provider/cache/apk/mellelix.ir.smartwebview.apk",
                uri.toString());
        File copy = new File(activity.getCacheDir(), "apk/mellelix.ir.smartwebview.apk");
        assertEquals(new File(activity.getApplicationInfo().sourceDir).length(), copy.length());

        // The exit item finishes the activity.
        click("خروج");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hiddenWhenDisplayFabIsFalse() {
        set("display_fab", "false");
        // display_fab false hides the whole menu with GONE.
        launch();
        assertEquals(View.GONE, activity.fabMenu.getVisibility());
    }
}
