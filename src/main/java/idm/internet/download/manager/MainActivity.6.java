package idm.internet.download.manager;
import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import carbon.widget.CheckBox;
import com.infinity.downloadmanager.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;
import toan.android.floatingactionmenu.FloatingActionsMenu;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.DownloadStatus;
import unnamed.dm;
import unnamed.dq;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final int REQUEST_WRITE_STORAGE = 112;

    class LinkEntry {
        public String url;
        public boolean selected;

        public LinkEntry(String url, boolean selected) {
            this.url = url;
            this.selected = selected;
        }
    }

    class ImportUrlsTask extends BackgroundTask {
        private dq progressDialog;
        private dq.a dialogBuilder;
        private String filePath;
        private List<String> urls = new ArrayList<>();
        private List<String> existingUrls;
        private String error;

        public ImportUrlsTask(String file) {
            filePath = file;
            dialogBuilder = new dq.a(MainActivity.this)
                    .b(false)
                    .a(false)
                    .a(true, 0)
                    .a(getString(R.string.importing))
                    .b(getString(R.string.please_wait));
        }

        @Override
        protected void onPreExecute() {
            progressDialog = dialogBuilder.d();

            // SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices fall back to
            // NOSENSOR. Rotation is blocked while the task runs and is released in onPostExecute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Known URLs are loaded before the file is read, and later used to find
                // duplicates.
                existingUrls = DownloadManager.getInstance().getDatabase().getUrls();
                FileInputStream fstream = new FileInputStream(filePath);
                BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
                String strLine;
                while ((strLine = br.readLine()) != null) {
                    // Each line is normalized before the blank and duplicate checks, so lines that
                    // differ only in ways normalizeUrl removes count once.
                    String url = AppUtils.normalizeUrl(strLine);
                    // contains on a list makes the duplicate check quadratic in the number of
                    // lines.
                    if (!AppUtils.isBlank(url) && !urls.contains(url)) {
                        urls.add(url);
                    }
                }
                br.close();

            } catch (Exception e) {
                // On failure only the message is kept. Any URLs already read are discarded,
                // because onPostExecute checks the error before the URLs.
                error = e.getMessage();
            }
            return null;
        }

        /**
         * Every entry starts unchecked. hasDuplicate only decides whether the duplicate toggle
         * button is offered, so the lookup stops after the first hit.
         */
        private List<LinkEntry> buildSelections(AtomicBoolean hasDuplicate) {
            List<LinkEntry> retval = new ArrayList<>();
            for (String url : urls) {
                if (!hasDuplicate.get() && existingUrls.size() > 0 && existingUrls.contains(url)) {
                    hasDuplicate.set(true);
                }
                retval.add(new LinkEntry(url, false));
            }
            return retval;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // Releases the orientation lock from onPreExecute, on both the error path and the
            // success path.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (!AppUtils.isBlank(error)) {
                AppUtils.showToast(getApplicationContext(), error);
            } else if (urls.size() == 0) {
                AppUtils.showToast(getApplicationContext(), getString(R.string.err_invalid_url));

            } else {
                View rowView = getLayoutInflater().inflate(R.layout.import_urls, null, false);

                final ListView urlList = (ListView) rowView.findViewById(R.id.urlList);
                final TextView noRecord = (TextView) rowView.findViewById(R.id.noRecord);
                final CheckBox cbSelectAll = (CheckBox) rowView.findViewById(R.id.cbSelectAll);
                final Button btnSort = (Button) rowView.findViewById(R.id.btnSort);
                AtomicBoolean hasDuplicate = new AtomicBoolean(false);
                final UrlAdapter linkAdapter = new UrlAdapter(getApplicationContext(), buildSelections(hasDuplicate));
                final AtomicBoolean skipDuplicate = new AtomicBoolean(false);
                urlList.setAdapter(linkAdapter);
                cbSelectAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        linkAdapter.setAllChecked(cbSelectAll.isChecked());
                        linkAdapter.notifyDataSetChanged();
                    }
                });

                btnSort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new dq.a(MainActivity.this)
                                .a(false)
                                .a(getString(R.string.sort))
                                .a(getString(R.string.date_desc), getString(R.string.date_asc),
                                        getString(R.string.name_desc), getString(R.string.name_asc),
                                        getString(R.string.size_desc), getString(R.string.size_asc))
                                .a(linkAdapter.getEffectiveSortOrder(),
                                        new dq.g() {
                                            @Override
                                            public boolean a(dq dialog, View itemView, int which,
                                                             CharSequence text) {
                                                return false;
                                            }
                                        })

                                .c(getString(R.string.action_ok))
                                .e(getString(R.string.action_cancel))
                                .a(new dq.j() {
                                    @Override
                                    public void a(@NonNull dq dialog, @NonNull dm which) {

                                        // Only stores the chosen index. The list is not re-sorted;
                                        // the order is used when the links are added.
                                        linkAdapter.setSortOrder(dialog.i());

                                    }
                                })
                                .d();
                    }
                });
                new dq.a(MainActivity.this)
                        .a(getString(R.string.action_import) + "!")
                        .b(false)
                        .a(false)
                        .a(rowView, false)
                        .c(getString(R.string.action_import))
                        .e(getString(R.string.action_cancel))
                        .d(hasDuplicate.get() ? getString(R.string.hide_duplicate) : null)
                        .a(new dq.j() {
                            @Override
                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                final List<LinkEntry> selections = linkAdapter.getSelectedUrls();
                                // The dialog is only dismissed after a successful start, so an
                                // empty selection keeps it open for another try.
                                if (selections.size() == 0) {
                                    new dq.a(MainActivity.this)
                                            .a(getString(R.string.title_error) + "!")
                                            .b(getString(R.string.no_link_selected))
                                            .c(getString(R.string.action_ok))
                                            .d();
                                } else {
                                    // Passes the raw sort order, which is -1 if the user never
                                    // confirmed a sort choice.
                                    new AddLinksTask(linkAdapter.getSortOrder(), existingUrls, selections,
                                            skipDuplicate.get()).start();
                                    dialog.dismiss();
                                }
                            }
                        })
                        .b(new dq.j() {
                            @Override
                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                dialog.dismiss();
                            }
                        })
                        .c(new dq.j() {
                            @Override
                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                linkAdapter.clear();

                                // Toggle between all links and only the links not yet known
                                skipDuplicate.set(!skipDuplicate.get());
                                if (!skipDuplicate.get()) {
                                    dialog.b(getString(R.string.hide_duplicate));
                                    // Refills from the adapter's full copy. Entries keep the
                                    // selected flag they had before the toggle.
                                    for (LinkEntry sel : linkAdapter.urls) {
                                        linkAdapter.add(sel);
                                    }
                                } else {
                                    dialog.b(getString(R.string.show_duplicate));
                                    for (LinkEntry sel : linkAdapter.urls) {
                                        // Hidden duplicates stay out of the adapter, so
                                        // getSelectedUrls and setAllChecked never reach them while
                                        // they are hidden.
                                        if (!existingUrls.contains(sel.url)) {
                                            linkAdapter.add(sel);
                                        }
                                    }
                                }
                                // If every imported link is already known, hiding duplicates
                                // leaves nothing, so the empty message replaces the list and the
                                // select-all box.
                                if (linkAdapter.getCount() == 0) {
                                    noRecord.setVisibility(View.VISIBLE);
                                    urlList.setVisibility(View.GONE);
                                    cbSelectAll.setVisibility(View.GONE);
                                } else {
                                    noRecord.setVisibility(View.GONE);
                                    urlList.setVisibility(View.VISIBLE);
                                    cbSelectAll.setVisibility(View.VISIBLE);
                                }
                                linkAdapter.notifyDataSetChanged();
                            }
                        })
                        .d();
            }
        }

        class UrlAdapter extends ArrayAdapter<LinkEntry> {
            /**
             * -1 means no sort order has been chosen yet.
             */
            private int sortOrder = -1;
            /**
             * A separate copy of the full list. ArrayAdapter works on the list passed to super, so
             * clear() empties that one, and this copy is what the duplicate toggle refills from.
             * Both lists hold the same LinkEntry objects, so check states survive a toggle.
             */
            private List<LinkEntry> urls = new ArrayList<>();

            public UrlAdapter(Context context, List<LinkEntry> urls) {
                // Resource 0 is unused because getView inflates its own row layout.
                super(context, 0, urls);
                this.urls.clear();
                this.urls.addAll(urls);
            }

            public int getSortOrder() {
                return sortOrder;
            }

            /**
             * Maps the unset value -1 to 0 so the sort dialog always has a valid preselected item.
             */
            public int getEffectiveSortOrder() {
                return sortOrder < 0 ? 0 : sortOrder;
            }

            public void setSortOrder(int sort) {
                sortOrder = sort;
            }

            /**
             * Only touches entries currently in the adapter. Exceptions are swallowed, so a
             * failure can leave the entries partly toggled.
             */
            public void setAllChecked(boolean val) {
                try {
                    for (int i = 0; i < getCount(); i++) {
                        getItem(i).selected = val;
                    }

                } catch (Exception e) {
                }
            }

            public List<LinkEntry> getSelectedUrls() {
                List<LinkEntry> retval = new ArrayList<>();
                for (int i = 0; i < getCount(); i++) {
                    if (getItem(i).selected) {
                        retval.add(getItem(i));
                    }
                }
                return retval;


            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final LinkEntry url = getItem(position);
                ViewHolder viewHolder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.import_link_row, null, false);
                    viewHolder = new ViewHolder();
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.url);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // The listener must be replaced before setChecked. On a recycled row the old
                // listener still points at the previous entry, so calling setChecked first would
                // write this row's state into that entry.
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        url.selected = isChecked;

                    }
                });
                viewHolder.checkBox.setChecked(url.selected);
                viewHolder.checkBox.setText(url.url);
                return convertView;
            }
        }

        class ViewHolder {
            public CheckBox checkBox;

            private ViewHolder() {
            }
        }
    }

    class LoadDownloadsTask extends BackgroundTask{

        boolean scanStorage;

        public LoadDownloadsTask(boolean scanStorage) {

            this.scanStorage = scanStorage;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            fabMenu.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AppUtils.setLoading(true);
                List<DownloadInfo> downList = DownloadManager.getInstance().getDownloads();
                // The lock order is downloadInfoMap, then downloadStates. Other code that holds
                // both must take them in the same order to avoid deadlock.
                synchronized (downloadInfoMap) {
                    for (DownloadInfo downloadInfo : downList) {
                        synchronized (downloadStates) {
                            if (downloadStates.containsKey(downloadInfo.getKey())) {
                                // Copies the live state and session byte count from the status map
                                // onto the freshly loaded record, so reloading does not reset
                                // downloads already tracked.
                                downloadInfo.setState(downloadStates.get(downloadInfo.getKey()).getState())
                                        .setSessionDownloaded(downloadStates.get(downloadInfo.getKey()).getSessionDownloaded());
                            }

                        }
                        downloadInfoMap.put(downloadInfo.getKey(), downloadInfo);
                    }

                }
            }catch (Exception err){

            }
            if(scanStorage) {
                // adLoaded is true when prepareDownloadFolder returns false. In that case the
                // download location dialog is shown afterwards.
                adLoaded = !prepareDownloadFolder();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            progressBar.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            fabMenu.setVisibility(View.VISIBLE);
            updateNavTitles();
            pagerAdapter.notifyDataSetChanged();
            // Filtering runs after notifyDataSetChanged so the pages apply the current section,
            // sort and search to the reloaded data.
            pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, true);
            if(scanStorage){
                // Above API 22, storage access needs a runtime grant. While it is missing, the
                // location dialog is not shown here.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    boolean hasPermission = ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ? true : false;
                    if (!hasPermission) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_STORAGE);
                    } else if (adLoaded) {
                        showDownloadLocationDialog(false);
                    }
                } else if (adLoaded) {
                    showDownloadLocationDialog(false);
                }
            }

        }
    }
    private Toolbar toolbar;
    private FloatingActionsMenu fabMenu;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private DownloadPagerAdapter pagerAdapter;
    private NavigationView navigationView;
    private DownloadReceiver downloadReceiver = new DownloadReceiver();
    private HashMap<String, DownloadInfo> downloadInfoMap = new HashMap<>();
    private HashMap<String, DownloadStatus> downloadStates = new HashMap<>();
    private ImageView emptyImage;
    private int currentSection = 0;
    /**
     * -1 means no position is selected.
     */
    private int selectedPosition = -1;
    private MaterialProgressBar progressBar;
    private String searchText;
    /**
     * volatile because the value may be read from a thread other than the one that sets it.
     */
    private volatile int sortId = R.id.date_desc;
    private AtomicBoolean busy;

    private boolean adLoaded;

}
