/*
 * Tests MainActivity under Robolectric, starting each test from English chosen, default settings,
 * an empty download store and storage permission granted. Static helpers write rows into the
 * store, launch the activity and wait for its pager, select a tab's list, and fetch the newest
 * dialog; MainActivityListTest reuses them. The tests drive broadcasts, row and menu actions,
 * dialogs, permission results and activity results. They then check tab counts, drawer titles,
 * stored preferences and the intents the activity started.
 */
package idm.internet.download.manager;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.infinity.downloadmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.DownloadDao;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.ThreadInfo;

import toan.android.floatingactionmenu.FloatingActionsMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Because a language is already stored, launch skips the first-start language picker;
        // firstStartStoresPickedLanguage removes it to bring the picker back.
        AppUtils.getPreferences(app).edit().putString("idm_pref_language", "en").commit();
        // The settings and the store outlive a test: each starts from the defaults, with no downloads.
        AppUtils.loadSettings(app, false, true);
        for (DownloadInfo info : DownloadManager.getInstance().getAllDownloads()) {
            DownloadManager.getInstance().remove(info.getKey());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Rows go straight into the store with an empty thread list, so launch finds them as if they
     * had been saved earlier. The state code decides which tabs show the row.
     */
    static DownloadInfo store(String name, int state) {
        DownloadInfo info = new DownloadInfo(true).setUri("http://127.0.0.1/" + name).setName(name)
                .setDir(RuntimeEnvironment.getApplication().getFilesDir().getPath()).setType(1).setState(state);
        DownloadManager.getInstance().getStore().addDownload(info, new ArrayList<ThreadInfo>());
        return info;
    }

    /**
     * The loop waits up to 100 rounds of 20 ms for the pager to become visible (0 is
     * View.VISIBLE), idling each round so that work posted during start runs.
     */
    static MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && ((ViewPager) activity.findViewById(R.id.view_pager)).getVisibility() != 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    static ListView list(MainActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // Switching without smooth scrolling and then idling makes that tab's fragment and its
        // view exist before getFragmentAt is read.
        pager.setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.DownloadPagerAdapter adapter = (MainActivity.DownloadPagerAdapter) pager.getAdapter();
        return (ListView) adapter.getFragmentAt(tab).getView().findViewById(R.id.listView);
    }

    static int rows(MainActivity activity, int tab) {
        return list(activity, tab).getAdapter().getCount();
    }

    @Test
    public void tabsAndDrawerCountStoredDownloads() throws Exception {
        store("done.zip", 105);
        store("failed.zip", 117);
        MainActivity activity = launch();
        // Tab 0 shows both rows and tab 1 shows none, while the rows stored with 105 and 117 land
        // in tabs 2 and 3 respectively. Drawer titles append the count after three spaces, and
        // both .zip rows count as compressed and as this week.
        assertEquals(2, rows(activity, 0));
        assertEquals(0, rows(activity, 1));
        assertEquals(1, rows(activity, 2));
        assertEquals(1, rows(activity, 3));
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.nav_view_top);
        assertEquals(app.getString(R.string.compressed) + "   (2)", drawer.getMenu().findItem(R.id.nav_compressed).getTitle());
        assertEquals(app.getString(R.string.this_week) + "   (2)", drawer.getMenu().findItem(R.id.nav_week).getTitle());
    }

    @Test
    public void broadcastOfNewDownloadAddsRow() throws Exception {
        MainActivity activity = launch();
        // An info with state 104 that arrives only through the broadcast appears in tab 0 and in
        // tab 1.
        DownloadInfo info = new DownloadInfo(true).setUri("http://127.0.0.1/new.bin").setName("new.bin").setState(104);
        app.sendBroadcast(new Intent("idm.internet.download.manager:action_download_broad_cast").putExtra("extra_download_info", info));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(activity, 0));
        assertEquals(1, rows(activity, 1));
    }

    @Test
    public void serviceStoppedReloadsList() throws Exception {
        MainActivity activity = launch();
        // The row is stored after launch, so it can appear only through the reload triggered by
        // the service-stopped broadcast; the loop polls tab 0 up to 100 times.
        store("later.zip", 105);
        app.sendBroadcast(new Intent("idm.internet.download.manager:action_service_stopped"));
        for (int i = 0; i < 100 && rows(activity, 0) == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, rows(activity, 2));
    }

    @Test
    public void removedDownloadLeavesList() throws Exception {
        store("failed.zip", 117);
        MainActivity activity = launch();
        ListView list = list(activity, 0);
        // handleMenuAction is not public, so reflection calls it directly with a RoboMenuItem
        // carrying the remove id instead of opening the context menu.
        Method action = MainActivity.DownloadListFragment.class.getDeclaredMethod("handleMenuAction", DownloadInfo.class, MenuItem.class);
        action.setAccessible(true);
        action.invoke(((MainActivity.DownloadPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getFragmentAt(0),
                list.getAdapter().getItem(0), new RoboMenuItem(R.id.action_remove));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, rows(activity, 0));
    }

    @Test
    public void rowButtonStartsPausedDownload() throws Exception {
        DownloadInfo paused = store("paused.zip", 106);
        MainActivity activity = launch();
        ListView list = list(activity, 0);
        // Requests made during launch are cleared, so the next one read comes from the row button.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // getView builds row 0 fresh. Clicking its actionLayout must start the download action
        // with the same key as the stored row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.actionLayout).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("idm.internet.download.manager:action_download", started.getAction());
        assertEquals(paused.getKey(), ((DownloadInfo) started.getSerializableExtra("extra_download_info")).getKey());
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartStoresPickedLanguage() throws Exception {
        // Without a stored language, launch shows the picker. Index 1 stores "de", and a restart
        // notice dialog follows.
        AppUtils.getPreferences(app).edit().remove("idm_pref_language").commit();
        launch();
        dialog().setSelectedIndex(1);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de", AppUtils.getPreferences(app).getString("idm_pref_language", null));
        assertEquals(app.getString(R.string.request_app_restart), dialog().getContentView().getText().toString());
    }

    @Test
    public void locationDialogStoresPhoneFolder() throws Exception {
        AppUtils.getSettings(app).save(app); // settings.json holds the old, empty folder
        launch();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        String folder = AppUtils.getPreferences(app).getString("download_folder", "");
        // The folder must end in DMP and contain a General directory; the folder is passed as the
        // assertion message so that a failure shows the actual path.
        assertTrue(folder, folder.endsWith("/DMP") && new File(folder, "General").isDirectory());
        // Saved to settings.json too, which the service's refresh reads.
        assertEquals(folder, AppUtils.loadSettings(app, true, false).getDownloadFolder());
    }

    @Test
    public void newerStoredVersionShowsUpdateInTitle() throws Exception {
        // A stored version info of 19 adds the update text to the toolbar title, while 18 leaves
        // the app name alone.
        DownloadDao.getInstance(app).saveVersionInfo(19, 1);
        assertEquals(app.getString(R.string.my_app_name) + " " + app.getString(R.string.update_app),
                ((Toolbar) launch().findViewById(R.id.toolbar)).getTitle().toString());
        DownloadDao.getInstance(app).saveVersionInfo(18, 1);
        assertEquals(app.getString(R.string.my_app_name), ((Toolbar) launch().findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void deniedStoragePermissionShowsMessage() throws Exception {
        // A denial on request code 112 for write storage shows the access-denied toast.
        launch().onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.sd_card_access_denied), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A documents provider for the external storage authority: every query returns a single row
     * with "DMP" in whatever columns were asked for.
     */
    public static class Tree extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns); // every document of the tree is "DMP"
            cursor.addRow(new Object[]{"DMP"});
            return cursor;
        }
        /**
         * The remaining operations do nothing, because the test only queries this provider.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void sdCardPickedInFolderPickerIsStored() throws Exception {
        // Robolectric has one storage volume; a phone root under a file can't be written, so the
        // location dialog asks for access through the system folder picker, where an SD card is picked.
        File file = new File(app.getFilesDir(), "file");
        file.createNewFile();
        // Since "file" is a regular file, "file/phone" can never become a directory, which forces
        // the path through the folder picker.
        ShadowEnvironment.setExternalStorageDirectory(new File(file, "phone").toPath());
        // Registers Tree under the authority used by the picked tree URI.
        Robolectric.setupContentProvider(Tree.class, "com.android.externalstorage.documents");
        MainActivity activity = launch();
        // Two confirmations lead to the system folder picker being requested for a result.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // For the tree .../tree/1234-5678%3A, the folder is saved as
        // .../tree/1234-5678%3A/document/1234-5678%3A/DMP. The tree's permission is persisted, and
        // the service receives a refresh request.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree).addFlags(3));
        assertEquals(tree + "/document/1234-5678%3A/DMP", AppUtils.getSettings(app).getDownloadFolderSaf());
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("idm.internet.download.manager:action_refresh_settings", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void menuKeyAndBackCloseLayersThenLeave() throws Exception {
        MainActivity activity = launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        FloatingActionsMenu fab = (FloatingActionsMenu) activity.findViewById(R.id.multiple_actions);
        Runnable slide = () -> { // the drawer moves on drawn frames
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idle();
        };
        // The fab is expanded first so the check can show that the menu key both collapses it and
        // opens the drawer.
        fab.expand();
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        slide.run();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START) && !fab.isExpanded());
        // Back closes one layer at a time, first the drawer and then the expanded fab, without
        // starting any activity. Only the last back starts an activity with exit set to true.
        activity.onBackPressed();
        slide.run();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        fab.expand();
        activity.onBackPressed();
        assertFalse(fab.isExpanded());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("exit", false));
    }

    @Test
    public void exitExtraFinishes() {
        // Launched with exit set to true, the activity is already finishing once setup returns.
        Intent exit = new Intent(app, MainActivity.class).putExtra("exit", true);
        assertTrue(Robolectric.buildActivity(MainActivity.class, exit).setup().get().isFinishing());
    }
}
