package idm.internet.download.manager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.infinity.downloadmanager.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import toan.android.floatingactionmenu.FloatingActionsMenu;

import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.DownloadSorter;
import unnamed.DownloadStatus;
import unnamed.dm;
import unnamed.dq;

/**
 * The drawer toggle, toolbar and FAB menu are driven by the list fragment when it enters or leaves
 * selection mode.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public final int drawerMode;
    private final int initialSection;

    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private FloatingActionsMenu fabMenu;

    private String currentFilter, activeFilter;
    private ImageView emptyImage;
    private IntentFilter intentFilter;
    private DownloadReceiver downloadReceiver = new DownloadReceiver();

    private HashMap<String, DownloadInfo> downloadInfoMap = new HashMap<>();
    private HashMap<String, DownloadStatus> downloadStates = new HashMap<>();
    private volatile int sortId = R.id.date_desc;
    private boolean appDirWritable;
    private boolean featureEnabled;
    private boolean importing;

    class LinkEntry {
        public String url;
        public boolean selected;

        public LinkEntry(String url, boolean selected) {
            this.url = url;
            this.selected = selected;
        }
    }

    /**
     * One download list section. The "section_number" argument picks the layout and which items
     * are shown.
     */
    public static class DownloadListFragment extends Fragment {

        //adapter
        DownloadListAdapter adapter;
        private ListView listView;
        private TextView emptyText;
        private LinearLayout emptyLayout;
        private String searchText;
        private int sectionNumber;
        private int sortId = R.id.date_desc;
        private DownloadSorter sorter = new DownloadSorter(sortId);
        private boolean dirty = false;
        private final int listMode;

        static class ViewHolder {
            public TextView nameText;
            public TextView sizeText;
            public ProgressView progressView;
            public TextView detail;
            public LinearLayout bodyLayout;
            public ImageView iconView;
            public TextView pathText;
            public ImageView actionIcon;
            public LinearLayout actionLayout;

            private ViewHolder() {
            }
        }

        public void updateList(List<DownloadInfo> list, int sectionNumber, int sortId, String p, boolean fresh) {
            this.sortId = sortId;
            searchText = p;

            adapter.clear();

            // With fresh set, the whole selection is dropped; otherwise only keys that no longer
            // appear in the new list are dropped. Example: selected {a, b}, new list holds b and
            // c, so the selection becomes {b}.
            dirty = false;
            if (fresh)
                adapter.selectedInfos.clear();
            else {
                // Stale keys are collected first and removed afterwards, because removing from
                // selectedInfos' key set while iterating it would throw
                // ConcurrentModificationException.
                List<String> keys = new ArrayList<>();
                for (String s : adapter.selectedInfos.keySet()) {
                    boolean found = false;
                    for (DownloadInfo downloadInfo : list) {
                        if (downloadInfo.getKey().equals(s)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                        keys.add(s);
                }

                for (String key : keys)
                    adapter.selectedInfos.remove(key);

                keys.clear();
            }

            for (DownloadInfo downloadInfo : list) {
                // Names are lowercased before the contains check but searchText is not, so the
                // filter matches only when searchText is passed in lowercase. A blank search keeps
                // every item; with a non-blank search, items without a name are skipped.
                if (!AppUtils.isBlank(searchText) && (AppUtils.isBlank(downloadInfo.getName()) || !downloadInfo.getName().toLowerCase().contains(searchText)))
                    continue;

                // Section 0 shows every item, section -1 shows only items whose type is outside
                // 1..6, and any other section shows items whose type equals the section number.
                if (sectionNumber == 0)
                    adapter.add(downloadInfo);
                else if (sectionNumber == -1) {
                    if (downloadInfo.getType() >= 1 && downloadInfo.getType() <= 6)
                        continue;

                    adapter.add(downloadInfo);
                }
                else if (sectionNumber == downloadInfo.getType())
                    adapter.add(downloadInfo);
            }

            if (adapter.getCount() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                // The tutorial link appears only when this fragment's own section is 1, whatever
                // sectionNumber was passed in.
                emptyLayout.setVisibility(this.sectionNumber != 1 ? View.GONE : View.VISIBLE);
            } else {
                // Sorting happens only when there is something to show. The comparator comes from
                // the sortId passed to this call, not from the one the sorter was built with.
                adapter.sort(sorter.comparatorFor(sortId));
                emptyText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }

            // The caller's list is emptied after its items are copied into the adapter, so callers
            // must not read it again after this call.
            list.clear();

            adapter.notifyDataSetChanged();
        }

        /**
         * With nothing selected this does nothing. Up and down reorder rows in place. Resume,
         * redownload and remove act in bulk only when more than one row is selected. A single
         * selection goes to handleMenuAction with that one item.
         */
        private void handleMenuItem(MenuItem item) {
            if (adapter.getSelectedCount() == 0)
                return;

            if (item.getItemId() == R.id.action_up) {
                try {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // The order in which positions are visited decides whether a run of selected
                    // rows moves together. Example: rows 3 and 4 selected, row 2 not. Visiting 3
                    // then 4 leaves rows 2 and 3 selected. Visiting 4 first skips it, because row
                    // 3 above it is still selected.
                    Map<Integer, String> map = adapter.getSelectionMap(false);
                    for (Map.Entry<Integer, String> entry : map.entrySet()) {
                        int i = entry.getKey();
                        // Position 0 cannot move up, and positions at or past the adapter count
                        // are ignored.
                        if (i <= 0 || i >= adapter.getCount())
                            continue;

                        DownloadInfo info = adapter.items.get(i - 1);
                        // A row swaps only with an unselected neighbour, so selected rows never
                        // trade places with each other.
                        if (!adapter.isSelected(info.getKey())) {
                            // dirty and the activity's importing flag are raised only when a swap
                            // actually happens.
                            dirty = true;
                            mainActivity.importing = true;

                            DownloadInfo current = adapter.items.get(i);
                            adapter.items.set(i - 1, current);
                            adapter.items.set(i, info);
                        }
                    }

                    updateOrder(mainActivity, true);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            } else if (item.getItemId() == R.id.action_down) {
                try {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Moving down needs the opposite visiting order, bottom row first, for a
                    // selected run to move as one block.
                    Map<Integer, String> map = adapter.getSelectionMap(true);
                    for (Map.Entry<Integer, String> entry : map.entrySet()) {
                        int i = entry.getKey();
                        // The last row cannot move down, so the bound is count - 1.
                        if (i < 0 || i >= adapter.getCount() - 1)
                            continue;

                        DownloadInfo info = adapter.items.get(i + 1);
                        if (!adapter.isSelected(info.getKey())) {
                            dirty = true;
                            mainActivity.importing = true;

                            DownloadInfo current = adapter.items.get(i);
                            adapter.items.set(i + 1, current);
                            adapter.items.set(i, info);
                        }
                    }

                    updateOrder(mainActivity, true);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            } else if (adapter.getSelectedCount() > 1) {
                if (item.getItemId() == R.id.action_resume) {
                    new StartAllTask(this).start();
                } else if (item.getItemId() == R.id.action_redownload) {
                    new RestartAllTask(this).start();
                } else if (item.getItemId() == R.id.action_remove) {
                    new dq.a(getActivity()).a(getString(R.string.confirm))
                            .a(new String[]{getString(R.string.delete_file_from_storage)}).a(null, new dq.f() {
                                @Override
                                public boolean a(dq dialog, Integer[] which, CharSequence[] text) {
                                    return false;
                                }
                            }).b(getString(R.string.delete_download, getString(R.string.my_app_name))).c(getString(R.string.action_delete)).e(getString(R.string.action_no)).a(new dq.j() {
                                @Override
                                public void a(@NonNull dq dialog, @NonNull dm which) {
                                    new BusyTask() {
                                        @Override
                                        protected Object doInBackground(Object[] os) {
                                            return deleteDownloads((Void[]) os);
                                        }

                                        protected Void deleteDownloads(Void... voids) {
                                            try {
                                                for (DownloadInfo info : adapter.getSelectedInfos()) {
                                                    // Files are removed from storage as well only when
                                                    // the dialog's j() returns a non-empty array.
                                                    DownloadService.deleteDownload(getActivity().getApplicationContext(), info, dialog.j() != null && dialog.j().length > 0);
                                                }
                                            } catch (Throwable e) {
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void dismissDialog(Void result) {
                                            // Selection mode is left before the base dismissal
                                            // hides the progress dialog and releases the
                                            // orientation lock.
                                            applyActionMode(false, true);
                                            super.dismissDialog(result);
                                        }

                                        @Override
                                        protected void onPostExecute(Object o) {
                                            dismissDialog((Void) o);
                                        }
                                    }.start();
                                }
                            }).d();
                }
            } else {
                try {
                    handleMenuAction(adapter.getSelectedInfos().iterator().next(), item);
                    applyActionMode(false, true);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Selection mode is entered only when show is true and at least one row is selected.
         * Otherwise the selection is cleared and the normal toolbar, drawer and FAB come back.
         * updateOrder(mainActivity, false) runs on both paths.
         */
        private void applyActionMode(boolean show, boolean fab) {
            try {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (show && adapter.getSelectedCount() > 0) {
                    Menu menu = mainActivity.toolbar.getMenu();
                    mainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
                    mainActivity.getSupportActionBar().setHomeButtonEnabled(true);
                    mainActivity.toolbar.setNavigationIcon(R.drawable.ic_action_back);
                    // The title shows selected over total, for example "2/15".
                    mainActivity.toolbar.setTitle(adapter.getSelectedCount() + "/" + adapter.getCount());
                    mainActivity.applyMenuVisibility(false, fab);
                    mainActivity.fabMenu.setVisibility(View.GONE);

                    // With several rows selected, actions that need a single item are hidden.
                    if (adapter.getSelectedCount() > 1) {
                        menu.findItem(R.id.action_refresh).setVisible(false);
                        menu.findItem(R.id.action_refresh_browser).setVisible(false);
                        menu.findItem(R.id.action_redownload_additional).setVisible(false);
                        menu.findItem(R.id.action_change_settings).setVisible(false);
                        menu.findItem(R.id.action_copy_url).setVisible(false);
                        menu.findItem(R.id.action_properties).setVisible(false);
                    } else {
                        try {
                            DownloadInfo downloadInfo = adapter.getSelectedInfos().iterator().next();
                            if (downloadInfo != null) {
                                if (!downloadInfo.isCompleted()) {
                                    menu.findItem(R.id.action_change_settings).setVisible(true);
                                    // Nothing has been downloaded yet, so resume is labelled Start
                                    // and redownload is hidden.
                                    if (downloadInfo.getDownloaded() <= 0) {
                                        menu.findItem(R.id.action_resume).setTitle(getString(R.string.start));
                                        menu.findItem(R.id.action_redownload).setVisible(false);
                                    }

                                    // The browser refresh is offered only for a custom referer or
                                    // state 117 or 127. The same test decides which dialog a tap
                                    // opens.
                                    if (downloadInfo.hasCustomReferer() || downloadInfo.getState() == 117 || downloadInfo.getState() == 127)
                                        menu.findItem(R.id.action_refresh_browser).setVisible(true);
                                } else {
                                    // A completed download cannot be resumed or refreshed.
                                    menu.findItem(R.id.action_resume).setVisible(false);
                                    menu.findItem(R.id.action_refresh).setVisible(false);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } else {
                    adapter.selectedInfos.clear();

                    mainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
                    mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
                    mainActivity.updateTitle();
                    mainActivity.applyMenuVisibility(true, fab);
                    mainActivity.fabMenu.setVisibility(View.VISIBLE);

                    adapter.notifyDataSetChanged();
                }

                updateOrder(mainActivity, false);
            } catch (Throwable e) {
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Request 14 carries the picked ringtone. It is applied only in section 5 while the
            // view exists. The text shows the title and the tag keeps the URI string.
            if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
                try {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null && sectionNumber == 5 && getView() != null) {
                        TextView ringtoneTextView = (TextView) getView().findViewById(R.id.ringtone);
                        if (ringtoneTextView != null) {
                            ringtoneTextView.setText(AppUtils.getRingtoneTitle(uri.toString()));
                            ringtoneTextView.setTag(uri.toString());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            sectionNumber = getArguments().getInt("section_number");
            sortId = getArguments().getInt("sort_id");
            // A missing or zero sort_id falls back to date_desc.
            if (sortId == 0)
                sortId = R.id.date_desc;

            View rootView;
            // Section 5 inflates its own layout and wires only the upgrade button. listView,
            // emptyText and emptyLayout are set only for other sections, and the adapter only for
            // sections up to 4.
            if (sectionNumber == 5)
                rootView = inflater.inflate(R.layout.scheduler_free, container, false);
            else
                rootView = inflater.inflate(R.layout.download_list, container, false);

            if (sectionNumber == 5) {
                rootView.findViewById(R.id.upgrade).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.openPremium(getActivity().getApplicationContext());
                    }
                });
            } else {
                listView = (ListView) rootView.findViewById(R.id.listView);
                emptyText = (TextView) rootView.findViewById(R.id.noRecord);
                emptyLayout = (LinearLayout) rootView.findViewById(R.id.watch_tutorial);
                emptyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.openUrl(getActivity().getApplicationContext(), "https://tutorial.example/video");
                    }
                });

                if (sectionNumber <= 4) {
                    // The "download_list" argument must hold an ArrayList of DownloadInfo.
                    adapter = new DownloadListAdapter(getActivity(), (ArrayList<DownloadInfo>) getArguments().getSerializable("download_list"));
                    listView.setAdapter(adapter);
                    listView.setScrollingCacheEnabled(false);

                    // Section 3 uses a context menu in place of long-press selection.
                    if (sectionNumber == 3) {
                        this.registerForContextMenu(listView);
                    } else {
                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                // A long press starts selection only when nothing is selected yet.
                                // Active or pausing items are not selected, but the press is still
                                // consumed. When a selection already exists, false leaves the
                                // event unconsumed.
                                if (!adapter.hasSelection()) {
                                    DownloadInfo info = adapter.getItem(position);
                                    if (info.isPausing() || info.isActive())
                                        return true;

                                    adapter.select(info.getKey(), info);

                                    applyActionMode(true, false);
                                    return true;
                                }

                                return false;
                            }
                        });
                    }

                    if (adapter.getCount() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(sectionNumber == 1 ? View.VISIBLE : View.GONE);
                        listView.setVisibility(View.GONE);
                    }
                    else {
                        emptyText.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                            DownloadInfo downloadInfo = adapter.getItem(position);
                            try {
                                // Active or pausing items ignore taps entirely.
                                if (downloadInfo.isPausing() || downloadInfo.isActive())
                                    return;

                                if (adapter.hasSelection()) {
                                    if (!adapter.isSelected(downloadInfo.getKey())) {
                                        adapter.select(downloadInfo.getKey(), downloadInfo);
                                    } else {
                                        adapter.deselect(downloadInfo.getKey());
                                    }

                                    applyActionMode(true, false);
                                } else {
                                    // With no selection, a tap opens a completed download.
                                    // Otherwise it offers a retry dialog, which gets a third,
                                    // browser button when the referer or state test holds.
                                    applyActionMode(false, false);

                                    if (downloadInfo.isCompleted()) {
                                        AppUtils.openDownload(getActivity().getApplicationContext(), downloadInfo);
                                    } else if (downloadInfo.hasCustomReferer() || downloadInfo.getState() == 117 || downloadInfo.getState() == 127) {

                                        new dq.a(getActivity()).a(getString(R.string.confirm)).b(getString(R.string.q_retry_download)).c(downloadInfo.getDownloaded() <= 0 ? getString(R.string.start) : getString(R.string.resume)).e(getString(R.string.redownload)).d(getString(R.string.open_browser)).a(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
                                            }
                                        }).b(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                // Redownload resets the item, deletes its files,
                                                // cancels it in DownloadManager and then starts it.
                                                // Failures in deleting or cancelling are ignored so
                                                // the start still runs.
                                                downloadInfo.reset();
                                                try {
                                                    AppUtils.deleteFiles(getActivity().getApplicationContext(), downloadInfo);
                                                } catch (Exception e) {
                                                }
                                                try {
                                                    DownloadManager.getInstance().cancelDownload(downloadInfo.getKey());
                                                } catch (Throwable ex) {
                                                }

                                                DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
                                            }
                                        }).c(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                // The browser opens with request code 102, the item
                                                // as "extra_download_info" and its referer as the
                                                // data URI.
                                                startActivityForResult(new Intent(getActivity().getApplicationContext(), acr.browser.lightning.activity.MainActivity.class).putExtra("extra_download_info", downloadInfo).setData(Uri.parse(downloadInfo.getReferer(true))), 102);
                                            }
                                        }).d();
                                    } else {
                                        new dq.a(getActivity()).a(getString(R.string.confirm)).b(getString(R.string.q_retry_download)).c(downloadInfo.getDownloaded() <= 0 ? getString(R.string.start) : getString(R.string.resume)).e(getString(R.string.redownload)).a(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
                                            }
                                        }).b(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                downloadInfo.reset();
                                                try {
                                                    AppUtils.deleteFiles(getActivity().getApplicationContext(), downloadInfo);
                                                } catch (Exception e) {
                                                }
                                                try {
                                                    DownloadManager.getInstance().cancelDownload(downloadInfo.getKey());
                                                } catch (Throwable ex) {
                                                }

                                                DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
                                            }
                                        }).d();
                                    }
                                }
                            } catch (Exception e) {
                                AppUtils.showToast(getActivity().getApplicationContext(), e.getMessage());
                            }

                        }
                    });
                }
            }

            return rootView;
        }

        // Locks the screen orientation and shows a blocking progress dialog while the task runs
        class BusyTask extends BackgroundTask {

            private dq dialog;
            private dq.a dialogBuilder;

            /**
             * SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices fall back to
             * NOSENSOR. Construction needs an attached activity, and the dialog is shown here,
             * before start().
             */
            public BusyTask() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                }

                dialogBuilder = new dq.a(getActivity()).b(false).a(false).a(true, 0).a(getString(R.string.working)).b(getString(R.string.please_wait));
                dialog = dialogBuilder.d();
            }

            protected void dismissDialog(Void result) {
                dialog.dismiss();

                // The requested orientation is reset to UNSPECIFIED, not restored to whatever it
                // was before the task.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            @Override
            protected void onPostExecute(Object o) {
                dismissDialog((Void) o);
            }
        }

    }

}
