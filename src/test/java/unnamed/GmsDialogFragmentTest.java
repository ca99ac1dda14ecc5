/*
 * Checks that GmsDialogFragment shows the Dialog it is given and passes that dialog's cancel to
 * the listener supplied to newInstance.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GmsDialogFragmentTest {
    @Test
    public void showsTheDialogAndPassesTheCancelOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        AtomicReference<DialogInterface> cancelled = new AtomicReference<>();
        GmsDialogFragment.newInstance(dialog, cancelled::set).show(activity.getFragmentManager(), "gms");
        // Runs the show transaction now, since show only schedules it.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        // The cancel callback is posted, so the looper is idled before checking it.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, cancelled.get());
    }
}
