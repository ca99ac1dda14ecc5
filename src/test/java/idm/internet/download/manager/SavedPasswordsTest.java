package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.infinity.downloadmanager.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import unnamed.AuthInfo;
import unnamed.DownloadManager;

@RunWith(RobolectricTestRunner.class)
public class SavedPasswordsTest {

    private SavedPasswords activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(SavedPasswords.class).setup().get();
        list = activity.findViewById(R.id.password_list);
        waitLoaded();
    }

    private void waitLoaded() throws InterruptedException {
        View progress = activity.findViewById(R.id.progressWheel);
        for (int i = 0; i < 500 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MaterialDialog fill(String site, String user, String pass) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.website)).setText(site);
        ((EditText) dialog.getCustomView().findViewById(R.id.username)).setText(user);
        ((EditText) dialog.getCustomView().findViewById(R.id.password)).setText(pass);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    private void save(String site, String user, String pass) throws InterruptedException {
        activity.findViewById(R.id.fab).performClick();
        fill(site, user, pass);
        waitLoaded();
    }

    private Map<String, AuthInfo> stored() {
        return DownloadManager.getInstance().getCredentialStore().getAll();
    }

    @Test
    public void savedSitesAreListedByDomainWithMaskedPasswords() throws Exception {
        save("http://zeta.example/files/a.zip", "zed", "abc");
        save("alpha.example", "al", "secret");

        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("alpha.example", ((TextView) first.findViewById(R.id.domain)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.password)).getText().toString().endsWith(": ******"));
        assertEquals("zeta.example", ((AuthInfo) list.getAdapter().getItem(1)).getDomain());
    }

    @Test
    public void emptyPasswordIsRefusedAndTheDialogKeepsWhatWasTyped() throws Exception {
        activity.findViewById(R.id.fab).performClick();
        MaterialDialog dialog = fill("site.example", "user", "");

        assertTrue(dialog.isShowing());
        MaterialEditText password = (MaterialEditText) dialog.getCustomView().findViewById(R.id.password);
        assertNotNull(password.getError());
        assertEquals("site.example", ((EditText) dialog.getCustomView().findViewById(R.id.website)).getText().toString());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void updateChangesThePassword() throws Exception {
        save("site.example", "user", "old");
        activity.showPasswordDialog((AuthInfo) list.getAdapter().getItem(0));
        fill("site.example", "user", "new");
        waitLoaded();

        assertEquals("new", stored().get("site.example").getPassword());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void deleteAllEmptiesTheList() throws Exception {
        save("site.example", "user", "pass");
        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitLoaded();

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noRecord).getVisibility());
        assertTrue(stored().isEmpty());
    }
}
