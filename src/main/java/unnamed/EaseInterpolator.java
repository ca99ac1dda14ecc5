/*
 * Maps animation progress through a fixed cubic Bézier curve with control points (0.25, 0.1) and
 * (0.25, 1), shared by every instance.
 */
package unnamed;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;

public final class EaseInterpolator implements Interpolator
{
  private static final Interpolator interpolator = PathInterpolatorCompat.create(.25f, 0.1f, 0.25f, 1f);

  @Override
  public float getInterpolation(float input)
  {
    return interpolator.getInterpolation(input);
  }
}
