/*
 * Shows or hides a view by animating its scale with the nineoldandroids ViewPropertyAnimator.
 * animateVisibility scales view to 1 with an overshoot when showing, or to 0 with an accelerating
 * curve when hiding, both over 250 ms. A VisibilityListener on the Y-scale animation makes the
 * separate container VISIBLE when the animation starts and, for a hide, GONE when it ends.
 */
package unnamed;

import android.view.View;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

public class VisibilityAnimator {
    private static final Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();

    public static void animateVisibility(final View container, final View view, final boolean visible) {
        final float targetScale;
        final Interpolator interpolator;
        // The listener acts on container, not on the scaled view, and captures the requested
        // visibility for use at the end.
        final VisibilityListener listener = new VisibilityListener(container, visible);

        targetScale = visible ? 1.0f : 0.0f;
        interpolator = visible ? overshootInterpolator : accelerateInterpolator;
        ViewPropertyAnimator.animate(view).setInterpolator(interpolator).setDuration(250L).scaleX(targetScale);
        // Only this Y-scale chain gets the listener; the X-scale call above sets none.
        ViewPropertyAnimator.animate(view).setInterpolator(interpolator).setDuration(250L).scaleY(targetScale).setListener(listener);
    }

    // Shows the view when the animation starts and hides it at the end unless it should stay visible.
    static class VisibilityListener implements Animator.AnimatorListener {
        private View view;
        private boolean visible;

        public VisibilityListener(View view, boolean visible) {
            this.view = view;
            this.visible = visible;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Runs for hides as well, so a container that is already GONE becomes visible while
            // its view shrinks.
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
