/*
 * Checks how the PermissionManager singleton matches permission results to the PermissionAction
 * that asked. Each action records into calls, so the order of callbacks is compared as one string.
 * answer feeds a result as the activity would and idles the main looper so callbacks queued there
 * run. The tests cover a shared pending request, a dismissal given as empty arrays, and results
 * that reach only the actions waiting on that permission.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A shared manager; each test asks for permissions no other test uses.
     */
    private final PermissionManager manager = PermissionManager.getInstance();
    private final List<String> calls = new ArrayList<>();

    private PermissionAction action(final String name) {
        return new PermissionAction() {
            @Override
            public void onAllGranted() {
                calls.add(name + " granted");
            }

            @Override
            public void onDenied(String permission) {
                calls.add(name + " denied " + permission);
            }
        };
    }

    /**
     * Sends a result for one permission and idles the looper so queued callbacks run before the
     * assertions.
     */
    private void answer(String permission, int result) {
        manager.onRequestPermissionsResult(new String[]{permission}, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedAndDeniedResultsReachTheAction() {
        PermissionAction a = action("a");
        manager.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, a);
        answer(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        PermissionAction b = action("b");
        manager.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, b);
        answer(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        // Each action hears only its own result, in the order answered.
        assertEquals("[a granted, b denied " + Manifest.permission.RECORD_AUDIO + "]", calls.toString());
    }

    @Test
    public void actionWaitingOnAnEarlierRequestIsCalledBackWhenItsResultComes() {
        PermissionAction first = action("first");
        PermissionAction second = action("second");
        manager.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, first);
        manager.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, second);
        // Both actions wait on one READ_CONTACTS request, and the single result calls back both,
        // first then second.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        answer(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        assertEquals("[first granted, second granted]", calls.toString());
    }

    @Test
    public void dismissedDialogDeniesItsActionAndALaterRequestAsksAgain() {
        PermissionAction first = action("first");
        manager.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR}, first);
        // Kept so the second request can later be shown to be a new one.
        Object dialog = shadowOf(activity).getLastRequestedPermission();
        // Empty arrays stand for a dismissed dialog: the first action is denied and nothing stays
        // pending, so the second request is sent anew.
        manager.onRequestPermissionsResult(new String[0], new int[0]);
        PermissionAction second = action("second");
        manager.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR}, second);
        assertNotSame(dialog, shadowOf(activity).getLastRequestedPermission());
        answer(Manifest.permission.READ_CALENDAR, PackageManager.PERMISSION_GRANTED);
        assertEquals("[first denied " + Manifest.permission.READ_CALENDAR + ", second granted]", calls.toString());
    }

    @Test
    public void denialReachesOnlyTheActionThatAskedForIt() {
        PermissionAction sms = action("sms");
        PermissionAction phone = action("phone");
        manager.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS}, sms);
        manager.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, phone);
        // Phone is answered before sms; each result goes only to the action that asked, so calls
        // follows the answer order, not the request order.
        answer(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
        answer(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
        assertEquals("[phone denied " + Manifest.permission.READ_PHONE_STATE + ", sms granted]", calls.toString());
    }
}
