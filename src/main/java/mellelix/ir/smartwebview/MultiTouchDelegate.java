/*
 * Lets one host view forward touches to several TouchDelegates. On each ACTION_DOWN it picks the
 * first delegate that accepts the event and routes the rest of that gesture to it until ACTION_UP
 * or ACTION_CANCEL. The base class gets an empty rectangle because this override does all the
 * routing itself. It starts disabled and ignores every event until setEnabled(true) is called.
 */
package mellelix.ir.smartwebview;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;

public class MultiTouchDelegate extends TouchDelegate {

    private static final Rect emptyRect = new Rect();

    private final ArrayList<TouchDelegate> delegates = new ArrayList<>();
    /**
     * The delegate that accepted the current gesture's ACTION_DOWN, or null between gestures.
     */
    private TouchDelegate activeDelegate;
    private boolean enabled;

    public MultiTouchDelegate(View hostView) {
        super(emptyRect, hostView);
    }

    public void addDelegate(TouchDelegate delegate) {
        delegates.add(delegate);
    }

    public void clearDelegates() {
        this.delegates.clear();
        activeDelegate = null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) return false;

        TouchDelegate delegate = null;
        // Uses getAction rather than the masked action, so pointer events and any other action
        // match no case and return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // پیدا کردن اولین delegate که لمس جدید را بپذیرد
                for (int i = 0; i < delegates.size(); i++) {
                    TouchDelegate d = delegates.get(i);
                    if (d.onTouchEvent(event)) {
                        activeDelegate = d;
                        return true;
                    }
                }
                // No delegate accepted the down event, so this event returns false.
                break;

            case MotionEvent.ACTION_MOVE:
                // استفاده از همان delegate قبلی
                delegate = activeDelegate;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                delegate = activeDelegate;
                // آزادسازی delegate فعال در پایان لمس
                activeDelegate = null;
                break;
        }
        return (delegate != null && delegate.onTouchEvent(event));
    }
}
