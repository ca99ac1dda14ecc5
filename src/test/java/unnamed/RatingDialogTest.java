package unnamed;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogTest {
    @Test
    public void showsOnceLaunchThresholdIsMet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        for (int launch = 1; launch <= 2; launch++) {
            RatingDialog dialog = new RatingDialog(activity);
            dialog.setLaunchThresholds(0, 2, 6, 2);
            dialog.showIfNeeded();
            if (launch == 1) {
                assertNull(ShadowDialog.getLatestDialog());
            }
        }
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
