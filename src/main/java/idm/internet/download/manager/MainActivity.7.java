package idm.internet.download.manager;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.privito.sdk.interstitial.InterstitialAd;
import com.infinity.downloadmanager.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;
import toan.android.floatingactionmenu.FloatingActionsMenu;

import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.DownloadSegmentInfo;
import unnamed.DownloadSorter;
import unnamed.DownloadStatus;
import unnamed.ProxyConfig;
import unnamed.ThreadInfo;
import unnamed.TriState;
import unnamed.dm;
import unnamed.dq;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private final int menuResId;
    private final int contentResId;
    private DownloadReceiver downloadReceiver = new DownloadReceiver();
    private String downloadFolder;
    private boolean importing;
    private Executor executor;
    private HashMap<String, DownloadInfo> downloadInfoMap = new HashMap<>();
    private HashMap<String, DownloadStatus> downloadStates = new HashMap<>();
    private int currentSection = 0;
    private ImageView emptyImage;
    private FloatingActionsMenu fabMenu;

    private Toolbar toolbar;

    private MaterialEditText searchField;
    private String searchText;
    private MaterialProgressBar progressBar;

    private NavigationView navigationView;

    private int selectedPosition = -1;
    private AtomicBoolean taskRunning;
    private IntentFilter intentFilter;

    private InterstitialAd interstitialAd;

    class AddLinksTask extends BackgroundTask {
        private int sortId;
        private String successMessage;
        private String errorMessage;
        private List<LinkEntry> links;
        private AtomicBoolean cancelled = new AtomicBoolean(false);
        List<String> existingUrls;
        private boolean skipDuplicates;
        private dq dialog;
        private dq.a dialogBuilder;

        @Override
        protected Object doInBackground(Object[] os) {
            return runInBackground((Void[]) os);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        public AddLinksTask(int sort, List<String> existingUrls, List<LinkEntry> links, boolean skipDuplicate) {
            sortId = sort;
            this.links = links;
            this.existingUrls = existingUrls;
            skipDuplicates = skipDuplicate;

            dialogBuilder = new dq.a(MainActivity.this).b(false).a(false).a(true, 0)
                    .a(getString(R.string.importing)).b(getString(R.string.please_wait)).c(getString(R.string.action_cancel))
                    .a(new dq.j() {
                        @Override
                        public void a(@NonNull dq dialog, @NonNull dm which) {
                            cancelled.set(true);
                        }
                    });
        }

        // Requests the link once to fill in name, length, content type and resume support.
        private DownloadHolder probeLink(DownloadInfo downloadInfo) throws Exception {
            HttpURLConnection connection = null;
            URL target = AppUtils.toUrl(downloadInfo.getUri());
            List<ThreadInfo> threadInfos = null;
            try {
                Proxy proxy = null;
                // If the proxy config is missing, disabled or fails to load, the request silently
                // goes out directly instead.
                if (downloadInfo.isProxy()) {
                    try {
                        ProxyConfig config = AppUtils.getProxyConfig();
                        if (config != null && config.isEnabled()) {
                            proxy = new Proxy(config.getType(), new InetSocketAddress(
                                    config.getHost(), config.getPort())
                            );
                        }
                    } catch (Throwable e) {
                    }
                }

                if (proxy == null) {
                    connection = (HttpURLConnection) target.openConnection();
                } else {
                    connection = (HttpURLConnection) target.openConnection(proxy);
                }

                // Cookies are looked up first for the URL the connection reports, then for the
                // stored URI, then for the referer. The first non-empty result wins, and a lookup
                // that throws counts as empty.
                String cookie = "";
                try {
                    cookie = CookieManager.getInstance().getCookie(
                            connection.getURL().toString());
                } catch (Throwable e) {
                }

                if (AppUtils.isEmpty(cookie)) {
                    try {
                        cookie = CookieManager.getInstance().getCookie(
                                downloadInfo.getUri());
                    } catch (Throwable e) {
                    }
                }

                if (AppUtils.isEmpty(cookie) && !AppUtils.isEmpty(downloadInfo.getReferer(false))) {
                    try {
                        cookie = CookieManager.getInstance().getCookie(downloadInfo.getReferer(false));
                    } catch (Exception e) {
                    }
                }
                String authString = "";
                if (!AppUtils.isEmpty(cookie)) {
                    connection.setRequestProperty("Cookie", cookie);
                }

                // Basic auth is sent only when both username and password are non-empty. Flag 2 is
                // Base64.NO_WRAP, which keeps the encoded value on one line so it forms a valid
                // header.
                if (!AppUtils.isEmpty(downloadInfo.getUsername()) && !AppUtils.isEmpty(downloadInfo.getPassword())) {
                    authString = "Basic " + Base64.encodeToString(
                            (downloadInfo.getUsername() + ":" + downloadInfo.getPassword()).getBytes(), 2
                    );
                    connection.setRequestProperty("Authorization", authString);
                }
                // If the download has no user agent, this falls back to the system http.agent
                // property. The same value is passed to the segment probe below.
                String userAgent = downloadInfo.getUserAgent();

                if (!AppUtils.isEmpty(downloadInfo.getUserAgent())) {
                    connection.setRequestProperty("User-agent", downloadInfo.getUserAgent());
                } else {
                    String defaultAgent = System.getProperty("http.agent");
                    userAgent = defaultAgent;
                    if (!AppUtils.isEmpty(defaultAgent)) {
                        connection.setRequestProperty("User-agent", defaultAgent);
                    }
                }

                // The 15 s limit applies to the connect and to each read separately, so one slow
                // link delays the import by at most about that much per phase.
                int timeout = 15000;
                connection.setRequestProperty("Referer", target.toString());
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setRequestMethod("GET");
                // An open-ended range lets the status code show resume support: 206 means ranges
                // are honoured, and 200 means the server sent the whole body.
                connection.setRequestProperty("Range", "bytes=0-");

                int startCode = connection.getResponseCode();
                String contentType = readContentType(connection);

                downloadInfo.setName(AppUtils.guessFileName(
                        connection.getURL().toString(),
                        connection.getHeaderField("Content-Disposition"),
                        contentType,
                        null
                ));

                String lengthHeader = connection.getHeaderField("Content-Length");

                // A header of "0" or "-1" is treated as absent. getContentLength() returns an int,
                // so a body over 2 GB reports -1 there and the length is left unset.
                if (AppUtils.isEmpty(lengthHeader) || lengthHeader.equals("0") || lengthHeader.equals("-1")) {
                    if (connection.getContentLength() > 0) {
                        downloadInfo.setLength((long) connection.getContentLength());
                    }
                } else {
                    long length = AppUtils.parseLong(lengthHeader);
                    if (length > 0) {
                        downloadInfo.setLength(length);
                    }
                }

                List<DownloadSegmentInfo> infos = AppUtils.fetchSegmentInfos(
                        true, false, connection, downloadInfo.getUri(), contentType,
                        downloadInfo.getLength(), authString, userAgent,
                        target.toString(), downloadInfo.isProxy(), new AtomicBoolean());

                // Segment info, when present, overrides the name, length, resume flag and content
                // type taken from the plain response. Each thread is tagged with this download's
                // key.
                if (infos != null && infos.size() > 0) {
                    downloadInfo.setLength(infos.get(0).getLength());
                    downloadInfo
                            .setResume(infos.get(0).isResumable() ? TriState.YES : TriState.NO);
                    downloadInfo.setName(infos.get(0).getFileName());
                    downloadInfo.setContentType(infos.get(0).getContentType());
                    threadInfos = infos.get(0).getThreadInfos();
                    if (threadInfos != null) {
                        for (ThreadInfo threadInfo : threadInfos) {
                            threadInfo.setDownloadKey(downloadInfo.getKey());
                        }
                    }
                } else {
                    if (!AppUtils.isEmpty(contentType)) {
                        downloadInfo.setContentType(contentType);
                    }

                    // Any status other than 200 or 206 leaves the resume flag untouched.
                    if (startCode == 200) {
                        downloadInfo.setResume(TriState.NO);
                    } else if (startCode == 206) {
                        downloadInfo.setResume(TriState.YES);
                    }
                }

                // Runs after the name and content type are final, so the extension matches the
                // type that was actually kept.
                downloadInfo
                        .setName(AppUtils.fixExtension(downloadInfo.getName(), downloadInfo.getContentType()));

            } catch (Throwable e) {
            } finally {
                // The connection is always released, even when the probe failed part way.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return new DownloadHolder(downloadInfo, threadInfos);
        }

        private String readContentType(HttpURLConnection connection) {
            // Never returns null. A missing type or a lookup failure gives an empty string, so
            // callers can pass it on without a null check.
            String contentType = "";
            try {
                contentType = connection.getContentType();
                if (AppUtils.isEmpty(contentType)) {
                    contentType = connection.getHeaderField("Content-Type");
                }
                contentType = AppUtils.cleanContentType(contentType);
            } catch (Throwable e1) {
            }

            if (AppUtils.isEmpty(contentType)) {
                contentType = "";
            }
            return contentType;
        }

        @Override
        protected void onPreExecute() {
            // Orientation is locked while importing so a rotation does not recreate the activity
            // under the running dialog. showResult releases it again.
            dialog = dialogBuilder.d();
            // SCREEN_ORIENTATION_LOCKED exists only from API 18. Older devices get NOSENSOR
            // instead.
            if (Build.VERSION.SDK_INT >= 18) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
        }

        @Override
        protected Void runInBackground(Void... voids) {
            try {
                List<MainActivity.AddLinksTask.DownloadHolder> downloadHolders = new ArrayList<MainActivity.AddLinksTask.DownloadHolder>();

                // Duplicate detection is an exact string match of the URL against existingUrls.
                // URLs that differ only in form still count as new.
                if (skipDuplicates) {
                    for (LinkEntry linkEntry : links) {
                        if (cancelled.get()) {
                            break;
                        }

                        if (!existingUrls.contains(linkEntry.url)) {
                            DownloadInfo downloadInfo = new DownloadInfo(true)
                                    .setUri(linkEntry.url)
                                    .setDir(downloadFolder + (AppUtils.getPreferences(getApplicationContext()).isSingleFolder() ? "/General" : "/Others"));
                            downloadInfo.setCompletedOnText(AppUtils.getDefaults(getApplicationContext(), true, false).getCompletedOnText())
                                    .setUri(AppUtils.getDefaults(getApplicationContext(), true, false).getUriOption())
                                    .setUri(AppUtils.getDefaults(getApplicationContext(), true, false).getAltUriOption())
                                    .setDir(AppUtils.getDefaults(getApplicationContext(), true, false).getDefaultDir())
                                    .setThreadCount(AppUtils.getDefaults(getApplicationContext(), true, false).getThreadCount(), true)
                                    .setSpeedLimit(AppUtils.getDefaults(getApplicationContext(), true, false).getSpeedLimit());
                            DownloadHolder downloadHolder = probeLink(downloadInfo);
                            // Outside single-folder mode, the folder depends on the type found by
                            // the probe, so it can only be set after probeLink returns.
                            if (!AppUtils.getPreferences(getApplicationContext()).isSingleFolder()) {
                                downloadHolder.downloadInfo.setDir(downloadFolder + AppUtils.getTypeFolder(getApplicationContext(), downloadHolder.downloadInfo.getType(), false));
                            }
                            // Cancel is checked again after the probe, so a link whose probe was
                            // under way when cancel was pressed is dropped rather than added.
                            if (!cancelled.get()) {
                                downloadHolders.add(downloadHolder);
                            }
                        }
                    }
                } else {
                    for (LinkEntry linkEntry : links) {
                        if (!cancelled.get()) {
                            DownloadInfo downloadInfo = new DownloadInfo(true)
                                    .setUri(linkEntry.url)
                                    .setDir(downloadFolder + (AppUtils.getPreferences(getApplicationContext()).isSingleFolder() ? "/General" : "/Others"));
                            downloadInfo.setCompletedOnText(AppUtils.getDefaults(getApplicationContext(), true, false).getCompletedOnText())
                                    .setUri(AppUtils.getDefaults(getApplicationContext(), true, false).getUriOption())
                                    .setUri(AppUtils.getDefaults(getApplicationContext(), true, false).getAltUriOption())
                                    .setDir(AppUtils.getDefaults(getApplicationContext(), true, false).getDefaultDir())
                                    .setThreadCount(AppUtils.getDefaults(getApplicationContext(), true, false).getThreadCount(), true)
                                    .setSpeedLimit(AppUtils.getDefaults(getApplicationContext(), true, false).getSpeedLimit());

                            DownloadHolder downloadHolder = probeLink(downloadInfo);
                            if (!AppUtils.getPreferences(getApplicationContext()).isSingleFolder()) {
                                downloadHolder.downloadInfo.setDir(downloadFolder + AppUtils.getTypeFolder(getApplicationContext(), downloadHolder.downloadInfo.getType(), false));
                            }
                            if (!cancelled.get()) {
                                downloadHolders.add(downloadHolder);
                            }
                        } else {
                            break;
                        }
                    }
                }

                // Nothing is written to the store once cancel is set, even for links that were
                // already probed.
                int num = 0;
                if (!cancelled.get()) {
                    if (sortId >= 0) {
                        // Tracks names already taken per folder so the new downloads get unique names.
                        Map<String, List<String>> names = new HashMap<String, List<String>>();
                        // Each name is checked against names already taken in this batch as well
                        // as existing files. Without this, two links with the same file name in
                        // one import would get the same target name.
                        for (MainActivity.AddLinksTask.DownloadHolder downloadHolder : downloadHolders) {
                            downloadHolder.getDownloadInfo().setName(AppUtils.makeUniqueName(getApplicationContext(), downloadHolder.getDownloadInfo(), false, names));
                            if (names.containsKey(downloadHolder.getDownloadInfo().getDir())) {
                                names.get(downloadHolder.getDownloadInfo().getDir()).add(downloadHolder.getDownloadInfo().getName());
                            } else {
                                List<String> nameList = new ArrayList<String>();
                                nameList.add(downloadHolder.getDownloadInfo().getName());
                                names.put(downloadHolder.downloadInfo.getDir(), nameList);
                            }
                        }
                        names.clear();

                        MainActivity.AddLinksTask.RowComparator sorter = new MainActivity.AddLinksTask.RowComparator(sortId);
                        Collections.sort(downloadHolders, sorter);

                        // Each added time is 100 ms after the previous one, so later sorting by
                        // date keeps the order chosen here. For example, three downloads get now,
                        // now + 100 and now + 200.
                        long added = System.currentTimeMillis();
                        int counter = 0;
                        for (MainActivity.AddLinksTask.DownloadHolder downloadHolder : downloadHolders) {
                            downloadHolder.getDownloadInfo().setAddedOn(added + counter);
                            counter += 100;
                            boolean success = DownloadManager.getInstance().getStore().addDownload(
                                    downloadHolder.getDownloadInfo(), downloadHolder.getThreadInfos()
                            );
                            if (success) {
                                num++;
                            }
                        }
                    } else {
                        // A negative sortId skips sorting. Names are then made unique against
                        // existing files only, not against others in this batch.
                        for (MainActivity.AddLinksTask.DownloadHolder holder : downloadHolders) {
                            holder.getDownloadInfo().setName(AppUtils.makeUniqueFileName(getApplicationContext(), holder.getDownloadInfo(), false));
                            boolean success = DownloadManager.getInstance().getStore().addDownload(
                                    holder.getDownloadInfo(), holder.getThreadInfos()
                            );
                            if (success) {
                                num++;
                            }
                        }
                    }
                }
                downloadHolders.clear();

                // Reaching zero covers cancel, all duplicates, and every store insert failing
                // alike.
                if (num == 0) {
                    errorMessage = getString(R.string.no_link_imported);
                } else {
                    successMessage = getString(R.string.total_links_imported, num + "");
                }
            } catch (Exception e) {
                // The exception message may be null. showResult then falls through to the success
                // or generic completion message.
                errorMessage = e.getMessage();
            }
            return null;
        }

        protected void showResult(Void result) {
            dialog.dismiss();
            // Releases the orientation lock set in onPreExecute.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (!AppUtils.isEmpty(errorMessage)) {
                AppUtils.showError(getApplicationContext(), (CharSequence) errorMessage);
            } else if (!AppUtils.isEmpty(successMessage)) {
                AppUtils.showMessage(getApplicationContext(), (CharSequence) successMessage);
            } else {
                AppUtils.showMessage(getApplicationContext(), (CharSequence) getString(R.string.import_complete));
            }
            // The list is reloaded whatever the outcome, so partial imports appear too.
            new MainActivity.LoadDownloadsTask(false).start();
        }

        class DownloadHolder {
            private DownloadInfo downloadInfo;
            private List<ThreadInfo> threadInfos;

            public DownloadHolder(DownloadInfo downloadInfo, List<ThreadInfo> threadInfos) {
                this.downloadInfo = downloadInfo;
                this.threadInfos = threadInfos;
            }

            public DownloadInfo getDownloadInfo() {
                return downloadInfo;
            }

            public List<ThreadInfo> getThreadInfos() {
                return threadInfos;
            }
        }

        public class RowComparator implements Comparator {
            /**
             * This default is always replaced by the constructor argument.
             */
            private int sortField = R.id.name;

            public RowComparator(int sortId) {
                sortField = sortId;
            }

            /**
             * Cases 1, 3 and 5 compare in reverse for descending order. Unknown ids sort by
             * ascending added time, and any exception makes the pair compare equal.
             */
            public int compareDownloads(MainActivity.AddLinksTask.DownloadHolder sm1, MainActivity.AddLinksTask.DownloadHolder sm2) {
                int result = 0;
                try {
                    switch (sortField) {
                        case 1:
                            result = Double.compare(sm2.getDownloadInfo().getAddedOn(), sm1.getDownloadInfo().getAddedOn());
                            break;
                        case 2:
                            result = AppUtils.compareNames(sm1.getDownloadInfo().getName(), sm2.getDownloadInfo().getName());
                            break;
                        case 3:
                            result = AppUtils.compareNames(sm2.getDownloadInfo().getName(), sm1.getDownloadInfo().getName());
                            break;
                        case 4:
                            result = Double.compare(sm1.getDownloadInfo().getLength(), sm2.getDownloadInfo().getLength());
                            break;
                        case 5:
                            result = Double.compare(sm2.getDownloadInfo().getLength(), sm1.getDownloadInfo().getLength());
                            break;
                        default:
                            result = Double.compare(sm1.getDownloadInfo().getAddedOn(), sm2.getDownloadInfo().getAddedOn());
                            break;
                    }
                } catch (Exception e) {
                }
                return result;
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareDownloads((MainActivity.AddLinksTask.DownloadHolder) o, (MainActivity.AddLinksTask.DownloadHolder) o1);
            }
        }
    }

    /**
     * selected is kept with each URL, but the import task reads only url.
     */
    class LinkEntry {
        public String url;
        public boolean selected;

        public LinkEntry(String url, boolean selected) {
            this.url = url;
            this.selected = selected;
        }
    }

    public static class DownloadListFragment extends Fragment {
        private int sectionNumber;
        private ListView listView;
        private TextView emptyText;
        private LinearLayout emptyLayout;
        private String searchText;
        DownloadListAdapter adapter;
        private int sortId = R.id.date_desc;
        private DownloadSorter sorter = new DownloadSorter(sortId);
        private final int sectionNumber2;
        private boolean dirty = false;

        public DownloadListFragment() {
            sectionNumber2 = 14;
        }

        // Applies the manually moved rows as the new custom order and saves it unless nodb is set.
        private void updateOrder(MainActivity mainActivity, boolean nodb) {
            try {
                // Nothing happens unless rows were moved by hand since the last save.
                if (dirty) {
                    mainActivity.setSortOrder(com.privito.sdk.R.id.custom);
                    // Order numbers count down from the row count to 1, so the top row holds the
                    // highest number. With 5 rows, the order is 5, 4, 3, 2, 1.
                    int counter = adapter.getCount();
                    for (DownloadInfo downloadInfo : adapter.items) {
                        downloadInfo.setOrderNum(counter);
                        counter--;
                    }

                    // Map keys are list positions and values are download keys. Each selected
                    // download takes the number for its position, size - position, and swaps it
                    // with the row that held it. For example, with size 5 and position 1 it gets
                    // 4, and the row that had 4 gets its old number.
                    Map<Integer, String> sel = adapter.getSelectionMap(true);
                    int size = adapter.getCount();
                    for (Map.Entry<Integer, String> entry : sel.entrySet()) {
                        for (DownloadInfo downloadInfo : adapter.items) {
                            if (downloadInfo.getKey().equals(entry.getValue())) {
                                int nNum = size - entry.getKey();
                                int oNum = downloadInfo.getOrderNum();
                                for (DownloadInfo downloadInfo2 : adapter.items) {
                                    if (downloadInfo2.getOrderNum() == nNum) {
                                        downloadInfo2.setOrderNum(oNum);
                                        break;
                                    }
                                }
                                downloadInfo.setOrderNum(nNum);
                                break;
                            }
                        }
                    }

                    // New downloads then get order numbers above every existing one.
                    AppUtils.orderCounter.set(mainActivity.downloadInfoMap.size() + 1);

                    // With nodb set, dirty stays true, so a later call still persists the order.
                    if (!nodb) {
                        dirty = false;
                        mainActivity.importing = false;
                        // The store write runs on the executor so the UI thread is not blocked.
                        // Exceptions there are dropped, leaving the saved order unchanged.
                        mainActivity.executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AdManager.saveSortOrder(getActivity().getApplicationContext(),
                                            com.privito.sdk.R.id.custom);
                                    DownloadManager.getInstance().getStore().saveOrder((List<DownloadInfo>) adapter.items);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }

                }
            } catch (Exception e) {
            }
        }

        static class ViewHolder {
            public ProgressView progressView;
            public ImageView iconView;
            public TextView nameText;
            public TextView sizeText;
            public TextView pathText;
            public TextView detail;
            public ImageView actionIcon;
            public LinearLayout bodyLayout;
            public LinearLayout actionLayout;

            private ViewHolder() {
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            if (v.getId() == R.id.listView) {
                menu.clear();
                ListView lv = (ListView) v;
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
                DownloadInfo download = (DownloadInfo) lv.getItemAtPosition(acmi.position);
                // Active or pausing downloads get no menu at all.
                if (!download.isPausing() && !download.isActive()) {
                    try {
                        ViewGroup customHeader = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.context_menu_header, null);
                        ((ImageView) customHeader.findViewById(R.id.context_menu_header_icon)).setImageResource(R.mipmap.ic_launcher);
                        ((TextView) customHeader.findViewById(R.id.header_textView)).setText(
                                getString(R.string.manage, AppUtils.isEmpty(download.getName()) ? getString(R.string.action_download) : download.getName())
                        );
                        menu.setHeaderView(customHeader);
                    } catch (Exception e) {
                        // If the custom header cannot be inflated, a plain title with the same
                        // text is used instead.
                        menu.setHeaderView(null);
                        menu.setHeaderTitle(getString(R.string.manage, AppUtils.isEmpty(download.getName()) ? getString(R.string.action_download) : download.getName()));
                    }
                    getActivity().getMenuInflater().inflate(R.menu.menu_download_row, menu);
                    if (!download.isCompleted()) {
                        menu.findItem(R.id.action_change_settings).setVisible(true);
                        // A download with nothing received yet shows "start" in place of resume,
                        // and redownloading it is hidden.
                        if (download.getDownloaded() <= 0L) {
                            menu.findItem(R.id.action_resume).setTitle(getString(R.string.start));
                            menu.findItem(R.id.action_redownload).setVisible(false);
                        }
                        if (download.hasCustomReferer()
                                || download.getState() == 117
                                || download.getState() == 127) {
                            menu.findItem(R.id.action_refresh_browser).setVisible(true);
                        }
                    } else {
                        // Completed downloads cannot be resumed or refreshed.
                        menu.findItem(R.id.action_resume).setVisible(false);
                        menu.findItem(R.id.action_refresh).setVisible(false);
                    }
                }
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position;

            // The position is checked against the current count, because the list may have shrunk
            // since the menu opened.
            if (position < adapter.getCount()) {
                DownloadInfo downloadInfo = adapter.getItem(position);
                if (downloadInfo != null) {
                    handleMenuAction(downloadInfo, item);
                }
            }

            // Always reports the item as handled, even when no download matched.
            return true;
        }

        class BusyTask extends BackgroundTask {
            private dq.a dialogBuilder;
            private dq dialog;

            @Override
            protected void onPostExecute(Object o) {
                dismissDialog((Void) o);
            }

            /**
             * The dialog is shown and the orientation locked as soon as the task is constructed,
             * so construction must happen on the UI thread while the fragment is attached.
             */
            public BusyTask() {
                if (Build.VERSION.SDK_INT >= 18) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                }
                dialogBuilder = new dq.a(getActivity()).b(false).a(false).a(true, 0)
                        .a(getString(R.string.working)).b(getString(R.string.please_wait));
                dialog = dialogBuilder.d();
            }

            protected void dismissDialog(Void result) {
                dialog.dismiss();
                // Releases the orientation lock taken in the constructor.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

    }
}
