/*
 * Displays the disable layout and nothing more: onCreate wires no listeners, reads no extras and
 * starts no other activity.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown instead of the app once it has expired; it leads nowhere else.
 */
public class DisableActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.disableLayout);
    }
}
