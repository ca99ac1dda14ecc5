package idm.internet.download.manager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import carbon.widget.CheckBox;
import com.infinity.downloadmanager.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import toan.android.floatingactionmenu.FloatingActionsMenu;
import unnamed.AppUtils;
import unnamed.DownloadInfo;
import unnamed.DownloadStatus;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String DOWNLOAD_FOLDER_NAME = "DMP";
    private static final int REQUEST_CODE_NEW_DOWNLOAD = 101;
    private static final int REQUEST_CODE_FILE_EXPLORER = 102;
    private static final int REQUEST_SD_CARD_WRITE_ACCESS = 112;
    private static final int REQUEST_CODE_STORAGE_ACCES_F = 113;
    private static final int REQUEST_CODE_IMPORT_URLS = 114;

    private Toolbar toolbar;
    private MaterialEditText searchField;
    private CheckBox clipboardCheckBox;
    private DrawerLayout drawerLayout;
    private FloatingActionsMenu fabMenu;
    private ImageView emptyImage;
    private DownloadReceiver downloadReceiver = new DownloadReceiver();
    private HashMap<String, DownloadInfo> downloadInfoMap = new HashMap<>();
    private HashMap<String, DownloadStatus> downloadStates = new HashMap<>();
    private int currentSection = 0;
    private AtomicBoolean busy;
    private String downloadFolder;
    private String defaultSavePath;
    private String activeFilter;
    private String appDirPath;
    private String currentFilter;

    private boolean hasExternalWriteAccess;
    private boolean appDirWritable;
    private boolean appDirOk;
    private boolean adLoaded;
    private int clickCount;

    /**
     * The cached settings are reloaded first, then DownloadService is told to refresh, so the
     * service reads the new values. Any failure is ignored.
     */
    private void refreshDownloadSettings() {
        try {
            AppUtils.getSettings(this.getApplicationContext(), false, true).reload(this.getApplicationContext());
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
            if (requestCode == REQUEST_CODE_FILE_EXPLORER) {
                // The download list is reloaded whatever result the file explorer returns.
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
            } else if (requestCode == REQUEST_CODE_NEW_DOWNLOAD) {
                if (this.searchField != null && resultCode == RESULT_OK) {
                    String result = data.getStringExtra("result");
                    if (!AppUtils.isEmpty(result)) {
                        busy.set(true);
                        this.searchField.setEnabled(true);
                        this.searchField.setText(AppUtils.getDisplayPath(getApplicationContext(), result));
                        this.searchField.setTag(result);
                        if (this.emptyImage != null) {
                            this.emptyImage.setVisibility(View.VISIBLE);
                        }
                        if (this.clipboardCheckBox != null && this.clipboardCheckBox.getVisibility() == View.VISIBLE) {
                            this.clipboardCheckBox.setChecked(false);
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_STORAGE_ACCES_F) {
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
                                if (AppUtils.isEmpty(AppUtils.getAppSettings(getApplicationContext()).getDownloadFolder())) {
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
                    String safPath = AppUtils.getAppSettings(getApplicationContext()).getSafDownloadFolder();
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
            case REQUEST_SD_CARD_WRITE_ACCESS:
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

                    // The location dialog is shown only once adLoaded is set.
                    if (adLoaded) {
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
        appDirWritable = AppUtils.isWritable(activeFilter);
        appDirOk = AppUtils.isWritable(appDirPath);

        if (hasExternalWriteAccess) {
            AppUtils.createDownloadFolder(defaultSavePath);
        }

        if (appDirWritable) {
            AppUtils.createDownloadFolder(activeFilter);
        } else {
            // This applies only on API 19 when the secondary path is not directly writable. It
            // checks whether writing through the media provider works and stores the result. A
            // failed check removes the preference rather than storing false.
            if (Build.VERSION.SDK_INT == 19 && !AppUtils.isEmpty(activeFilter)) {
                boolean result = AppUtils.canWriteWithMediaProvider(getApplicationContext(), activeFilter);
                AppUtils.getAppSettings(getApplicationContext()).setUseMediaProvider(result);
                appDirWritable = result;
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
        if (appDirOk && !hasExternalWriteAccess && !appDirWritable) {
            AppUtils.createDownloadFolder(appDirPath);
        }

        String storagePath = AppUtils.getAppSettings(getApplicationContext()).getDownloadFolder();
        boolean pathOk = AppUtils.isWritable(storagePath);
        // The plain file path wins only when the first-location preference is set and that path is
        // still writable. Otherwise a SAF tree is tried, then any writable stored path.
        if (AppUtils.getAppSettings(getApplicationContext()).isFirstLocation() && pathOk) {
            downloadFolder = storagePath;
            clickCount = 0;
            AppUtils.setDownloadLocation(getApplicationContext(), downloadFolder, null);
        } else {
            // DocumentFile.fromTreeUri needs API 21, so SAF locations are ignored on older
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String safPath = AppUtils.getAppSettings(getApplicationContext()).getSafDownloadFolder();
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
                                if (AppUtils.getAppSettings(getApplicationContext()).isFirstLocation()) {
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

}
