/*
 * Opens the in-app browser at a page on a local TestHttpServer, takes the WebView from the content
 * view and calls its DownloadListener directly, as a page download would. The tests then work the
 * dialog that appears. They cover the name and size shown, a started download running to
 * completion through DownloadService, and a browser opened with a DownloadInfo extra returning the
 * new link as its result. They also cover a size request for a link with no known length, and the
 * add path with its duplicate prompt.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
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

import acr.browser.lightning.activity.MainActivity;
import idm.internet.download.manager.DownloadService;

/**
 * The in-app browser hands a page's download to DownloadDialogListener, whose dialog starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogListenerTest {
    private TestHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer(200000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity openBrowser(Intent intent) {
        // Every browser opens page.html on the test server through the intent's data, whatever
        // extras the caller has put on the intent.
        return Robolectric.buildActivity(MainActivity.class, intent.setData(Uri.parse(server.url("page.html")))).setup().get();
    }

    private static WebView tabOf(Activity browser) {
        // The tab is taken as the first child of the content view, so these tests rely on the
        // WebView sitting there directly.
        return (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void pageDownloadShowsNameAndSizeAndStartRunsItToComplete() throws Exception {
        WebView tab = tabOf(openBrowser(new Intent()));
        // The shadow records the last loaded URL, showing the intent data reached the WebView.
        assertEquals(server.url("page.html"), shadowOf(tab).getLastLoadedUrl());

        // Called with no content disposition (null) and the body length as content length. The
        // form then shows report.zip, the last segment of the URL path.
        shadowOf(tab).getDownloadListener().onDownloadStart(server.url("report.zip"), "UA", null, "application/zip", server.body.length);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("report.zip", ((TextView) dialog.findViewById(R.id.save)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.size)).getText().toString().contains("(" + server.body.length));
        // Wi-Fi only is on by default and the test machine has no Wi-Fi.
        ((CompoundButton) dialog.findViewById(R.id.cbWifi)).setChecked(false);
        ((TextView) dialog.findViewById(R.id.save)).setText("copy.zip");
        ((SeekBar) dialog.findViewById(R.id.sliderThreadNum)).setProgress(1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DownloadInfo info = (DownloadInfo) start.getSerializableExtra("extra_download_info");
        // Slider position 1 is stored as 2 threads, one more than the slider's value.
        assertEquals(2, info.getThreadCount());
        // The category folder under the download folder stays (a later setDir in the chain used to replace it).
        assertTrue(info.getDir().endsWith(AppUtils.getCategoryFolder(tab.getContext(), 1, false)));
        // Robolectric does not run started services, so the test starts DownloadService with the
        // queued intent. It then polls up to 200 times at 50 ms for the stored record to complete,
        // and compares the file under the new name copy.zip with the server body.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !DownloadManager.getInstance().getStore().getDownloadInfo(info.getKey()).isCompleted(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(server.body, Files.readAllBytes(new File(info.getDir(), "copy.zip").toPath()));
    }

    @Test
    public void aDetectedLinkRefreshesTheDownloadTheBrowserReturns() {
        // Passing an unsaved DownloadInfo as the extra lets a link detected in the browser offer
        // to refresh that download.
        DownloadInfo old = new DownloadInfo(true).setUri(server.url("old.zip")).setContentType("application/zip").setLength(server.body.length);
        Activity browser = openBrowser(new Intent().putExtra("extra_download_info", old));
        shadowOf(tabOf(browser)).getDownloadListener().onDownloadStart(server.url("new.zip"), "UA", null, "application/zip", server.body.length);
        // The first choice, update_existing_link, is preselected.
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The result is read after finish(), and its DownloadInfo must carry new.zip in place of
        // old.zip.
        browser.finish();
        DownloadInfo result = (DownloadInfo) shadowOf(browser).getResultIntent().getSerializableExtra("extra_download_info");
        assertEquals(server.url("new.zip"), result.getUri());
    }

    @Test
    public void aScriptLinkIsAskedForItsSize() throws Exception {
        // An empty content type and length 0 leave the dialog without a size, so it asks the
        // server. The loop waits up to 100 times at 50 ms for the size view to exist.
        shadowOf(tabOf(openBrowser(new Intent()))).getDownloadListener().onDownloadStart(server.url("get.php"), "UA", null, "", 0);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().findViewById(R.id.size) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.size)).getText().toString().contains("(" + server.body.length));
        // The first request the server saw carried Range bytes=0-, an open range from the first
        // byte.
        assertEquals("bytes=0-", server.ranges.get(0));
    }

    @Test
    public void addQueuesTheDownloadAndTheSameLinkAgainAsksFirst() {
        DownloadListener listener = shadowOf(tabOf(openBrowser(new Intent()))).getDownloadListener();
        listener.onDownloadStart(server.url("queued.zip"), "UA", null, "application/zip", server.body.length);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        // NEUTRAL adds the download to the manager without starting a service: hasDownload is true
        // and no service intent was queued.
        assertTrue(DownloadManager.getInstance().hasDownload(server.url("queued.zip")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Offering the same link again and choosing NEUTRAL must show a dialog titled
        // download_exists.
        listener.onDownloadStart(server.url("queued.zip"), "UA", null, "application/zip", server.body.length);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_exists), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }
}
