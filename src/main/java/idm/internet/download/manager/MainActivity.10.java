package idm.internet.download.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import carbon.widget.CheckBox;
import com.infinity.downloadmanager.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import toan.android.floatingactionmenu.FloatingActionsMenu;

import unnamed.AppDialog;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.DialogButton;
import unnamed.DownloadComparator;
import unnamed.DownloadInfo;
import unnamed.DownloadStatus;
import unnamed.TriState;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Executor executor;
    private boolean dialogShowing;
    private boolean hintLinks;
    private String downloadFolder;

    private Toolbar toolbar;
    private FloatingActionsMenu fabMenu;
    private MaterialEditText searchField;
    private CheckBox clipboardCheckBox;
    private NavigationView navigationView;


    private ImageView emptyImage;

    private boolean appDirWritable;

    public final int drawerMode;
    /**
     * volatile so a new sort order written on one thread is seen by the next list build on
     * another, without locking.
     */
    private volatile int sortId = R.id.date_desc;

    private final int initialSection;
    private int currentSection = 0;
    /**
     * -1 means no time filter, which sends filtering down the file-type path.
     */
    private int selectedPosition = -1;

    private String searchText;

    private AtomicBoolean busy;
    private ViewPager viewPager;
    private DownloadPagerAdapter pagerAdapter;

    private DrawerLayout drawerLayout;
    private String title;

    private DownloadReceiver downloadReceiver = new DownloadReceiver();
    private IntentFilter intentFilter;

    /**
     * Keyed by DownloadInfo.getKey(). Guarded by its own monitor, because the receiver and the
     * pager adapter both touch it.
     */
    private HashMap<String, DownloadInfo> downloadInfoMap = new HashMap<String, DownloadInfo>();
    private HashMap<String, DownloadStatus> downloadStates = new HashMap<String, DownloadStatus>();

    class LinkEntry {
        public String url;
        public boolean selected;

        public LinkEntry(String url, boolean selected) {
            this.url = url;
            this.selected = selected;
        }
    }

    public class DownloadPagerAdapter extends FragmentPagerAdapter {
        int currentPosition;
        SparseArray<DownloadListFragment> fragments = new SparseArray<DownloadListFragment>();

        public DownloadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private ArrayList<DownloadInfo> getSectionItems(int section, boolean sort) {
            ArrayList<DownloadInfo> retval;
            // Only sections 0 to 3 are filtered here. Section 4 (the scheduled tab) and any
            // out-of-range section get a new empty list.
            if (section >= 0 && section <= 3) {
                retval = new ArrayList<>();
            }
            else {
                return new ArrayList<>();
            }

            // The receiver adds, removes and updates entries while holding this same lock, so the
            // map is only read inside it. The list holds the map's own DownloadInfo objects, not
            // copies.
            synchronized (downloadInfoMap) {
                for (DownloadInfo downloadInfo : downloadInfoMap.values()) {
                    if (section == 0) {
                        retval.add(downloadInfo);
                    }
                    else if (section == 1 && !downloadInfo.isCompleted() && !downloadInfo.isErrorOrAuthFailed()) {
                        retval.add(downloadInfo);
                    }
                    else if (section == 2 && downloadInfo.isCompleted()) {
                        retval.add(downloadInfo);
                    }
                    else if (section == 3 && downloadInfo.isErrorOrAuthFailed()) {
                        retval.add(downloadInfo);
                    }
                }
            }

            // Only the first build in getItem sorts here. The filter calls pass false and hand
            // sortId to the fragment instead.
            if (sort) {
                Collections.sort(retval, new DownloadComparator(sortId));
            }

            return retval;
        }

        public DownloadListFragment getFragmentAt(int position) {
            return fragments.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment's section number is 1-based (tab 0 becomes 1). The fragment is
            // remembered so later filter calls can reach it.
            Fragment fragment = DownloadListFragment.newInstance(position + 1, sortId, getSectionItems(position, true));
            // getItem runs only when the pager creates a fragment, so a position can have no entry
            // here. getFragmentAt then returns null, and every caller skips that page.
            fragments.put(position, (DownloadListFragment) fragment);
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Tracks the visible page, which filterCurrentPage and handleMenuItem act on.
            currentPosition = position;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Must match the cases in getPageTitle. A position beyond them gets an empty title.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return MainActivity.this.getString(R.string.tab_all).toUpperCase();
                case 1:
                    return MainActivity.this.getString(R.string.tab_downloading).toUpperCase();
                case 2:
                    return MainActivity.this.getString(R.string.tab_finished).toUpperCase();
                case 3:
                    return MainActivity.this.getString(R.string.tab_error).toUpperCase();
                case 4:
                    return MainActivity.this.getString(R.string.tab_scheduled).toUpperCase();
                default:
                    return "";
            }

        }

        public void filterCurrentPage(int timeType, int fileType, int sortId, final String serachText, boolean resetSelection) {
            try {
                // A timeType from 0 to 4 selects the time-based update. Anything else, including
                // the default selectedPosition of -1, filters by fileType instead.
                if (timeType >= 0 && timeType <= 4) {
                    DownloadListFragment fragment = getFragmentAt(currentPosition);
                    if (fragment != null) {
                        fragment.updateDownloads(getSectionItems(currentPosition, false), timeType, sortId, serachText, resetSelection);
                    }
                }
                else {
                    DownloadListFragment fragment = getFragmentAt(currentPosition);
                    if (fragment != null) {
                        fragment.updateList(getSectionItems(currentPosition, false), fileType, sortId, serachText, resetSelection);
                    }
                }
            }
            catch (Throwable e) {
            }
        }

        public void handleMenuItem(MenuItem item) {
            DownloadListFragment fragment = getFragmentAt(currentPosition);
            if (fragment != null) {
                fragment.handleMenuItem(item);
            }
        }

        public void filterAllPages(int timeType, int fileType, int sortId, final String serachText, boolean resetSelection) {
            try {
                if (timeType >= 0 && timeType <= 4) {
                    // Each page rebuilds its own list from the map under the lock. Pages without a
                    // created fragment are skipped.
                    for (int i = 0; i < getCount(); i++) {
                        DownloadListFragment fragment = getFragmentAt(i);
                        if (fragment != null) {
                            fragment.updateDownloads(getSectionItems(i, false), timeType, sortId, serachText, resetSelection);
                        }
                    }
                }
                else {
                    for (int i = 0; i < getCount(); i++) {
                        DownloadListFragment fragment =   getFragmentAt(i);
                        if (fragment != null) {
                            fragment.updateList(getSectionItems(i, false), fileType, sortId, serachText, resetSelection);
                        }
                    }
                }
            }
            catch (Throwable e) {
            }
        }
    }


    public static class DownloadListFragment extends Fragment {
        private ListView listView;
        private TextView emptyText;
        private LinearLayout emptyLayout;
        private String searchText;

        DownloadListAdapter adapter;

        private int sortId = R.id.date_desc;
        private DownloadComparator sorter = new DownloadComparator(sortId);
        private boolean dirty = false;
        private final int sectionNumber2;

        static class ViewHolder {
            public ProgressView progressView;
            public ImageView iconView;
            public TextView nameText;
            public TextView sizeText;
            public TextView pathText;
            public TextView detail;
            public ImageView actionIcon;
            public LinearLayout actionLayout;
            public LinearLayout bodyLayout;

            private ViewHolder() {}
        }
        public class DownloadListAdapter extends ArrayAdapter<DownloadInfo> {
            private HashMap<String, DownloadInfo> selectedInfos = new HashMap<>();
            private List<DownloadInfo> items;
            public DownloadListAdapter(Activity context, List<DownloadInfo> downloadInfoList) {
                super(context, 0, downloadInfoList);
                items = downloadInfoList;
            }

            public void select(String key, DownloadInfo value) {
                selectedInfos.put(key, value);
                notifyDataSetChanged();
            }

            public void deselect(String key) {
                selectedInfos.remove(key);
                notifyDataSetChanged();
            }

            public boolean hasSelection() {
                return selectedInfos.size() > 0;
            }

            public boolean isSelected(String key) {
                // A key put with a null value counts as not selected.
                return selectedInfos.get(key) != null;
            }

            public Collection<DownloadInfo> getSelectedInfos() {
                return selectedInfos.values();
            }

            public int getSelectedCount() {
                return selectedInfos.size();
            }

            /**
             * Maps row position to key for every selected row still in the list. Selected keys no
             * longer present are left out. With reverse set, iteration runs from the highest
             * position down.
             */
            public Map<Integer, String> getSelectionMap(boolean reverse) {
                Map<Integer, String> retval;
                if (reverse) {
                    retval = new TreeMap<Integer, String>(Collections.<Integer>reverseOrder());
                }
                else {
                    retval = new TreeMap<Integer, String>();
                }

                // The cost is rows times selected keys. The break stops at the first match, since
                // keys are unique in the map.
                for (int i = 0; i < getCount(); i++) {
                    for (String key : selectedInfos.keySet()) {
                        if (key.equals(getItem(i).getKey())) {
                            retval.put(i, key);
                            break;
                        }
                    }
                }

                return retval;
            }



            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final DownloadInfo downloadInfo = getItem(position);

                // A ViewHolder keeps references to children views to avoid unneccessary calls
                // to findViewById() on each row.
                ViewHolder viewHolder;

                // When convertView is not null, we can reuse it directly, there is no need
                // to re-inflate it. We only inflate a new View when the convertView supplied
                // by ListView is null.
                if (convertView == null) {
                    convertView = getLayoutInflater(null).inflate(R.layout.download_row, null, false);

                    viewHolder = new ViewHolder();
                    viewHolder.progressView = (ProgressView) convertView.findViewById(R.id.progressView);
                    viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
                    viewHolder.iconView = (ImageView) convertView.findViewById(com.privito.sdk.R.id.icon);
                    viewHolder.actionIcon = (ImageView) convertView.findViewById(R.id.action);
                    viewHolder.actionLayout = (LinearLayout) convertView.findViewById(R.id.actionLayout);
                    viewHolder.bodyLayout = (LinearLayout) convertView.findViewById(R.id.moreLayout);
                    viewHolder.sizeText = (TextView) convertView.findViewById(R.id.sizeInfo);
                    viewHolder.pathText = (TextView) convertView.findViewById(R.id.status);
                    viewHolder.detail = (TextView) convertView.findViewById(R.id.eta);

                    // Enable marquee effect on the view that displays the download name
                    viewHolder.nameText.setSelected(true);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                boolean darkTheme = AppUtils.isDarkTheme(getActivity().getApplicationContext());

                // Rows are recycled, so every branch below sets each property both ways. Otherwise
                // a grey background, orange bar or thread split from a previous row would carry
                // over.
                if ((selectedInfos.get(downloadInfo.getKey()) != null)) {
                    viewHolder.progressView.setNumPart(1);
                    viewHolder.progressView.setProgressPercent(0.0f);
                    // A selected row shows a single grey part with no progress, whatever the
                    // download's state.
                    viewHolder.progressView.setBackgroundColor(Color.parseColor("#99999999"));
                }
                else {
                    // Clears the grey background a recycled selected row may still have.
                    viewHolder.progressView.setBackgroundResource(0);
                    if (downloadInfo.isErrorOrAuthFailed()) {
                        viewHolder.progressView.setNumPart(1);
                        viewHolder.progressView.setProgressPercent(1.0f);
                        // Error rows show a full bar in the error colour.
                        viewHolder.progressView.setProgressColor(Color.parseColor("#f59714"));
                    }
                    else {
                        // Restores the normal colour after a recycled error row.
                        viewHolder.progressView.resetProgressColor();
                        if (!AppUtils.getSettings(getActivity().getApplicationContext()).showThreadProgress()) {
                            viewHolder.progressView.setNumPart(1);
                        }
                        else {
                            viewHolder.progressView.setNumPart(downloadInfo.getThreadCount());
                        }
                        // A completed download always collapses to one full part, overriding the
                        // thread count set above.
                        if (downloadInfo.isCompleted()) {
                            viewHolder.progressView.setNumPart(1);
                            viewHolder.progressView.setProgressPercent(1.0f);
                        } else if (downloadInfo.getThreadCount() > 1 && AppUtils.getSettings(getActivity().getApplicationContext()).showThreadProgress()) {
                            // The per-thread split is drawn only when there is more than one
                            // thread and the setting is on.
                            viewHolder.progressView.setListPercentThreadDownload(downloadInfo.getPercents());
                        } else {
                            // Progress is a 0 to 100 percentage turned into a fraction, e.g. 45
                            // becomes 0.45f.
                            viewHolder.progressView.setProgressPercent(downloadInfo.getProgress() / 100.0f);
                        }
                    }
                }

                // The part count may have changed, so the bar is redrawn and re-measured.
                viewHolder.progressView.invalidate();
                viewHolder.progressView.requestLayout();

                if ((selectedInfos.get(downloadInfo.getKey()) != null)) {
                    if (darkTheme) {
                        viewHolder.iconView.setImageResource(R.drawable.ic_action_ic_done_dark);
                    }
                    else {
                        viewHolder.iconView.setImageResource(R.drawable.ic_action_ic_done_light);
                    }
                }
                else {
                    viewHolder.iconView.setImageResource(iconForType(downloadInfo.getType(), darkTheme));
                }

                TriState resume = downloadInfo.getResume();
                // The resume marker is only added to a non-empty name. An empty name clears the
                // text, so a recycled row shows no old name.
                if (!AppUtils.isEmpty(downloadInfo.getName())) {

                    if (resume == TriState.NO) {
                        viewHolder.nameText.setText(
                                Html.fromHtml(downloadInfo.getName() + " (" + getString(R.string.resume) + ": <b><font color='" +
                                        ((darkTheme || downloadInfo.isErrorOrAuthFailed()) ? AppUtils.COLOR_NO_DARK : (AppUtils.COLOR_NO_LIGHT )) + "'>" +
                                        getString(R.string.action_no) + "</font></b>)"));
                    } else if (resume == TriState.YES) {
                        viewHolder.nameText.setText(
                                Html.fromHtml(downloadInfo.getName() + " (" + getString(R.string.resume) + ": <b><font color='" +
                                        ((darkTheme || downloadInfo.isErrorOrAuthFailed()) ? AppUtils.COLOR_YES_DARK : ( AppUtils.COLOR_YES_LIGHT))+ "'>" +
                                        getString(R.string.action_yes) + "</font></b>)"));
                    } else {
                        viewHolder.nameText.setText(downloadInfo.getName());
                    }
                } else  {
                    viewHolder.nameText.setText("");
                }

                viewHolder.sizeText.setText(downloadInfo.getProgressText(getActivity().getApplicationContext()));
                viewHolder.pathText.setText(downloadInfo.getStatusText(getActivity().getApplicationContext(), false));
                viewHolder.detail.setText(downloadInfo.getRemainingTime(getActivity().getApplicationContext()));

                if (downloadInfo.isActive()) {
                    if (darkTheme) {
                        viewHolder.actionIcon.setImageResource(R.drawable.ic_action_pause_dark);
                    }
                    else {
                        viewHolder.actionIcon.setImageResource(R.drawable.ic_action_pause_light);
                    }
                }
                else {
                    if (darkTheme) {
                        viewHolder.actionIcon.setImageResource(R.drawable.ic_action_start_dark);
                    }
                    else {
                        viewHolder.actionIcon.setImageResource(R.drawable.ic_action_start_light);
                    }
                }

                // Failed rows show the body (menu) area instead of the start/pause button.
                if (downloadInfo.isFailed()) {
                    viewHolder.bodyLayout.setVisibility(View.VISIBLE);
                    viewHolder.actionLayout.setVisibility(View.GONE);
                }
                else {
                    viewHolder.bodyLayout.setVisibility(View.GONE);
                    viewHolder.actionLayout.setVisibility(View.VISIBLE);
                }

                // While a row is selected, both tap areas are disabled so taps go to selection
                // handling.
                if ((selectedInfos.get(downloadInfo.getKey()) != null)) {
                    viewHolder.actionLayout.setClickable(false);
                    viewHolder.actionLayout.setEnabled(false);
                    viewHolder.bodyLayout.setClickable(false);
                    viewHolder.bodyLayout.setEnabled(false);
                }
                else {
                    viewHolder.actionLayout.setClickable(true);
                    viewHolder.actionLayout.setEnabled(true);
                    viewHolder.bodyLayout.setClickable(true);
                    viewHolder.bodyLayout.setEnabled(true);
                }

                // Listeners are set on every bind so the captured downloadInfo is the row's
                // current item, not the one the recycled view last showed.
                viewHolder.actionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while a pause is in progress.
                        if (downloadInfo.isPausing()) {
                            return;
                        }

                        if (downloadInfo.isActive()) {
                            // Stopping a download that reports no resume support asks for
                            // confirmation first, since it may not continue where it stopped. Only
                            // the positive button calls DownloadService.b.
                            if (downloadInfo.getResume() == TriState.NO) {
                                new AppDialog.Builder(getActivity()).title(getString(R.string.confirm))
                                    .content(getString(R.string.warn_resume_not_supported)).positiveText(getString(R.string.action_yes))
                                        .negativeText(getString(R.string.action_no)).onPositive(new AppDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull AppDialog dialog, @NonNull DialogButton which) {
                                        DownloadService.b(getActivity().getApplicationContext(), downloadInfo);
                                    }
                                }).show();
                            } else {
                                DownloadService.b(getActivity().getApplicationContext(), downloadInfo);
                            }
                        }
                        else {
                            // A download that is not active goes to DownloadService.a.
                            DownloadService.a(getActivity().getApplicationContext(), downloadInfo);
                        }
                    }
                });

                viewHolder.bodyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rechecked at tap time because selection can change after the row was
                        // bound.
                        if (!(selectedInfos.get(downloadInfo.getKey()) != null)) {
                            PopupMenu popup = new PopupMenu(getActivity(), v);
                            getActivity().getMenuInflater().inflate(R.menu.menu_download_row, popup.getMenu());

                            if (!downloadInfo.isCompleted()) {
                                popup.getMenu().findItem(R.id.action_change_settings).setVisible(true);
                                // Nothing downloaded yet: the resume item reads as start and
                                // redownload is hidden.
                                if (downloadInfo.getDownloaded() <= 0L) {
                                    popup.getMenu().findItem(R.id.action_resume).setTitle(getString(R.string.start));
                                    popup.getMenu().findItem(R.id.action_redownload).setVisible(false);
                                }

                                // The browser refresh item appears for a custom referer or for
                                // state 117 or 127.
                                if (downloadInfo.hasCustomReferer() || downloadInfo.getState() == 117 ||
                                        downloadInfo.getState() == 127) {
                                    popup.getMenu().findItem(R.id.action_refresh_browser).setVisible(true);
                                }
                            }
                            else {
                                // Completed downloads cannot be resumed or refreshed.
                                popup.getMenu().findItem(R.id.action_resume).setVisible(false);
                                popup.getMenu().findItem(R.id.action_refresh).setVisible(false);
                            }

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    handleMenuAction(downloadInfo, item);
                                    return true;
                                }
                            });

                            popup.show();
                        }
                    }
                });

                return convertView;
            }

            private int iconForType(int type, boolean darkTheme) {
                int iconResId;
                switch (type) {

                    case 1: {
                        iconResId = darkTheme ? R.drawable.ic_action_compressed_dark : R.drawable.ic_action_compressed_light;
                        break;
                    }

                    case 6: {
                        iconResId = darkTheme ? R.drawable.ic_action_program_dark : R.drawable.ic_action_program_light;
                        break;
                    }

                    case 2: {
                        iconResId = darkTheme ? R.drawable.ic_action_document_dark : R.drawable.ic_action_document_light;
                        break;
                    }

                    case 3: {
                        iconResId = darkTheme ? R.drawable.ic_action_music_dark : R.drawable.ic_action_music_light;
                        break;
                    }

                    case 4: {
                        iconResId = darkTheme ? R.drawable.ic_action_video_dark : R.drawable.ic_action_video_light;
                        break;
                    }

                    case 5: {
                        iconResId = darkTheme ? R.drawable.ic_action_photo_dark : R.drawable.ic_action_photo_light;
                        break;
                    }

                    // Unknown type codes fall back to the generic icon.
                    default: {
                        iconResId = darkTheme ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light;
                        break;
                    }
                }

                return iconResId;
            }

        }

        class BusyTask extends BackgroundTask {
            private AppDialog.Builder dialogBuilder;
            private AppDialog dialog;

            public BusyTask() {
                // Orientation is fixed while the blocking dialog is up, so a rotation does not
                // recreate the activity mid-task. SCREEN_ORIENTATION_LOCKED needs API 18, and
                // older versions use NOSENSOR.
                if (Build.VERSION.SDK_INT >= 18) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                }
                else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                }

                // The dialog cannot be cancelled or auto-dismissed. It closes only in
                // dismissDialog. The constructor shows it, so it must run on the UI thread.
                dialogBuilder = new AppDialog.Builder(getActivity()).cancelable(false).autoDismiss(false).progress(true, 0)
                        .title(getString(R.string.working)).content(getString(R.string.please_wait));
                dialog = dialogBuilder.show();
            }

            @Override
            protected void onPostExecute(Object o) {
                dismissDialog((Void) o);
            }

            protected void dismissDialog(Void result) {
                dialog.dismiss();
                // Gives orientation control back to the sensor and user once the work is done.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    class DownloadReceiver extends BroadcastReceiver {
        @SuppressWarnings(value = {"unchecked"})
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadInfo tmpInfo = null;

            try {
                String action = intent.getAction();

                if (AppUtils.isEmpty(action)) {
                    return;
                }

                // Actions are compared exactly. An intent with no or empty action was already
                // dropped above.
                if (action.compareTo("idm.internet.download.manager:action_download_broad_cast_multi") == 0) {
                    ArrayList<DownloadInfo> tmpInfos =
                            (ArrayList<DownloadInfo>) intent.getSerializableExtra("extra_download_info_list");
                    // A missing or empty list changes nothing, and the titles and pages are not
                    // refreshed.
                    if (tmpInfos == null || tmpInfos.size() == 0) {
                        return;
                    }

                    try {
                        synchronized (downloadInfoMap) {
                            for (DownloadInfo tmpInfo2 : tmpInfos) {
                                if (downloadInfoMap.containsKey(tmpInfo2.getKey())) {
                                    // An update with state 107 removes a known entry. An unknown
                                    // key with state 107 is never added, so the entry cannot come
                                    // back.
                                    if (tmpInfo2.getState() == 107) {
                                        downloadInfoMap.remove(tmpInfo2.getKey());
                                    }
                                    else {
                                        // Known entries are updated in place. The fragment lists
                                        // hold these same objects, so they see the change before
                                        // the next filter.
                                        downloadInfoMap.get(tmpInfo2.getKey()).copyFrom(tmpInfo2);
                                    }
                                }
                                else {
                                    if (tmpInfo2.getState() != 107) {
                                        downloadInfoMap.put(tmpInfo2.getKey(), tmpInfo2);
                                    }
                                }
                            }
                        }
                    }
                    catch (Throwable e) {
                    }

                    updateNavTitles();


                    pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, false);
                }
                else if (action.compareTo("idm.internet.download.manager:action_download_broad_cast") == 0) {
                    tmpInfo =
                            (DownloadInfo) intent.getSerializableExtra("extra_download_info");
                    if (tmpInfo == null) {
                        return;
                    }

                    try {
                        synchronized (downloadInfoMap) {
                            if (downloadInfoMap.containsKey(tmpInfo.getKey())) {
                                if (tmpInfo.getState() == 107) {
                                    downloadInfoMap.remove(tmpInfo.getKey());
                                }
                                else {
                                    downloadInfoMap.get(tmpInfo.getKey()).copyFrom(tmpInfo);
                                }
                            }
                            else {
                                if (tmpInfo.getState() != 107) {
                                    downloadInfoMap.put(tmpInfo.getKey(), tmpInfo);
                                }
                            }
                        }
                    }
                    catch (Throwable e) {
                    }

                    updateNavTitles();

                    pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, false);
                }
                else if (action.compareTo("idm.internet.download.manager:action_download_state_broad_cast") == 0) {
                    if (intent != null) {
                        HashMap<String, DownloadStatus> hashMap = (HashMap<String, DownloadStatus>)intent.getSerializableExtra("result");
                        if (hashMap != null) {
                            synchronized (downloadStates)  {
                                // The status map is replaced wholesale, so keys missing from this
                                // broadcast are dropped.
                                downloadStates.clear();
                                downloadStates.putAll(hashMap);
                            }

                            synchronized (downloadInfoMap) {
                                // Only state and session bytes are copied, and only onto downloads
                                // already in the map. Keys present only in the broadcast are
                                // ignored.
                                for (DownloadInfo downloadInfo : downloadInfoMap.values()) {
                                    if (hashMap.containsKey(downloadInfo.getKey())) {
                                        downloadInfo.setState(hashMap.get(downloadInfo.getKey()).getState());
                                        downloadInfo.setSessionDownloaded(hashMap.get(downloadInfo.getKey()).getSessionDownloaded());
                                    }
                                }
                            }
                        }
                    }

                    updateNavTitles();

                    pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, false);
                }
                else if (action.compareTo("idm.internet.download.manager:action_service_stopped") == 0) {
                    // When the service stops, the list is reloaded from scratch rather than
                    // patched.
                    new LoadDownloadsTask(false).execute();
                }
            }
            catch (Throwable e) {
            }
        }
    }
}
