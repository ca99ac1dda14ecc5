package idm.internet.download.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import carbon.widget.CheckBox;

import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.banner.BannerAdPool;
import com.privito.sdk.interstitial.InterstitialAd;
import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.ResponseStatus;
import com.infinity.downloadmanager.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;
import unnamed.AdManager;
import unnamed.DownloadStatus;
import unnamed.RatingDialog;
import unnamed.dm;
import unnamed.dq;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.AppUtils;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private MaterialProgressBar progressBar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FloatingActionsMenu fabMenu;
    private Toolbar toolbar;
    private MaterialEditText searchField;
    private View contentView;
    private CharSequence screenTitle;
    public final int drawerMode = 101;
    private final int menuResId = 112;
    private final int initialSection = 113;
    private ImageView emptyImage;
    private CheckBox clipboardCheckBox;
    private DownloadReceiver downloadReceiver = new DownloadReceiver();
    private IntentFilter intentFilter;
    private DownloadPagerAdapter pagerAdapter;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private String appDirPath;
    private String downloadFolder = "";
    private String currentFilter = "HfTvGE6F50sR508pGL6mGE6vUEsvGE6m50Gk50sR508pH26mG08vUEsvGE6S50Gk508pGb6RHk6mG0QvGE6I508pGL6mG06=";
    private boolean dialogShowing = false;
    private boolean hasExternalWriteAccess = false;
    private boolean appDirWritable = false;
    private HashMap<String, DownloadInfo> downloadInfoMap = new HashMap<>();
    private HashMap<String, DownloadStatus> downloadStates = new HashMap<>();

    private View bannerPlaceholder;
    private InterstitialAd interstitialAd;
    private BannerAd bannerAd;

    private int currentSection = 0;
    private int selectedPosition = -1;
    private volatile int sortId = R.id.date_desc;
    private boolean adLoaded = false;
    private String defaultSavePath;
    private String searchQuery;
    private String selectedPid;
    private int clickCount = 0;
    private boolean featureEnabled = false;
    /**
     * A single thread runs the submitted tasks one at a time, in order.
     */
    private Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    private boolean refreshPending = false;
    private boolean firstStart = true;

    class LinkEntry {
        public String url;
        public boolean selected;

        public LinkEntry(String url, boolean selected) {
            this.url = url;
            this.selected = selected;
        }
    }

    public MainActivity() {
        adLoaded = false;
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
        // The receiver listens for three download actions: single, multi and state broadcasts.
        intentFilter = new IntentFilter("idm.internet.download.manager:action_download_broad_cast");
        intentFilter.addAction("idm.internet.download.manager:action_download_broad_cast_multi");
        intentFilter.addAction("idm.internet.download.manager:action_download_state_broad_cast");

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                fabMenu.b();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                fabMenu.b();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // The original navigation listener is captured before it is replaced. While the drawer
        // indicator shows, taps still toggle the drawer; otherwise they return to the main list.
        final View.OnClickListener navigationListner = drawerToggle.getToolbarNavigationClickListener();
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (drawerToggle.isDrawerIndicatorEnabled()) {
                    navigationListner.onClick(v);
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

        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.b() {
            @Override
            public void a() {
                // The overlay is shown before the interstitial call. Tapping it runs the same
                // fabMenu.b() used when the drawer settles.
                contentView.setVisibility(View.VISIBLE);
                AdManager.showInterstitial(MainActivity.this, interstitialAd, false, false);
            }

            @Override
            public void b() {
                contentView.setVisibility(View.GONE);
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.b();
            }
        });
        mAddLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.a();
                // The target directory is the download folder plus a fixed subfolder. For example,
                // "/sdcard/IDM" becomes "/sdcard/IDM/General" when the general-folder setting is
                // on and "/sdcard/IDM/Others" otherwise.
                DownloadInfo downloadInfo = (new DownloadInfo(true)).setDir(downloadFolder + (AppUtils.getSettings(getApplicationContext()).useGeneralFolder() ? "/General" : "/Others"));
                // Every default is read again through getDownloadDefaults with the same (true,
                // false) arguments. This chain is repeated for the clipboard and intent paths and
                // must stay identical across all of them.
                downloadInfo.setUserAgent(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getUserAgent()).setConnectionCount(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getConnectionCount()).setRetryCount(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getRetryCount()).setWifiOnly(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).isWifiOnly()).setSpeedLimit(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getSpeedLimit(), true).setTimeout(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getTimeout());
                showDownloadDialog(downloadInfo, false, false, null, null);
            }
        });
        mAddClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.a();
                String text = AppUtils.getClipboardText(getApplicationContext());
                // Empty clipboard text still opens the dialog, but without a URI and with an
                // invalid-URL error message.
                if (!AppUtils.isEmpty(text)) {
                    DownloadInfo downloadInfo = (new DownloadInfo(true)).setDir(downloadFolder + (AppUtils.getSettings(getApplicationContext()).useGeneralFolder() ? "/General" : "/Others"));
                    downloadInfo.setUserAgent(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getUserAgent()).setUri(text).setConnectionCount(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getConnectionCount()).setRetryCount(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getRetryCount()).setWifiOnly(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).isWifiOnly()).setSpeedLimit(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getSpeedLimit(), true).setTimeout(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getTimeout());
                    showDownloadDialog(downloadInfo, true, false, null, null);
                } else {
                    DownloadInfo downloadInfo = (new DownloadInfo(true)).setDir(downloadFolder + (AppUtils.getSettings(getApplicationContext()).useGeneralFolder() ? "/General" : "/Others"));
                    downloadInfo.setUserAgent(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getUserAgent()).setConnectionCount(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getConnectionCount()).setRetryCount(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getRetryCount()).setWifiOnly(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).isWifiOnly()).setSpeedLimit(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getSpeedLimit(), true).setTimeout(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getTimeout());
                    showDownloadDialog(downloadInfo, false, false, getString(R.string.title_error) + ": " + getString(R.string.err_invalid_url), null);
                }
            }
        });
        mImportFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.a();
                try {
                    // The request code 114 is also passed as the "type" extra, so the result comes
                    // back under request code 114. A missing external storage directory or picker
                    // activity is swallowed and nothing opens.
                    startActivityForResult(new Intent(MainActivity.this, FolderPicker.class).putExtra("type", 114).putExtra("path", Environment.getExternalStorageDirectory().toString()), 114);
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
                fabMenu.b();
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
            new dq.a(this)
                    .a(false)
                    .a(getString(R.string.language))
                    .a(getResources().getStringArray(R.array.languages))
                    .a(0, new dq.g() {
                        @Override
                        public boolean a(dq dialog, View itemView, int which, CharSequence text) {
                            return false;
                        }
                    })
                    .c(getString(R.string.select))
                    .a(new dq.j() {
                        @Override
                        public void a(@NonNull final dq dialog, @NonNull final dm which) {
                            // A selection outside the ISO code array, for example when nothing was
                            // picked, falls back to "en".
                            int position = dialog.i();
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
                    .a(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            new dq.a(MainActivity.this)
                                    .b(getString(R.string.request_app_restart))
                                    .c(getString(R.string.action_ok))
                                    .a(new DialogInterface.OnDismissListener() {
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
                                    }).d();
                        }
                    }).d();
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
                    DownloadInfo downloadInfo = (new DownloadInfo(true)).setDir(downloadFolder + (AppUtils.getSettings(getApplicationContext()).useGeneralFolder() ? "/General" : "/Others"));
                    downloadInfo.setUserAgent(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getUserAgent()).setUri(uri.toString()).setConnectionCount(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getConnectionCount()).setRetryCount(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getRetryCount()).setWifiOnly(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).isWifiOnly()).setSpeedLimit(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getSpeedLimit(), true).setTimeout(AppUtils.getDownloadDefaults(getApplicationContext(), true, false).getTimeout());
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
    private void setMenuItemVisible(final MenuItem menu, boolean visibile) {
        if (menu != null) {
            try {
                menu.setVisible(visibile);
            } catch (Exception e) {
            }
        }
    }
}
