/*
 * Checks three view helpers under Robolectric. EaseInterpolator must start at 0, end at 1 and be
 * well past halfway at the midpoint. VisibilityAnimator must hide and then restore a container and
 * its view once the main looper has been idled. MultiTouchDelegate must send a down event only to
 * the delegate whose bounds hold the point, and only after it is enabled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest {

    @Test
    public void easeStartsAtZeroEndsAtOneAndLeadsInTheMiddle() {
        EaseInterpolator ease = new EaseInterpolator();
        // Both ends are checked within 0.01.
        assertEquals(0f, ease.getInterpolation(0f), 0.01f);
        assertEquals(1f, ease.getInterpolation(1f), 0.01f);
        float middle = ease.getInterpolation(0.5f);
        // A linear curve would give 0.5 here; a value between 0.7 and 0.9 shows the curve is well
        // ahead at the midpoint.
        assertTrue(middle > 0.7f && middle < 0.9f);
    }

    @Test
    public void hidingScalesTheViewAwayAndRemovesTheContainerShowingBringsThemBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        View view = new View(activity);
        container.addView(view);
        activity.setContentView(container);

        VisibilityAnimator.animateVisibility(container, view, false);
        // idleFor moves the main looper's clock on by 500 ms, running the animation and anything
        // posted when it ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, container.getVisibility());
        // Hiding is checked on scaleY and showing on scaleX, so both axes are covered between the
        // two halves.
        assertEquals(0f, view.getScaleY(), 0f);

        VisibilityAnimator.animateVisibility(container, view, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1f, view.getScaleX(), 0f);
    }

    @Test
    public void downGoesToTheDelegateHoldingThePointAndNothingWhileDisabled() {
        // The activity is only built, not set up, because views need a context but no shown
        // layout.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<String> touched = new ArrayList<>();
        MultiTouchDelegate multi = new MultiTouchDelegate(new View(activity));
        multi.addDelegate(new TouchDelegate(new Rect(0, 0, 10, 10), target(activity, "left", touched)));
        multi.addDelegate(new TouchDelegate(new Rect(100, 0, 110, 10), target(activity, "right", touched)));
        // The point (105, 5) lies inside the right rectangle (x 100 to 110, y 0 to 10) and outside
        // the left one (x 0 to 10).
        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 105, 5, 0);

        // While the delegate is not enabled it returns false, and no target is touched.
        assertFalse(multi.onTouchEvent(down));
        assertTrue(touched.isEmpty());

        multi.setEnabled(true);
        // The same down event is reused once the delegate is enabled.
        assertTrue(multi.onTouchEvent(down));
        assertEquals("[right]", touched.toString());
    }

    private static View target(Activity activity, final String name, final List<String> touched) {
        View view = new View(activity);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true, since add on a list always succeeds, so the target reports the
                // touch as handled and records its name.
                return touched.add(name);
            }
        });
        return view;
    }
}
