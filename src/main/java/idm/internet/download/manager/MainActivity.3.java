package idm.internet.download.manager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.interstitial.InterstitialAd;
import com.infinity.downloadmanager.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;
import unnamed.AdManager;
import unnamed.DownloadStatus;
import unnamed.dm;
import unnamed.dq;
import unnamed.ErrorException;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.DownloadTask;
import unnamed.HttpDownloadTask;
import unnamed.DownloadSegmentInfo;
import unnamed.ThreadInfo;
import unnamed.AppUtils;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private String pendingUrl;
    private String pendingFileName;
    private InterstitialAd interstitialAd;
    private BannerAd bannerAd;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private IntentFilter intentFilter;
    private String currentFilter;
    private MaterialEditText searchField;
    private ImageView emptyImage;
    private CheckBox clipboardCheckBox;
    private View progressBarView;
    private DrawerLayout drawerLayout;
    private DownloadReceiver downloadReceiver = new DownloadReceiver();
    private HashMap<String, DownloadInfo> downloadInfoMap = new HashMap<>();
    private HashMap<String, DownloadStatus> downloadStatusMap = new HashMap<>();
    private int selectedTab = 0;
    private int lastPosition = -1;
    private volatile int sortId = R.id.date_desc;
    private AtomicBoolean busy;
    private final int themeId;
    private String downloadFolder;
    private String activeFilter;
    private boolean adsEnabled;

    class LinkItem {
        public String url;
        public boolean selected;

        public LinkItem(String url, boolean selected) {
            this.url = url;
            this.selected = selected;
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
        this.searchField = location;
        this.emptyImage = browse;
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
                    "<b>" + AppUtils.formatSpeed(downloadInfo.getSpeedLimit(), 1, "KB") + "/s</b>") +
                    ". <font color='#F46C36'>" + getString(R.string.speed_limit_desc) + "</font>"));
        }
        // The text shows the display form of the directory, while the tag keeps the raw value from
        // getDir.
        location.setText(AppUtils.getDisplayPath(getApplicationContext(), downloadInfo.getDir()));
        location.setTag(downloadInfo.getDir());
        // Like searchField and emptyImage, held only while the dialog is open.
        this.clipboardCheckBox = saveSDcard;
        cbHidden.setChecked(downloadInfo.isHidden());
        // Checked only for a document-file location outside the primary storage tree. A tree URI
        // under primary storage leaves the box unchecked.
        saveSDcard.setChecked(downloadInfo.usesDocumentFile() &&
                !downloadInfo.getDir().startsWith("content://com.android.externalstorage.documents/tree/primary"));
        // Toggling hidden rebuilds the location from downloadLocation plus the category path.
        // Copying downloadLocation into baseLocation and clearing busy turns the automatic folder
        // rewrite in the category and filename listeners back on.
        cbHidden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                downloadInfo.setHidden(isChecked);
                busy.set(false);
                baseLocation.setLength(0);
                baseLocation.append(downloadLocation);
                String text = downloadLocation + AppUtils.buildCategoryPath(getApplicationContext(), AppUtils.resolveCategory(category.getTag(), downloadInfo.getType()), downloadInfo.isHidden());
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
            final String saf = AppUtils.getSettings(getApplicationContext()).getSafPath();
            // Only a stored tree URI outside primary storage qualifies. A blank one, or one under
            // the primary tree, leaves the SD card box untouched.
            if (!AppUtils.isBlank(saf)
                    && !saf.startsWith("content://com.android.externalstorage.documents/tree/primary")) {
                String sdcard = AppUtils.getSdCardPath(getApplicationContext(), false);
                final String storage = AppUtils.getSettings(getApplicationContext()).getStoragePath();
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
                                busy.set(false);
                                text = saf + AppUtils.buildCategoryPath(getApplicationContext(), AppUtils.resolveCategory(category.getTag(), downloadInfo.getType()), downloadInfo.isHidden());
                                downloadLocation.setLength(0);
                                downloadLocation.append(saf);
                                baseLocation.setLength(0);
                                baseLocation.append(saf);
                                location.setEnabled(false);
                                location.setText(AppUtils.getDisplayPath(getApplicationContext(), text));
                                location.setTag(text);
                                browse.setVisibility(8);
                            } else if (AppUtils.isWritableDir(storage)) {
                                busy.set(false);
                                text = storage + AppUtils.buildCategoryPath(getApplicationContext(), AppUtils.resolveCategory(category.getTag(), downloadInfo.getType()), downloadInfo.isHidden());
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
                startActivityForResult(new Intent(MainActivity.this, FolderPicker.class).putExtra("path", downloadInfo.getDir()), 101);
            }
        });
        // Entry order must match the indexes getUserAgentAt takes: default, desktop, mobile, then
        // custom only when a custom agent is saved.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter(this, 17367049, new ArrayList());
        arrayAdapter.add(getString(R.string.agent_default));
        arrayAdapter.add(getString(R.string.agent_desktop));
        arrayAdapter.add(getString(R.string.agent_mobile));
        if (!AppUtils.isBlank(AppUtils.getSettings(getApplicationContext()).getCustomUserAgent())) {
            arrayAdapter.add(getString(R.string.agent_custom));
        }
        userAgents.setAdapter(arrayAdapter);
        if (AppUtils.isBlank(downloadInfo.getUserAgent())) {
            userAgents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position goes straight to getUserAgentAt, which depends on the
                    // adapter order above.
                    downloadInfo.setUserAgent(AppUtils.getSettings(getApplicationContext()).getUserAgentAt(position));
                }
            });
            int selectedUserAgent = AppUtils.getSettings(getApplicationContext()).getSelectedUserAgent();
            // A stored index can point past the list. For example, index 3 leaves only three
            // entries once the custom agent is blank. Such a value falls back to the first entry
            // with an empty user agent.
            if (selectedUserAgent < arrayAdapter.getCount()) {
                userAgents.setText(arrayAdapter.getItem(selectedUserAgent));
                downloadInfo.setUserAgent(AppUtils.getSettings(getApplicationContext()).getUserAgentAt(selectedUserAgent));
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
                // Once busy is set or the roots differ, a category change leaves the chosen folder
                // alone.
                if (!busy.get() && baseLocation.toString().equals(downloadLocation.toString())) {
                    downloadInfo.setDir(downloadLocation.toString() + AppUtils.buildCategoryPath(getApplicationContext(), position + 1, downloadInfo.isHidden()));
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
                    int detectFileType = AppUtils.detectFileType(editable.toString(), downloadInfo.getContentType());
                    category.setTag(Integer.valueOf(detectFileType));
                    if (!busy.get() && baseLocation.toString().equals(downloadLocation.toString())) {
                        downloadInfo.setDir(downloadLocation.toString() + AppUtils.buildCategoryPath(getApplicationContext(), detectFileType, downloadInfo.isHidden()));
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
                new dq.a(MainActivity.this).a(false).
                        a(MainActivity.this.getString(R.string.upgrade_required)).
                        b(MainActivity.this.getString(R.string.upgrade_required_proxy)).
                        c(MainActivity.this.getString(R.string.buy_now)).
                        e(MainActivity.this.getString(R.string.close)).
                        a(new dq.j() {
                            @Override
                            public void a(@NonNull dq materialDialog, @NonNull dm dialogAction) {
                                AppUtils.openPurchaseScreen(MainActivity.this.getApplicationContext());
                            }
                        }).
                        d();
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
        dq.a builder = new dq.a(this).a(false).a(getString(R.string.download_file)).c(getString(R.string.connect)).e(getString(R.string.action_cancel)).b(false).b(new dq.j() {
            @Override
            public void a(@NonNull dq materialDialog, @NonNull dm dialogAction) {
                materialDialog.dismiss();
            }
        }).a(customView, false).a(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                try {
                    // Interrupts a header request still running. Errors from shutdown are ignored
                    // because the dialog is closing.
                    mExecutorService.shutdownNow();
                } catch (Throwable ignored) {
                }
                searchField = null;
                emptyImage = null;
                clipboardCheckBox = null;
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
        final dq mainDialog = builder.d();
        errorMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // tag "1" marks an error that can be resolved in the built-in browser
                    if ((errorMessage.getTag() != null ? String.valueOf(errorMessage.getTag()) : "").equals("1")) {
                        // Copies every field into downloadInfo before opening the browser, so
                        // extra_download_info carries the user's current choices.
                        downloadInfo.setDir(AppUtils.textOf(location));
                        // With busy set, a document-file location is saved as a plain path.
                        if (downloadInfo.usesDocumentFile() && busy.get()) {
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
                        startActivityForResult(new Intent(getApplicationContext(), acr.browser.lightning.activity.MainActivity.class).putExtra("extra_download_info", downloadInfo).setData(Uri.parse(downloadInfo.getReferer(true))), 102);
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
                    dq.a errorDialog = new dq.a(MainActivity.this).a(MainActivity.this.getString(R.string.title_error) + "!");
                    if (text.startsWith(MainActivity.this.getString(R.string.title_error) + ": ")) {
                        text = text.substring((MainActivity.this.getString(R.string.title_error) + ": ").length());
                    }
                    errorDialog.b(text).c(MainActivity.this.getString(R.string.action_ok)).d();
                }
            }
        });
        // Receives header-request results off the UI thread. Each callback posts to mHandler and
        // acts only if mainDialog is still showing.
        final DownloadTask.TaskListener mOnConnectListener = new DownloadTask.TaskListener() {
            @Override
            public void onComplete() {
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
                                mainDialog.a(getString(R.string.start)).c(getString(R.string.action_cancel)).b(getString(R.string.add));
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
                                mainDialog.a(getString(R.string.connect)).c(getString(R.string.action_cancel)).b(getString(R.string.add));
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
                                mainDialog.a(getString(R.string.connect)).c(getString(R.string.action_cancel)).b(getString(R.string.add));
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            @Override
            public void onError(final ErrorException errorException, final int statusCode, final long length) {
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
                                mainDialog.a(getString(R.string.connect)).c(getString(R.string.action_cancel));
                                if (statusCode == 117 || statusCode == 127) {
                                    mainDialog.b(null);
                                } else {
                                    mainDialog.b(getString(R.string.add));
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
            public void onInfoReceived(int tabId, int statusCode, String url, String fileName, String contentType, long length, boolean isAcceptRanges, String referer, List<DownloadSegmentInfo> m3U8ThreadInfoLists) {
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
                    mainDialog.a(getString(R.string.connect)).c(getString(R.string.action_cancel)).b(getString(R.string.add));
                    size.setText(getString(R.string.size_1) + ":");
                    save.setText("");
                } catch (Exception ignored) {
                }
            }
        });
        // This listener only queues the download. Unlike the connect/start listener, it never
        // calls DownloadService.startDownload.
        builder.c(new dq.j() {
            @Override
            public void a(@NonNull dq materialDialog, @NonNull dm dialogAction) {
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
                } else if (AppUtils.isBlank(AppUtils.textOf(location))) {
                    errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_no_download_location));
                    errorMessage.setTag("");
                    errorMessage.setVisibility(View.VISIBLE);
                } else {
                    try {
                        // Errors from mkdirs are ignored; the write test below reports a folder
                        // that still cannot be used.
                        new File(AppUtils.textOf(location)).mkdirs();
                    } catch (Throwable ignored) {
                    }
                    File testFile = null;
                    Throwable th;
                    try {
                        downloadInfo.setDir(AppUtils.textOf(location));
                        // With busy set, a document-file location is saved as a plain path, so the
                        // write test below applies to it.
                        if (downloadInfo.usesDocumentFile() && busy.get()) {
                            downloadInfo.setUseDocumentFile(false);
                        }
                        // Creating and deleting .ctest proves the folder is writable before
                        // anything is queued. A failure jumps to the message handling below.
                        // Document-file locations skip the test.
                        if (!downloadInfo.usesDocumentFile()) {
                            testFile = new File(AppUtils.textOf(location), ".ctest");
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
                        // URL is already known, only i() returning 1 queues it, under a unique
                        // name. Any other value just closes both dialogs.
                        if (!existing && DownloadManager.getInstance().isDuplicate(downloadInfo.getUri())) {
                            new dq.a(MainActivity.this).a(getString(R.string.download_exists)).
                                    a(new String[]{getString(R.string.do_nothing), getString(R.string.add_duplicate_file)}).
                                    a(0, new dq.g() {
                                        @Override
                                        public boolean a(dq dialog, View itemView, int which, CharSequence text) {
                                            return false;
                                        }
                                    }).
                                    c(getString(R.string.action_ok)).a(new dq.j() {
                                @Override
                                public void a(@NonNull dq dialog, @NonNull dm which) {
                                    if (dialog.i() == 1) {
                                        downloadInfo.reset().setName(AppUtils.buildUniqueName(getApplicationContext(), downloadInfo, false));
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
                                                DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                    }
                                    dialog.dismiss();
                                    mainDialog.dismiss();
                                }
                            }).d();
                            return;
                        }
                        // When the target file already exists, i() decides the outcome. A value of
                        // 0 queues under a numbered name, 1 deletes the old file and queues under
                        // the current name, and anything else only closes the dialogs. The
                        // listener that refocuses the filename closes just this prompt, leaving
                        // the main dialog open for a new name.
                        if (downloadInfo.fileExists(getApplicationContext())) {
                            new dq.a(MainActivity.this).a(getString(R.string.file_exists)).
                                    a(new String[]{getString(R.string.add_numbered_file), getString(R.string.overwrite_file), getString(R.string.action_cancel)}).
                                    a(0, new dq.g() {
                                        @Override
                                        public boolean a(dq dialog, View itemView, int which, CharSequence text) {
                                            return false;
                                        }
                                    }).
                                    c(getString(R.string.action_ok)).
                                    e(getString(R.string.action_rename)).b(new dq.j() {
                                @Override
                                public void a(@NonNull dq dialog, @NonNull dm which) {
                                    dialog.dismiss();
                                    save.requestFocus();
                                }
                            }).a(new dq.j() {
                                @Override
                                public void a(@NonNull dq dialog, @NonNull dm which) {
                                    if (dialog.i() == 0) {
                                        // true is passed only for the numbered-file choice; every
                                        // other path passes false.
                                        downloadInfo.reset().setName(AppUtils.buildUniqueName(getApplicationContext(), downloadInfo, true));
                                        try {
                                            DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                        } catch (Throwable ignored) {
                                        }
                                        try {
                                            if (savePassword.isChecked() && advance.isChecked()) {
                                                DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                    } else if (dialog.i() == 1) {
                                        downloadInfo.reset();
                                        try {
                                            AppUtils.deleteExistingFile(getApplicationContext(), downloadInfo);
                                        } catch (Exception ignored) {
                                        }
                                        try {
                                            DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                        } catch (Throwable ignored) {
                                        }
                                        try {
                                            if (savePassword.isChecked() && advance.isChecked()) {
                                                DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                    }
                                    dialog.dismiss();
                                    mainDialog.dismiss();
                                }
                            }).d();
                            return;
                        }
                        // No duplicate and no existing file. The name still goes through
                        // buildUniqueName with false before enqueueing.
                        try {
                            DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                        } catch (Throwable ignored) {
                        }
                        downloadInfo.reset().setName(AppUtils.buildUniqueName(getApplicationContext(), downloadInfo, false));
                        try {
                            if (savePassword.isChecked() && advance.isChecked()) {
                                DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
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
        builder.a(new dq.j() {
            @Override
            public void a(@NonNull dq materialDialog, @NonNull dm dialogAction) {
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
                    materialDialog.a((CharSequence) null).c(null).b(null);
                    mExecutorService.execute(new HttpDownloadTask(getApplicationContext(), null, downloadInfo.getUri(), downloadInfo.getDir(), downloadInfo.usesDocumentFile(), downloadInfo.getDownloaded(), downloadInfo.getUsername(), downloadInfo.getPassword(), mOnConnectListener, downloadInfo.getUserAgent(), ".ctest", true, proxy.isChecked(), downloadInfo.getReferer(false), downloadInfo.isWifiOnly(), title));
                } else if (save.getText().length() == 0) {
                    errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_no_filename));
                    errorMessage.setTag("");
                    errorMessage.setVisibility(View.VISIBLE);
                } else if (AppUtils.isBlank(AppUtils.textOf(location))) {
                    errorMessage.setText(getString(R.string.title_error) + ": " + getString(R.string.err_no_download_location));
                    errorMessage.setTag("");
                    errorMessage.setVisibility(View.VISIBLE);
                } else {
                    try {
                        new File(AppUtils.textOf(location)).mkdirs();
                    } catch (Throwable ignored) {
                    }
                    // Wi-Fi only without a Wi-Fi connection asks first. Its listener unchecks
                    // wifi, and the dismiss listener then saves with whatever state wifi has. So
                    // both answers go on to save.
                    if (wifi.isChecked() && !AppUtils.isWifiConnected(getApplicationContext())) {
                        new dq.a(MainActivity.this).
                                b(getString(R.string.war_wifi_only_but_not_connected)).
                                c(getString(R.string.action_yes)).e(getString(R.string.action_no)).a(new dq.j() {
                            @Override
                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                wifi.setChecked(false);
                            }
                        }).a(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Same save sequence as in the connected-Wi-Fi case, but nothing
                                // returns early. Each case ends in its own branch, and errors are
                                // shown in the catch.
                                File testFile = null;
                                try {
                                    downloadInfo.setDir(AppUtils.textOf(location));
                                    if (downloadInfo.usesDocumentFile() && busy.get()) {
                                        downloadInfo.setUseDocumentFile(false);
                                    }
                                    if (!downloadInfo.usesDocumentFile()) {
                                        testFile = new File(AppUtils.textOf(location), ".ctest");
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
                                        new dq.a(MainActivity.this).a(getString(R.string.download_exists)).
                                                a(new String[]{getString(R.string.do_nothing), getString(R.string.add_duplicate_file)}).
                                                a(0, new dq.g() {
                                                    @Override
                                                    public boolean a(dq dialog, View itemView, int which, CharSequence text) {
                                                        return false;
                                                    }
                                                }).
                                                c(getString(R.string.action_ok)).a(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                if (dialog.i() == 1) {
                                                    downloadInfo.setName(AppUtils.buildUniqueName(getApplicationContext(), downloadInfo, false));
                                                    try {
                                                        DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                                    } catch (Throwable ignored) {
                                                    }
                                                    try {
                                                        if (savePassword.isChecked() && advance.isChecked()) {
                                                            DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                    DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                                    DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                                }
                                                dialog.dismiss();
                                                mainDialog.dismiss();
                                            }
                                        }).d();
                                    } else if (downloadInfo.fileExists(getApplicationContext())) {
                                        new dq.a(MainActivity.this).a(getString(R.string.file_exists)).
                                                a(new String[]{getString(R.string.add_numbered_file), getString(R.string.overwrite_file), getString(R.string.action_cancel)}).
                                                a(0, new dq.g() {
                                                    @Override
                                                    public boolean a(dq dialog, View itemView, int which, CharSequence text) {
                                                        return false;
                                                    }
                                                }).
                                                c(getString(R.string.action_ok)).
                                                e(getString(R.string.action_rename)).b(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                dialog.dismiss();
                                                save.requestFocus();
                                            }
                                        }).a(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                if (dialog.i() == 0) {
                                                    downloadInfo.setName(AppUtils.buildUniqueName(getApplicationContext(), downloadInfo, true));
                                                    try {
                                                        DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                                    } catch (Throwable ignored) {
                                                    }
                                                    try {
                                                        if (savePassword.isChecked() && advance.isChecked()) {
                                                            DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                    DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                                    DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                                } else if (dialog.i() == 1) {
                                                    try {
                                                        AppUtils.deleteExistingFile(getApplicationContext(), downloadInfo);
                                                    } catch (Exception ignored) {
                                                    }
                                                    try {
                                                        DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                                    } catch (Throwable ignored) {
                                                    }
                                                    try {
                                                        if (savePassword.isChecked() && advance.isChecked()) {
                                                            DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                    DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                                    DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                                }
                                                dialog.dismiss();
                                                mainDialog.dismiss();
                                            }
                                        }).d();
                                    } else {
                                        try {
                                            DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                        } catch (Throwable ignored) {
                                        }
                                        downloadInfo.setName(AppUtils.buildUniqueName(getApplicationContext(), downloadInfo, false));
                                        try {
                                            if (savePassword.isChecked() && advance.isChecked()) {
                                                DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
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
                        }).d();
                    } else {
                        // Same save sequence as the queue-only listener, with
                        // DownloadService.startDownload after each enqueue.
                        File testFile = null;
                        Throwable th;
                        try {
                            downloadInfo.setDir(AppUtils.textOf(location));
                            if (downloadInfo.usesDocumentFile() && busy.get()) {
                                downloadInfo.setUseDocumentFile(false);
                            }
                            if (!downloadInfo.usesDocumentFile()) {
                                testFile = new File(AppUtils.textOf(location), ".ctest");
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
                                new dq.a(MainActivity.this).a(getString(R.string.download_exists)).
                                        a(new String[]{getString(R.string.do_nothing), getString(R.string.add_duplicate_file)}).
                                        a(0, new dq.g() {
                                            @Override
                                            public boolean a(dq dialog, View itemView, int which, CharSequence text) {
                                                return false;
                                            }
                                        }).
                                        c(getString(R.string.action_ok)).a(new dq.j() {
                                    @Override
                                    public void a(@NonNull dq dialog, @NonNull dm which) {
                                        if (dialog.i() == 1) {
                                            downloadInfo.setName(AppUtils.buildUniqueName(getApplicationContext(), downloadInfo, false));
                                            try {
                                                DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                            } catch (Throwable ignored) {
                                            }
                                            try {
                                                if (savePassword.isChecked() && advance.isChecked()) {
                                                    DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                }
                                            } catch (Exception ignored) {
                                            }
                                            DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                            DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                        }
                                        dialog.dismiss();
                                        mainDialog.dismiss();
                                    }
                                }).d();
                                return;
                            }
                            if (downloadInfo.fileExists(getApplicationContext())) {
                                new dq.a(MainActivity.this).a(getString(R.string.file_exists)).
                                        a(new String[]{getString(R.string.add_numbered_file), getString(R.string.overwrite_file), getString(R.string.action_cancel)}).
                                        a(0, new dq.g() {
                                            @Override
                                            public boolean a(dq dialog, View itemView, int which, CharSequence text) {
                                                return false;
                                            }
                                        }).
                                        c(getString(R.string.action_ok)).
                                        e(getString(R.string.action_rename)).b(new dq.j() {
                                    @Override
                                    public void a(@NonNull dq dialog, @NonNull dm which) {
                                        dialog.dismiss();
                                        save.requestFocus();
                                    }
                                }).a(new dq.j() {
                                    @Override
                                    public void a(@NonNull dq dialog, @NonNull dm which) {
                                        if (dialog.i() == 0) {
                                            downloadInfo.setName(AppUtils.buildUniqueName(getApplicationContext(), downloadInfo, true));
                                            try {
                                                DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                            } catch (Throwable ignored) {
                                            }
                                            try {
                                                if (savePassword.isChecked() && advance.isChecked()) {
                                                    DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                }
                                            } catch (Exception ignored) {
                                            }
                                            DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                            DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                        } else if (dialog.i() == 1) {
                                            try {
                                                AppUtils.deleteExistingFile(getApplicationContext(), downloadInfo);
                                            } catch (Exception ignored) {
                                            }
                                            try {
                                                DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                                            } catch (Throwable ignored) {
                                            }
                                            try {
                                                if (savePassword.isChecked() && advance.isChecked()) {
                                                    DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
                                                }
                                            } catch (Exception ignored) {
                                            }
                                            DownloadManager.getInstance().getQueue().enqueue(downloadInfo, threadInfoList);
                                            DownloadService.startDownload(getApplicationContext(), downloadInfo);
                                        }
                                        dialog.dismiss();
                                        mainDialog.dismiss();
                                    }
                                }).d();
                                return;
                            }
                            try {
                                DownloadManager.getInstance().removeByKey(downloadInfo.getKey());
                            } catch (Throwable ignored) {
                            }
                            downloadInfo.setName(AppUtils.buildUniqueName(getApplicationContext(), downloadInfo, false));
                            try {
                                if (savePassword.isChecked() && advance.isChecked()) {
                                    DownloadManager.getInstance().getQueue().saveCredentials(AppUtils.getSiteKey(downloadInfo.getUri()), downloadInfo.getUsername(), downloadInfo.getPassword());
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
            mainDialog.a((CharSequence) null).c(null).b(null);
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
            mainDialog.b(getString(R.string.add));
    }
}
