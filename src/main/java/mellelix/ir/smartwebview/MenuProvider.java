/*
 * Static helpers for the floating menu. getMenuItems turns a JSON asset into MenuItemData objects,
 * and shareApk sends a copy of the installed package file through a chooser. Both use copy(), a
 * buffered stream copy. Neither method throws: failures are logged, the menu comes back empty, and
 * sharing shows a toast.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The FAB menu's data, read from assets/menu.json, and the sharing of the app's own APK.
 */
public abstract class MenuProvider {

    private static final String TAG = "MenuProvider";

    /**
     * One item per object of the JSON array; a missing or unreadable file gives an empty menu.
     */
    public static ArrayList<MenuItemData> getMenuItems(Context context) {
        ArrayList<MenuItemData> items = new ArrayList<>();
        try (InputStream in = context.getAssets().open("menu.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole asset is buffered first, then decoded as UTF-8 and parsed as one JSON
            // array. A top-level object, or any element that is not an object, throws
            // JSONException.
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                MenuItemData item = new MenuItemData();
                // The JSON keys map to setters as follows: label to title, icon to icon, name to
                // action, url to value and summary to summary. optString gives an empty string for
                // a missing key, so an entry without a summary still becomes an item.
                item.setTitle(o.optString("label"));
                item.setIcon(o.optString("icon"));
                item.setAction(o.optString("name"));
                item.setValue(o.optString("url"));
                item.setSummary(o.optString("summary"));
                items.add(item);
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Menu unreadable", e);
            // Items parsed before the failure are dropped, so one bad entry anywhere yields an
            // empty menu rather than part of it.
            items.clear();
        }
        return items;
    }

    /**
     * Copies the installed APK into the cache folder that the FileProvider serves, and offers it
     * to the apps that can send it.
     */
    public static void shareApk(Context context) {
        try {
            File dir = new File(context.getCacheDir(), "apk");
            // exists() is checked first because mkdirs returns false for a folder that is already
            // there. A folder that is absent and cannot be made goes to the error toast.
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("No folder " + dir);
            // The file name is the same every time, so each share overwrites the previous copy.
            // FabMenuTest expects cache/apk/<package>.apk with the installed file's length.
            File apk = new File(dir, context.getPackageName() + ".apk");
            try (InputStream in = new FileInputStream(context.getApplicationInfo().sourceDir);
                 OutputStream out = new FileOutputStream(apk)) {
                copy(in, out);
            }
            // The authority is the package name plus ".provider". If it, or the file's folder,
            // does not match the app's FileProvider setup, getUriForFile throws
            // IllegalArgumentException, and the catch below turns that into the toast.
            Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", apk);

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/vnd.android.package-archive");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without holding a permission of its own.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, context.getString(ResIds.shareChooserTitle));
            // Starting an activity from a context that is not an Activity requires NEW_TASK, so
            // this flag lets callers pass any Context.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "Share APK failed", e);
            Toast.makeText(context, "خطا در اشتراک گذاری برنامه", Toast.LENGTH_SHORT).show();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at the end of the stream. Each pass writes just the n bytes read,
        // so a short last chunk is copied without padding.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
