/*
 * Exercises the new-download form of MainActivity under Robolectric against a local
 * TestHttpServer. setUp fixes the language preference to English and the download folder under the
 * app's files directory, then loads settings, so expected strings and output paths are
 * predictable. tearDown stops the server after every test. Tests reach the form either through an
 * intent (open and viewLink) or through the activity's add buttons. They then poll the main looper
 * until the asynchronous result they wait for has reached the form.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.infinity.downloadmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import unnamed.AppUtils;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.TestHttpServer;

/**
 * The new-download form: a link handed in from outside, Start, the empty link and the duplicate link.
 */
@RunWith(RobolectricTestRunner.class)
public class NewDownloadTest {
    private Context app;
    private TestHttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh server per test, stopped in tearDown, so each test's links point at a live
        // server of its own.
        server = new TestHttpServer(100000);
        AppUtils.getPreferences(app).edit().putString("idm_pref_language", "en")
                .putString("download_folder", app.getFilesDir() + "/DMP").commit();
        // Runs after commit(), so the language and folder written above are already stored when
        // the settings are loaded.
        AppUtils.loadSettings(app, false, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens MainActivity with a VIEW intent for the link and waits until Connect has filled the form. */
    private MaterialDialog viewLink(String name) throws Exception {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url(name))));
    }

    private MaterialDialog open(Intent intent) throws Exception {
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Polls up to 100 times at 50 ms, about 5 seconds, idling the main looper each round so
        // posted results reach the views, and stops as soon as the save-name field has text.
        for (int i = 0; i < 100 && ((TextView) form.findViewById(R.id.save)).length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Wi-Fi only is on by default and the test machine has no Wi-Fi.
        ((CompoundButton) form.findViewById(R.id.cbWifi)).setChecked(false);
        return form;
    }

    @Test
    public void viewIntentConnectsAndStartRunsTheDownloadToComplete() throws Exception {
        MaterialDialog form = viewLink("movie.bin");
        assertEquals("movie.bin", ((TextView) form.findViewById(R.id.save)).getText().toString());
        // The size text must contain "(" followed by the server body's byte count, so for an
        // N-byte body it must contain "(N".
        assertTrue(((TextView) form.findViewById(R.id.size)).getText().toString().contains("(" + server.body.length));
        // Clearing first makes the next getNextStartedService return the intent queued by the
        // Start click, not one left from activity startup.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        form.getActionButton(DialogAction.POSITIVE).performClick();

        // Robolectric does not run started services by itself, so the test takes the queued
        // intent, reads the DownloadInfo it carries, and creates and starts DownloadService by
        // hand.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DownloadInfo info = (DownloadInfo) start.getSerializableExtra("extra_download_info");
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // Waits up to 200 rounds of 50 ms, about 10 seconds, for the stored record under that key
        // to report completion, then compares the file on disk byte for byte with the server body.
        for (int i = 0; i < 200 && !DownloadManager.getInstance().getStore().getDownloadInfo(info.getKey()).isCompleted(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(server.body, Files.readAllBytes(new File(info.getDir(), "movie.bin").toPath()));
    }

    @Test
    public void startWithAnEmptyOrInvalidLinkShowsTheErrorAndAddsNothing() throws Exception {
        // The count before the clicks lets the test show that the refused Start added no download.
        int stored = DownloadManager.getInstance().getDownloads().size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_add_link).performClick();
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Start with an empty link field must put the error title, a colon and the no-link message
        // into errorMessage.
        form.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.title_error) + ": " + app.getString(R.string.err_no_download_link),
                ((TextView) form.findViewById(R.id.errorMessage)).getText().toString());
        assertEquals(stored, DownloadManager.getInstance().getDownloads().size());
        // A link that is no address is refused with the form's own text too.
        ((TextView) form.findViewById(R.id.link)).setText("abc");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        // The invalid-link error only appears after work on the main looper, so the test polls
        // until errorMessage has text.
        for (int i = 0; i < 100 && ((TextView) form.findViewById(R.id.errorMessage)).length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.title_error) + ": " + app.getString(R.string.err_invalid_url),
                ((TextView) form.findViewById(R.id.errorMessage)).getText().toString());
    }

    @Test
    public void theSameLinkAgainPromptsAsADuplicate() throws Exception {
        // The first time as a shared text with words around the link.
        open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listen to this: " + server.url("twice.bin")))
                .getActionButton(DialogAction.NEUTRAL).performClick();
        // The first form, opened from shared text with words around the link, is closed with
        // NEUTRAL. Opening the same link again through VIEW and pressing Start must then show a
        // dialog titled download_exists, so the link pulled from the text has to match the plain
        // one.
        viewLink("twice.bin").getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.download_exists),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void clipboardWithoutALinkOpensTheFormWithItsError() {
        // With no link to take, the add-from-clipboard action still opens the form and shows the
        // invalid-URL error in it.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.action_add_clipboard).performClick();
        assertEquals(app.getString(R.string.title_error) + ": " + app.getString(R.string.err_invalid_url),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.errorMessage)).getText().toString());
    }

    @Test
    public void theProxySwitchShowsTheUpgradePromptAndStaysOff() {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.action_add_link).performClick();
        CompoundButton proxy = (CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.cbProxy);
        // Clicking the proxy switch must show a dialog titled upgrade_required and leave the
        // switch unchecked.
        proxy.performClick();
        assertEquals(app.getString(R.string.upgrade_required),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertFalse(proxy.isChecked());
    }
}
