/*
 * Exercises MainActivity's download list against the real DownloadManager store. Rows are written
 * directly into the store before launch, and the assertions read list adapters, the store, files
 * on disk and the intents the app starts. MainActivityTest supplies the helpers for launching,
 * reaching a tab's ListView and fetching the newest dialog, as well as the clean starting state
 * from its setUp. Work that finishes off the main thread is awaited with bounded loops of sleep
 * and looper idle. Service intents are either executed through runService or read back from the
 * shadow application.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.infinity.downloadmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppUtils;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.TestHttpServer;
import unnamed.ThreadInfo;

import static idm.internet.download.manager.MainActivityTest.dialog;
import static idm.internet.download.manager.MainActivityTest.launch;
import static idm.internet.download.manager.MainActivityTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Working the download list: the options menu, selection mode, row actions, import and export.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityListTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The main screen's start: English chosen, default settings, no downloads.
        new MainActivityTest().setUp();
    }

    /**
     * Like MainActivityTest.store, but with an added-on time. launch lists rows with the newest
     * time first, so times of 3000, 2000 and 1000 give the order b, a, c.
     */
    private DownloadInfo store(String name, int state, long addedOn) {
        DownloadInfo info = new DownloadInfo(true).setUri("http://127.0.0.1/" + name).setName(name)
                .setDir(app.getFilesDir().getPath()).setType(1).setState(state).setAddedOn(addedOn);
        DownloadManager.getInstance().getStore().addDownload(info, new ArrayList<ThreadInfo>());
        return info;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the adapter's names in order into List.toString form, such as "[a.zip, b.zip]", so
     * one assertEquals checks a whole ordering.
     */
    private static String names(MainActivity activity, int tab) {
        ListView list = list(activity, tab);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((DownloadInfo) list.getAdapter().getItem(i)).getName());
        }
        return names.toString();
    }

    private static void menu(MainActivity activity, int id) {
        // Sends a toolbar item through onOptionsItemSelected, as a tap would, then idles so the
        // resulting list refresh has run.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        idle();
    }

    @Test
    public void sortByNameIsKeptOnNextStart() throws Exception {
        store("b.zip", 105, 3000);
        store("a.zip", 105, 2000);
        store("c.zip", 105, 1000);
        MainActivity activity = launch();
        assertEquals("[b.zip, a.zip, c.zip]", names(activity, 0));
        menu(activity, R.id.name_asc);
        assertEquals("[a.zip, b.zip, c.zip]", names(activity, 0));
        // A new launch shows the same order, which shows the chosen sort was saved and not just
        // applied to this adapter.
        assertEquals("[a.zip, b.zip, c.zip]", names(launch(), 0));
    }

    @Test
    public void searchFiltersByName() throws Exception {
        store("Apple.zip", 105, 1000);
        store("pear.zip", 105, 2000);
        MainActivity activity = launch();
        ListView list = list(activity, 0);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // setQuery without submitting is enough to filter, and the match ignores case: "APP" finds
        // "Apple.zip" but not "pear.zip".
        search.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("APP", false);
        idle();
        assertEquals("[Apple.zip]", names(activity, 0));
    }

    /** Runs the service intents the screen started, as the system would. */
    private static void runService() {
        // One created service instance receives every queued start request in turn until none is
        // left; the final idle runs anything they posted.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    @Test
    public void removeFinishedWithFilesDeletesRowsAndFiles() throws Exception {
        File done = new File(store("done.zip", 105, 1000).getDir(), "done.zip");
        // A one-byte file gives the finished row a real file that the delete option can remove.
        Files.write(done.toPath(), new byte[]{1});
        store("paused.zip", 106, 2000);
        MainActivity activity = launch();
        menu(activity, R.id.action_remove_all_finished);
        // Index 0 of the confirm dialog's options makes the removal delete files as well; the row
        // stored with 106 is kept.
        dialog().setSelectedIndices(new Integer[]{0});
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runService();
        assertEquals("[paused.zip]", names(activity, 0));
        assertFalse(done.exists());
        // The store itself, and not only the list, is left with a single download.
        assertEquals(1, DownloadManager.getInstance().getAllDownloads().size());
    }

    @Test
    public void rowMovedUpKeepsItsPlaceAfterReload() throws Exception {
        store("x.zip", 105, 3000);
        store("y.zip", 105, 2000);
        DownloadInfo z = store("z.zip", 105, 1000);
        MainActivity activity = launch();
        ListView list = list(activity, 0);
        // A long click at position 2 starts selection mode on z.zip, the last row, and moving it
        // up places it between x.zip and y.zip.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        menu(activity, R.id.action_up);
        assertEquals("[x.zip, z.zip, y.zip]", names(activity, 0));
        // Leaving selection mode saves the new order, which lands later. The loop polls the store
        // up to 100 times at 20 ms intervals for z's order number to reach 2 before relaunching.
        activity.onBackPressed();
        for (int i = 0; i < 100 && DownloadManager.getInstance().getStore().getDownloadInfo(z.getKey()).getOrderNum() != 2; i++) {
            Thread.sleep(20);
        }
        assertEquals("[x.zip, z.zip, y.zip]", names(launch(), 0));
    }

    @Test
    public void exportWritesTheLinksOfTheChosenKind() throws Exception {
        store("done.zip", 105, 1000);
        store("failed.zip", 117, 2000);
        store("paused.zip", 106, 3000);
        MainActivity activity = launch();
        menu(activity, R.id.action_export_links);
        // Indices 1 and 2 of the export choices select the rows stored with 105 and 117 and leave
        // out 106. The lines are sorted because their order in the file is not part of the check.
        dialog().setSelectedIndices(new Integer[]{1, 2});
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The export is found by its idm_export- prefix in the internal storage path, and files[0]
        // is taken as the one file written.
        File[] files = new File(AppUtils.getInternalStoragePath()).listFiles((dir, name) -> name.startsWith("idm_export-"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        Collections.sort(lines);
        assertEquals("[http://127.0.0.1/done.zip, http://127.0.0.1/failed.zip]", lines.toString());
    }

    @Test
    public void finishedTabPropertiesShowTheMd5OfItsRow() throws Exception {
        store("paused.zip", 106, 2000);
        Files.write(new File(store("done.txt", 105, 1000).getDir(), "done.txt").toPath(), "abc".getBytes());
        MainActivity activity = launch();
        // Tab 2 shows the row stored with 105 and not the one with 106, so child 0 is done.txt.
        ListView list = list(activity, 2);
        list.showContextMenuForChild(list.getChildAt(0));
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The context menu appears as an AlertDialog list, so the properties entry is found by its
        // item id rather than by a fixed position.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == R.id.action_properties) {
                items.performItemClick(null, i, 0);
            }
        }
        TextView md5 = (TextView) dialog().getCustomView().findViewById(R.id.md5);
        // The digest text fills in later, so this polls for up to 100 rounds; the expected value
        // is the standard MD5 of the bytes "abc".
        for (int i = 0; i < 100 && md5.getText().length() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.getText().toString());
    }

    @Test
    public void importOfThreeLinksWithADuplicateStoresTwo() throws Exception {
        // Each row is expected to be stored with a length of 2048, the size given to this local
        // server, which shows that the import really queried it.
        TestHttpServer server = new TestHttpServer(2048);
        File links = new File(app.getFilesDir(), "links.txt");
        // Three lines with a.bin repeated, so the import must drop the duplicate and keep two
        // rows.
        Files.write(links.toPath(), (server.url("a.bin") + "\n" + server.url("b.bin") + "\n" + server.url("a.bin") + "\n").getBytes());
        MainActivity activity = launch();
        activity.findViewById(R.id.action_add_file).performClick();
        // The add-file button asks for a result, and the reply carries the links file in the same
        // "result" extra that FolderPicker returns.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result", links.getPath()));
        // Polls until the selection dialog for the read links has its custom view.
        for (int i = 0; i < 100 && dialog().getCustomView() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // Select all, then confirm. A toast marks the end of adding, and the loop waits up to 200
        // rounds for it.
        dialog().getCustomView().findViewById(R.id.cbSelectAll).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        server.stop();
        List<String> stored = new ArrayList<String>();
        for (DownloadInfo info : DownloadManager.getInstance().getAllDownloads()) {
            stored.add(info.getUri() + " " + info.getName() + " " + info.getLength());
        }
        Collections.sort(stored);
        assertEquals("[" + server.url("a.bin") + " a.bin 2048, " + server.url("b.bin") + " b.bin 2048]", stored.toString());
    }

    @Test
    public void resumeOfASelectionStartsItsUnfinishedRows() throws Exception {
        store("done.zip", 105, 3000);
        store("a.zip", 106, 2000);
        store("b.zip", 106, 1000);
        MainActivity activity = launch();
        ListView list = list(activity, 0);
        // Selection starts on row 0, the finished done.zip, and the two taps add a.zip and b.zip.
        // Resume must start only the two unfinished rows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 1, 0);
        list.performItemClick(null, 2, 0);
        // Earlier start requests are cleared so that only those caused by resume are counted.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        menu(activity, R.id.action_resume);
        List<String> started = new ArrayList<String>();
        for (int i = 0; i < 100 && started.size() < 2; i++) {
            Thread.sleep(20);
            idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                started.add(((DownloadInfo) intent.getSerializableExtra("extra_download_info")).getName());
            }
        }
        Collections.sort(started);
        assertEquals("[a.zip, b.zip]", started.toString());
        // No third start request follows, so the finished row was not started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void tapOpensAFinishedRowAndOffersRedownloadForAnother() throws Exception {
        store("done.zip", 105, 2000);
        File part = new File(store("paused.zip", 106, 1000).getDir(), "paused.zip");
        Files.write(part.toPath(), new byte[]{1});
        MainActivity activity = launch();
        ListView list = list(activity, 0);
        // Row 0 is done.zip because of its later added-on time. Tapping it starts a viewer whose
        // data ends with the file name.
        list.performItemClick(null, 0, 0);
        assertEquals("done.zip", shadowOf(activity).getNextStartedActivity().getData().getLastPathSegment());
        list.performItemClick(null, 1, 0);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // For the other row, the dialog's negative button deletes the existing file and starts the
        // service with that row's info.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(part.exists());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("paused.zip", ((DownloadInfo) started.getSerializableExtra("extra_download_info")).getName());
    }

    @Test
    public void drawerFiltersByTimeAndType() throws Exception {
        store("today.zip", 105, System.currentTimeMillis());
        // The 400L keeps the arithmetic in long: 400*24*3600*1000 is 34,560,000,000, which is
        // beyond int range. The row is therefore about 400 days old and set to type 3, so the week
        // filter drops it and the music filter keeps only it.
        DownloadManager.getInstance().getStore().update(store("old.mp3", 105, System.currentTimeMillis() - 400L * 24 * 3600 * 1000).setType(3));
        MainActivity activity = launch();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view_top)).getMenu();
        activity.onNavigationItemSelected(drawer.findItem(R.id.nav_week));
        assertEquals("[today.zip]", names(activity, 0));
        activity.onNavigationItemSelected(drawer.findItem(R.id.nav_music));
        assertEquals("[old.mp3]", names(activity, 0));
    }

    @Test
    public void drawerFilterStaysAfterOpeningSettings() throws Exception {
        store("a.zip", 105, 1000);
        DownloadManager.getInstance().getStore().update(store("b.mp3", 105, 2000).setType(3));
        MainActivity activity = launch();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view_top)).getMenu();
        activity.onNavigationItemSelected(drawer.findItem(R.id.nav_music));
        // Opening settings from the bottom drawer must not reset the music filter; after a later
        // sort, only b.mp3 is still listed.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view_bottom)).getMenu().findItem(R.id.nav_settings));
        menu(activity, R.id.name_asc);
        assertEquals("[b.mp3]", names(activity, 0));
    }
}
