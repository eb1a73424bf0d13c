/*
 * Checks how MultiTouchDelegate routes one gesture. The test delegates record every action they
 * see and accept every action but DOWN, which they accept only when told to. The router holds one
 * refusing and one accepting delegate, and the asserts check both the return values and which
 * delegate saw which events.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchDelegateTest {

    private static class Delegate extends TouchDelegate {
        final boolean takesDown;
        final List<Integer> got = new ArrayList<>();

        Delegate(boolean takesDown) {
            // Empty bounds and a throwaway view are enough, since the overridden onTouchEvent
            // never looks at them.
            super(new Rect(), new View(RuntimeEnvironment.getApplication()));
            this.takesDown = takesDown;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            got.add(event.getAction());
            // Only the DOWN answer decides which delegate owns the gesture.
            return event.getAction() != MotionEvent.ACTION_DOWN || takesDown;
        }
    }

    private static boolean send(MultiTouchDelegate router, int action) {
        return router.onTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void aGestureGoesOnlyToTheDelegateThatTookItsDown() {
        MultiTouchDelegate router = new MultiTouchDelegate(new View(RuntimeEnvironment.getApplication()));
        Delegate refuses = new Delegate(false);
        Delegate takes = new Delegate(true);
        router.addDelegate(refuses);
        router.addDelegate(takes);

        // A new router is disabled: it returns false and forwards nothing, since refuses ends with
        // just one DOWN.
        assertFalse(send(router, MotionEvent.ACTION_DOWN));
        router.setEnabled(true);
        // The DOWN reaches refuses, which declines, then takes, which claims it. Later events go
        // to takes alone until UP, after which a MOVE has no owner and returns false.
        assertTrue(send(router, MotionEvent.ACTION_DOWN));
        assertTrue(send(router, MotionEvent.ACTION_MOVE));
        assertTrue(send(router, MotionEvent.ACTION_UP));
        assertFalse(send(router, MotionEvent.ACTION_MOVE));

        assertEquals(List.of(MotionEvent.ACTION_DOWN), refuses.got);
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), takes.got);
    }
}
