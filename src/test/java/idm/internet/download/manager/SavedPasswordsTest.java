/*
 * setUp clears the stored auth infos through DownloadDao, so every test starts from an empty list,
 * then builds the activity and waits for its first load. save() clicks the FAB, fills the newest
 * dialog's three fields, confirms and waits again. stored() reads the credential store behind the
 * screen, so tests check the saved data and not only the list. The last test shows a saved
 * credential being sent to a server that answers 401 until the matching Basic header arrives.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import unnamed.AuthInfo;
import unnamed.DownloadDao;
import unnamed.DownloadInfo;
import unnamed.DownloadListener2;
import unnamed.DownloadManager;
import unnamed.DownloadRequest;

/**
 * Drives the saved-passwords screen through its FAB, dialogs and menu, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPasswordsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SavedPasswords activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Clearing happens before the activity is built, so its first load already sees no
        // entries.
        DownloadDao.getInstance(RuntimeEnvironment.getApplication()).clearAuthInfos();
        activity = Robolectric.buildActivity(SavedPasswords.class).setup().get();
        list = activity.findViewById(R.id.password_list);
        waitLoaded();
    }

    private void waitLoaded() throws InterruptedException {
        View progress = activity.findViewById(R.id.progressWheel);
        // Loading counts as finished once the progress wheel is GONE. The loop polls up to 500
        // times at 10 ms, about 5 seconds, idling the main looper so posted UI updates run.
        for (int i = 0; i < 500 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MaterialDialog fill(String site, String user, String pass) {
        // fill works on whichever dialog is newest, so it must run right after the FAB click or
        // showPasswordDialog has opened the password dialog. It returns that dialog so callers can
        // inspect it after the click.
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
        // The first site is a full URL with a path, and the list shows only its host,
        // zeta.example. Rows are ordered by domain, so alpha.example comes first although it was
        // saved second.
        save("http://zeta.example/files/a.zip", "zed", "abc");
        save("alpha.example", "al", "secret");

        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("alpha.example", ((TextView) first.findViewById(R.id.domain)).getText().toString());
        // The row shows a mask rather than the password, so its password text ends with ":
        // ******".
        assertTrue(((TextView) first.findViewById(R.id.password)).getText().toString().endsWith(": ******"));
        assertEquals("zeta.example", ((AuthInfo) list.getAdapter().getItem(1)).getDomain());
    }

    @Test
    public void emptyPasswordIsRefusedAndTheDialogKeepsWhatWasTyped() throws Exception {
        activity.findViewById(R.id.fab).performClick();
        MaterialDialog dialog = fill("site.example", "user", "");

        // A refused empty password leaves the dialog showing, keeps the typed site, and writes
        // nothing to the store.
        assertTrue(dialog.isShowing());
        assertEquals("site.example", ((EditText) dialog.getCustomView().findViewById(R.id.website)).getText().toString());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void updateChangesThePassword() throws Exception {
        save("site.example", "user", "old");
        // Reopening the dialog for the existing item and saving the same site and user with a new
        // password replaces the entry: the store holds "new" under site.example and the list still
        // has one row.
        activity.showPasswordDialog((AuthInfo) list.getAdapter().getItem(0));
        fill("site.example", "user", "new");
        waitLoaded();

        assertEquals("new", stored().get("site.example").getPassword());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void deleteAllEmptiesTheList() throws Exception {
        save("site.example", "user", "pass");
        // Delete-all asks for confirmation first. Only after POSITIVE and the reload is the list
        // empty, noRecord visible and the store empty.
        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitLoaded();

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noRecord).getVisibility());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void downloadFromAServerAskingForBasicAuthUsesTheSavedCredential() throws Exception {
        final byte[] body = "only for user".getBytes();
        // The header a client sends for user "user" and password "pass": "Basic " followed by the
        // Base64 of "user:pass".
        final String expected = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes());
        // Port 0 on the loopback address lets the system choose a free port, which is read back
        // through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A request without exactly that header gets 401, a Basic challenge and no body
            // (length -1). A matching request gets 200 and the body.
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"files\"");
                exchange.sendResponseHeaders(401, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
            // The credential is saved for scheme, host and port only, with no path, so the
            // download of /file.bin must be matched to it by site.
            save("http://127.0.0.1:" + server.getAddress().getPort(), "user", "pass");

            // As DownloadService.startDownload does.
            DownloadInfo info = new DownloadInfo(true).setUri(url).setDir(folder.getRoot().getPath()).setName("file.bin").setWifiOnly(false);
            DownloadManager.getInstance().getStore().save(info, true);
            final List<String> events = new ArrayList<>();
            // A dynamic proxy stands in for DownloadListener2, recording every callback name, so
            // the test can check afterwards that onError never came.
            DownloadListener2 listener = (DownloadListener2) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {DownloadListener2.class}, (proxy, method, args) -> {
                        events.add(method.getName());
                        return null;
                    });
            DownloadManager.getInstance().start(activity, new DownloadRequest.DownloadRequestBuilder().setDownloadInfo(info).build(), info.getKey(), listener, false);
            // Polls up to 1000 times at 10 ms while the manager reports the key as running, then
            // idles once more so callbacks posted at the end are recorded.
            for (int i = 0; i < 1000 && DownloadManager.getInstance().isRunning(info.getKey()); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();

            // events.toString() is the failure message, so a failure lists every callback seen.
            assertFalse(events.toString(), events.contains("onError"));
            assertEquals(new String(body), new String(Files.readAllBytes(new File(folder.getRoot(), "file.bin").toPath())));
        } finally {
            // Stopping with delay 0 in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
