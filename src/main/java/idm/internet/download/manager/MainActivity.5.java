package idm.internet.download.manager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.IntentCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;

import carbon.widget.CheckBox;
import carbon.widget.RadioButton;

import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.interstitial.InterstitialAd;
import com.infinity.downloadmanager.R;
import java.util.HashMap;
import unnamed.AdManager;
import unnamed.DownloadStatus;
import unnamed.dm;
import unnamed.dq;
import unnamed.AppUtils;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Identifies the result of the document-tree picker launched from the download location
     * dialogs.
     */
    private static final int SAF_REQUEST_CODE = 113;
    private BannerAd bannerAd;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private InterstitialAd interstitialAd;
    private String activeFilter;
    private String defaultSavePath;
    private String appDirPath;

    private boolean dialogShowing;
    private IntentFilter intentFilter;
    private DownloadReceiver downloadReceiver = new DownloadReceiver();
    private HashMap<String, DownloadStatus> downloadStates = new HashMap<>();
    private int currentSection = 0;
    private boolean appDirWritable;
    /**
     * 1 after the SD card option was last chosen in the two-option dialog, 0 after phone storage.
     * Read only to choose the preselected radio button.
     */
    private int clickCount;
    private boolean hasExternalWriteAccess;
    /**
     * Every folder this class assigns is one of defaultSavePath, activeFilter or appDirPath with
     * "/DMP" appended. For example, "/sdcard" becomes "/sdcard/DMP". The same string is written to
     * the "download_folder" preference on the next line each time.
     */
    private String downloadFolder;


    private boolean featureEnabled;
    private boolean firstLaunch;


    /**
     * Shows a download location dialog whose options depend on which of defaultSavePath,
     * activeFilter and appDirPath pass isPathSet. Every branch saves the cataloguing checkbox. A
     * choice ends by storing a "/DMP" folder and calling refreshDownloadSettings(), unless the
     * tree-access prompt is shown instead.
     */
    public void showDownloadLocationDialog(final boolean firstTime) {
        final SharedPreferences preferences = AppUtils.getPreferences(getApplicationContext());
        // savePath is read once, when this method runs. The callbacks passed to b(...) test this
        // captured value, not a fresh read, so a later change to the storage path will not affect
        // them.
        final String savePath = AppUtils.getSettings(getApplicationContext()).getStoragePath();
        View view = getLayoutInflater()
                .inflate(R.layout.select_download_location, null);
        final RadioButton phone_storage = (RadioButton) view.findViewById(R.id.phone_storage);
        final RadioButton external_sd_card = (RadioButton) view.findViewById(R.id.external_sd_card);
        final CheckBox disable_cataloguing = (CheckBox) view.findViewById(R.id.disable_cataloguing);
        // The checkbox starts from the current setting and is saved back under
        // "idm_pref_disable_cataloguing" in each branch's a(...) callback.
        disable_cataloguing.setChecked(AppUtils.getSettings(getApplicationContext()).isCatalogingDisabled());
        // The four branches are tested in order, so each later one runs only when every earlier
        // test failed. This one runs when isPathSet holds for neither defaultSavePath nor
        // activeFilter. The second runs when it holds for defaultSavePath but not activeFilter.
        // The third runs when it holds for activeFilter but not defaultSavePath. The fourth runs
        // when it holds for both but not appDirPath. If isPathSet holds for all three, nothing is
        // shown and the stored folder is left as it was.
        if (!(AppUtils.isPathSet(defaultSavePath) || AppUtils.isPathSet(activeFilter))) {
            // clickCount is written only by the callback below: 1 when the SD card option was
            // chosen, 0 otherwise. Reopening the dialog in this branch therefore preselects
            // whichever option was chosen last time.
            if (clickCount == 1) {
                external_sd_card.setChecked(true);
            } else {
                phone_storage.setChecked(true);
            }
            dq.a builder = new dq.a(this)
                    .a(firstTime)
                    .a(getString(R.string.select_download_location))
                    .a(view, true)
                    .a(new dq.j() {
                        @Override
                        public void a(@NonNull dq dialog, @NonNull dm which) {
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
                                if (dialogShowing) {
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
                                        new dq.a(MainActivity.this)
                                                .a(firstTime)
                                                .a(getString(R.string.write_access_required))
                                                .a(view, false)
                                                .c(getString(R.string.action_ok))
                                                .e(getString(R.string.action_cancel))
                                                .a(new dq.j() {
                                                    @Override
                                                    public void a(@NonNull dq dialog, @NonNull dm which) {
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
                                                .b(new dq.j() {
                                                    @Override
                                                    public void a(@NonNull dq dialog, @NonNull dm which) {
                                                        // On first run this callback stores nothing.
                                                        // Otherwise it stores something only when
                                                        // isPathSet(savePath) holds, and then it falls back
                                                        // to the phone storage folder.
                                                        if (!firstTime && AppUtils.isPathSet(savePath)) {
                                                            downloadFolder = defaultSavePath + "/DMP";
                                                            preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                                            refreshDownloadSettings();
                                                        }
                                                    }
                                                }).d();
                                    } else {
                                        downloadFolder = defaultSavePath + "/DMP";
                                        preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                        refreshDownloadSettings();
                                    }
                                }
                            } else {
                                // hasExternalWriteAccess lets the SD card path be stored directly,
                                // with no access prompt.
                                if (hasExternalWriteAccess) {
                                    downloadFolder = activeFilter + "/DMP";
                                    preferences.edit().putString("download_folder", activeFilter + "/DMP").commit();
                                    refreshDownloadSettings();
                                } else if (Build.VERSION.SDK_INT >= 21) {
                                    View view = getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                                    ((MyTextView) view.findViewById(R.id.tut_1))
                                            .setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                                    ((MyTextView) view.findViewById(R.id.tut_5))
                                            .setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));
                                    new dq.a(MainActivity.this)
                                            .a(firstTime)
                                            .a(getString(R.string.write_access_required))
                                            .a(view, false)
                                            .c(getString(R.string.action_ok))
                                            .e(getString(R.string.action_cancel))
                                            .a(new dq.j() {
                                                @Override
                                                public void a(@NonNull dq dialog, @NonNull dm which) {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                        startActivityForResult(intent, SAF_REQUEST_CODE);
                                                    } catch (Exception e) {
                                                        AppUtils.showToast(getApplicationContext(), e.getMessage());
                                                    }
                                                }
                                            })
                                            .b(new dq.j() {
                                                @Override
                                                public void a(@NonNull dq dialog, @NonNull dm which) {
                                                    if (!firstTime && AppUtils.isPathSet(savePath)) {
                                                        downloadFolder = defaultSavePath + "/DMP";
                                                        preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                                        refreshDownloadSettings();
                                                    }
                                                }
                                            }).d();
                                } else {
                                    AppUtils.showToast(getApplicationContext(), getString(R.string.write_access_denied_using_phone_storage));
                                    downloadFolder = defaultSavePath + "/DMP";
                                    preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                    refreshDownloadSettings();
                                }
                            }
                        }
                    }).b(new dq.j() {
                        @Override
                        public void a(@NonNull dq dialog, @NonNull dm which) {
                            if (!firstTime && AppUtils.isPathSet(savePath)) {
                                downloadFolder = defaultSavePath + "/DMP";
                                preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    })
                    .c(getString(R.string.select))
                    .e(getString(R.string.action_cancel));
            builder.d();
        } else if (!(AppUtils.isPathSet(activeFilter))) {
            // Only the SD card option stays visible here, and it is preselected. clickCount and
            // "idm_pref_first_location" are not written in this branch.
            phone_storage.setVisibility(View.GONE);
            external_sd_card.setChecked(true);
            dq.a builder = new dq.a(this)
                    .a(firstTime)
                    .a(getString(R.string.select_download_location))
                    .a(view, true)
                    .a(new dq.j() {
                        @Override
                        public void a(@NonNull dq dialog, @NonNull dm which) {
                            preferences.edit()
                                    .putBoolean("idm_pref_disable_cataloguing", disable_cataloguing.isChecked())
                                    .commit();
                            if (hasExternalWriteAccess) {
                                downloadFolder = activeFilter + "/DMP";
                                preferences.edit().putString("download_folder", activeFilter + "/DMP").commit();
                                refreshDownloadSettings();
                            } else if (Build.VERSION.SDK_INT >= 21) {
                                View view = getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                                ((MyTextView) view.findViewById(R.id.tut_1))
                                        .setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                                ((MyTextView) view.findViewById(R.id.tut_5))
                                        .setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));
                                new dq.a(MainActivity.this)
                                        .a(firstTime)
                                        .a(getString(R.string.write_access_required))
                                        .a(view, false)
                                        .c(getString(R.string.action_ok))
                                        .e(getString(R.string.action_cancel))
                                        .a(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    startActivityForResult(intent, SAF_REQUEST_CODE);
                                                } catch (Exception e) {
                                                    AppUtils.showToast(getApplicationContext(), e.getMessage());
                                                }
                                            }
                                        })
                                        .b(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                if (!firstTime && AppUtils.isPathSet(savePath)) {
                                                    if (!(AppUtils.isPathSet(appDirPath))) {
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
                                        }).d();
                            } else if (!(AppUtils.isPathSet(appDirPath))) {
                                downloadFolder = appDirPath + "/DMP";
                                preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                refreshDownloadSettings();
                            } else {
                                downloadFolder = activeFilter + "/DMP";
                                preferences.edit().putString("download_folder", activeFilter + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    }).b(new dq.j() {
                        @Override
                        public void a(@NonNull dq dialog, @NonNull dm which) {
                            if (!firstTime && AppUtils.isPathSet(savePath)) {
                                if (!(AppUtils.isPathSet(appDirPath))) {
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
                    .c(getString(R.string.select))
                    .e(getString(R.string.action_cancel));
            builder.d();
        } else if (!(AppUtils.isPathSet(defaultSavePath))) {
            // Only phone storage stays visible here, and it is preselected.
            external_sd_card.setVisibility(View.GONE);
            phone_storage.setChecked(true);
            dq.a builder = new dq.a(this)
                    .a(firstTime)
                    .a(getString(R.string.select_download_location))
                    .a(view, true)
                    .a(new dq.j() {
                        @Override
                        public void a(@NonNull dq dialog, @NonNull dm which) {
                            preferences.edit()
                                    .putBoolean("idm_pref_disable_cataloguing", disable_cataloguing.isChecked())
                                    .commit();
                            // When dialogShowing is true, the phone storage folder is stored
                            // without asking for tree access.
                            if (dialogShowing) {
                                downloadFolder = defaultSavePath + "/DMP";
                                preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                refreshDownloadSettings();
                            } else if (Build.VERSION.SDK_INT >= 21) {
                                View view = getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                                ((MyTextView) view.findViewById(R.id.tut_1))
                                        .setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                                ((MyTextView) view.findViewById(R.id.tut_5))
                                        .setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));
                                new dq.a(MainActivity.this)
                                        .a(firstTime)
                                        .a(getString(R.string.write_access_required))
                                        .a(view, false)
                                        .c(getString(R.string.action_ok))
                                        .e(getString(R.string.action_cancel))
                                        .a(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    startActivityForResult(intent, SAF_REQUEST_CODE);
                                                } catch (Exception e) {
                                                    AppUtils.showToast(getApplicationContext(), e.getMessage());
                                                }
                                            }
                                        })
                                        .b(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                if (!firstTime && AppUtils.isPathSet(savePath)) {
                                                    downloadFolder = defaultSavePath + "/DMP";
                                                    preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                                    refreshDownloadSettings();
                                                }
                                            }
                                        }).d();
                            } else {
                                downloadFolder = defaultSavePath + "/DMP";
                                preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    }).b(new dq.j() {
                        @Override
                        public void a(@NonNull dq dialog, @NonNull dm which) {
                            if (!firstTime && AppUtils.isPathSet(savePath)) {
                                downloadFolder = defaultSavePath + "/DMP";
                                preferences.edit().putString("download_folder", defaultSavePath + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    })
                    .c(getString(R.string.select))
                    .e(getString(R.string.action_cancel));
            builder.d();
        } else if (!(AppUtils.isPathSet(appDirPath))) {
            // The phone storage radio button is reused for the SD card label. Choosing it stores
            // appDirPath, not defaultSavePath.
            external_sd_card.setVisibility(View.GONE);
            phone_storage.setChecked(true);
            phone_storage.setText(getString(R.string.sd_card));
            dq.a builder = new dq.a(this)
                    .a(firstTime)
                    .a(getString(R.string.select_download_location))
                    .a(view, true)
                    .a(new dq.j() {
                        @Override
                        public void a(@NonNull dq dialog, @NonNull dm which) {
                            preferences.edit()
                                    .putBoolean("idm_pref_disable_cataloguing", disable_cataloguing.isChecked())
                                    .commit();
                            // When appDirWritable is true, appDirPath is stored directly.
                            // Otherwise, on API 21 and later, the tree-access prompt appears
                            // first.
                            if (appDirWritable) {
                                downloadFolder = appDirPath + "/DMP";
                                preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                refreshDownloadSettings();
                            } else if (Build.VERSION.SDK_INT >= 21) {
                                View view = getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                                ((MyTextView) view.findViewById(R.id.tut_1))
                                        .setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                                ((MyTextView) view.findViewById(R.id.tut_5))
                                        .setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));
                                new dq.a(MainActivity.this)
                                        .a(firstTime)
                                        .a(getString(R.string.write_access_required))
                                        .a(view, false)
                                        .c(getString(R.string.action_ok))
                                        .e(getString(R.string.action_cancel))
                                        .a(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    startActivityForResult(intent, SAF_REQUEST_CODE);
                                                } catch (Exception e) {
                                                    AppUtils.showToast(getApplicationContext(), e.getMessage());
                                                }
                                            }
                                        })
                                        .b(new dq.j() {
                                            @Override
                                            public void a(@NonNull dq dialog, @NonNull dm which) {
                                                if (!firstTime && AppUtils.isPathSet(savePath)) {
                                                    downloadFolder = appDirPath + "/DMP";
                                                    preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                                    refreshDownloadSettings();
                                                }
                                            }
                                        }).d();
                            } else {
                                downloadFolder = appDirPath + "/DMP";
                                preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    }).b(new dq.j() {
                        @Override
                        public void a(@NonNull dq dialog, @NonNull dm which) {
                            if (!firstTime && AppUtils.isPathSet(savePath)) {
                                downloadFolder = appDirPath + "/DMP";
                                preferences.edit().putString("download_folder", appDirPath + "/DMP").commit();
                                refreshDownloadSettings();
                            }
                        }
                    })
                    .c(getString(R.string.select))
                    .e(getString(R.string.action_cancel));
            builder.d();
        }
    }

    /**
     * Restarts the app at MainActivity in a cleared task. If building or starting that intent
     * throws, it finishes every activity in this task instead. The process is killed only when
     * useHardReset is true.
     */
    private void restartApp(boolean useHardReset) {
        try {
            Intent intent =
                    new Intent(getApplicationContext(), MainActivity.class);
            ComponentName cn = intent.getComponent();
            // makeRestartActivityTask builds an intent that clears the existing task and starts
            // MainActivity as its root. The current instance is therefore removed without an
            // explicit finish().
            Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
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
        if (AdManager.instance != null) {
            AdManager.instance.onActivityPaused();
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
        if (AdManager.instance != null) {
            AdManager.instance.onActivityResumed();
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
}
