package idm.internet.download.manager;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.Base64;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;
import carbon.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.infinity.downloadmanager.R;
import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.banner.BannerAdPool;
import com.privito.sdk.interstitial.InterstitialAd;
import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.ResponseStatus;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.DownloadComparator;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.DownloadSegmentInfo;
import unnamed.DownloadStatus;
import unnamed.DownloadTask;
import unnamed.ErrorException;
import unnamed.HttpDownloadTask;
import unnamed.ProxyConfig;
import unnamed.RatingDialog;
import unnamed.ThreadInfo;
import unnamed.TriState;

/**
 * The drawer toggle, toolbar and FAB menu are driven by the list fragment when it enters or leaves
 * selection mode.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private static final String DOWNLOAD_FOLDER_NAME = "DMP";
    private static final int REQUEST_CODE_PICK_FOLDER = 101;
    private static final int REQUEST_CODE_BROWSER = 102;
    private static final int REQUEST_CODE_IMPORT_URLS = 114;
    /**
     * Identifies the result of the document-tree picker launched from the download location
     * dialogs.
     */
    private static final int SAF_REQUEST_CODE = 113;
    private static final int REQUEST_WRITE_STORAGE = 112;

    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private MaterialProgressBar progressBar;
    private View progressBarView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FloatingActionsMenu fabMenu;
    private Toolbar toolbar;
    private MaterialEditText locationField;
    private View contentView;
    private CharSequence screenTitle;
    public final int drawerMode = 101;
    private final int menuResId = 112;
    private final int initialSection = 113;
    private ImageView browseButton;
    private CheckBox sdCardCheckBox;
    private DownloadReceiver downloadReceiver = new DownloadReceiver();
    private IntentFilter intentFilter;
    private DownloadPagerAdapter pagerAdapter;
    private AtomicBoolean locationPicked = new AtomicBoolean(false);
    private AtomicBoolean taskRunning;
    private String appDirPath;
    /**
     * Every folder this class assigns is one of defaultSavePath, activeFilter or appDirPath with
     * "/DMP" appended. For example, "/sdcard" becomes "/sdcard/DMP". The same string is written to
     * the "download_folder" preference on the next line each time.
     */
    private String downloadFolder = "";
    private String currentFilter = "HfTvGE6F50sR508pGL6mGE6vUEsvGE6m50Gk50sR508pH26mG08vUEsvGE6S50Gk508pGb6RHk6mG0QvGE6I508pGL6mG06=";
    private String activeFilter;
    private boolean dialogShowing = false;
    private boolean hasExternalWriteAccess = false;
    private boolean sdCardWritable = false;
    private boolean appDirOk;
    /**
     * Guarded by synchronizing on the map itself; every reader and writer takes that lock.
     * Keyed by DownloadInfo.getKey(). Guarded by its own monitor, because the receiver and the
     * pager adapter both touch it.
     */
    private HashMap<String, DownloadInfo> downloadInfoMap = new HashMap<>();
    private HashMap<String, DownloadStatus> downloadStates = new HashMap<>();
    private HashMap<String, DownloadStatus> downloadStatusMap = new HashMap<>();
    private HashMap<String, DownloadInfo> downloadMap = new HashMap<>();
    private HashMap<String, DownloadTask> taskMap = new HashMap<>();

    private View bannerPlaceholder;
    private InterstitialAd interstitialAd;
    private BannerAd bannerAd;

    /**
     * Type filter: 0 = all, 1 to 6 = a file type, -1 = others.
     */
    private int currentSection = 0;
    private int selectedTab = 0;
    /**
     * Time filter: -1 = none, 0 to 3 = today through this year, 4 = the catch-all time entry.
     * -1 means no position is selected.
     * -1 means no time filter, which sends filtering down the file-type path.
     */
    private int selectedPosition = -1;
    private int lastPosition = -1;
    /**
     * volatile because the background save in showMainList reads it off the UI thread.
     * volatile because the value may be read from a thread other than the one that sets it.
     * Volatile so a change made on one thread is seen by reads on another.
     * volatile so a new sort order written on one thread is seen by the next list build on
     * another, without locking.
     */
    private volatile int sortId = R.id.date_desc;
    private boolean locationDialogNeeded = false;
    private String defaultSavePath;
    private String searchQuery;
    private String searchText;
    private String selectedPid;
    /**
     * 1 after the SD card option was last chosen in the two-option dialog, 0 after phone storage.
     * Read only to choose the preselected radio button.
     */
    private int clickCount = 0;
    private boolean featureEnabled = false;
    private boolean orderChanged;
    /**
     * A single thread runs the submitted tasks one at a time, in order.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private boolean refreshPending = false;
    private boolean firstStart = true;
    private boolean firstLaunch;
    private String pendingUrl;
    private String pendingFileName;
    private boolean adsEnabled;
    private String savedText;
    private boolean enabled;
    private boolean active;
    private boolean hintLinks;
    private String title;

    /**
     * Holds one URL and whether it is selected.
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

    class LinkItem {
        public String url;
        public boolean selected;

        public LinkItem(String url, boolean selected) {
            this.url = url;
            this.selected = selected;
        }
    }

    public MainActivity() {
        locationDialogNeeded = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen before super.onCreate and setContentView, because views
        // inflated earlier keep the old theme.
        if (AppUtils.getSettings(getApplicationContext())
                .isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_idm);

        // An "exit" extra ends the activity and kills the whole process. The return keeps the rest
        // of onCreate from registering receivers and loading downloads in a process that is about
        // to die.
        if (getIntent() != null && getIntent().getBooleanExtra("exit", false)) {
            this.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        featureEnabled = DownloadManager.getInstance().getConfig().isFeatureEnabled(18);
        sortId = AdManager.getSortOrder(getApplicationContext(), sortId);
        AdManager.activityStarted = true;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        AdManager.mainActivity = this;
        bannerPlaceholder = findViewById(R.id.banner);
        interstitialAd = AdManager.createInterstitial(this);
        AdManager.init(getApplicationContext());

        // Banner loading failures are swallowed. In that case the placeholder stays visible and
        // keeps its own click handler.
        try {
            final RelativeLayout bannerView = (RelativeLayout) findViewById(R.id.banner_view_standard);
            bannerAd = BannerAdPool.load(this, "PRIVITO_BANNER_PLACEMENT_ID", bannerView, BannerSize.BANNER_SIZE_320x50, new BannerAdCallback() {
                @Override
                public void onAdLoaded(@NonNull final BannerAd bannerAd) {
                    try {
                        // On a loaded ad the real banner replaces the placeholder. The catch keeps
                        // a late callback from crashing the activity.
                        bannerView.setVisibility(View.VISIBLE);
                        bannerPlaceholder.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAdFailed(@NonNull final BannerAd bannerAd, @NonNull final ResponseStatus status) {
                }

                @Override
                public void onAdOpened(@NonNull final BannerAd bannerAd) {
                }

                @Override
                public void onAdClicked(@NonNull final BannerAd bannerAd) {
                }

                @Override
                public void onAdClosed(@NonNull final BannerAd bannerAd) {
                }
            });
        } catch (Exception e) {
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        MainActivity.this.screenTitle = this.buildTitle();
        MainActivity.this.toolbar.setTitle(MainActivity.this.screenTitle);
        fabMenu = (FloatingActionsMenu) findViewById(R.id.multiple_actions);
        setSupportActionBar(toolbar);
        try {
            // getSupportActionBar can return null, so the elevation call is guarded.
            getSupportActionBar().setElevation(0);
        } catch (Exception e) {
        }
        if (featureEnabled) {
            // The toolbar only gets a click handler when the feature check above passes.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    AppUtils.handleToolbarClick(getApplicationContext());
                }
            });
        }
        try {
            bannerPlaceholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    try {
                        AppUtils.handleBannerClick(getApplicationContext());
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
        // The receiver listens for three download actions: single, multi and state broadcasts,
        // and for the service stopping.
        intentFilter = new IntentFilter("idm.internet.download.manager:action_download_broad_cast");
        intentFilter.addAction("idm.internet.download.manager:action_download_broad_cast_multi");
        intentFilter.addAction("idm.internet.download.manager:action_download_state_broad_cast");
        intentFilter.addAction("idm.internet.download.manager:action_service_stopped");

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                fabMenu.collapseImmediately();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                fabMenu.collapseImmediately();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // The original navigation listener is captured before it is replaced. While the drawer
        // indicator shows, taps still toggle the drawer; otherwise they return to the main list.
        final View.OnClickListener navigationListener = drawerToggle.getToolbarNavigationClickListener();
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (drawerToggle.isDrawerIndicatorEnabled()) {
                    navigationListener.onClick(v);
                } else {
                    showMainList();
                }
            }
        });
        progressBar = (MaterialProgressBar) findViewById(R.id.progressWheel);
        contentView = findViewById(R.id.overlay);

        FloatingActionButton mAddLink = (FloatingActionButton) findViewById(R.id.action_add_link);
        FloatingActionButton mAddClipboard = (FloatingActionButton) findViewById(R.id.action_add_clipboard);
        FloatingActionButton mImportFile = (FloatingActionButton) findViewById(R.id.action_add_file);
        downloadFolder = AppUtils.getSettings(getApplicationContext()).getDownloadFolder();

        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // The overlay is shown before the interstitial call. Tapping it runs the same
                // fabMenu.collapseImmediately() used when the drawer settles.
                contentView.setVisibility(View.VISIBLE);
                AdManager.showInterstitial(MainActivity.this, interstitialAd, false, false);
            }

            @Override
            public void onMenuCollapsed() {
                contentView.setVisibility(View.GONE);
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.collapseImmediately();
            }
        });
        mAddLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.collapse();
                // The target directory is the download folder plus a fixed subfolder. For example,
                // "/sdcard/IDM" becomes "/sdcard/IDM/General" when the general-folder setting is
                // on and "/sdcard/IDM/Others" otherwise.
                DownloadInfo downloadInfo = (new DownloadInfo(true)).setDir(downloadFolder + (AppUtils.getSettings(getApplicationContext()).isDisableCataloguing() ? "/General" : "/Others"));
                // Every default is read again from getSettings. This chain is repeated for the
                // clipboard and intent paths and must stay identical across all of them.
                downloadInfo.setUserAgent(AppUtils.getSettings(getApplicationContext()).getUserAgent()).setThreadCount(AppUtils.getSettings(getApplicationContext()).getDownloadPart(), false).setMaxRetries(AppUtils.getSettings(getApplicationContext()).getRetryCount()).setWifiOnly(AppUtils.getSettings(getApplicationContext()).isWifiOnly()).setSpeedLimit(AppUtils.getSettings(getApplicationContext()).getSpeedLimit());
                showDownloadDialog(downloadInfo, false, false, null, null);
            }
        });
        mAddClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.collapse();
                String text = AppUtils.getClipboardText(getApplicationContext());
                // Empty clipboard text still opens the dialog, but without a URI and with an
                // invalid-URL error message.
                if (!AppUtils.isEmpty(text)) {
                    DownloadInfo downloadInfo = (new DownloadInfo(true)).setDir(downloadFolder + (AppUtils.getSettings(getApplicationContext()).isDisableCataloguing() ? "/General" : "/Others"));
                    downloadInfo.setUserAgent(AppUtils.getSettings(getApplicationContext()).getUserAgent()).setUri(text).setThreadCount(AppUtils.getSettings(getApplicationContext()).getDownloadPart(), false).setMaxRetries(AppUtils.getSettings(getApplicationContext()).getRetryCount()).setWifiOnly(AppUtils.getSettings(getApplicationContext()).isWifiOnly()).setSpeedLimit(AppUtils.getSettings(getApplicationContext()).getSpeedLimit());
                    showDownloadDialog(downloadInfo, true, false, null, null);
                } else {
                    DownloadInfo downloadInfo = (new DownloadInfo(true)).setDir(downloadFolder + (AppUtils.getSettings(getApplicationContext()).isDisableCataloguing() ? "/General" : "/Others"));
                    downloadInfo.setUserAgent(AppUtils.getSettings(getApplicationContext()).getUserAgent()).setThreadCount(AppUtils.getSettings(getApplicationContext()).getDownloadPart(), false).setMaxRetries(AppUtils.getSettings(getApplicationContext()).getRetryCount()).setWifiOnly(AppUtils.getSettings(getApplicationContext()).isWifiOnly()).setSpeedLimit(AppUtils.getSettings(getApplicationContext()).getSpeedLimit());
                    showDownloadDialog(downloadInfo, false, false, getString(R.string.title_error) + ": " + getString(R.string.err_invalid_url), null);
                }
            }
        });
        mImportFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.collapse();
                try {
                    // The request code 114 is also passed as the "type" extra, so the result comes
                    // back under request code 114. A missing external storage directory or picker
                    // activity is swallowed and nothing opens.
                    startActivityForResult(new Intent(MainActivity.this, FolderPicker.class).putExtra("type", REQUEST_CODE_IMPORT_URLS).putExtra("path", Environment.getExternalStorageDirectory().toString()), REQUEST_CODE_IMPORT_URLS);
                } catch (Exception e) {
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        navigationView = (NavigationView) findViewById(R.id.nav_view_top);
        navigationView.setNavigationItemSelectedListener(this);

        NavigationView navigationViewBottom = (NavigationView) findViewById(R.id.nav_view_bottom);
        navigationViewBottom.setItemIconTintList(null);
        navigationViewBottom.setNavigationItemSelectedListener(this);

        pagerAdapter = new DownloadPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                try {
                    // Any open search view is collapsed before the main list is shown for the new
                    // tab. A missing search item is ignored.
                    MenuItemCompat.collapseActionView(toolbar.getMenu().findItem(R.id.action_search));
                } catch (Exception e) {
                }
                showMainList();
                AdManager.showInterstitial(MainActivity.this, interstitialAd, false, false);
                try {
                    // The tab at position 4 hides the floating action menu. Every other tab shows
                    // it.
                    if (tab.getPosition() == 4) {
                        fabMenu.setVisibility(View.GONE);
                    } else {
                        fabMenu.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
                fabMenu.collapseImmediately();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
            }
        });

        registerReceiver(downloadReceiver, intentFilter);
        final SharedPreferences pref = AppUtils.getPreferences(getApplicationContext());
        // A missing language preference means this is the first start. Loading downloads, handling
        // the launch intent and the rating prompt then wait until both the language dialog and the
        // restart dialog are dismissed. The else branch runs the same sequence directly, so
        // changes to one branch must be copied to the other.
        if (AppUtils.isEmpty(pref.getString("idm_pref_language", null))) {
            AdManager.lastPromptTime = System.currentTimeMillis();
            new MaterialDialog.Builder(this)
                    .cancelable(false)
                    .title(getString(R.string.language))
                    .items(getResources().getStringArray(R.array.languages))
                    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            return false;
                        }
                    })
                    .positiveText(getString(R.string.select))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
                            // A selection outside the ISO code array, for example when nothing was
                            // picked, falls back to "en".
                            int position = dialog.getSelectedIndex();
                            List<String> langarray = Arrays.asList(getResources().getStringArray(R.array.languages_iso_code));
                            if (position >= 0 && position < langarray.size()) {
                                // commit() writes synchronously, so the language is stored before
                                // refreshDownloadSettings runs.
                                pref.edit().putString("idm_pref_language", langarray.get(position)).commit();
                            } else {
                                pref.edit().putString("idm_pref_language", "en").commit();
                            }
                            refreshDownloadSettings();
                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            new MaterialDialog.Builder(MainActivity.this)
                                    .content(getString(R.string.request_app_restart))
                                    .positiveText(getString(R.string.action_ok))
                                    .dismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(final DialogInterface dialog) {
                                            new LoadDownloadsTask(true).start();
                                            // Incoming intents are only acted on when a download
                                            // folder is configured. onNewIntent applies the same
                                            // rule.
                                            if (!AppUtils.isEmpty(downloadFolder)) {
                                                handleIntent(getIntent());
                                            }
                                            try {
                                                final RatingDialog ratingDialog = new RatingDialog(MainActivity.this);
                                                ratingDialog.setLaunchThresholds(6, 2, 6, 2);
                                                ratingDialog.setMessage(getString(R.string.rating_desc));
                                                ratingDialog.setTitle(getString(R.string.rate, getString(R.string.my_app_name)));
                                                ratingDialog.setPositiveButtonText(getString(R.string.sure));
                                                ratingDialog.setLaterButtonText(getString(R.string.later));
                                                ratingDialog.setNegativeButtonText("");
                                                ratingDialog.showIfNeeded();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }).show();
                        }
                    }).show();
        } else {
            new LoadDownloadsTask(true).start();
            if (!AppUtils.isEmpty(downloadFolder)) {
                handleIntent(getIntent());
            }
            try {
                final RatingDialog ratingDialog = new RatingDialog(MainActivity.this);
                ratingDialog.setLaunchThresholds(6, 2, 6, 2);
                ratingDialog.setMessage(getString(R.string.rating_desc));
                ratingDialog.setTitle(getString(R.string.rate, getString(R.string.my_app_name)));
                ratingDialog.setPositiveButtonText(getString(R.string.sure));
                ratingDialog.setLaterButtonText(getString(R.string.later));
                ratingDialog.setNegativeButtonText("");
                ratingDialog.showIfNeeded();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The same "exit" handling as in onCreate. Here the else branch keeps intent handling from
        // running after the kill.
        if (intent != null && intent.getBooleanExtra("exit", false)) {
            this.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            if (!AppUtils.isEmpty(downloadFolder)) {
                handleIntent(intent);
            }
        }
    }

    /**
     * Turns a VIEW-style intent into a prefilled download dialog. If prepareIntent throws or the
     * intent has no data, uri stays null and nothing is shown. The optional "title" extra is
     * passed through to the dialog.
     */
    private void handleIntent(final Intent intent) {
        if (intent != null) {
            Uri uri = null;
            try {
                AppUtils.prepareIntent(intent);
                if (intent.getData() != null) {
                    uri = intent.getData();
                }
            } catch (Exception e) {
            }
            try {
                if (uri != null && !AppUtils.isEmpty(uri.toString())) {
                    DownloadInfo downloadInfo = (new DownloadInfo(true)).setDir(downloadFolder + (AppUtils.getSettings(getApplicationContext()).isDisableCataloguing() ? "/General" : "/Others"));
                    downloadInfo.setUserAgent(AppUtils.getSettings(getApplicationContext()).getUserAgent()).setUri(uri.toString()).setThreadCount(AppUtils.getSettings(getApplicationContext()).getDownloadPart(), false).setMaxRetries(AppUtils.getSettings(getApplicationContext()).getRetryCount()).setWifiOnly(AppUtils.getSettings(getApplicationContext()).isWifiOnly()).setSpeedLimit(AppUtils.getSettings(getApplicationContext()).getSpeedLimit());
                    showDownloadDialog(downloadInfo, true, false, null, intent.getStringExtra("title"));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Refreshes the drawer labels with counts. The type entries use codes 1..6, and "others"
     * collects every type outside that range. The date entries use categories 0..3, and 4 counts
     * everything. Any exception leaves the labels as they were.
     */
    private void updateNavTitles() {
        try {
            setNavTitle(R.id.nav_all, getString(R.string.everything), downloadInfoMap.values().size());
            setNavTitle(R.id.nav_compressed, getString(R.string.compressed), countByType(downloadInfoMap.values(), 1));
            setNavTitle(R.id.nav_document, getString(R.string.documents), countByType(downloadInfoMap.values(), 2));
            setNavTitle(R.id.nav_music, getString(R.string.music), countByType(downloadInfoMap.values(), 3));
            setNavTitle(R.id.nav_video, getString(R.string.videos), countByType(downloadInfoMap.values(), 4));
            setNavTitle(R.id.nav_photo, getString(R.string.photos), countByType(downloadInfoMap.values(), 5));
            setNavTitle(R.id.nav_program, getString(R.string.programs), countByType(downloadInfoMap.values(), 6));
            setNavTitle(R.id.nav_other, getString(R.string.others), countByType(downloadInfoMap.values(), -1));

            setNavTitle(R.id.nav_today, getString(R.string.today), countByCategory(downloadInfoMap.values(), 0));
            setNavTitle(R.id.nav_week, getString(R.string.this_week), countByCategory(downloadInfoMap.values(), 1));
            setNavTitle(R.id.nav_month, getString(R.string.this_month), countByCategory(downloadInfoMap.values(), 2));
            setNavTitle(R.id.nav_year, getString(R.string.this_year), countByCategory(downloadInfoMap.values(), 3));
            setNavTitle(R.id.nav_all_time, getString(R.string.all_time), countByCategory(downloadInfoMap.values(), 4));
        } catch (Exception e) {
        }
    }

    // category: 0 today, 1 this week, 2 this month, 3 this year, anything else counts all
    private int countByCategory(final Collection<DownloadInfo> list, final int category) {
        int result = 0;
        try {
            if (list != null && list.size() != 0) {
                if (category >= 0 && category <= 3) {
                    for (DownloadInfo info : list) {
                        if (category == 0) {
                            if (AppUtils.isToday(info.getAddedOn())) {
                                result++;
                            }
                        } else if (category == 1) {
                            if (AppUtils.isThisWeek(info.getAddedOn())) {
                                result++;
                            }
                        } else if (category == 2) {
                            if (AppUtils.isThisMonth(info.getAddedOn())) {
                                result++;
                            }
                        } else if (category == 3) {
                            if (AppUtils.isThisYear(info.getAddedOn())) {
                                result++;
                            }
                        }
                    }
                } else {
                    // Any category outside 0..3 counts every download, without looking at dates.
                    result = list.size();
                }
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    // type -1 counts every download whose type is outside the known range 1..6
    private int countByType(final Collection<DownloadInfo> list, int type) {
        int result = 0;
        try {
            if (list != null && list.size() != 0) {
                for (DownloadInfo info : list) {
                    if (type == -1) {
                        if (info.getType() < 1 || info.getType() > 6) {
                            result++;
                        }
                    } else if (type == info.getType()) {
                        result++;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during iteration resets the count to 0 instead of returning the
            // partial total.
            result = 0;
        }
        return result;
    }

    /**
     * A count of 0 or less shows the bare title. For example, count 3 shows "Music   (3)". Ids
     * missing from the top navigation menu are ignored.
     */
    private void setNavTitle(final int id, final String basetitle, final int count) {
        try {
            MenuItem menu = navigationView.getMenu().findItem(id);
            if (menu != null) {
                if (count > 0) {
                    menu.setTitle(basetitle + "   (" + count + ")");
                } else {
                    menu.setTitle(basetitle);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null item is ignored, and failures from setVisible are swallowed.
     */
    private void setMenuItemVisible(final MenuItem menu, boolean visible) {
        if (menu != null) {
            try {
                menu.setVisible(visible);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Checks run in priority order, so each Back press undoes one layer: open drawer first,
        // then the floating menu, then the detail view, and only then leave through
        // exitApp(false).
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fabMenu.isExpanded()) {
            fabMenu.collapse();
        } else if (!drawerToggle.isDrawerIndicatorEnabled()) {
            showMainList();
        } else {
            exitApp(false);
        }
    }
    
    /**
     * The main-list and detail item sets are exact complements, so exactly one set is visible. If
     * one call throws, the items after it keep their previous state.
     */
    private void setMenuItemVisibility(boolean main) {
        try {
            Menu menu = toolbar.getMenu();
            setMenuItemVisible(menu.findItem(R.id.action_sort), main);
            setMenuItemVisible(menu.findItem(R.id.action_open_browser), main);
            setMenuItemVisible(menu.findItem(R.id.action_search), main);
            setMenuItemVisible(menu.findItem(R.id.action_start_all), main);
            setMenuItemVisible(menu.findItem(R.id.action_pause_all), main);
            setMenuItemVisible(menu.findItem(R.id.action_remove_all), main);
            setMenuItemVisible(menu.findItem(R.id.action_remove_all_finished), main);
            setMenuItemVisible(menu.findItem(R.id.action_export_links), main);
            setMenuItemVisible(menu.findItem(R.id.action_change_download_location), main);
            setMenuItemVisible(menu.findItem(R.id.action_clear_notification), main);
            setMenuItemVisible(menu.findItem(R.id.action_view_saved_passwords), main);
            setMenuItemVisible(menu.findItem(R.id.action_tutorial), main);
            setMenuItemVisible(menu.findItem(R.id.action_faq), main);
            setMenuItemVisible(menu.findItem(R.id.action_about), main);
            setMenuItemVisible(menu.findItem(R.id.action_up), !main);
            setMenuItemVisible(menu.findItem(R.id.action_down), !main);
            setMenuItemVisible(menu.findItem(R.id.action_resume), !main);
            setMenuItemVisible(menu.findItem(R.id.action_refresh), !main);
            setMenuItemVisible(menu.findItem(R.id.action_refresh_browser), !main);
            setMenuItemVisible(menu.findItem(R.id.action_change_settings), !main);
            setMenuItemVisible(menu.findItem(R.id.action_redownload), !main);
            setMenuItemVisible(menu.findItem(R.id.action_redownload_additional), !main);
            setMenuItemVisible(menu.findItem(R.id.action_remove), !main);
            setMenuItemVisible(menu.findItem(R.id.action_copy_url), !main);
            setMenuItemVisible(menu.findItem(R.id.action_properties), !main);
        } catch (Exception e) {
        }
    }

	 /**
	  * With delayed the change is posted 50 ms later on the toolbar's queue; main is final
	  * because the Runnable captures it.
	  */
	 private void applyMenuVisibility(final boolean main, boolean delayed) {
        if (delayed) {
            toolbar.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setMenuItemVisibility(main);
                    }

                }, 50);
        } else {
            setMenuItemVisibility(main);
        }
    }
	
    private void showMainList() {
        try {
            drawerToggle.setDrawerIndicatorEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(false);
            updateTitle();
            applyMenuVisibility(true, false);
            pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, true);
            // The floating menu stays hidden while the pager is on page 4.
            if (pagerAdapter.currentPosition != 4) {
                fabMenu.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        try {
            if (orderChanged) {
                orderChanged = false;
                // orderChanged is cleared before the task is queued, so one change causes exactly one
                // background save.
                executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AdManager.saveSortOrder(getApplicationContext(), sortId);
                                List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
                                // Values are copied under the lock so the database write iterates
                                // a snapshot and does not hold the lock.
                                synchronized (downloadInfoMap) {
                                    downloadInfos.addAll(downloadInfoMap.values());
                                }
                                DownloadManager.getInstance().getDatabase().saveAll(downloadInfos);
                                downloadInfos.clear();
                            } catch (Exception e) {
                            }
                        }
                    });
            }
        } catch (Exception e) {
        }
    }
    
    private void setSortOrder(int sort) {
        try {
            // sortId changes even when no menu item has that id.
            sortId = sort;
            MenuItem item = toolbar.getMenu().findItem(sortId);
            if (item != null) {
                item.setChecked(true);
            }
        } catch (Exception e) {
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps a repeated call from inflating the menu items twice.
        if (menu != null) {
            menu.clear();
        }
        getMenuInflater().inflate(R.menu.main_menu_idm, menu);
        MenuItem sort = menu.findItem(sortId);
        if (sort != null) {
            sort.setChecked(true);
        }
        
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint(getString(R.string.search_file_names));
        EditText txtSearch = ((EditText) searchView.findViewById(com.privito.sdk.R.id.search_src_text));
        if (txtSearch != null) {
            txtSearch.setTextColor(getResources().getColor(R.color.white));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String s) {
					// Null or empty text becomes ""; other text is lower-cased before filtering.
					// Typing refilters only the current page.
					searchText = AppUtils.isEmpty(s) ? "" : s.toLowerCase();
					pagerAdapter.filterCurrentPage(selectedPosition, currentSection, sortId, searchText, true);
					return false;
				}

				@Override
				public boolean onQueryTextChange(String s) {
					searchText = AppUtils.isEmpty(s) ? "" : s.toLowerCase();
					pagerAdapter.filterCurrentPage(selectedPosition, currentSection, sortId, searchText, true);
					return false;
				}
			});
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// Opening or closing search resets the text and refilters all pages, and hides
					// or shows browser and sort while the search field is open.
					searchText = "";
					toolbar.getMenu().findItem(R.id.action_open_browser).setVisible(false);
					toolbar.getMenu().findItem(R.id.action_sort).setVisible(false);
					pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, true);
					// Returning true lets the expand or collapse go ahead.
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					searchText = "";
					toolbar.getMenu().findItem(R.id.action_open_browser).setVisible(true);
					toolbar.getMenu().findItem(R.id.action_sort).setVisible(true);
					pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, true);
					return true;
				}
			});
        // The menu always starts in the main-list state.
        applyMenuVisibility(true, false);
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        fabMenu.collapseImmediately();
        int id = item.getItemId();
        // Detail-view actions go to the pager adapter; this list must match the detail set in
        // setMenuItemVisibility.
        if (id == R.id.action_up || id == R.id.action_down || id == R.id.action_resume ||
            id == R.id.action_refresh || id == R.id.action_refresh_browser ||
            id == R.id.action_change_settings || id == R.id.action_redownload ||
            id == R.id.action_redownload_additional || id == R.id.action_remove ||
            id == R.id.action_copy_url || id == R.id.action_properties) {
            pagerAdapter.handleMenuItem(item);
        } else if (id == R.id.action_open_browser) {
            // Request code 102 is shared with the drawer's browser entry, so one result path
            // serves both.
            startActivityForResult(new Intent(getApplicationContext(), acr.browser.lightning.activity.MainActivity.class), REQUEST_CODE_BROWSER);
        } else if (item.getGroupId() == R.id.action_sort_group) {
            // The new sort order is saved so it is kept for later sessions.
            item.setChecked(true);
            sortId = id;
            AdManager.saveSortOrder(getApplicationContext(), sortId);
            pagerAdapter.filterAllPages(selectedPosition, currentSection, id, searchText, false);
        } else if (id == R.id.action_change_download_location) {
			showDownloadLocationDialog(true);
		} 
		else if (id == R.id.action_start_all) {
            DownloadService.startAll(getApplicationContext(), sortId);
        } else if (id == R.id.action_pause_all) {
            DownloadService.pauseAll(getApplicationContext());
        }else if (id == R.id.action_faq) {
            AppUtils.openUrl(getApplicationContext(), "https://videos.example/tutorial");
        } else if (id == R.id.action_tutorial) {
            
				AppUtils.openUrl(getApplicationContext(), "https://videos.example/tutorial");
				
		} else if (id == R.id.action_export_links) {
            synchronized (downloadInfoMap) {
                // Checked under the map lock so the early return matches the map the dialog later
                // reads; an empty map never opens the dialog.
                if (downloadInfoMap.size() == 0) {
                    AppUtils.showErrorToast(getApplicationContext(), getString(R.string.no_download_link_export));
                    return true;
                }
            }
            new MaterialDialog.Builder(this).title(getString(R.string.export_links))
                .items(new String[]{getString(R.string.downloading), getString(R.string.errored), getString(R.string.finished) })
                .itemsCallbackMultiChoice(new Integer[]{0}, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] selectedIndices, CharSequence[] texts) {
                        return false;
                    }
                })
                .content(getString(R.string.export_download_links_txt_file))
                .positiveText(getString(R.string.export)).negativeText(getString(R.string.action_cancel)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            Integer[] selected = dialog.getSelectedIndices();
                            // An empty selection does nothing, with no toast.
                            if (selected != null && selected.length > 0) {
                                // Selection indices: 0 = downloading, 1 = errored, 2 = finished
                                List<Integer> selectionTypes = Arrays.asList(selected);
                                StringBuilder builder = new StringBuilder();
                                int counter = 0;
                                synchronized (downloadInfoMap) {
                                    // With all three boxes ticked, every entry is exported and no
                                    // status is tested.
                                    if (selectionTypes.size() == 3) {
                                        for (DownloadInfo dInfo : downloadInfoMap.values()) {
                                            builder.append(dInfo.getUri()).append("\n");
                                            counter += 1;
                                        }
                                    } else {
                                        for (DownloadInfo dInfo : downloadInfoMap.values()) {
                                            // The else-if chain writes each entry at most once,
                                            // testing errored before finished; "downloading" means
                                            // neither. Example: ticking 0 and 2 over two finished,
                                            // one errored and two other entries writes 4 lines, so
                                            // counter ends at 4.
                                            if (selectionTypes.contains(1) && dInfo.isErrorOrAuthFailed()) {
                                                builder.append(dInfo.getUri()).append("\n");
                                                counter += 1;
                                            } else if (selectionTypes.contains(2) && dInfo.isCompleted()) {
                                                builder.append(dInfo.getUri()).append("\n");
                                                counter += 1;
                                            } else if (selectionTypes.contains(0) && !dInfo.isErrorOrAuthFailed() && !dInfo.isCompleted()) {
                                                builder.append(dInfo.getUri()).append("\n");
                                                counter += 1;
                                            }
                                        }
                                    }
                                }
                                if (builder.length() > 0) {
                                    String directory = AppUtils.getInternalStoragePath();
                                    // The millisecond timestamp keeps repeated exports from
                                    // overwriting one another.
                                    String filename = directory + "/idm_export-" + System.currentTimeMillis() + ".txt";
                                    FileOutputStream fos = new FileOutputStream(filename);
                                    try {
                                        // getBytes() uses the platform default charset.
                                        fos.write(builder.toString().getBytes());
                                        fos.flush();
                                    } finally {
                                        fos.close();
                                    }
                                    AppUtils.showToast(getApplicationContext(), getString(R.string.download_exported, counter + "", "\"" + filename + "\""));
                                } else {
                                    AppUtils.showErrorToast(getApplicationContext(), getString(R.string.no_download_link_export));
                                }
                            }
                        } catch (Exception e) {
                            // Any failure, including an unwritable path, is shown only as a toast
                            // of the exception message.
                            AppUtils.showErrorToast(getApplicationContext(), e.getMessage());
                        }
                    }
                }).show();
        } else if (id == R.id.action_remove_all) {
            new MaterialDialog.Builder(this).title(getString(R.string.confirm))
                .items(new String[]{getString(R.string.delete_files_from_storage)})
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
						return false;
					}

				}).content(getString(R.string.delete_all_download, getString(R.string.my_app_name)))
                .positiveText(getString(R.string.action_delete)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Files are deleted from storage only if the single checkbox was ticked;
						// the in-memory list is cleared either way.
						DownloadService.deleteAll(getApplicationContext(), dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);
						clearAllDownloads();
					}
				}).show();
        } else if (id == R.id.action_remove_all_finished) {
            new MaterialDialog.Builder(this).title(getString(R.string.confirm))
                .items(new String[]{getString(R.string.delete_files_from_storage)})
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
    					@Override
    					public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
    						return false;
    					}

    				}).content(getString(R.string.delete_finished_download, getString(R.string.my_app_name)))
                .positiveText(getString(R.string.action_delete)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.SingleButtonCallback() {
    					@Override
    					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
    						// Same checkbox rule as remove-all, applied to finished downloads
    						// only.
    						DownloadService.deleteFinished(getApplicationContext(), dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);
    						removeFinishedDownloads();
    					}
    				}).show();
        } else if (id == R.id.action_clear_notification) {
            AdManager.clearNotifications(getApplicationContext());
        } else if (id == R.id.action_view_saved_passwords) {
            startActivity(new Intent(getApplicationContext(), SavedPasswords.class));
        } else if (id == R.id.action_about) {
            new MaterialDialog.Builder(this)
                .title(getString(R.string.my_app_name)).content(Html.fromHtml(getString(R.string.version_name) + "<b>: 1.1.0</b><br />" +
                                                                    getString(R.string.version_code) + "<b>: 18</b><br />" +
                                                                    getString(R.string.db_version) + "<b>: 9" +
                                                                    "</b><br />" + getString(R.string.action_follow_me) +
                                                                    "<b>: <a href='support@devteam.example'>Acme Studio</a></b>"))
                .positiveText(getString(R.string.close))
                .show();
        }
        return true;
    }
    
    private void updateTitle() {
        // A title chosen from the drawer takes precedence over the built one.
        if (!AppUtils.isEmpty(screenTitle)) {
            toolbar.setTitle(screenTitle);
        } else {
            toolbar.setTitle(buildTitle());
        }
    }
    
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (item.getGroupId() == R.id.group_type) {
            // Choosing any other type unchecks the "all" entry by hand so two type entries never
            // appear checked.
            if (id != R.id.nav_all) {
                MenuItem all = navigationView.getMenu().findItem(R.id.nav_all);
                if (all != null) {
                    all.setChecked(false);
                }
            }
        }
        // Both filters are reset on every type or time selection, so type and time never combine: a
        // type passes -1 for time, and a time resets the type to 0. Other items keep the filter.
        if (item.getGroupId() == R.id.group_type || item.getGroupId() == R.id.group_time) {
            currentSection = 0;
            selectedPosition = -1;
        }
        if (item.getGroupId() == R.id.group_type) {
            if (id == R.id.nav_all) {
                currentSection = 0;
                toolbar.setTitle(buildTitle());
            } else if (id == R.id.nav_compressed) {
                currentSection = 1;
                toolbar.setTitle(getString(R.string.compressed));
            } else if (id == R.id.nav_document) {
                currentSection = 2;
                toolbar.setTitle(getString(R.string.documents));
            } else if (id == R.id.nav_music) {
                currentSection = 3;
                toolbar.setTitle(getString(R.string.music));
            } else if (id == R.id.nav_video) {
                currentSection = 4;
                toolbar.setTitle(getString(R.string.videos));
            } else if (id == R.id.nav_photo) {
                currentSection = 5;
                toolbar.setTitle(getString(R.string.photos));
            } else if (id == R.id.nav_program) {
                currentSection = 6;
                toolbar.setTitle(getString(R.string.programs));
            } else {
                currentSection = -1;
                toolbar.setTitle(getString(R.string.others));
            }
            // Stored so updateTitle restores this title instead of the built one after leaving the
            // detail view.
            screenTitle = toolbar.getTitle();
            pagerAdapter.filterAllPages(-1, currentSection, sortId, searchText, true);
        } else if (item.getGroupId() == R.id.group_time) {
            if (id == R.id.nav_today) {
                selectedPosition = 0;
                toolbar.setTitle(getString(R.string.today));
            } else if (id == R.id.nav_week) {
                selectedPosition = 1;
                toolbar.setTitle(getString(R.string.this_week));
            } else if (id == R.id.nav_month) {
                selectedPosition = 2;
                toolbar.setTitle(getString(R.string.this_month));
            } else if (id == R.id.nav_year) {
                selectedPosition = 3;
                toolbar.setTitle(getString(R.string.this_year));
            } else {
                selectedPosition = 4;
                toolbar.setTitle(buildTitle());
            }
            screenTitle = toolbar.getTitle();
            pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, true);
        } else if (id == R.id.nav_exit) {
            exitApp(false);
        } else if (id == R.id.nav_tutorials) {
            AppUtils.openUrl(getApplicationContext(), "https://videos.example/tutorial");
        } else if (id == R.id.nav_faq) {
            AppUtils.openUrl(getApplicationContext(), "https://videos.example/tutorial");
        } else if (id == R.id.nav_upgrade) {
            AppUtils.startPurchase(getApplicationContext());
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(getApplicationContext(), IDMSettingsActivity.class));
        } else if (id == R.id.nav_browser) {
            startActivityForResult(new Intent(getApplicationContext(), acr.browser.lightning.activity.MainActivity.class), REQUEST_CODE_BROWSER);
        }
        // The drawer closes for every item, including exit.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
    
    @Override
    public void onDestroy() {
        // Ad cleanup has its own try so a failure there cannot skip unregistering the receiver.
        try {
            if (interstitialAd != null) {
                interstitialAd.onActivityDestroyed();
            }
            if (AdManager.adView != null) {
                AdManager.adView.destroy();
            }
            if (bannerAd != null) {
                bannerAd.onActivityDestroyed();
            }
        } catch (Exception e) {
        }
        try {
            synchronized (downloadInfoMap) {
                downloadInfoMap.clear();
            }
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered; that is swallowed here.
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
        // Reached even when either block throws.
        super.onDestroy();
    }
    
    private void removeDownload(final DownloadInfo dInfo) {
        try {
            // Map errors are swallowed so the nav titles and pages still refresh.
            try {
                synchronized (downloadInfoMap) {
                    // Entries are keyed by DownloadInfo.getKey().
                    if (downloadInfoMap.containsKey(dInfo.getKey())) {
                        downloadInfoMap.remove(dInfo.getKey());
                    }
                }
            } catch (Throwable e) {
            }
            updateNavTitles();
            pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, false);
        } catch (Exception e) {
        }
    }
    
    private void removeFinishedDownloads() {
        try {
            final List<String> removeList = new ArrayList<String>();
            try {
                synchronized (downloadInfoMap) {
                    for (Map.Entry<String, DownloadInfo> entry : downloadInfoMap.entrySet()) {
                        if (entry.getValue().isCompleted()) {
                            removeList.add(entry.getKey());
                        }
                    }
                    for (String key : removeList) {
                        // Keys are collected first and removed in a second loop because removing
                        // from a HashMap while iterating its entrySet throws
                        // ConcurrentModificationException.
                        downloadInfoMap.remove(key);
                    }
                }
            } catch (Throwable e) {
            }
            updateNavTitles();
            pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, false);
        } catch (Exception e) {
        }
    }
    
    private void clearAllDownloads() {
        try {
            try {
                synchronized (downloadInfoMap) {
                    downloadInfoMap.clear();
                }
            } catch (Throwable e) {
            }
            updateNavTitles();
            // Unlike the other removal paths, this refresh passes true.
            pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, true);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the new-download dialog for downloadInfo and writes the user's choices back into that
     * same object. The dialog has two phases. While downloadInfo is not connected, the
     * connect/start listener only sends a header request. Once headers arrive, the same listener
     * saves the download and starts it. When autoConnect is true the header request starts at
     * once. When existing is true the duplicate-URL check is skipped. A non-blank error is shown
     * from the start, and title is passed through to each HttpDownloadTask.
     */
    public void showDownloadDialog(final DownloadInfo downloadInfo, final boolean autoConnect, final boolean existing, String
            error, final String title) {
        // downloadLocation is the root that the category subfolder is appended to. baseLocation is
        // the root the current location was built from. The category and filename listeners
        // rewrite the directory only while both hold the same text. They start from different
        // sources, downloadFolder and the normalized dir, so automatic rewriting is on from the
        // start only when those match. The hidden and SD card handlers copy one into the other to
        // turn it on.
        final StringBuilder downloadLocation = new StringBuilder(this.downloadFolder);
        // Filled by onHeadersReceived and passed to every enqueue call. Cleared whenever the link
        // changes, so segments from an old URL are not queued with a new one.
        final List<ThreadInfo> threadInfoList = new ArrayList<>();
        final StringBuilder baseLocation = new StringBuilder(AppUtils.normalizePath(downloadInfo.getDir()));
        // Network callbacks arrive on executor threads and are posted through this handler back to
        // the calling thread. Looper.myLooper() is null on a thread without a looper, so this
        // method must run on a looper thread such as the main thread.
        final Handler mHandler = new Handler(Looper.myLooper());
        // Runs the header requests. onDismiss calls shutdownNow, which interrupts a request still
        // running when the dialog closes. Later callbacks from it are also ignored, because each
        // one checks mainDialog.isShowing().
        final ExecutorService mExecutorService = Executors.newFixedThreadPool(4);
        // Cleared so the first press of the connect/start listener always connects, even for an
        // object that was connected before.
        downloadInfo.setConnected(false);
        View customView = getLayoutInflater().inflate(R.layout.new_download, null, false);
        final MaterialEditText link = (MaterialEditText) customView.findViewById(R.id.link);
        final MaterialEditText save = (MaterialEditText) customView.findViewById(R.id.save);
        final MaterialEditText location = (MaterialEditText) customView.findViewById(R.id.location);
        final SeekBar threadNum = (SeekBar) customView.findViewById(R.id.sliderThreadNum);
        final TextView speedText = (TextView) customView.findViewById(R.id.speedText);
        final TextView linkText = (TextView) customView.findViewById(R.id.linkText);
        final ImageView browse = (ImageView) customView.findViewById(R.id.fmDestBrowse);
        // These fields hold views of this dialog only while it is open. onDismiss sets them back
        // to null, so the activity keeps no reference to a closed dialog's views.
        this.locationField = location;
        this.browseButton = browse;
        final MaterialBetterSpinner category = (MaterialBetterSpinner) customView.findViewById(R.id.category);
        final MaterialBetterSpinner userAgents = (MaterialBetterSpinner) customView.findViewById(R.id.userAgent);
        final TextView threadText = (TextView) customView.findViewById(R.id.threadText);
        final TextView size = (TextView) customView.findViewById(R.id.size);
        final TextView user = (TextView) customView.findViewById(R.id.user);
        final TextView pass = (TextView) customView.findViewById(R.id.pass);
        final CheckBox savePassword = (CheckBox) customView.findViewById(R.id.savepassword);
        final LinearLayout advanceLayout = (LinearLayout) customView.findViewById(R.id.advanceSection);
        final LinearLayout content = (LinearLayout) customView.findViewById(R.id.content);
        final TextView errorMessage = (TextView) customView.findViewById(R.id.errorMessage);
        // Underlined because a click on it opens either the browser or a dialog with the full
        // error text.
        errorMessage.setPaintFlags(errorMessage.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        final MaterialProgressBar progressWheel = (MaterialProgressBar) customView.findViewById(R.id.progressWheel);
        final CheckBox advance = (CheckBox) customView.findViewById(R.id.cbAdvanceOption);
        final CheckBox wifi = (CheckBox) customView.findViewById(R.id.cbWifi);
        final CheckBox retry = (CheckBox) customView.findViewById(R.id.cbRetry);
        final CheckBox proxy = (CheckBox) customView.findViewById(R.id.cbProxy);
        final CheckBox cbHidden = (CheckBox) customView.findViewById(R.id.cbHidden);
        final CheckBox saveSDcard = (CheckBox) customView.findViewById(R.id.cbSdcard);
        ((TextView) customView.findViewById(R.id.userAgentHead)).setText(getString(R.string.title_user_agent) + ":");
        // The click handler compares the tag with "1". So it starts as an empty string, and every
        // path that shows a new message also resets it.
        errorMessage.setTag("");
        if (!AppUtils.isBlank(error)) {
            errorMessage.setText(error);
            errorMessage.setVisibility(View.VISIBLE);
        }
        // The user-agent row and its listener appear only when downloadInfo has no user agent yet;
        // an agent already set is kept unchanged.
        if (AppUtils.isBlank(downloadInfo.getUserAgent())) {
            customView.findViewById(R.id.auth_body_user_agent).setVisibility(View.VISIBLE);
        } else {
            customView.findViewById(R.id.auth_body_user_agent).setVisibility(View.GONE);
        }
        // A document-file location is a tree URI rather than a typed path, so the field starts
        // read-only.
        if (downloadInfo.usesDocumentFile()) {
            location.setEnabled(false);
        }
        final FrameLayout nav_nf = (FrameLayout) customView.findViewById(R.id.native_ad_view);
        // Ad failures must not stop the dialog from opening, so any exception here is dropped.
        try {
            if (AdManager.nativeAd != null && AdManager.nativeAd.isReady()) {
                AdManager.nativeAd.onActivityResumed();
                View nativeView = AdManager.nativeAd.renderAdView();
                if (nativeView != null) {
                    nav_nf.removeAllViews();
                    nav_nf.addView(nativeView);
                    nav_nf.setVisibility(View.VISIBLE);
                } else {
                    nav_nf.setVisibility(View.GONE);
                }
            } else {
                nav_nf.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
        // An inactive speed limit is shown as the max label. Otherwise the limit from
        // getSpeedLimit is formatted with one decimal in KB per second.
        if (!downloadInfo.isSpeedLimitActive()) {
            speedText.setText(Html.fromHtml(getString(R.string.speed_limit, "<b>" + getString(R.string.max) + "</b>") +
                    ". <font color='#F46C36'>" + getString(R.string.speed_limit_desc) + "</font>"));
        } else {
            speedText.setText(Html.fromHtml(getString(R.string.speed_limit,
                    "<b>" + AppUtils.formatWithUnit(downloadInfo.getSpeedLimit(), 1, "KB") + "/s</b>") +
                    ". <font color='#F46C36'>" + getString(R.string.speed_limit_desc) + "</font>"));
        }
        // The text shows the display form of the directory, while the tag keeps the raw value from
        // getDir.
        location.setText(AppUtils.getDisplayPath(getApplicationContext(), downloadInfo.getDir()));
        location.setTag(downloadInfo.getDir());
        // Like locationField and browseButton, held only while the dialog is open.
        this.sdCardCheckBox = saveSDcard;
        cbHidden.setChecked(downloadInfo.isHidden());
        // Checked only for a document-file location outside the primary storage tree. A tree URI
        // under primary storage leaves the box unchecked.
        saveSDcard.setChecked(downloadInfo.usesDocumentFile() &&
                !downloadInfo.getDir().startsWith("content://com.android.externalstorage.documents/tree/primary"));
        // Toggling hidden rebuilds the location from downloadLocation plus the category path.
        // Copying downloadLocation into baseLocation and clearing locationPicked turns the automatic folder
        // rewrite in the category and filename listeners back on.
        cbHidden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                downloadInfo.setHidden(isChecked);
                locationPicked.set(false);
                baseLocation.setLength(0);
                baseLocation.append(downloadLocation);
                String text = downloadLocation + AppUtils.getCategoryFolder(getApplicationContext(), AppUtils.resolveCategory(category.getTag(), downloadInfo.getType()), downloadInfo.isHidden());
                // The location stays read-only while either hidden or SD card is checked. It is
                // editable only when both are off.
                if (isChecked || saveSDcard.isChecked()) {
                    location.setEnabled(false);
                    browse.setVisibility(8);
                } else {
                    location.setEnabled(true);
                    browse.setVisibility(View.VISIBLE);
                }
                // setText must come before setTag. While the field is enabled, the location
                // TextWatcher replaces the tag with the Editable; the setTag call that follows
                // puts the raw path back.
                location.setText(AppUtils.getDisplayPath(getApplicationContext(), text));
                location.setTag(text);
            }
        });
        // Document tree URIs need API 21. On older versions the SD card box gets no listener and
        // is not made visible here.
        if (Build.VERSION.SDK_INT >= 21) {
            final String saf = AppUtils.getSettings(getApplicationContext()).getDownloadFolderSaf();
            // Only a stored tree URI outside primary storage qualifies. A blank one, or one under
            // the primary tree, leaves the SD card box untouched.
            if (!AppUtils.isBlank(saf)
                    && !saf.startsWith("content://com.android.externalstorage.documents/tree/primary")) {
                String sdcard = AppUtils.getStoragePath(getApplicationContext(), false);
                final String storage = AppUtils.getSettings(getApplicationContext()).getDownloadFolder();
                // Shown only when a storage path is set and it does not lie on the SD card. Take
                // an SD card path of /storage/sd: a storage path of /storage/sd or
                // /storage/sd/Download hides the option. /storage/sd2 shows it, because the prefix
                // test adds the slash.
                if (!AppUtils.isBlank(storage)
                        && (AppUtils.isBlank(sdcard) || (AppUtils.isBlank(storage) || !(storage.equals(sdcard) || storage.startsWith(sdcard + "/"))))) {
                    saveSDcard.setVisibility(View.VISIBLE);
                    saveSDcard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            String text;
                            // Checking switches both roots to the stored tree URI, locks the field
                            // and hides browse.
                            if (isChecked) {
                                locationPicked.set(false);
                                text = saf + AppUtils.getCategoryFolder(getApplicationContext(), AppUtils.resolveCategory(category.getTag(), downloadInfo.getType()), downloadInfo.isHidden());
                                downloadLocation.setLength(0);
                                downloadLocation.append(saf);
                                baseLocation.setLength(0);
                                baseLocation.append(saf);
                                location.setEnabled(false);
                                location.setText(AppUtils.getDisplayPath(getApplicationContext(), text));
                                location.setTag(text);
                                browse.setVisibility(8);
                            } else if (AppUtils.isWritable(storage)) {
                                locationPicked.set(false);
                                text = storage + AppUtils.getCategoryFolder(getApplicationContext(), AppUtils.resolveCategory(category.getTag(), downloadInfo.getType()), downloadInfo.isHidden());
                                downloadLocation.setLength(0);
                                downloadLocation.append(storage);
                                baseLocation.setLength(0);
                                baseLocation.append(storage);
                                // Going back to a plain path re-enables editing, unless hidden is
                                // still checked, which keeps the field locked.
                                if (cbHidden.isChecked()) {
                                    location.setEnabled(false);
                                    browse.setVisibility(8);
                                } else {
                                    location.setEnabled(true);
                                    browse.setVisibility(View.VISIBLE);
                                }
                                // Same order as in the hidden handler: the text first, then the
                                // raw path in the tag.
                                location.setText(AppUtils.getDisplayPath(getApplicationContext(), text));
                                location.setTag(text);
                            }
                        }
                    });
                }
            }
        }
        link.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        link.setSingleLine(true);
        save.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        save.setSingleLine(true);
        location.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Long paths wrap to at most three lines instead of scrolling sideways on one.
        location.setSingleLine(false);
        location.setMaxLines(3);
        // Set before the filename TextWatcher is attached, so the initial name does not trigger
        // file-type detection or rewrite the directory.
        save.setText(downloadInfo.getName());
        browse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the folder picker at the current directory, under request code 101.
                startActivityForResult(new Intent(MainActivity.this, FolderPicker.class).putExtra("path", downloadInfo.getDir()), REQUEST_CODE_PICK_FOLDER);
            }
        });
        // Entry order must match the indexes getUserAgentByIndex takes: default, desktop, mobile, then
        // custom only when a custom agent is saved.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter(this, 17367049, new ArrayList());
        arrayAdapter.add(getString(R.string.agent_default));
        arrayAdapter.add(getString(R.string.agent_desktop));
        arrayAdapter.add(getString(R.string.agent_mobile));
        if (!AppUtils.isBlank(AppUtils.getSettings(getApplicationContext()).getUserAgent())) {
            arrayAdapter.add(getString(R.string.agent_custom));
        }
        userAgents.setAdapter(arrayAdapter);
        if (AppUtils.isBlank(downloadInfo.getUserAgent())) {
            userAgents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position goes straight to getUserAgentByIndex, which depends on the
                    // adapter order above.
                    downloadInfo.setUserAgent(AppUtils.getSettings(getApplicationContext()).getUserAgentByIndex(position));
                }
            });
            int selectedUserAgent = AppUtils.getSettings(getApplicationContext()).getUserAgentIndex();
            // A stored index can point past the list. For example, index 3 leaves only three
            // entries once the custom agent is blank. Such a value falls back to the first entry
            // with an empty user agent.
            if (selectedUserAgent < arrayAdapter.getCount()) {
                userAgents.setText(arrayAdapter.getItem(selectedUserAgent));
                downloadInfo.setUserAgent(AppUtils.getSettings(getApplicationContext()).getUserAgentByIndex(selectedUserAgent));
            } else {
                userAgents.setText(arrayAdapter.getItem(0));
                downloadInfo.setUserAgent("");
            }
        }
        // Position p in this list is category type p + 1, so compressed is 1 and other is 7. The
        // switches below and the 7 passed to resolveCategory use the same numbering.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{getString(R.string.compressed), getString(R.string.document), getString(R.string.music), getString(R.string.video), getString(R.string.photo), getString(R.string.program), getString(R.string.other)});
        category.setAdapter(dataAdapter);
        category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag stores the type, not the position, so it matches downloadInfo.getType().
                category.setTag(Integer.valueOf(position + 1));
                // Rewrites the directory only while the location still sits on the automatic root.
                // Once locationPicked is set or the roots differ, a category change leaves the chosen folder
                // alone.
                if (!locationPicked.get() && baseLocation.toString().equals(downloadLocation.toString())) {
                    downloadInfo.setDir(downloadLocation.toString() + AppUtils.getCategoryFolder(getApplicationContext(), position + 1, downloadInfo.isHidden()));
                    // Text first, then tag, so the watcher's Editable does not stay in the tag.
                    location.setText(AppUtils.getDisplayPath(getApplicationContext(), downloadInfo.getDir()));
                    location.setTag(downloadInfo.getDir());
                }
            }
        });
        // The initial tag and text come from the stored type; any value outside 1 to 6 is shown as
        // other.
        category.setTag(Integer.valueOf(downloadInfo.getType()));
        switch (downloadInfo.getType()) {
            case 1:
                category.setText(getString(R.string.compressed));
                break;
            case 2:
                category.setText(getString(R.string.document));
                break;
            case 3:
                category.setText(getString(R.string.music));
                break;
            case 4:
                category.setText(getString(R.string.video));
                break;
            case 5:
                category.setText(getString(R.string.photo));
                break;
            case 6:
                category.setText(getString(R.string.program));
                break;
            default:
                category.setText(getString(R.string.other));
                break;
        }
        save.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Each filename change re-detects the type from the name and the content type.
                    // It may move the location into that type's folder, under the same conditions
                    // as a manual category choice.
                    int detectFileType = AppUtils.getFileType(editable.toString(), downloadInfo.getContentType());
                    category.setTag(Integer.valueOf(detectFileType));
                    if (!locationPicked.get() && baseLocation.toString().equals(downloadLocation.toString())) {
                        downloadInfo.setDir(downloadLocation.toString() + AppUtils.getCategoryFolder(getApplicationContext(), detectFileType, downloadInfo.isHidden()));
                        location.setText(AppUtils.getDisplayPath(getApplicationContext(), downloadInfo.getDir()));
                        location.setTag(downloadInfo.getDir());
                    }
                    switch (detectFileType) {
                        case 1:
                            category.setText(getString(R.string.compressed));
                            return;
                        case 2:
                            category.setText(getString(R.string.document));
                            return;
                        case 3:
                            category.setText(getString(R.string.music));
                            return;
                        case 4:
                            category.setText(getString(R.string.video));
                            return;
                        case 5:
                            category.setText(getString(R.string.photo));
                            return;
                        case 6:
                            category.setText(getString(R.string.program));
                            return;
                        default:
                            category.setText(getString(R.string.other));
                            return;
                    }
                } catch (Exception ignored) {
                }
            }
        });
        location.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // While the field is editable, its tag follows the typed text. While locked, the
                // tag keeps the raw path set in code, which can differ from the displayed text.
                if (location.isEnabled()) {
                    location.setTag(editable);
                }
            }
        });
        advance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    advanceLayout.setVisibility(0);
                } else {
                    advanceLayout.setVisibility(8);
                }
            }
        });
        // The seek bar is zero-based: progress 0 means one part, so the label adds one.
        threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + downloadInfo.getThreadCount() + "</b>")));
        try {
            threadNum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + (progress + 1) + "</b>")));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } catch (Throwable ignored) {
        }
        // Wi-Fi only and retry start from the stored values; proxy always starts unchecked.
        wifi.setChecked(downloadInfo.isWifiOnly());
        retry.setChecked(downloadInfo.isRetry());
        proxy.setChecked(false);
        // The proxy box is reset to unchecked on every click, and the upgrade prompt is shown
        // instead. Its listener opens the purchase screen.
        proxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proxy.setChecked(false);
                new MaterialDialog.Builder(MainActivity.this).cancelable(false).
                        title(MainActivity.this.getString(R.string.upgrade_required)).
                        content(MainActivity.this.getString(R.string.upgrade_required_proxy)).
                        positiveText(MainActivity.this.getString(R.string.buy_now)).
                        negativeText(MainActivity.this.getString(R.string.close)).
                        onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                AppUtils.startPurchase(MainActivity.this.getApplicationContext());
                            }
                        }).
                        show();
            }
        });
        user.setText(downloadInfo.getUsername());
        pass.setText(downloadInfo.getPassword());
        // The advanced section opens by itself when credentials or a speed limit are already set,
        // so those values stay visible.
        if (!AppUtils.isBlank(downloadInfo.getUsername()) || !AppUtils.isBlank(downloadInfo.getPassword()) || downloadInfo.isSpeedLimitActive()) {
            advance.setChecked(true);
        }
        // Document-file locations hide browse and skip the range check below. For other locations,
        // a thread count outside 1 to max + 1 is replaced by the slider's current progress plus
        // one. With a max of 7, a stored count of 0 or 9 is replaced.
        if (downloadInfo.usesDocumentFile()) {
            browse.setVisibility(8);
        } else if (downloadInfo.getThreadCount() > threadNum.getMax() + 1 || downloadInfo.getThreadCount() < 1) {
            downloadInfo.setThreadCount(threadNum.getProgress() + 1, true);
        }
        // Progress is count minus one, so a count of 4 sets progress 3.
        threadNum.setProgress(downloadInfo.getThreadCount() - 1);
        // Filled before the link TextWatcher is attached, because that watcher clears the filename
        // and connection state on every change.
        link.setText(downloadInfo.getUri());
        // Cancel only dismisses. Cleanup happens in the dismiss listener, which runs however the
        // dialog closes.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).cancelable(false).title(getString(R.string.download_file)).positiveText(getString(R.string.connect)).negativeText(getString(R.string.action_cancel)).autoDismiss(false).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                materialDialog.dismiss();
            }
        }).customView(customView, false).dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                try {
                    // Interrupts a header request still running. Errors from shutdown are ignored
                    // because the dialog is closing.
                    mExecutorService.shutdownNow();
                } catch (Throwable ignored) {
                }
                locationField = null;
                browseButton = null;
                sdCardCheckBox = null;
                try {
                    nav_nf.removeAllViews();
                } catch (Exception ignored) {
                }
                // Reloads the download list on every close, whether or not anything was queued.
                new LoadDownloadsTask(false).start();
                AdManager.loadInterstitial(MainActivity.this, interstitialAd, false, true);
            }
        });
        // Later listeners capture mainDialog to dismiss it and to change its labels.
        final MaterialDialog mainDialog = builder.show();
        errorMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // tag "1" marks an error that can be resolved in the built-in browser
                    if ((errorMessage.getTag() != null ? String.valueOf(errorMessage.getTag()) : "").equals("1")) {
                        // Copies every field into downloadInfo before opening the browser, so
                        // extra_download_info carries the user's current choices.
                        downloadInfo.setDir(AppUtils.getTaggedPath(location));
                        // With locationPicked set, a document-file location is saved as a plain path.
                        if (downloadInfo.usesDocumentFile() && locationPicked.get()) {
                            downloadInfo.setUseDocumentFile(false);
                        }
                        downloadInfo.setType(AppUtils.resolveCategory(category.getTag(), 7));
                        downloadInfo.setUri(link.getText().toString());
                        downloadInfo.setName(save.getText().toString().trim());
                        downloadInfo.setWifiOnly(wifi.isChecked());
                        downloadInfo.setRetry(retry.isChecked());
                        downloadInfo.setProxy(proxy.isChecked());
                        downloadInfo.setThreadCount(threadNum.getProgress() + 1, true);
                        downloadInfo.setCredentials(user.getText().toString(), pass.getText().toString());
                        // Opens with the referer from getReferer(true) under request code 102,
                        // then closes this dialog.
                        startActivityForResult(new Intent(getApplicationContext(), acr.browser.lightning.activity.MainActivity.class).putExtra("extra_download_info", downloadInfo).setData(Uri.parse(downloadInfo.getReferer(true))), REQUEST_CODE_BROWSER);
                        mainDialog.dismiss();
                        return;
                    }
                } catch (Exception ignored) {
                }
                // Any other message is shown in full in its own dialog, with the leading title
                // prefix and ": " removed. If title_error is "Error", then "Error: Timeout" is
                // shown as "Timeout" under the title "Error!".
                String text = errorMessage.getText() != null ? errorMessage.getText().toString() : null;
                if (!AppUtils.isBlank(text)) {
                    MaterialDialog.Builder errorDialog = new MaterialDialog.Builder(MainActivity.this).title(MainActivity.this.getString(R.string.title_error) + "!");
                    if (text.startsWith(MainActivity.this.getString(R.string.title_error) + ": ")) {
                        text = text.substring((MainActivity.this.getString(R.string.title_error) + ": ").length());
                    }
                    errorDialog.content(text).positiveText(MainActivity.this.getString(R.string.action_ok)).show();
                }
            }
        });
        // Receives header-request results off the UI thread. Each callback posts to mHandler and
        // acts only if mainDialog is still showing.
        final DownloadTask.TaskListener mOnConnectListener = new DownloadTask.TaskListener() {
            @Override
            public void onConnecting() {
            }

            @Override
            public void onProgress(long length, long created) {
            }

            @Override
            public void onHeadersReceived(final long time, final long length, final boolean isAcceptRanges, final String fileName, int type, final String contentType, final List<ThreadInfo> threadInfos) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mainDialog != null && mainDialog.isShowing()) {
                                link.setEnabled(true);
                                // Marks downloadInfo connected, so the next press of the
                                // connect/start listener saves and starts instead of connecting
                                // again.
                                downloadInfo.setConnected(true);
                                downloadInfo.setAcceptRanges(isAcceptRanges);
                                downloadInfo.setLength(length);
                                downloadInfo.setResumeFromBoolean(isAcceptRanges);
                                // The content type must be set before the filename is filled
                                // below, since the filename watcher reads getContentType to detect
                                // the category.
                                downloadInfo.setContentType(contentType);
                                downloadInfo.reset();
                                // Replaces segments from a previous connect; each one is tagged
                                // with this download's key before it is kept.
                                threadInfoList.clear();
                                if (threadInfos != null) {
                                    for (ThreadInfo threadInfo : threadInfos) {
                                        threadInfo.setKey(downloadInfo.getKey());
                                        threadInfoList.add(threadInfo);
                                    }
                                }
                                // A length of 0 or less means no size was given, so it is shown as
                                // unknown.
                                if (length > 0) {
                                    size.setText(getString(R.string.size_1) + ": " + AppUtils.formatSize(length) + " (" + getString(R.string.n_bytes, length + "") + ")");
                                } else {
                                    size.setText(getString(R.string.size_1) + ": " + getString(R.string.unknown));
                                }
                                if (isAcceptRanges) {
                                    linkText.setText(Html.fromHtml(getString(R.string.link_resume, "<font color='" + AppUtils.colorYes + "'>" + getString(R.string.action_yes) + "</font>")));
                                } else {
                                    linkText.setText(Html.fromHtml(getString(R.string.link_resume, "<font color='" + AppUtils.colorNo + "'>" + getString(R.string.action_no) + "</font>")));
                                }
                                progressWheel.setVisibility(8);
                                errorMessage.setText("");
                                errorMessage.setTag("");
                                errorMessage.setVisibility(8);
                                content.setVisibility(View.VISIBLE);
                                // The server name fills an empty filename, and a typed name
                                // without a dot gets the server name's extension. A typed "report"
                                // with a server name "file.pdf" gives "report.pdf"; "report.v2" is
                                // kept as it is.
                                final String existingFileName = save.getText().toString();
                                if (existingFileName.length() <= 0) {
                                    save.setText(fileName);
                                } else if (!existingFileName.contains(".") && fileName.contains(".")) {
                                    save.setText(existingFileName + fileName.substring(fileName.lastIndexOf(".")));
                                }
                                // After connecting, the labels change from connect to start, and
                                // the add label stays.
                                mainDialog.setActionButton(DialogAction.POSITIVE, getString(R.string.start));
                                mainDialog.setActionButton(DialogAction.NEGATIVE, getString(R.string.action_cancel));
                                mainDialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.add));
                            }
                        } catch (Throwable ignored) {
                        }

                        // Kept in its own try, so a failure in the UI update above does not skip
                        // the ad refresh.
                        try {
                            if (AdManager.nativeAd != null && AdManager.nativeAd.isReady()) {
                                AdManager.nativeAd.onActivityResumed();
                                View nativeView = AdManager.nativeAd.renderAdView();
                                if (nativeView != null) {
                                    nav_nf.removeAllViews();
                                    nav_nf.addView(nativeView);
                                    nav_nf.setVisibility(View.VISIBLE);
                                } else {
                                    nav_nf.setVisibility(View.GONE);
                                }
                            } else {
                                nav_nf.setVisibility(View.GONE);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mainDialog != null && mainDialog.isShowing()) {
                                link.setEnabled(true);
                                progressWheel.setVisibility(8);
                                content.setVisibility(View.VISIBLE);
                                errorMessage.setText("");
                                errorMessage.setTag("");
                                errorMessage.setVisibility(8);
                                mainDialog.setActionButton(DialogAction.POSITIVE, getString(R.string.connect));
                                mainDialog.setActionButton(DialogAction.NEGATIVE, getString(R.string.action_cancel));
                                mainDialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.add));
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            @Override
            public void onPause() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mainDialog != null && mainDialog.isShowing()) {
                                link.setEnabled(true);
                                progressWheel.setVisibility(8);
                                content.setVisibility(View.VISIBLE);
                                errorMessage.setText("");
                                errorMessage.setTag("");
                                errorMessage.setVisibility(8);
                                mainDialog.setActionButton(DialogAction.POSITIVE, getString(R.string.connect));
                                mainDialog.setActionButton(DialogAction.NEGATIVE, getString(R.string.action_cancel));
                                mainDialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.add));
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            @Override
            public void onError(final ErrorException errorException, final int state, final long length) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mainDialog != null && mainDialog.isShowing()) {
                                link.setEnabled(true);
                                progressWheel.setVisibility(8);
                                content.setVisibility(View.VISIBLE);
                                errorMessage.setText(getString(R.string.title_error) + ": " + errorException.getUserMessage(getApplicationContext(), true, length));
                                // Only error code 117 sets tag "1". For status codes 117 and 127
                                // the add label is passed as null; any other status restores it.
                                errorMessage.setTag(errorException.getErrorCode() == 117 ? "1" : "");
                                errorMessage.setVisibility(View.VISIBLE);
                                mainDialog.setActionButton(DialogAction.POSITIVE, getString(R.string.connect));
                                mainDialog.setActionButton(DialogAction.NEGATIVE, getString(R.string.action_cancel));
                                if (state == 117 || state == 127) {
                                    mainDialog.setActionButton(DialogAction.NEUTRAL, null);
                                } else {
                                    mainDialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.add));
                                }
                            }
                        } catch (Throwable ignored) {
                        }

                        try {
                            if (AdManager.nativeAd != null && AdManager.nativeAd.isReady()) {
                                AdManager.nativeAd.onActivityResumed();
                                View nativeView = AdManager.nativeAd.renderAdView();
                                if (nativeView != null) {
                                    nav_nf.removeAllViews();
                                    nav_nf.addView(nativeView);
                                    nav_nf.setVisibility(View.VISIBLE);
                                } else {
                                    nav_nf.setVisibility(View.GONE);
                                }
                            } else {
                                nav_nf.setVisibility(View.GONE);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }

            @Override
            public void onInfoReceived(int tabId, int state, String url, String fileName, String contentType, long length, boolean isAcceptRanges, String referer, List<DownloadSegmentInfo> segmentInfos) {
            }
        };
        link.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Any edit of the link invalidates the earlier connect. The object goes back
                    // to unconnected with zero length and the segments are dropped. The labels
                    // return to connect, and the filename is cleared so the next headers can fill
                    // it.
                    downloadInfo.setConnected(false);
                    downloadInfo.setLength(0).reset();
                    threadInfoList.clear();
                    linkText.setText(getString(R.string.link) + ":");
                    mainDialog.setActionButton(DialogAction.POSITIVE, getString(R.string.connect));
                    mainDialog.setActionButton(DialogAction.NEGATIVE, getString(R.string.action_cancel));
                    mainDialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.add));
                    size.setText(getString(R.string.size_1) + ":");
                    save.setText("");
                } catch (Exception ignored) {
                }
            }
        });
        // This listener only queues the download. Unlike the connect/start listener, it never
        // calls DownloadService.startDownload.
        builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                // Checks run in the order link, filename, location, and only the first failure is
                // shown. Nothing is saved until all pass.
                if (link.getText().length() == 0) {
                    errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_no_download_link));
                    errorMessage.setTag("");
                    errorMessage.setVisibility(View.VISIBLE);
                } else if (save.getText().length() == 0) {
                    errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_no_filename));
                    errorMessage.setTag("");
                    errorMessage.setVisibility(View.VISIBLE);
                } else if (AppUtils.isBlank(AppUtils.getTaggedPath(location))) {
                    errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_no_download_location));
                    errorMessage.setTag("");
                    errorMessage.setVisibility(View.VISIBLE);
                } else {
                    try {
                        // Errors from mkdirs are ignored; the write test below reports a folder
                        // that still cannot be used.
                        new File(AppUtils.getTaggedPath(location)).mkdirs();
                    } catch (Throwable ignored) {
                    }
                    File testFile = null;
                    Throwable th;
                    try {
                        downloadInfo.setDir(AppUtils.getTaggedPath(location));
                        // With locationPicked set, a document-file location is saved as a plain path, so the
                        // write test below applies to it.
                        if (downloadInfo.usesDocumentFile() && locationPicked.get()) {
                            downloadInfo.setUseDocumentFile(false);
                        }
                        // Creating and deleting .ctest proves the folder is writable before
                        // anything is queued. A failure jumps to the message handling below.
                        // Document-file locations skip the test.
                        if (!downloadInfo.usesDocumentFile()) {
                            testFile = new File(AppUtils.getTaggedPath(location), ".ctest");
                            FileOutputStream fileOutputStream = new FileOutputStream(testFile);
                            fileOutputStream.close();
                            try {
                                testFile.delete();
                            } catch (Exception ignored) {
                            }
                        }
                        downloadInfo.setType(AppUtils.resolveCategory(category.getTag(), 7));
                        downloadInfo.setUri(link.getText().toString());
                        // Trimmed so spaces typed around the name do not reach the saved filename.
                        downloadInfo.setName(save.getText().toString().trim());
                        downloadInfo.setWifiOnly(wifi.isChecked());
                        downloadInfo.setRetry(retry.isChecked());
                        downloadInfo.setProxy(proxy.isChecked());
                        // The part count is progress + 1, so it lies between 1 and max + 1.
                        downloadInfo.setThreadCount(threadNum.getProgress() + 1, true);
                        downloadInfo.setCredentials(user.getText().toString(), pass.getText().toString());
                        // An existing entry being edited skips this check. For a new entry whose
                        // URL is already known, only getSelectedIndex() returning 1 queues it, under a unique
                        // name. Any other value just closes both dialogs.
                        if (!existing && DownloadManager.getInstance().isDuplicate(downloadInfo.getUri())) {
                            new MaterialDialog.Builder(MainActivity.this).title(getString(R.string.download_exists)).
                                    items(new String[]{getString(R.string.do_nothing), getString(R.string.add_duplicate_file)}).
                                    itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                            return false;
                                        }
                                    }).
                                    positiveText(getString(R.string.action_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (dialog.getSelectedIndex() == 1) {
                                        downloadInfo.reset().setName(AppUtils.resolveFileName(getApplicationContext(), downloadInfo, false));
                                        try {
                                            // Removes any entry stored under this key before the
                                            // object is enqueued again.
                                            DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                        } catch (Throwable ignored) {
                                        }
                                        try {
                                            // Credentials are stored for the site only when save
                                            // password is checked and the advanced section is
                                            // open. A failure here does not stop enqueueing.
                                            if (savePassword.isChecked() && advance.isChecked()) {
                                                DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                    }
                                    dialog.dismiss();
                                    mainDialog.dismiss();
                                }
                            }).show();
                            return;
                        }
                        // When the target file already exists, getSelectedIndex() decides the outcome. A value of
                        // 0 queues under a numbered name, 1 deletes the old file and queues under
                        // the current name, and anything else only closes the dialogs. The
                        // listener that refocuses the filename closes just this prompt, leaving
                        // the main dialog open for a new name.
                        if (downloadInfo.exists(getApplicationContext())) {
                            new MaterialDialog.Builder(MainActivity.this).title(getString(R.string.file_exists)).
                                    items(new String[]{getString(R.string.add_numbered_file), getString(R.string.overwrite_file), getString(R.string.action_cancel)}).
                                    itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                            return false;
                                        }
                                    }).
                                    positiveText(getString(R.string.action_ok)).
                                    negativeText(getString(R.string.action_rename)).onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    save.requestFocus();
                                }
                            }).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (dialog.getSelectedIndex() == 0) {
                                        // true is passed only for the numbered-file choice; every
                                        // other path passes false.
                                        downloadInfo.reset().setName(AppUtils.resolveFileName(getApplicationContext(), downloadInfo, true));
                                        try {
                                            DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                        } catch (Throwable ignored) {
                                        }
                                        try {
                                            if (savePassword.isChecked() && advance.isChecked()) {
                                                DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                    } else if (dialog.getSelectedIndex() == 1) {
                                        downloadInfo.reset();
                                        try {
                                            AppUtils.deleteFile(getApplicationContext(), downloadInfo);
                                        } catch (Exception ignored) {
                                        }
                                        try {
                                            DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                        } catch (Throwable ignored) {
                                        }
                                        try {
                                            if (savePassword.isChecked() && advance.isChecked()) {
                                                DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                    }
                                    dialog.dismiss();
                                    mainDialog.dismiss();
                                }
                            }).show();
                            return;
                        }
                        // No duplicate and no existing file. The name still goes through
                        // resolveFileName with false before enqueueing.
                        try {
                            DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                        } catch (Throwable ignored) {
                        }
                        downloadInfo.reset().setName(AppUtils.resolveFileName(getApplicationContext(), downloadInfo, false));
                        try {
                            if (savePassword.isChecked() && advance.isChecked()) {
                                DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                            }
                        } catch (Exception ignored) {
                        }
                        DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                        materialDialog.dismiss();
                        return;
                    } catch (Throwable th2) {
                        th = th2;
                    }
                    // The test file may still exist if close failed after it was created, so it is
                    // deleted again here.
                    if (testFile != null) {
                        try {
                            testFile.delete();
                        } catch (Exception ignored) {
                        }
                    }
                    // Permission and read-only failures also arrive as FileNotFoundException. So
                    // the lowercased message is checked first, and only the remaining
                    // FileNotFoundException cases get the not-found text.
                    if (!AppUtils.isBlank(th.getMessage())) {
                        if (th.getMessage().toLowerCase().contains("permission denied")) {
                            errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_permission_denied));
                            errorMessage.setTag("");
                            errorMessage.setVisibility(View.VISIBLE);
                            return;
                        } else if (th.getMessage().toLowerCase().contains("read-only file system") ||
                                th.getMessage().toLowerCase().contains("read only file system") ||
                                th.getMessage().toLowerCase().contains("readonly file system")) {
                            errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_read_only));
                            errorMessage.setTag("");
                            errorMessage.setVisibility(View.VISIBLE);
                            return;
                        } else if (th instanceof FileNotFoundException) {
                            errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_location_not_found));
                            errorMessage.setTag("");
                            errorMessage.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            errorMessage.setText(getString(R.string.title_error) + ": " + th.getMessage());
                            errorMessage.setTag("");
                            errorMessage.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                    // A throwable with a blank message gets the generic text.
                    errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.some_error_occurred));
                    errorMessage.setTag("");
                    errorMessage.setVisibility(View.VISIBLE);
                }
            }
        });
        // The connect/start listener. While unconnected, it sends a header request without
        // checking the filename and location, which may still be empty. Once connected, it
        // validates, saves and also starts DownloadService.
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                if (link.getText().length() == 0) {
                    errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_no_download_link));
                    errorMessage.setTag("");
                    errorMessage.setVisibility(View.VISIBLE);
                } else if (!downloadInfo.isConnected()) {
                    // While connecting, the link is locked, the content is hidden behind the
                    // progress wheel, and all three labels are cleared. The connect callbacks
                    // restore them.
                    link.setEnabled(false);
                    content.setVisibility(8);
                    progressWheel.setVisibility(View.VISIBLE);
                    errorMessage.setText("");
                    errorMessage.setTag("");
                    errorMessage.setVisibility(8);
                    // Uri and credentials are copied first because the task is built from
                    // downloadInfo's getters. The proxy flag comes straight from the box.
                    downloadInfo.setUri(link.getText().toString());
                    downloadInfo.setCredentials(user.getText().toString(), pass.getText().toString());
                    materialDialog.setActionButton(DialogAction.POSITIVE, null);
                    materialDialog.setActionButton(DialogAction.NEGATIVE, null);
                    materialDialog.setActionButton(DialogAction.NEUTRAL, null);
                    mExecutorService.execute(new HttpDownloadTask(getApplicationContext(), null, downloadInfo.getUri(), downloadInfo.getDir(), downloadInfo.usesDocumentFile(), downloadInfo.getDownloaded(), downloadInfo.getUsername(), downloadInfo.getPassword(), mOnConnectListener, downloadInfo.getUserAgent(), ".ctest", true, proxy.isChecked(), downloadInfo.getReferer(false), downloadInfo.isWifiOnly(), title));
                } else if (save.getText().length() == 0) {
                    errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_no_filename));
                    errorMessage.setTag("");
                    errorMessage.setVisibility(View.VISIBLE);
                } else if (AppUtils.isBlank(AppUtils.getTaggedPath(location))) {
                    errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_no_download_location));
                    errorMessage.setTag("");
                    errorMessage.setVisibility(View.VISIBLE);
                } else {
                    try {
                        new File(AppUtils.getTaggedPath(location)).mkdirs();
                    } catch (Throwable ignored) {
                    }
                    // Wi-Fi only without a Wi-Fi connection asks first. Its listener unchecks
                    // wifi, and the dismiss listener then saves with whatever state wifi has. So
                    // both answers go on to save.
                    if (wifi.isChecked() && !AppUtils.isWifiConnected(getApplicationContext())) {
                        new MaterialDialog.Builder(MainActivity.this).
                                content(getString(R.string.war_wifi_only_but_not_connected)).
                                positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                wifi.setChecked(false);
                            }
                        }).dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Same save sequence as in the connected-Wi-Fi case, but nothing
                                // returns early. Each case ends in its own branch, and errors are
                                // shown in the catch.
                                File testFile = null;
                                try {
                                    downloadInfo.setDir(AppUtils.getTaggedPath(location));
                                    if (downloadInfo.usesDocumentFile() && locationPicked.get()) {
                                        downloadInfo.setUseDocumentFile(false);
                                    }
                                    if (!downloadInfo.usesDocumentFile()) {
                                        testFile = new File(AppUtils.getTaggedPath(location), ".ctest");
                                        FileOutputStream fileOutputStream = new FileOutputStream(testFile);
                                        fileOutputStream.close();
                                        try {
                                            testFile.delete();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    downloadInfo.setType(AppUtils.resolveCategory(category.getTag(), 7));
                                    downloadInfo.setUri(link.getText().toString());
                                    downloadInfo.setName(save.getText().toString().trim());
                                    downloadInfo.setWifiOnly(wifi.isChecked());
                                    downloadInfo.setRetry(retry.isChecked());
                                    downloadInfo.setProxy(proxy.isChecked());
                                    downloadInfo.setThreadCount(threadNum.getProgress() + 1, true);
                                    downloadInfo.setCredentials(user.getText().toString(), pass.getText().toString());
                                    if (!existing && DownloadManager.getInstance().isDuplicate(downloadInfo.getUri())) {
                                        new MaterialDialog.Builder(MainActivity.this).title(getString(R.string.download_exists)).
                                                items(new String[]{getString(R.string.do_nothing), getString(R.string.add_duplicate_file)}).
                                                itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                                    @Override
                                                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                        return false;
                                                    }
                                                }).
                                                positiveText(getString(R.string.action_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                if (dialog.getSelectedIndex() == 1) {
                                                    downloadInfo.setName(AppUtils.resolveFileName(getApplicationContext(), downloadInfo, false));
                                                    try {
                                                        DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                                    } catch (Throwable ignored) {
                                                    }
                                                    try {
                                                        if (savePassword.isChecked() && advance.isChecked()) {
                                                            DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                    DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                                    DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                                }
                                                dialog.dismiss();
                                                mainDialog.dismiss();
                                            }
                                        }).show();
                                    } else if (downloadInfo.exists(getApplicationContext())) {
                                        new MaterialDialog.Builder(MainActivity.this).title(getString(R.string.file_exists)).
                                                items(new String[]{getString(R.string.add_numbered_file), getString(R.string.overwrite_file), getString(R.string.action_cancel)}).
                                                itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                                    @Override
                                                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                        return false;
                                                    }
                                                }).
                                                positiveText(getString(R.string.action_ok)).
                                                negativeText(getString(R.string.action_rename)).onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                                save.requestFocus();
                                            }
                                        }).onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                if (dialog.getSelectedIndex() == 0) {
                                                    downloadInfo.setName(AppUtils.resolveFileName(getApplicationContext(), downloadInfo, true));
                                                    try {
                                                        DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                                    } catch (Throwable ignored) {
                                                    }
                                                    try {
                                                        if (savePassword.isChecked() && advance.isChecked()) {
                                                            DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                    DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                                    DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                                } else if (dialog.getSelectedIndex() == 1) {
                                                    try {
                                                        AppUtils.deleteFile(getApplicationContext(), downloadInfo);
                                                    } catch (Exception ignored) {
                                                    }
                                                    try {
                                                        DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                                    } catch (Throwable ignored) {
                                                    }
                                                    try {
                                                        if (savePassword.isChecked() && advance.isChecked()) {
                                                            DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                    DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                                    DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                                }
                                                dialog.dismiss();
                                                mainDialog.dismiss();
                                            }
                                        }).show();
                                    } else {
                                        try {
                                            DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                        } catch (Throwable ignored) {
                                        }
                                        downloadInfo.setName(AppUtils.resolveFileName(getApplicationContext(), downloadInfo, false));
                                        try {
                                            if (savePassword.isChecked() && advance.isChecked()) {
                                                DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                        DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                        mainDialog.dismiss();
                                    }
                                } catch (Throwable th) {
                                    if (testFile != null) {
                                        try {
                                            testFile.delete();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    if (!AppUtils.isBlank(th.getMessage())) {
                                        if (th.getMessage().toLowerCase().contains("permission denied")) {
                                            errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_permission_denied));
                                            errorMessage.setTag("");
                                            errorMessage.setVisibility(View.VISIBLE);
                                        } else if (th.getMessage().toLowerCase().contains("read-only file system") ||
                                                th.getMessage().toLowerCase().contains("read only file system") ||
                                                th.getMessage().toLowerCase().contains("readonly file system")) {
                                            errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_read_only));
                                            errorMessage.setTag("");
                                            errorMessage.setVisibility(View.VISIBLE);
                                        } else if (th instanceof FileNotFoundException) {
                                            errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_location_not_found));
                                            errorMessage.setTag("");
                                            errorMessage.setVisibility(View.VISIBLE);
                                        } else {
                                            errorMessage.setText(getString(R.string.title_error) + ": " + th.getMessage());
                                            errorMessage.setTag("");
                                            errorMessage.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.some_error_occurred));
                                        errorMessage.setTag("");
                                        errorMessage.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }).show();
                    } else {
                        // Same save sequence as the queue-only listener, with
                        // DownloadService.startDownload after each enqueue.
                        File testFile = null;
                        Throwable th;
                        try {
                            downloadInfo.setDir(AppUtils.getTaggedPath(location));
                            if (downloadInfo.usesDocumentFile() && locationPicked.get()) {
                                downloadInfo.setUseDocumentFile(false);
                            }
                            if (!downloadInfo.usesDocumentFile()) {
                                testFile = new File(AppUtils.getTaggedPath(location), ".ctest");
                                FileOutputStream fileOutputStream = new FileOutputStream(testFile);
                                fileOutputStream.close();
                                try {
                                    testFile.delete();
                                } catch (Exception ignored) {
                                }
                            }
                            downloadInfo.setType(AppUtils.resolveCategory(category.getTag(), 7));
                            downloadInfo.setUri(link.getText().toString());
                            downloadInfo.setName(save.getText().toString().trim());
                            downloadInfo.setWifiOnly(wifi.isChecked());
                            downloadInfo.setRetry(retry.isChecked());
                            downloadInfo.setProxy(proxy.isChecked());
                            downloadInfo.setThreadCount(threadNum.getProgress() + 1, true);
                            downloadInfo.setCredentials(user.getText().toString(), pass.getText().toString());
                            if (!existing && DownloadManager.getInstance().isDuplicate(downloadInfo.getUri())) {
                                new MaterialDialog.Builder(MainActivity.this).title(getString(R.string.download_exists)).
                                        items(new String[]{getString(R.string.do_nothing), getString(R.string.add_duplicate_file)}).
                                        itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                            @Override
                                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                return false;
                                            }
                                        }).
                                        positiveText(getString(R.string.action_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        if (dialog.getSelectedIndex() == 1) {
                                            downloadInfo.setName(AppUtils.resolveFileName(getApplicationContext(), downloadInfo, false));
                                            try {
                                                DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                            } catch (Throwable ignored) {
                                            }
                                            try {
                                                if (savePassword.isChecked() && advance.isChecked()) {
                                                    DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                }
                                            } catch (Exception ignored) {
                                            }
                                            DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                            DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                        }
                                        dialog.dismiss();
                                        mainDialog.dismiss();
                                    }
                                }).show();
                                return;
                            }
                            if (downloadInfo.exists(getApplicationContext())) {
                                new MaterialDialog.Builder(MainActivity.this).title(getString(R.string.file_exists)).
                                        items(new String[]{getString(R.string.add_numbered_file), getString(R.string.overwrite_file), getString(R.string.action_cancel)}).
                                        itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                            @Override
                                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                return false;
                                            }
                                        }).
                                        positiveText(getString(R.string.action_ok)).
                                        negativeText(getString(R.string.action_rename)).onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        save.requestFocus();
                                    }
                                }).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        if (dialog.getSelectedIndex() == 0) {
                                            downloadInfo.setName(AppUtils.resolveFileName(getApplicationContext(), downloadInfo, true));
                                            try {
                                                DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                            } catch (Throwable ignored) {
                                            }
                                            try {
                                                if (savePassword.isChecked() && advance.isChecked()) {
                                                    DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                }
                                            } catch (Exception ignored) {
                                            }
                                            DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                            DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                        } else if (dialog.getSelectedIndex() == 1) {
                                            try {
                                                AppUtils.deleteFile(getApplicationContext(), downloadInfo);
                                            } catch (Exception ignored) {
                                            }
                                            try {
                                                DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                            } catch (Throwable ignored) {
                                            }
                                            try {
                                                if (savePassword.isChecked() && advance.isChecked()) {
                                                    DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                }
                                            } catch (Exception ignored) {
                                            }
                                            DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                            DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                        }
                                        dialog.dismiss();
                                        mainDialog.dismiss();
                                    }
                                }).show();
                                return;
                            }
                            try {
                                DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                            } catch (Throwable ignored) {
                            }
                            downloadInfo.setName(AppUtils.resolveFileName(getApplicationContext(), downloadInfo, false));
                            try {
                                if (savePassword.isChecked() && advance.isChecked()) {
                                    DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getHost(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                }
                            } catch (Exception ignored) {
                            }
                            DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                            DownloadService.startDownload(getApplicationContext(), downloadInfo);
                            materialDialog.dismiss();
                            return;
                        } catch (Throwable th2) {
                            th = th2;
                        }
                        if (testFile != null) {
                            try {
                                testFile.delete();
                            } catch (Exception ignored) {
                            }
                        }
                        if (!AppUtils.isBlank(th.getMessage())) {
                            if (th.getMessage().toLowerCase().contains("permission denied")) {
                                errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_permission_denied));
                                errorMessage.setTag("");
                                errorMessage.setVisibility(View.VISIBLE);
                                return;
                            } else if (th.getMessage().toLowerCase().contains("read-only file system") ||
                                    th.getMessage().toLowerCase().contains("read only file system") ||
                                    th.getMessage().toLowerCase().contains("readonly file system")) {
                                errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_read_only));
                                errorMessage.setTag("");
                                errorMessage.setVisibility(View.VISIBLE);
                                return;
                            } else if (th instanceof FileNotFoundException) {
                                errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_location_not_found));
                                errorMessage.setTag("");
                                errorMessage.setVisibility(View.VISIBLE);
                                return;
                            } else {
                                errorMessage.setText(getString(R.string.title_error) + ": " + th.getMessage());
                                errorMessage.setTag("");
                                errorMessage.setVisibility(View.VISIBLE);
                                return;
                            }
                        }
                        errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.some_error_occurred));
                        errorMessage.setTag("");
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // autoConnect skips the first press and starts the header request right away. This task
        // reads the proxy flag from downloadInfo rather than from the box.
        if (autoConnect) {
            link.setEnabled(false);
            content.setVisibility(8);
            progressWheel.setVisibility(View.VISIBLE);
            errorMessage.setText("");
            errorMessage.setTag("");
            errorMessage.setVisibility(8);
            mainDialog.setActionButton(DialogAction.POSITIVE, null);
            mainDialog.setActionButton(DialogAction.NEGATIVE, null);
            mainDialog.setActionButton(DialogAction.NEUTRAL, null);
            mExecutorService.execute(new HttpDownloadTask(getApplicationContext(), null, downloadInfo.getUri(),
                    downloadInfo.getDir(), downloadInfo.usesDocumentFile(), downloadInfo.getDownloaded(),
                    downloadInfo.getUsername(), downloadInfo.getPassword(), mOnConnectListener, downloadInfo.getUserAgent(),
                    ".ctest", true, downloadInfo.isProxy(), downloadInfo.getReferer(false), downloadInfo.isWifiOnly(), title));
            // Returns before the add label is set; the connect callbacks set it once the request
            // ends.
            return;
        }
        // Without autoConnect the dialog opens in the unconnected phase, with only the add label
        // set here.
        if (mainDialog != null)
            mainDialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.add));
    }

    /**
     * The settings are reloaded from the preferences and saved to settings.json first, then
     * DownloadService is told to refresh, so the service reads the new values. Any failure is
     * ignored.
     */
    private void refreshDownloadSettings() {
        try {
            AppUtils.loadSettings(this.getApplicationContext(), false, true).save(this.getApplicationContext());
            startService(
                    new Intent(getApplicationContext(), DownloadService.class)
                            .setAction("idm.internet.download.manager:action_refresh_settings")
            );
        } catch (Exception ex) {
        }
    }

    /**
     * Handles the results of the activities started by this screen, chosen by request code. Every
     * error is swallowed, so a failed result leaves the current state as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == REQUEST_CODE_BROWSER) {
                // The download list is reloaded whatever result the browser returns.
                new LoadDownloadsTask(false).start();
            } else if (requestCode == REQUEST_CODE_IMPORT_URLS) {
                boolean ok = false;
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("result");
                    if (!AppUtils.isEmpty(result)) {
                        ok = true;
                        (new ImportUrlsTask(result)).start();
                    }
                }

                // A cancelled import or an empty result both show the same error toast.
                if (!ok) {
                    AppUtils.showToast(getApplicationContext(), getString(R.string.some_error_occurred_try_again));
                }
            } else if (requestCode == REQUEST_CODE_PICK_FOLDER) {
                if (this.locationField != null && resultCode == RESULT_OK) {
                    String result = data.getStringExtra("result");
                    if (!AppUtils.isEmpty(result)) {
                        locationPicked.set(true);
                        this.locationField.setEnabled(true);
                        this.locationField.setText(AppUtils.getDisplayPath(getApplicationContext(), result));
                        this.locationField.setTag(result);
                        if (this.browseButton != null) {
                            this.browseButton.setVisibility(View.VISIBLE);
                        }
                        if (this.sdCardCheckBox != null && this.sdCardCheckBox.getVisibility() == View.VISIBLE) {
                            this.sdCardCheckBox.setChecked(false);
                        }
                    }
                }
            } else if (requestCode == SAF_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    Uri treeUri = data.getData();
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);

                    // A tree on the primary volume is stored as a plain file path under internal
                    // storage, not as a SAF location. It returns before the SAF branch below is
                    // reached.
                    if (pickedDir.getUri().toString().startsWith("content://com.android.externalstorage.documents/tree/primary")) {
                        String internal = AppUtils.getStoragePath(getApplicationContext(), true);
                        if (AppUtils.isWritable(internal)) {
                            clickCount = 0;
                            downloadFolder = internal + "/" + DOWNLOAD_FOLDER_NAME;
                            AppUtils.createDownloadFolder(internal);
                            SharedPreferences preferences = AppUtils.getPreferences(getApplicationContext());
                            SharedPreferences.Editor edit = preferences.edit();
                            // first_location true marks the file-path location as the active one.
                            // The SAF branch below stores false.
                            edit.putBoolean("idm_pref_first_location", true).putString("download_folder", internal + "/" + DOWNLOAD_FOLDER_NAME);
                            edit.commit();
                            refreshDownloadSettings();
                            return;
                        }
                    }

                    try {
                        String idmDownload = AppUtils.getDocumentPath(pickedDir);
                        if (!AppUtils.isEmpty(idmDownload)) {
                            clickCount = 1;
                            downloadFolder = idmDownload;
                            SharedPreferences preferences = AppUtils.getPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("idm_pref_first_location", false).putString("download_folder_saf", idmDownload).commit();
                            // If no download folder is set, fall back to the internal storage folder
                            if (hasExternalWriteAccess) {
                                // The same editor is committed again, so a default internal folder
                                // is stored when internal writing is allowed but no file download
                                // folder is set yet.
                                if (AppUtils.isEmpty(AppUtils.getSettings(getApplicationContext()).getDownloadFolder())) {
                                    editor.putString("download_folder", defaultSavePath + "/" + DOWNLOAD_FOLDER_NAME);
                                }
                            }
                            editor.commit();
                            refreshDownloadSettings();
                        }

                        // Only the read (1) and write (2) grant bits are kept, since
                        // takePersistableUriPermission accepts no other flags. Persisting the
                        // grant keeps the tree usable after the app restarts.
                        int pFlags = data.getFlags() & 3;
                        getContentResolver().takePersistableUriPermission(treeUri, pFlags);
                    } catch (Exception e) {
                    }
                } else {
                    // If the picker is cancelled, the app goes back to the stored SAF tree if it
                    // is still writable. Otherwise it falls back to internal storage, and if that
                    // is not writable, nothing changes.
                    SharedPreferences preferences = AppUtils.getPreferences(getApplicationContext());
                    String safPath = AppUtils.getSettings(getApplicationContext()).getDownloadFolderSaf();
                    if (!AppUtils.isEmpty(safPath) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            DocumentFile document = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(safPath));
                            if (document.canWrite()) {
                                downloadFolder = safPath;
                                AppUtils.setDownloadLocation(getApplicationContext(), null, document);
                                this.refreshDownloadSettings();
                                return;
                            }
                        } catch (Exception ttt) {
                        }
                    }

                    // Check for internal storage or fall to default!
                    String internal = AppUtils.getStoragePath(getApplicationContext(), true);
                    if (AppUtils.isWritable(internal)) {
                        downloadFolder = internal + "/" + DOWNLOAD_FOLDER_NAME;
                        AppUtils.createDownloadFolder(internal);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putString("download_folder", internal + "/" + DOWNLOAD_FOLDER_NAME);
                        edit.commit();
                        refreshDownloadSettings();
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted;
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                granted = false;
                int len = permissions.length;
                // One granted permission is enough. Empty arrays from an interrupted request leave
                // granted false and show the denial toast.
                for (int i = 0; i < len; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                        break;
                    }
                }
                if (granted) {
                    this.hasExternalWriteAccess = true;
                    this.defaultSavePath = AppUtils.getStoragePath(getApplicationContext(), true);

                    // The location dialog is shown only once locationDialogNeeded is set.
                    if (locationDialogNeeded) {
                        this.showDownloadLocationDialog(false);
                    }
                } else {
                    AppUtils.showToast(getApplicationContext(), getString(R.string.sd_card_access_denied));
                }
                break;
        }
    }

    /**
     * Works out the storage roots and how writable each one is, creates the download folders, and
     * picks the active download location. Returns false if none can be used.
     */
    public boolean prepareDownloadFolder() {
        boolean valid = true;
        // Check and create main download folder
        defaultSavePath = AppUtils.getStoragePath(getApplicationContext(), true);
        activeFilter = AppUtils.getStoragePath(getApplicationContext(), false);
        appDirPath = AppUtils.getDefaultStoragePath();

        hasExternalWriteAccess = AppUtils.isWritable(defaultSavePath);
        sdCardWritable = AppUtils.isWritable(activeFilter);
        appDirOk = AppUtils.isWritable(appDirPath);

        if (hasExternalWriteAccess) {
            AppUtils.createDownloadFolder(defaultSavePath);
        }

        if (sdCardWritable) {
            AppUtils.createDownloadFolder(activeFilter);
        } else {
            // This applies only on API 19 when the secondary path is not directly writable. It
            // checks whether writing through the media provider works and stores the result. A
            // failed check removes the preference rather than storing false.
            if (Build.VERSION.SDK_INT == 19 && !AppUtils.isEmpty(activeFilter)) {
                boolean result = AppUtils.canWriteWithMediaProvider(getApplicationContext(), activeFilter);
                AppUtils.getSettings(getApplicationContext()).setUseMediaProvider(result);
                sdCardWritable = result;
                if (result) {
                    AppUtils.getPreferences(getApplicationContext()).edit().putBoolean("idm_pref_use_media_provider", true).commit();
                } else {
                    AppUtils.getPreferences(getApplicationContext()).edit().remove("idm_pref_use_media_provider").commit();
                }
                refreshDownloadSettings();
            }
        }

        // The app's default storage folder is created only as a last resort, when neither the
        // internal nor the secondary path is writable.
        if (appDirOk && !hasExternalWriteAccess && !sdCardWritable) {
            AppUtils.createDownloadFolder(appDirPath);
        }

        String storagePath = AppUtils.getSettings(getApplicationContext()).getDownloadFolder();
        boolean pathOk = AppUtils.isWritable(storagePath);
        // The plain file path wins only when the first-location preference is set and that path is
        // still writable. Otherwise a SAF tree is tried, then any writable stored path.
        if (AppUtils.getSettings(getApplicationContext()).isFirstLocation() && pathOk) {
            downloadFolder = storagePath;
            clickCount = 0;
            AppUtils.setDownloadLocation(getApplicationContext(), downloadFolder, null);
        } else {
            // DocumentFile.fromTreeUri needs API 21, so SAF locations are ignored on older
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String safPath = AppUtils.getSettings(getApplicationContext()).getDownloadFolderSaf();
                if (!AppUtils.isEmpty(safPath)) {
                    try {
                        // A stored SAF path may end in "/DMP", which is cut off before building
                        // the tree, e.g. ".../tree/X/DMP" becomes ".../tree/X". downloadFolder
                        // still keeps the full stored path.
                        DocumentFile document = DocumentFile.fromTreeUri(
                                getApplicationContext(), Uri.parse(
                                        safPath.endsWith("/" + DOWNLOAD_FOLDER_NAME)
                                                ? safPath.substring(0, safPath.length() - ("/" + DOWNLOAD_FOLDER_NAME).length()) : safPath));
                        if (document.canWrite()) {
                            downloadFolder = safPath;
                            // A tree on the primary volume counts as internal (clickCount 0). Any
                            // other tree counts as SAF storage (clickCount 1) unless the
                            // first-location preference is set.
                            if (safPath.startsWith("content://com.android.externalstorage.documents/tree/primary")) {
                                clickCount = 0;
                            } else {
                                if (AppUtils.getSettings(getApplicationContext()).isFirstLocation()) {
                                    clickCount = 0;
                                } else {
                                    clickCount = 1;
                                }
                                // Internal download enabled but IDM Folder is empty
                                if (hasExternalWriteAccess && !pathOk) {
                                    AppUtils.getPreferences(getApplicationContext())
                                            .edit()
                                            .putString("download_folder", defaultSavePath + "/" + DOWNLOAD_FOLDER_NAME)
                                            .commit();
                                    refreshDownloadSettings();
                                }
                            }

                            AppUtils.setDownloadLocation(getApplicationContext(), null, document);
                            // Returning here keeps the plain file-path fallback below from
                            // overriding a writable SAF location.
                            return valid;
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            if (pathOk) {
                downloadFolder = storagePath;
                // The check is for equality or a prefix ending in "/", so "/a/b" matches
                // "/a/b/DMP" but not "/a/bc". If neither root matches, clickCount keeps its
                // previous value.
                if (!AppUtils.isEmpty(defaultSavePath)
                        && (storagePath.equals(defaultSavePath) || storagePath.startsWith(defaultSavePath + "/"))) {
                    clickCount = 0;
                } else if (!AppUtils.isEmpty(activeFilter)
                        && (storagePath.equals(activeFilter) || storagePath.startsWith(activeFilter + "/"))) {
                    clickCount = 1;
                }

                AppUtils.setDownloadLocation(getApplicationContext(), downloadFolder, null);
            } else {
                // Returns false only when no SAF tree and no stored file path is writable.
                valid = false;
            }
        }

        return valid;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean keyUp;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                if (this.fabMenu.isExpanded()) {
                    this.fabMenu.collapse();
                }

                // The menu key collapses the action menu, then toggles the navigation drawer. If
                // this throws, default key handling is used instead.
                if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    this.drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    this.drawerLayout.openDrawer(GravityCompat.START);
                }

                keyUp = true;
            } catch (Exception ex) {
                keyUp = super.onKeyUp(keyCode, event);
            }
        } else {
            keyUp = super.onKeyUp(keyCode, event);
        }

        return keyUp;
    }

    /**
     * Shows a download location dialog whose options depend on which of defaultSavePath,
     * activeFilter and appDirPath are set. Every branch saves the cataloguing checkbox. A
     * choice ends by storing a "/DMP" folder and calling refreshDownloadSettings(), unless the
     * tree-access prompt is shown instead.
     */
    public void showDownloadLocationDialog(final boolean cancelable) {
        final SharedPreferences preferences = AppUtils.getPreferences(getApplicationContext());
        // savePath is read once, when this method runs. The callbacks passed to onNegative(...) test this
        // captured value, not a fresh read, so a later change to the storage path will not affect
        // them.
        final String savePath = AppUtils.getSettings(getApplicationContext()).getDownloadFolder();
        View view = getLayoutInflater()
                .inflate(R.layout.select_download_location, null);
        final RadioButton phone_storage = (RadioButton) view.findViewById(R.id.phone_storage);
        final RadioButton external_sd_card = (RadioButton) view.findViewById(R.id.external_sd_card);
        final CheckBox disable_cataloguing = (CheckBox) view.findViewById(R.id.disable_cataloguing);
        // The checkbox starts from the current setting and is saved back under
        // "idm_pref_disable_cataloguing" in each branch's onPositive(...) callback.
        disable_cataloguing.setChecked(AppUtils.getSettings(getApplicationContext()).isDisableCataloguing());
        // The four branches are tested in order, so each later one runs only when every earlier
        // test failed. This one runs when both defaultSavePath and activeFilter are set. The
        // second runs when only activeFilter is set, the third when only defaultSavePath is set,
        // and the fourth when neither is set but appDirPath is. If all three are empty, nothing is
        // shown and the stored folder is left as it was.
        if (!(AppUtils.isEmpty(defaultSavePath) || AppUtils.isEmpty(activeFilter))) {
            // clickCount is written only by the callback below: 1 when the SD card option was
            // chosen, 0 otherwise. Reopening the dialog in this branch therefore preselects
            // whichever option was chosen last time.
            if (clickCount == 1) {
                external_sd_card.setChecked(true);
            } else {
                phone_storage.setChecked(true);
            }
            new MaterialDialog.Builder(this)
                    .cancelable(cancelable)
                    .title(getString(R.string.select_download_location))
                    .customView(view, true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (external_sd_card.isChecked()) {
                                clickCount = 1;
                            } else {
                                clickCount = 0;
                            }
                            // commit() writes synchronously. Both flags are stored before any
                            // folder decision below, so they are saved even if a nested dialog
                            // follows and is cancelled.
                            preferences.edit()
                                    .putBoolean("idm_pref_first_location", phone_storage.isChecked())
                                    .putBoolean("idm_pref_disable_cataloguing", disable_cataloguing.isChecked())
                                    .commit();
                            if (phone_storage.isChecked()) {
                                if (hasExternalWriteAccess) {
                                    downloadFolder = defaultSavePath + "/DMP";
                                    // commit() returns after the write, so the new folder is
                                    // persisted before refreshDownloadSettings() runs.
                                    preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                    refreshDownloadSettings();
                                } else {
                                    // ACTION_OPEN_DOCUMENT_TREE exists only from API 21. Older
                                    // devices skip the access prompt and take the else branch.
                                    if (Build.VERSION.SDK_INT >= 21) {
                                        View view = getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                                        ((MyTextView) view.findViewById(R.id.tut_1))
                                                .setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                                        ((MyTextView) view.findViewById(R.id.tut_5))
                                                .setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));
                                        new MaterialDialog.Builder(MainActivity.this)
                                                .cancelable(cancelable)
                                                .title(getString(R.string.write_access_required))
                                                .customView(view, false)
                                                .positiveText(getString(R.string.action_ok))
                                                .negativeText(getString(R.string.action_cancel))
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        try {
                                                            // The document-tree picker returns through
                                                            // onActivityResult with SAF_REQUEST_CODE. Any
                                                            // handler for it must compare against the same
                                                            // constant.
                                                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                            startActivityForResult(intent, SAF_REQUEST_CODE);
                                                        } catch (Exception e) {
                                                            AppUtils.showToast(getApplicationContext(), e.getMessage());
                                                        }
                                                    }
                                                })
                                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        // When cancelable, this callback stores nothing.
                                                        // Otherwise it stores something only when
                                                        // savePath is empty, and then it falls back
                                                        // to the phone storage folder.
                                                        if (!cancelable && AppUtils.isEmpty(savePath)) {
                                                            downloadFolder = defaultSavePath + "/DMP";
                                                            preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                                            refreshDownloadSettings();
                                                        }
                                                    }
                                                }).show();
                                    } else {
                                        downloadFolder = defaultSavePath + "/DMP";
                                        preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                        refreshDownloadSettings();
                                    }
                                }
                            } else {
                                // sdCardWritable lets the SD card path be stored directly,
                                // with no access prompt.
                                if (sdCardWritable) {
                                    downloadFolder = activeFilter + "/DMP";
                                    preferences.edit().putString("download_folder", activeFilter + "/DMP").commit();
                                    refreshDownloadSettings();
                                } else if (Build.VERSION.SDK_INT >= 21) {
                                    View view = getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                                    ((MyTextView) view.findViewById(R.id.tut_1))
                                            .setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                                    ((MyTextView) view.findViewById(R.id.tut_5))
                                            .setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));
                                    new MaterialDialog.Builder(MainActivity.this)
                                            .cancelable(cancelable)
                                            .title(getString(R.string.write_access_required))
                                            .customView(view, false)
                                            .positiveText(getString(R.string.action_ok))
                                            .negativeText(getString(R.string.action_cancel))
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                        startActivityForResult(intent, SAF_REQUEST_CODE);
                                                    } catch (Exception e) {
                                                        AppUtils.showToast(getApplicationContext(), e.getMessage());
                                                    }
                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    if (!cancelable && AppUtils.isEmpty(savePath)) {
                                                        downloadFolder = defaultSavePath + "/DMP";
                                                        preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                                        refreshDownloadSettings();
                                                    }
                                                }
                                            }).show();
                                } else {
                                    AppUtils.showToast(getApplicationContext(), getString(R.string.write_access_denied_using_phone_storage));
                                    downloadFolder = defaultSavePath + "/DMP";
                                    preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                    refreshDownloadSettings();
                                }
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (!cancelable && AppUtils.isEmpty(savePath)) {
                                downloadFolder = defaultSavePath + "/DMP";
                                preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    })
                    .positiveText(getString(R.string.select))
                    .negativeText(getString(R.string.action_cancel))
                    .show();
        } else if (!(AppUtils.isEmpty(activeFilter))) {
            // Only the SD card option stays visible here, and it is preselected. clickCount and
            // "idm_pref_first_location" are not written in this branch.
            phone_storage.setVisibility(View.GONE);
            external_sd_card.setChecked(true);
            new MaterialDialog.Builder(this)
                    .cancelable(cancelable)
                    .title(getString(R.string.select_download_location))
                    .customView(view, true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            preferences.edit()
                                    .putBoolean("idm_pref_disable_cataloguing", disable_cataloguing.isChecked())
                                    .commit();
                            if (sdCardWritable) {
                                downloadFolder = activeFilter + "/DMP";
                                preferences.edit().putString("download_folder", activeFilter + "/DMP").commit();
                                refreshDownloadSettings();
                            } else if (Build.VERSION.SDK_INT >= 21) {
                                View view = getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                                ((MyTextView) view.findViewById(R.id.tut_1))
                                        .setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                                ((MyTextView) view.findViewById(R.id.tut_5))
                                        .setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));
                                new MaterialDialog.Builder(MainActivity.this)
                                        .cancelable(cancelable)
                                        .title(getString(R.string.write_access_required))
                                        .customView(view, false)
                                        .positiveText(getString(R.string.action_ok))
                                        .negativeText(getString(R.string.action_cancel))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    startActivityForResult(intent, SAF_REQUEST_CODE);
                                                } catch (Exception e) {
                                                    AppUtils.showToast(getApplicationContext(), e.getMessage());
                                                }
                                            }
                                        })
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                if (!cancelable && AppUtils.isEmpty(savePath)) {
                                                    if (!(AppUtils.isEmpty(appDirPath))) {
                                                        downloadFolder = appDirPath + "/DMP";
                                                        preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                                        refreshDownloadSettings();
                                                    } else {
                                                        downloadFolder = activeFilter + "/DMP";
                                                        preferences.edit().putString("download_folder", activeFilter + "/DMP").commit();
                                                        refreshDownloadSettings();
                                                    }
                                                }
                                            }
                                        }).show();
                            } else if (!(AppUtils.isEmpty(appDirPath))) {
                                downloadFolder = appDirPath + "/DMP";
                                preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                refreshDownloadSettings();
                            } else {
                                downloadFolder = activeFilter + "/DMP";
                                preferences.edit().putString("download_folder", activeFilter + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (!cancelable && AppUtils.isEmpty(savePath)) {
                                if (!(AppUtils.isEmpty(appDirPath))) {
                                    downloadFolder = appDirPath + "/DMP";
                                    preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                    refreshDownloadSettings();
                                } else {
                                    downloadFolder = activeFilter + "/DMP";
                                    preferences.edit().putString("download_folder", activeFilter + "/DMP").commit();
                                    refreshDownloadSettings();
                                }
                            }
                        }
                    })
                    .positiveText(getString(R.string.select))
                    .negativeText(getString(R.string.action_cancel))
                    .show();
        } else if (!(AppUtils.isEmpty(defaultSavePath))) {
            // Only phone storage stays visible here, and it is preselected.
            external_sd_card.setVisibility(View.GONE);
            phone_storage.setChecked(true);
            new MaterialDialog.Builder(this)
                    .cancelable(cancelable)
                    .title(getString(R.string.select_download_location))
                    .customView(view, true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            preferences.edit()
                                    .putBoolean("idm_pref_disable_cataloguing", disable_cataloguing.isChecked())
                                    .commit();
                            // When hasExternalWriteAccess is true, the phone storage folder is stored
                            // without asking for tree access.
                            if (hasExternalWriteAccess) {
                                downloadFolder = defaultSavePath + "/DMP";
                                preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                refreshDownloadSettings();
                            } else if (Build.VERSION.SDK_INT >= 21) {
                                View view = getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                                ((MyTextView) view.findViewById(R.id.tut_1))
                                        .setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                                ((MyTextView) view.findViewById(R.id.tut_5))
                                        .setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));
                                new MaterialDialog.Builder(MainActivity.this)
                                        .cancelable(cancelable)
                                        .title(getString(R.string.write_access_required))
                                        .customView(view, false)
                                        .positiveText(getString(R.string.action_ok))
                                        .negativeText(getString(R.string.action_cancel))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    startActivityForResult(intent, SAF_REQUEST_CODE);
                                                } catch (Exception e) {
                                                    AppUtils.showToast(getApplicationContext(), e.getMessage());
                                                }
                                            }
                                        })
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                if (!cancelable && AppUtils.isEmpty(savePath)) {
                                                    downloadFolder = defaultSavePath + "/DMP";
                                                    preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                                    refreshDownloadSettings();
                                                }
                                            }
                                        }).show();
                            } else {
                                downloadFolder = defaultSavePath + "/DMP";
                                preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (!cancelable && AppUtils.isEmpty(savePath)) {
                                downloadFolder = defaultSavePath + "/DMP";
                                preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    })
                    .positiveText(getString(R.string.select))
                    .negativeText(getString(R.string.action_cancel))
                    .show();
        } else if (!(AppUtils.isEmpty(appDirPath))) {
            // The phone storage radio button is reused for the SD card label. Choosing it stores
            // appDirPath, not defaultSavePath.
            external_sd_card.setVisibility(View.GONE);
            phone_storage.setChecked(true);
            phone_storage.setText(getString(R.string.sd_card));
            new MaterialDialog.Builder(this)
                    .cancelable(cancelable)
                    .title(getString(R.string.select_download_location))
                    .customView(view, true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            preferences.edit()
                                    .putBoolean("idm_pref_disable_cataloguing", disable_cataloguing.isChecked())
                                    .commit();
                            // When appDirOk is true, appDirPath is stored directly.
                            // Otherwise, on API 21 and later, the tree-access prompt appears
                            // first.
                            if (appDirOk) {
                                downloadFolder = appDirPath + "/DMP";
                                preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                refreshDownloadSettings();
                            } else if (Build.VERSION.SDK_INT >= 21) {
                                View view = getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                                ((MyTextView) view.findViewById(R.id.tut_1))
                                        .setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                                ((MyTextView) view.findViewById(R.id.tut_5))
                                        .setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));
                                new MaterialDialog.Builder(MainActivity.this)
                                        .cancelable(cancelable)
                                        .title(getString(R.string.write_access_required))
                                        .customView(view, false)
                                        .positiveText(getString(R.string.action_ok))
                                        .negativeText(getString(R.string.action_cancel))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    startActivityForResult(intent, SAF_REQUEST_CODE);
                                                } catch (Exception e) {
                                                    AppUtils.showToast(getApplicationContext(), e.getMessage());
                                                }
                                            }
                                        })
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                if (!cancelable && AppUtils.isEmpty(savePath)) {
                                                    downloadFolder = appDirPath + "/DMP";
                                                    preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                                    refreshDownloadSettings();
                                                }
                                            }
                                        }).show();
                            } else {
                                downloadFolder = appDirPath + "/DMP";
                                preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (!cancelable && AppUtils.isEmpty(savePath)) {
                                downloadFolder = appDirPath + "/DMP";
                                preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    })
                    .positiveText(getString(R.string.select))
                    .negativeText(getString(R.string.action_cancel))
                    .show();
        }
    }

    /**
     * Restarts the app at MainActivity in a cleared task. If building or starting that intent
     * throws, it finishes every activity in this task instead. The process is killed only when
     * useHardReset is true.
     */
    private void exitApp(boolean useHardReset) {
        try {
            Intent intent =
                    new Intent(getApplicationContext(), MainActivity.class);
            ComponentName cn = intent.getComponent();
            // makeRestartActivityTask builds an intent that clears the existing task and starts
            // MainActivity as its root. The current instance is therefore removed without an
            // explicit finish().
            Intent mainIntent = Intent.makeRestartActivityTask(cn);
            // Marks the new launch with the "exit" extra set to true.
            mainIntent.putExtra("exit", true);
            startActivity(mainIntent);
        } catch (Exception ex) {
            ActivityCompat.finishAffinity(this);
            // killProcess ends the process at once without further lifecycle callbacks. It is used
            // only on the failure path and only when requested.
            if (useHardReset) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * Returns the plain app name unless featureEnabled is set. Otherwise it returns the name
     * followed by the update text, with only the appended part styled.
     */
    private CharSequence buildTitle() {

        if (!featureEnabled) {
            return getString(R.string.my_app_name);
        } else {
            String appName = getString(R.string.my_app_name);
            String updateInfo = getString(R.string.update_app);
            // The spans start at appName.length(), so they cover the joining space and the update
            // text but never the name. For example, a 5-character name and a 6-character update
            // text give 12 characters, styled over 5 to 12.
            SpannableString spannable = new SpannableString(appName + " " + updateInfo);
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range unstyled.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), appName.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new SuperscriptSpan(), appName.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The appended text is drawn at 60% of the surrounding size, on top of the superscript
            // shift.
            spannable.setSpan(new RelativeSizeSpan(0.6f), appName.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Color.parseColor throws IllegalArgumentException if highlightColor is not a
            // parseable colour string, so the title would fail to build.
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor(AppUtils.highlightColor)), appName.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }
    }

    @Override
    protected void onPause() {
        // super.onPause() runs first, and each ad object is then told about the pause only if it
        // exists.
        super.onPause();
        if (interstitialAd != null) {
            interstitialAd.onActivityPaused();
        }
        if (AdManager.interstitialAd != null) {
            AdManager.interstitialAd.onActivityPaused();
        }
        if (bannerAd != null) {
            bannerAd.onActivityPaused();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A failure while requesting the download state is swallowed, so resume still reaches the
        // ad callbacks below.
        try {
            DownloadService.requestState(getApplicationContext());
        } catch (Exception ex) {
        }
        if (interstitialAd != null) {
            interstitialAd.onActivityResumed();
        }
        if (AdManager.interstitialAd != null) {
            AdManager.interstitialAd.onActivityResumed();
        }
        // This is called on every resume, after the ad objects have been told the activity
        // resumed.
        AdManager.showInterstitialAd(this, interstitialAd, false, true);

        if (bannerAd != null) {
            bannerAd.onActivityResumed();
        }
        // Cleared at the end of the first onResume, so any later check sees false for every resume
        // after that.
        firstLaunch = false;
    }

    class ImportUrlsTask extends BackgroundTask<Void, Void, Void> {
        private MaterialDialog progressDialog;
        private MaterialDialog.Builder dialogBuilder;
        private String filePath;
        private List<String> urls = new ArrayList<>();
        private List<String> existingUrls;
        private String error;

        public ImportUrlsTask(String file) {
            filePath = file;
            dialogBuilder = new MaterialDialog.Builder(MainActivity.this)
                    .autoDismiss(false)
                    .cancelable(false)
                    .progress(true, 0)
                    .title(getString(R.string.importing))
                    .content(getString(R.string.please_wait));
        }

        @Override
        protected void onPreExecute() {
            progressDialog = dialogBuilder.show();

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
                        new MaterialDialog.Builder(MainActivity.this)
                                .cancelable(false)
                                .title(getString(R.string.sort))
                                .items(getString(R.string.date_desc), getString(R.string.date_asc),
                                        getString(R.string.name_desc), getString(R.string.name_asc),
                                        getString(R.string.size_desc), getString(R.string.size_asc))
                                .itemsCallbackSingleChoice(linkAdapter.getEffectiveSortOrder(),
                                        new MaterialDialog.ListCallbackSingleChoice() {
                                            @Override
                                            public boolean onSelection(MaterialDialog dialog, View itemView, int which,
                                                             CharSequence text) {
                                                return false;
                                            }
                                        })

                                .positiveText(getString(R.string.action_ok))
                                .negativeText(getString(R.string.action_cancel))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        // Only stores the chosen index. The list is not re-sorted;
                                        // the order is used when the links are added.
                                        linkAdapter.setSortOrder(dialog.getSelectedIndex());

                                    }
                                })
                                .show();
                    }
                });
                new MaterialDialog.Builder(MainActivity.this)
                        .title(getString(R.string.action_import) + "!")
                        .autoDismiss(false)
                        .cancelable(false)
                        .customView(rowView, false)
                        .positiveText(getString(R.string.action_import))
                        .negativeText(getString(R.string.action_cancel))
                        .neutralText(hasDuplicate.get() ? getString(R.string.hide_duplicate) : null)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                final List<LinkEntry> selections = linkAdapter.getSelectedUrls();
                                // The dialog is only dismissed after a successful start, so an
                                // empty selection keeps it open for another try.
                                if (selections.size() == 0) {
                                    new MaterialDialog.Builder(MainActivity.this)
                                            .title(getString(R.string.title_error) + "!")
                                            .content(getString(R.string.no_link_selected))
                                            .positiveText(getString(R.string.action_ok))
                                            .show();
                                } else {
                                    // Passes the raw sort order, which is -1 if the user never
                                    // confirmed a sort choice.
                                    new AddLinksTask(linkAdapter.getSortOrder(), existingUrls, selections,
                                            skipDuplicate.get()).start();
                                    dialog.dismiss();
                                }
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                linkAdapter.clear();

                                // Toggle between all links and only the links not yet known
                                skipDuplicate.set(!skipDuplicate.get());
                                if (!skipDuplicate.get()) {
                                    dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.hide_duplicate));
                                    // Refills from the adapter's full copy. Entries keep the
                                    // selected flag they had before the toggle.
                                    for (LinkEntry sel : linkAdapter.urls) {
                                        linkAdapter.add(sel);
                                    }
                                } else {
                                    dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.show_duplicate));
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
                        .show();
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

    class LoadDownloadsTask extends BackgroundTask<Void, Void, Void> {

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
                // locationDialogNeeded is true when prepareDownloadFolder returns false. In that case the
                // download location dialog is shown afterwards.
                locationDialogNeeded = !prepareDownloadFolder();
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
                    } else if (locationDialogNeeded) {
                        showDownloadLocationDialog(false);
                    }
                } else if (locationDialogNeeded) {
                    showDownloadLocationDialog(false);
                }
            }

        }
    }

    class AddLinksTask extends BackgroundTask<Void, Void, Void> {
        private int sortId;
        private String successMessage;
        private String errorMessage;
        private List<LinkEntry> links;
        private AtomicBoolean cancelled = new AtomicBoolean(false);
        List<String> existingUrls;
        private boolean skipDuplicates;
        private MaterialDialog dialog;
        private MaterialDialog.Builder dialogBuilder;

        @Override
        protected Void doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        public AddLinksTask(int sort, List<String> existingUrls, List<LinkEntry> links, boolean skipDuplicate) {
            sortId = sort;
            this.links = links;
            this.existingUrls = existingUrls;
            skipDuplicates = skipDuplicate;

            dialogBuilder = new MaterialDialog.Builder(MainActivity.this).autoDismiss(false).cancelable(false).progress(true, 0)
                    .title(getString(R.string.importing)).content(getString(R.string.please_wait)).positiveText(getString(R.string.action_cancel))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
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

                downloadInfo.setName(AppUtils.getFileName(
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

                List<DownloadSegmentInfo> infos = AppUtils.getSegmentInfos(
                        true, false, connection, downloadInfo.getUri(), contentType,
                        downloadInfo.getLength(), authString, userAgent,
                        target.toString(), downloadInfo.isProxy(), new AtomicBoolean());

                // Segment info, when present, overrides the name, length, resume flag and content
                // type taken from the plain response. Each thread is tagged with this download's
                // key.
                if (infos != null && infos.size() > 0) {
                    downloadInfo.setLength(infos.get(0).getLength());
                    downloadInfo
                            .setResume(infos.get(0).isAcceptRanges() ? TriState.YES : TriState.NO);
                    downloadInfo.setName(infos.get(0).getFileName());
                    downloadInfo.setContentType(infos.get(0).getContentType());
                    threadInfos = infos.get(0).getThreadInfos();
                    if (threadInfos != null) {
                        for (ThreadInfo threadInfo : threadInfos) {
                            threadInfo.setKey(downloadInfo.getKey());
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
            dialog = dialogBuilder.show();
            // SCREEN_ORIENTATION_LOCKED exists only from API 18. Older devices get NOSENSOR
            // instead.
            if (Build.VERSION.SDK_INT >= 18) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
        }

        protected Void runInBackground(Void... params) {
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
                                    .setDir(downloadFolder + (AppUtils.getSettings(getApplicationContext()).isDisableCataloguing() ? "/General" : "/Others"));
                            downloadInfo.setUserAgent(AppUtils.getSettings(getApplicationContext()).getUserAgent()).setThreadCount(AppUtils.getSettings(getApplicationContext()).getDownloadPart(), false).setMaxRetries(AppUtils.getSettings(getApplicationContext()).getRetryCount()).setWifiOnly(AppUtils.getSettings(getApplicationContext()).isWifiOnly()).setSpeedLimit(AppUtils.getSettings(getApplicationContext()).getSpeedLimit());
                            DownloadHolder downloadHolder = probeLink(downloadInfo);
                            // Outside single-folder mode, the folder depends on the type found by
                            // the probe, so it can only be set after probeLink returns.
                            if (!AppUtils.getSettings(getApplicationContext()).isDisableCataloguing()) {
                                downloadHolder.downloadInfo.setDir(downloadFolder + AppUtils.getCategoryFolder(getApplicationContext(), downloadHolder.downloadInfo.getType(), false));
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
                                    .setDir(downloadFolder + (AppUtils.getSettings(getApplicationContext()).isDisableCataloguing() ? "/General" : "/Others"));
                            downloadInfo.setUserAgent(AppUtils.getSettings(getApplicationContext()).getUserAgent()).setThreadCount(AppUtils.getSettings(getApplicationContext()).getDownloadPart(), false).setMaxRetries(AppUtils.getSettings(getApplicationContext()).getRetryCount()).setWifiOnly(AppUtils.getSettings(getApplicationContext()).isWifiOnly()).setSpeedLimit(AppUtils.getSettings(getApplicationContext()).getSpeedLimit());

                            DownloadHolder downloadHolder = probeLink(downloadInfo);
                            if (!AppUtils.getSettings(getApplicationContext()).isDisableCataloguing()) {
                                downloadHolder.downloadInfo.setDir(downloadFolder + AppUtils.getCategoryFolder(getApplicationContext(), downloadHolder.downloadInfo.getType(), false));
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
                            holder.getDownloadInfo().setName(AppUtils.resolveFileName(getApplicationContext(), holder.getDownloadInfo(), false));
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
                AppUtils.showErrorToast(getApplicationContext(), errorMessage);
            } else if (!AppUtils.isEmpty(successMessage)) {
                AppUtils.showToast(getApplicationContext(), successMessage);
            } else {
                AppUtils.showToast(getApplicationContext(), getString(R.string.import_complete));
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

        public void filterCurrentPage(int timeType, int fileType, int sortId, final String searchText, boolean resetSelection) {
            try {
                // A timeType from 0 to 4 selects the time-based update. Anything else, including
                // the default selectedPosition of -1, filters by fileType instead.
                if (timeType >= 0 && timeType <= 4) {
                    DownloadListFragment fragment = getFragmentAt(currentPosition);
                    if (fragment != null) {
                        fragment.updateDownloads(getSectionItems(currentPosition, false), timeType, sortId, searchText, resetSelection);
                    }
                }
                else {
                    DownloadListFragment fragment = getFragmentAt(currentPosition);
                    if (fragment != null) {
                        fragment.updateList(getSectionItems(currentPosition, false), fileType, sortId, searchText, resetSelection);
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

        public void filterAllPages(int timeType, int fileType, int sortId, final String searchText, boolean resetSelection) {
            try {
                if (timeType >= 0 && timeType <= 4) {
                    // Each page rebuilds its own list from the map under the lock. Pages without a
                    // created fragment are skipped.
                    for (int i = 0; i < getCount(); i++) {
                        DownloadListFragment fragment = getFragmentAt(i);
                        if (fragment != null) {
                            fragment.updateDownloads(getSectionItems(i, false), timeType, sortId, searchText, resetSelection);
                        }
                    }
                }
                else {
                    for (int i = 0; i < getCount(); i++) {
                        DownloadListFragment fragment =   getFragmentAt(i);
                        if (fragment != null) {
                            fragment.updateList(getSectionItems(i, false), fileType, sortId, searchText, resetSelection);
                        }
                    }
                }
            }
            catch (Throwable e) {
            }
        }
    }

    /**
     * One download list section. The "section_number" argument picks the layout and which items
     * are shown.
     */
    public static class DownloadListFragment extends Fragment {
        private int sectionNumber;
        private ListView listView;
        private TextView emptyText;
        private LinearLayout emptyLayout;
        private String searchText;

        //adapter
        DownloadListAdapter adapter;

        private int sortId = R.id.date_desc;
        /**
         * Built with the default sort. updateDownloads asks it for a comparator per call, so later
         * sort changes do not need a new sorter.
         */
        private DownloadComparator sorter = new DownloadComparator(sortId);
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
                        mainActivity.orderChanged = false;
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
            // Every fragment of the pager is offered the item; only the one whose list opened the
            // menu acts on it.
            if (info.targetView.getParent() != listView) {
                return false;
            }
            int position = info.position;

            // The position is checked against the current count, because the list may have shrunk
            // since the menu opened.
            if (position < adapter.getCount()) {
                DownloadInfo downloadInfo = adapter.getItem(position);
                if (downloadInfo != null) {
                    handleMenuAction(downloadInfo, item);
                }
            }

            // Reports the item as handled, even when no download matched.
            return true;
        }

        // Locks the screen orientation and shows a blocking progress dialog while the task runs
        abstract class BusyTask extends BackgroundTask<Void, Void, Void> {
            private MaterialDialog.Builder dialogBuilder;
            private MaterialDialog dialog;

            /**
             * The dialog is shown and the orientation locked as soon as the task is constructed,
             * so construction must happen on the UI thread while the fragment is attached.
             * SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices fall back to
             * NOSENSOR. Construction needs an attached activity, and the dialog is shown here,
             * before start().
             */
            public BusyTask() {
                // keep the screen orientation fixed while the progress dialog is shown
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
                dialogBuilder = new MaterialDialog.Builder(getActivity()).cancelable(false).autoDismiss(false).progress(true, 0)
                        .title(getString(R.string.working)).content(getString(R.string.please_wait));
                dialog = dialogBuilder.show();
            }

            @Override
            protected void onPostExecute(Void result) {
                dismissDialog(result);
            }

            /**
             * Clears the orientation lock set in the constructor. Both steps are needed, or the
             * screen stays locked after the dialog closes.
             */
            protected void dismissDialog(Void result) {
                dialog.dismiss();
                // Releases the orientation lock taken in the constructor.
                // Gives orientation control back to the sensor and user once the work is done.
                // The requested orientation is reset to UNSPECIFIED, not restored to whatever it
                // was before the task.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
        
        private void handleMenuAction(final DownloadInfo downloadInfo, MenuItem item)
		{
			if(item.getItemId() == R.id.action_refresh)
			{
				new MaterialDialog.Builder(getActivity())
				.title(getString(R.string.refresh_link) + "!")
				.inputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
				.input(getString(R.string.new_download_link), "", false, new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {

					}
				})
				.positiveText(getString(R.string.start))
				.neutralText(getString(R.string.update))
				.negativeText(getString(R.string.action_cancel))
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
						dialog.dismiss();
					}
				})
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
						// The link is read from the dialog's input at click time, since the input
						// callback does nothing. Saves the new link and starts the download at
						// once.
						downloadInfo.setUri(dialog.getInputEditText().getText().toString());
						DownloadManager.getInstance().getStore().update(downloadInfo);
						DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
						dialog.dismiss();
					}
				})
				.onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
						try
						{
							// Saves the new link and sets the state to 0 without starting. A
							// failure is shown as an error and the dialog still closes.
							downloadInfo.setUri(dialog.getInputEditText().getText().toString()).setState(0);
							DownloadManager.getInstance().getStore().update(downloadInfo);
						}
						catch (Exception ex)
						{
							AppUtils.showError(getActivity().getApplicationContext(), ex.getMessage());
						}

						dialog.dismiss();
					}
				})
				.show();
			}
			else if(item.getItemId() == R.id.action_redownload)
			{
				// Resets the record first, then deletes the old file and drops any running task.
				// Failures in those two steps are ignored so the restart below always happens.
				downloadInfo.reset();

				try
				{
					AppUtils.deleteFile(getActivity().getApplicationContext(), downloadInfo);
				}
				catch(Exception th) 
				{

				}

				try
				{
					DownloadManager.getInstance().removeTask(downloadInfo.getKey());
				}
				catch(Throwable ignored)
				{
				}

				DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
			}

			else if(item.getItemId() == R.id.action_remove)
			{          		
				new MaterialDialog.Builder(getActivity())
				.title(getString(R.string.confirm))
				.items(new String[]{getString(R.string.delete_file_from_storage)})
				.itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice(){
					@Override
					public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text)
					{
						return false; 
					}
				})
				.content(getString(R.string.delete_download, getString(R.string.my_app_name)))
				.positiveText(getString(R.string.action_delete))
				.negativeText(getString(R.string.action_no))
				.onPositive(new MaterialDialog.SingleButtonCallback(){
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						// The file is deleted from storage only when the single checkbox is
						// ticked, meaning any selection at all.
						DownloadService.deleteDownload(getActivity().getApplicationContext(), downloadInfo, dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);

						try
						{
							// The list is updated only when hosted by MainActivity. Errors are
							// swallowed because the service call above has already run.
							if(getActivity() instanceof MainActivity)
								((MainActivity) getActivity()).removeDownload(downloadInfo);
						}
						catch(Exception e){}
					}
				})
				.show();
			}

			else if(item.getItemId() == R.id.action_properties)
			{
				final  View customView =  getActivity().getLayoutInflater().inflate(R.layout.download_property, null, false);

				final TextView name = (TextView) customView.findViewById(R.id.name);
				final TextView page = (TextView) customView.findViewById(R.id.page);
				final TextView url = (TextView) customView.findViewById(R.id.url);
				final TextView path = (TextView) customView.findViewById(R.id.path);
				final TextView size = (TextView) customView.findViewById(R.id.size);
				final TextView finished = (TextView) customView.findViewById(R.id.finished);
				final TextView date = (TextView) customView.findViewById(R.id.date);
				final TextView resume = (TextView) customView.findViewById(R.id.resume);
				resume.setText(downloadInfo.getResume().getLabel(getActivity().getApplicationContext()));

				// The page row stays hidden unless the download has a custom referer.
				if(downloadInfo.hasCustomReferer())
				{
					page.setText(downloadInfo.getReferer(false));
					customView.findViewById(R.id.pageLL).setVisibility(View.VISIBLE);

					page.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PopupMenu copy = new PopupMenu(getActivity(), view);
							copy.getMenu().add(1, 1, 1, getString(R.string.copy_page_url_clipboard));
							copy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									if (item.getItemId() == 1) {
										if (AppUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getReferer(false)))
										{
											AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.copy_page_url_clipboard_success));
										}
										else
										{
											AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.copy_page_url_clipboard_failure));
										}

									}

									return true;
								}
							});
							copy.show();
						}
					});
				}

				// The name is copyable only when it is non-empty. The URL and path are always
				// copyable.
				if(!AppUtils.isEmpty(downloadInfo.getName()))
				{
					name.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PopupMenu copy = new PopupMenu(getActivity(), view);
							copy.getMenu().add(1, 1, 1, getString(R.string.copy_filename_clipboard));
							copy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									if (item.getItemId() == 1) {
										if (AppUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getName()))
										{
											AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.copy_filename_clipboard_success));
										}
										else
										{
											AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.copy_filename_clipboard_failure));
										}
									}

									return true;
								}
							});
							copy.show();
						}
					});
				}

				url.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PopupMenu copy = new PopupMenu(getActivity(), view);
						copy.getMenu().add(1, 1, 1, getString(R.string.copy_link_clipboard));
						copy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if (item.getItemId() == 1) {
									if (AppUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getUri()))
									{
										AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.download_link_copied));
									}
									else
										AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.download_link_not_copied));
								}

								return true;
							}
						});
						copy.show();
					}
				});

				path.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PopupMenu copy = new PopupMenu(getActivity(), view);
						copy.getMenu().add(1, 1, 1, getString(R.string.copy_path_clipboard));
						copy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if (item.getItemId() == 1) {
									if (AppUtils.copyToClipboard(getActivity().getApplicationContext(), AppUtils.getDisplayPath(getActivity().getApplicationContext(), downloadInfo.getDir())))
										AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.copy_path_clipboard_success));
									else
										AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.copy_path_clipboard_failure));
								}

								return true;
							}
						});
						copy.show();
					}
				});

				name.setText(downloadInfo.getName());
				url.setText(downloadInfo.getUri());
				path.setText(AppUtils.getDisplayPath(getActivity().getApplicationContext(), downloadInfo.getDir()));

				// A length of zero or less is shown as unknown. For example, 2048 shows the
				// formatted size followed by the raw count of 2048 bytes.
				if(downloadInfo.getLength() > 0) {
					size.setText(AppUtils.formatSize(downloadInfo.getLength()) + " (" + getString(R.string.n_bytes, downloadInfo.getLength() + "") + ")");
				}
				else
				{
					size.setText(getString(R.string.unknown));
				}

				// Downloaded bytes are always shown, even when 0.
				finished.setText(AppUtils.formatSize(downloadInfo.getDownloaded()) + " (" + getString(R.string.n_bytes, downloadInfo.getDownloaded() + "") + ")");
				date.setText(AppUtils.getDisplayDate(getActivity().getApplicationContext(), downloadInfo));


				// The MD5 is read on its own thread so a large file does not block the UI. The
				// thread is stopped in the dismiss listener below.
				final HandlerThread thread = new HandlerThread("Md5Thread");

				// A completed download gets open, share and close buttons. Otherwise only a close
				// button is shown, and its handler just dismisses the dialog.
				final MaterialDialog mainDialog = new MaterialDialog.Builder(getActivity())
						.title(getString(R.string.properties) + "!")
						.customView(customView, false)
						.positiveText(downloadInfo.isCompleted() ? getString(R.string.action_open) : getString(R.string.close))
						.negativeText(downloadInfo.isCompleted() ? getString(R.string.close) : null)
						.neutralText(downloadInfo.isCompleted() ? getString(R.string.action_share) : null)
						.onNeutral(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
								try {
									AppUtils.shareFile(getActivity().getApplicationContext(), downloadInfo);
								} catch (Exception e) {
									AppUtils.showError(getActivity().getApplicationContext(), e.getMessage());
								}
							}
						})
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {

								try {
									if (downloadInfo.isCompleted()) {
										AppUtils.openFile(getActivity().getApplicationContext(), downloadInfo);
									} else {
										dialog.dismiss();
									}
								} catch (Exception ex) {
									AppUtils.showError(getActivity().getApplicationContext(), ex.getMessage());
								}

							}
						})
						.dismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								try {
									// quitSafely exists only from API 18. Either call lets a
									// digest that is already running finish, and its result is
									// then dropped by the isShowing check.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
										thread.quitSafely();
									else
										thread.quit();
								} catch (Throwable ignored) {
								}

							}
						})
						.show();

				// the checksum is computed off the UI thread and filled in once ready
				try {
					thread.start();
					Handler handler = new Handler(thread.getLooper());

					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// If the fragment has been detached, getActivity() returns null
								// and the throw is swallowed, so the MD5 field simply stays
								// unfilled.
								final String md5checksum = AppUtils.getMd5(getActivity().getApplicationContext(), downloadInfo);

								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// The digest can finish after the dialog has closed.
											// In that case it is skipped rather than written into
											// a dismissed view.
											if (!mainDialog.isShowing() || mainDialog.getCustomView() == null)
												return;

											TextView md5 = (TextView) mainDialog.getCustomView().findViewById(R.id.md5);

											if (md5 == null)
												return;

											md5.setText(md5checksum);

											md5.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													PopupMenu copy = new PopupMenu(getActivity(), view);
													copy.getMenu().add(1, 1, 1, getString(R.string.copy_md5_clipboard));
													copy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
														@Override
														public boolean onMenuItemClick(MenuItem item) {
															if (item.getItemId() == 1) {
																if (AppUtils.copyToClipboard(getActivity().getApplicationContext(), md5checksum))
																	AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.copy_md5_clipboard_success));
																else
																	AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.copy_md5_clipboard_failure));
															}

															return true;
														}
													});
													copy.show();
												}
											});

										} catch (Throwable ignored) {
										}
									}
								});
							} catch (Throwable th) {
							}

						}
					});
				} catch (Throwable ignored) {
				}

			}
			else if(item.getItemId() == R.id.action_resume)
			{
				DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
			}
			else if(item.getItemId() == R.id.action_redownload_additional)
			{
				((MainActivity) getActivity()).showDownloadDialog(downloadInfo, false, true, null, null);
			}
			else if(item.getItemId() == R.id.action_copy_url)
			{
				if(AppUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getUri()))
				{
					AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.download_link_copied));
				}
				else
				{
					AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.download_link_not_copied));
				}
			}
			else if(item.getItemId() == R.id.action_refresh_browser)
			{
				// Opens the in-app browser at the referer with the download attached. Its result
				// comes back with request code 102.
				startActivityForResult(new Intent(getActivity().getApplicationContext(), acr.browser.lightning.activity.MainActivity.class)
						.putExtra("extra_download_info", downloadInfo)
						.setData(Uri.parse(downloadInfo.getReferer(true))), REQUEST_CODE_BROWSER);
			}
			else if(item.getItemId() == R.id.action_change_settings)
			{
				List<Integer> selections = new ArrayList<>();

				if(downloadInfo.isWifiOnly())
					selections.add(0);

				if(downloadInfo.isRetry())
					selections.add(1);

				// Indices 0 and 1 must match the order of the items below. When nothing is
				// preselected, null is passed instead of an empty array.
				Integer[] integers = selections.size() > 0 ? selections.toArray(new Integer[selections.size()]) : null;

				new MaterialDialog.Builder(getActivity())
						.title(getString(R.string.change_settings) + "!")
						.items(new String[]{
							getString(R.string.wifi_only),
							getString(R.string.retry),
							getString(R.string.remove_speed_limit)
						})
						.itemsCallbackMultiChoice( integers, new MaterialDialog.ListCallbackMultiChoice(){
							@Override
							public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text)
							{
								return false;
							}
						})
						.negativeText(getString(R.string.action_cancel))
						.positiveText(getString(R.string.action_ok))
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
								List<Integer> temp = new ArrayList<>();
								if(dialog.getSelectedIndices() != null)
								{
									for(int i : dialog.getSelectedIndices())
									{
										temp.add(i);
									}
								}


								// Unticked items switch Wi-Fi-only and retry off, because both
								// flags are set from the current ticks every time.
								downloadInfo.setWifiOnly(temp.contains(0))
										.setRetry(temp.contains(1));

								// Ticking the third item sets the limit to 10240. Leaving it
								// unticked keeps the current limit as is.
								if(temp.contains(2))
									downloadInfo.setSpeedLimit(10240);

								// The change is saved even when nothing was altered.
								DownloadManager.getInstance().getStore().save(downloadInfo);

								AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.download_settings_changed));
							}
						})
						.show();
			}
		}

        /**
         * The argument keys must match the ones read when the fragment restores its state.
         */
        public static DownloadListFragment newInstance(int sectionNumber, int sortId, ArrayList<DownloadInfo> downloadList)
        {
            DownloadListFragment fragment = new DownloadListFragment();
            Bundle args = new Bundle();
            args.putInt("sort_id", sortId);
            args.putInt("section_number", sectionNumber);
            args.putSerializable("download_list", downloadList);
            fragment.setArguments(args);
            return fragment;
        }
        
        /**
         * Rebuilds the visible list from downloadInfos by applying search text, then time period,
         * then sort. resetSelection true clears all selections; otherwise only selections for
         * vanished keys are dropped.
         */
        public void updateDownloads(List<DownloadInfo> downloadInfos, int time, int sortId, String searchText, boolean resetSelection)
        {
            this.sortId = sortId;
            this.searchText = searchText;

            // The adapter is emptied and refilled on every call, so it never keeps rows from the
            // previous list.
            adapter.clear();
            dirty = false;
            if(resetSelection)
            	adapter.selectedInfos.clear();
            else
            {
            	// Keeps a selection only while its key is still in the new list. This runs before
            	// the search and time filters, so a selected download hidden by a filter stays
            	// selected.
            	List<String> remove = new ArrayList<>();
            	
            	for(String key : adapter.selectedInfos.keySet())
            	{
            		boolean b = false;
            		
            		for(DownloadInfo info : downloadInfos)
            		{
            			if(info.getKey().equals(key))
            			{
            				b = true;
            				break;
            			}
            		}
            		
            		if(!b)
            		{
            			remove.add(key);
            		}
            	}
            	
            	for(String key : remove)
            		adapter.selectedInfos.remove(key); // drop selections whose download is no longer listed
            	
            	remove.clear();
            }

            for(DownloadInfo downloadInfo : downloadInfos)
            {
                // Only the name is lowercased, so matching needs searchText in lower case. While a
                // search is active, downloads with no name are left out.
                if((AppUtils.isEmpty(searchText) || (!AppUtils.isEmpty(downloadInfo.getName()) && downloadInfo.getName().toLowerCase().contains(searchText)))) {

                    // time picks the period: 0 today, 1 this week, 2 this month, 3 this year, 4
                    // everything. Any other value lists nothing.
                    if (time == 0)
                    {
                        if (AppUtils.isToday(downloadInfo.getAddedOn()))
                            adapter.add(downloadInfo);
                    } else if (time == 1)
                    {
                        if (AppUtils.isThisWeek(downloadInfo.getAddedOn()))
                            adapter.add(downloadInfo);
                    } else if (time == 2)
                    {
                        if (AppUtils.isThisMonth(downloadInfo.getAddedOn()))
                            adapter.add(downloadInfo);
                    } else if (time == 3)
                    {
                        if (AppUtils.isThisYear(downloadInfo.getAddedOn()))
                            adapter.add(downloadInfo);

                    } else if (time == 4)
                    {
                        adapter.add(downloadInfo);
                    }
                }
            }

            // With no rows, the list is hidden and the empty text is shown. The extra empty layout
            // is shown only in section 1.
            if(adapter.getCount() == 0)
            {
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(sectionNumber == 1? View.VISIBLE : View.GONE);
            }
            else
            {
                // Sorts only non-empty results, with the comparator for the sortId passed in
                // rather than the one the sorter was built with.
                adapter.sort(sorter.getComparator(sortId));
                emptyText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }

            // Empties the caller's list after copying, so callers must not reuse downloadInfos
            // after this call.
            downloadInfos.clear();
            adapter.notifyDataSetChanged();
        }

        public void updateList(List<DownloadInfo> list, int fileType, int sortId, String searchText, boolean resetSelection) {
            this.sortId = sortId;
            this.searchText = searchText;

            adapter.clear();

            // With resetSelection, the whole selection is dropped; otherwise only keys that no longer
            // appear in the new list are dropped. Example: selected {a, b}, new list holds b and
            // c, so the selection becomes {b}.
            dirty = false;
            if (resetSelection)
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

                // fileType 0 shows every item, -1 shows only items whose type is outside 1..6,
                // and any other fileType shows the items of that type.
                if (fileType == 0)
                    adapter.add(downloadInfo);
                else if (fileType == -1) {
                    if (downloadInfo.getType() >= 1 && downloadInfo.getType() <= 6)
                        continue;

                    adapter.add(downloadInfo);
                }
                else if (fileType == downloadInfo.getType())
                    adapter.add(downloadInfo);
            }

            if (adapter.getCount() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                // The tutorial link appears only when this fragment's own section is 1, whatever
                // fileType was passed in.
                emptyLayout.setVisibility(this.sectionNumber != 1 ? View.GONE : View.VISIBLE);
            } else {
                // Sorting happens only when there is something to show. The comparator comes from
                // the sortId passed to this call, not from the one the sorter was built with.
                adapter.sort(sorter.getComparator(sortId));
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
                            // dirty and the activity's orderChanged flag are raised only when a swap
                            // actually happens.
                            dirty = true;
                            mainActivity.orderChanged = true;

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
                            mainActivity.orderChanged = true;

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
                    new StartAllDownloadTask(this).start();
                } else if (item.getItemId() == R.id.action_redownload) {
                    new RestartAllDownloadTask(this).start();
                } else if (item.getItemId() == R.id.action_remove) {
                    new MaterialDialog.Builder(getActivity()).title(getString(R.string.confirm))
                            .items(new String[]{getString(R.string.delete_file_from_storage)}).itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                    return false;
                                }
                            }).content(getString(R.string.delete_download, getString(R.string.my_app_name))).positiveText(getString(R.string.action_delete)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    new BusyTask() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            return deleteDownloads(params);
                                        }

                                        protected Void deleteDownloads(Void... voids) {
                                            try {
                                                for (DownloadInfo info : adapter.getSelectedInfos()) {
                                                    // Files are removed from storage as well only when
                                                    // the dialog's getSelectedIndices() returns a non-empty array.
                                                    DownloadService.deleteDownload(getActivity().getApplicationContext(), info, dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);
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
                                        protected void onPostExecute(Void result) {
                                            dismissDialog(result);
                                        }
                                    }.start();
                                }
                            }).show();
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
        void applyActionMode(boolean show, boolean delayed) {
            try {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (show && adapter.getSelectedCount() > 0) {
                    Menu menu = mainActivity.toolbar.getMenu();
                    mainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
                    mainActivity.getSupportActionBar().setHomeButtonEnabled(true);
                    mainActivity.toolbar.setNavigationIcon(R.drawable.ic_action_back);
                    // The title shows selected over total, for example "2/15".
                    mainActivity.toolbar.setTitle(adapter.getSelectedCount() + "/" + adapter.getCount());
                    mainActivity.applyMenuVisibility(false, delayed);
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
                    mainActivity.applyMenuVisibility(true, delayed);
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
                        AppUtils.startPurchase(getActivity().getApplicationContext());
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
                                        AppUtils.openFile(getActivity().getApplicationContext(), downloadInfo);
                                    } else if (downloadInfo.hasCustomReferer() || downloadInfo.getState() == 117 || downloadInfo.getState() == 127) {

                                        new MaterialDialog.Builder(getActivity()).title(getString(R.string.confirm)).content(getString(R.string.q_retry_download)).positiveText(downloadInfo.getDownloaded() <= 0 ? getString(R.string.start) : getString(R.string.resume)).negativeText(getString(R.string.redownload)).neutralText(getString(R.string.open_browser)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
                                            }
                                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // Redownload resets the item, deletes its files,
                                                // cancels it in DownloadManager and then starts it.
                                                // Failures in deleting or cancelling are ignored so
                                                // the start still runs.
                                                downloadInfo.reset();
                                                try {
                                                    AppUtils.deleteFile(getActivity().getApplicationContext(), downloadInfo);
                                                } catch (Exception e) {
                                                }
                                                try {
                                                    DownloadManager.getInstance().cancelDownload(downloadInfo.getKey());
                                                } catch (Throwable ex) {
                                                }

                                                DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
                                            }
                                        }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // The browser opens with request code 102, the item
                                                // as "extra_download_info" and its referer as the
                                                // data URI.
                                                startActivityForResult(new Intent(getActivity().getApplicationContext(), acr.browser.lightning.activity.MainActivity.class).putExtra("extra_download_info", downloadInfo).setData(Uri.parse(downloadInfo.getReferer(true))), REQUEST_CODE_BROWSER);
                                            }
                                        }).show();
                                    } else {
                                        new MaterialDialog.Builder(getActivity()).title(getString(R.string.confirm)).content(getString(R.string.q_retry_download)).positiveText(downloadInfo.getDownloaded() <= 0 ? getString(R.string.start) : getString(R.string.resume)).negativeText(getString(R.string.redownload)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
                                            }
                                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                downloadInfo.reset();
                                                try {
                                                    AppUtils.deleteFile(getActivity().getApplicationContext(), downloadInfo);
                                                } catch (Exception e) {
                                                }
                                                try {
                                                    DownloadManager.getInstance().cancelDownload(downloadInfo.getKey());
                                                } catch (Throwable ex) {
                                                }

                                                DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
                                            }
                                        }).show();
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

                boolean darkTheme = AppUtils.getSettings(getActivity().getApplicationContext()).isDarkTheme();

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
                        if (!AppUtils.getSettings(getActivity().getApplicationContext()).isShowMultiPart()) {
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
                        } else if (downloadInfo.getThreadCount() > 1 && AppUtils.getSettings(getActivity().getApplicationContext()).isShowMultiPart()) {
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
                            // the positive button calls DownloadService.pauseDownload.
                            if (downloadInfo.getResume() == TriState.NO) {
                                new MaterialDialog.Builder(getActivity()).title(getString(R.string.confirm))
                                    .content(getString(R.string.warn_resume_not_supported)).positiveText(getString(R.string.action_yes))
                                        .negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        DownloadService.pauseDownload(getActivity().getApplicationContext(), downloadInfo);
                                    }
                                }).show();
                            } else {
                                DownloadService.pauseDownload(getActivity().getApplicationContext(), downloadInfo);
                            }
                        }
                        else {
                            // A download that is not active goes to DownloadService.startDownload.
                            DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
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
                    new LoadDownloadsTask(false).start();
                }
            }
            catch (Throwable e) {
            }
        }
    }
}
