/*
 * Builds the floating action menu from the list MenuProvider supplies, turning each entry into a
 * mini button whose title, icon and click action come from that entry. populateMenu creates the
 * buttons through createFabItem and attaches a listener that collapses the menu before dispatching
 * through handleItemClick. Page loads and tel or sms links are handed to MainActivity, so those
 * actions work only when the activity passed in is a MainActivity. Sharing and finishing use the
 * activity directly.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;

/**
 * کلاس مدیریت و ساخت منوی FAB به صورت Dynamic
 */
public class FabMenuBuilder {

    private final Activity activity;
    private final Context context;
    private final WebView webView;
    private final FloatingActionsMenu fabMenu;

    public FabMenuBuilder(Activity activity, Context context, WebView webView,
                          FloatingActionsMenu fabMenu) {
        this.activity = activity;
        this.context = context;
        this.webView = webView;
        this.fabMenu = fabMenu;
    }

    /**
     * ساخت یک آیتم FAB بر اساس داده‌های منو
     */
    private FloatingActionButton createFabItem(MenuItemData menuItem) {
        FloatingActionButton fabItem = new FloatingActionButton(activity);
        fabItem.setSize(FloatingActionButton.SIZE_MINI);
        fabItem.setTitle(menuItem.getTitle());
        fabItem.setColorNormalResId(ColorRes.fabNormal);
        fabItem.setColorPressedResId(ColorRes.fabPressed);

        // انتخاب آیکون بر اساس نوع آیتم
        String iconName = menuItem.getIcon();

        // Icon names are matched ignoring case; a name not in this list leaves the button without
        // an icon set here.
        if (iconName.equalsIgnoreCase("share")) {
            fabItem.setIcon(IconRes.share);
        } else if (iconName.equalsIgnoreCase("exit")) {
            fabItem.setIcon(IconRes.exit);
        } else if (iconName.equalsIgnoreCase("contact_phone")) {
            fabItem.setIcon(IconRes.contactPhone);
        } else if (iconName.equalsIgnoreCase("contact_mail")) {
            fabItem.setIcon(IconRes.contactMail);
        } else if (iconName.equalsIgnoreCase("person")) {
            fabItem.setIcon(IconRes.person);
        } else if (iconName.equalsIgnoreCase("favorite")) {
            fabItem.setIcon(IconRes.favorite);
        } else if (iconName.equalsIgnoreCase("home")) {
            fabItem.setIcon(IconRes.home);
        } else if (iconName.equalsIgnoreCase("shopping")) {
            fabItem.setIcon(IconRes.shopping);
        }

        return fabItem;
    }

    /**
     * مدیریت اکشن‌های کلیک روی آیتم‌های FAB
     */
    private void handleItemClick(MenuItemData menuItem) {
        String actionType = menuItem.getAction();

        // Actions are matched ignoring case; an unrecognised action does nothing beyond the
        // collapse the listener has already done.
        if (actionType.equalsIgnoreCase("share_apk")) {
            MenuProvider.shareApk(context);
        } else if (actionType.equalsIgnoreCase("exit")) {
            activity.finish();
        } else if (actionType.equalsIgnoreCase("url")) {
            String targetUrl = menuItem.getValue();

            // بررسی Home Link
            if (targetUrl.equalsIgnoreCase("home_link")) {
                // The placeholder home_link is replaced with the configured start URL from
                // AppConfig.
                targetUrl = AppConfig.url;
                loadPage(targetUrl);
            } else {
                loadPage(targetUrl);
            }
        } else if (actionType.equalsIgnoreCase("tel")) {
            // Uri.encode percent-escapes the value so characters such as + or spaces survive in
            // the URI. The result is routed through MainActivity's URL handling rather than
            // launched here.
            loadUrlInWebView("tel:" + Uri.encode(menuItem.getValue()));
        } else if (actionType.equalsIgnoreCase("sms")) {
            loadUrlInWebView("smsto:" + Uri.encode(menuItem.getValue()));
        } else if (actionType.equalsIgnoreCase("share")) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, menuItem.getValue());
            // Shares the entry's value as plain text through a system chooser whose title comes
            // from a string resource.
            activity.startActivity(Intent.createChooser(
                    sendIntent, activity.getString(ResIds.shareChooserTitle)));
        }
    }

    /**
     * پردازش URL از طریق MainActivity
     */
    private void loadUrlInWebView(String url) {
        // Does nothing when the activity is not a MainActivity.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).handleUrlOverride(webView, url);
        }
    }

    /**
     * بارگذاری صفحه
     */
    private void loadPage(String url) {
        // Like loadUrlInWebView, this is ignored for any activity that is not a MainActivity.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).loadUrl(url, false, AppConfig.launchCount);
        }
    }

    /**
     * مقداردهی منوی FAB بر اساس داده‌های پویا
     */
    public void populateMenu() {
        // Without a menu view there is nothing to fill.
        if (fabMenu == null) return;

        // دریافت لیست منوها از Provider
        ArrayList<MenuItemData> menuList = MenuProvider.getMenuItems(context);

        // Each call adds one new button per entry; nothing here removes buttons added by an
        // earlier call.
        for (MenuItemData menuItem : menuList) {
            // ساخت آیتم FAB
            FloatingActionButton fabItem = createFabItem(menuItem);

            // تنظیم کلیک آیتم: بستن منو و اجرای اکشن
            fabItem.setOnClickListener(v -> {
                // Collapsing first means the menu closes even when the action then finishes the
                // activity or leaves the app.
                if (fabMenu != null) fabMenu.collapse();
                handleItemClick(menuItem);
            });

            // اضافه کردن به منو
            fabItem.setStrokeVisible(true);
            fabMenu.addButton(fabItem);
        }

        // مدیریت قابل مشاهده بودن
        if (!AppConfig.fabVisible) {
            // Buttons are still built and attached when the menu is hidden, so only visibility
            // depends on fabVisible.
            fabMenu.setVisibility(View.GONE);
        }
    }
}
