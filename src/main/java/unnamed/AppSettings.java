/*
 * Holds the download manager's user settings in memory and loads them either from a private
 * settings.json file parsed with Gson or from SharedPreferences keys. Whenever the file cannot be
 * read, it falls back to the preferences. save writes only the @Expose fields back to that file,
 * swapping in an encrypted proxy password for the write and restoring the plain one afterwards.
 * The preference path also derives values: it converts seconds to milliseconds, adds one to counts
 * and clears options whose parent option is off. Getters then apply defaults and ranges on top of
 * the stored fields.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class AppSettings {
    @Expose private boolean darkTheme;
    @Expose private String language;
    @Expose private boolean smartDownload = false;
    @Expose private boolean disableCataloguing = false;
    @Expose private boolean firstLocation = false;
    @Expose private boolean wifiOnly;
    @Expose private boolean customizeProgressBar;
    @Expose private boolean showMultiPart;
    @Expose private boolean vibrate;
    @Expose private boolean sound;
    @Expose private String ringtone;
    @Expose private boolean notifications;
    @Expose private boolean clearNotifications;
    @Expose private boolean combineNotifications;
    @Expose private boolean combineDetailed;
    @Expose private boolean showToastError;
    @Expose private boolean showToastComplete;
    @Expose private boolean retry;
    @Expose private int retryCount;
    @Expose private int retryInterval;
    @Expose private boolean proxyEnabled;
    @Expose private int proxyType;
    @Expose private String proxyHost;
    @Expose private int proxyPort;
    @Expose private String proxyUser;
    @Expose private String proxyPass;
    @Expose private int downloadCount;
    @Expose private int downloadPart;
    @Expose private boolean speedLimiterEnabled;
    @Expose private int speedLimit;
    @Expose private int timeout;
    @Expose private String downloadFolder;
    @Expose private String downloadFolderSaf;
    @Expose private boolean useMediaProvider = false;
    @Expose private boolean wifiLock = true;
    @Expose private boolean wakeLock = true;
    @Expose private int userAgentIndex;
    @Expose private String userAgent;
    private ProxyConfig proxyConfig;

    /**
     * True only for an instance made by the no-argument constructor; both load paths reset it to
     * false, even when the file read fails.
     */
    private boolean usingDefaults = false;

    /**
     * Leaves every field at its declaration default. Gson also builds its temporary instance in
     * loadFromFile through this constructor, so defaults such as wifiLock = true remain for keys
     * missing from the JSON.
     */
    public AppSettings() {
        super();
        usingDefaults = true;
    }

    public AppSettings(Context context, boolean readFromFile) {
        super();
        if (readFromFile) {
            loadFromFile(context);
        } else {
            loadFromPreferences(context);
        }
    }

    public boolean isUsingDefaults() {
        return usingDefaults;
    }

    /**
     * Reloads into this same object, overwriting the fields in place, so holders of this instance
     * see the new values.
     */
    public void load(Context context, boolean readFromFile) {
        if (readFromFile) {
            loadFromFile(context);
        } else {
            loadFromPreferences(context);
        }
    }

    /**
     * Synchronized so two saves on this instance cannot interleave the temporary swap of
     * proxyPass.
     */
    public synchronized void save( Context context) {
        FileOutputStream output = null;
        // The plain password is kept aside because the field itself holds the encrypted form
        // during serialization; the finally block puts it back even when the write fails.
        String savedPass = proxyPass;
        // Any failure, including one from encrypt, is swallowed: the caller gets no error and the
        // in-memory values stay as they were.
        try {
            // MODE_PRIVATE replaces any existing settings.json rather than appending, so each save
            // writes a whole document.
            output = context.openFileOutput("settings.json",
                            Context.MODE_PRIVATE);
            proxyPass = AppUtils.encrypt(proxyPass);
            output.write(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this).getBytes());
            output.flush();
        } catch (Throwable ignored ) {
        } finally {
            proxyPass = savedPass;
            if (output != null)
                try {
                    output.close();
                } catch (Exception ignored ) {
                }
        }
    }

    private void loadFromFile(Context context) {
        // Cleared up front so the flag is false whether the JSON loads or the preference fallback
        // runs.
        usingDefaults = false;
        FileInputStream input = null;
        try {
            input = context.openFileInput("settings.json");
            InputStreamReader reader = new InputStreamReader(input);
            // A missing file makes openFileInput throw, and an empty file makes fromJson return
            // null so the next line throws; both cases end in the catch and load from preferences
            // instead.
            AppSettings settings = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(reader, AppSettings.class);

            darkTheme = settings.darkTheme;
            language = settings.language;
            smartDownload = settings.smartDownload;
            disableCataloguing = settings.disableCataloguing;
            firstLocation = settings.firstLocation;
            wifiOnly = settings.wifiOnly;
            customizeProgressBar = settings.customizeProgressBar;
            showMultiPart = settings.showMultiPart;
            vibrate = settings.vibrate;
            sound = settings.sound;
            ringtone = settings.ringtone;
            notifications = settings.notifications;
            clearNotifications = settings.clearNotifications;
            combineNotifications = settings.combineNotifications;
            combineDetailed = settings.combineDetailed;
            showToastError = settings.showToastError;
            showToastComplete = settings.showToastComplete;
            retry = settings.retry;
            retryCount = settings.retryCount;
            retryInterval = settings.retryInterval;
            proxyEnabled = settings.proxyEnabled;
            proxyType = settings.proxyType;
            proxyHost = settings.proxyHost;
            proxyPort = settings.proxyPort;
            proxyUser = settings.proxyUser;
            // Reverses the encryption applied in save, so the in-memory password is the plain one.
            proxyPass = AppUtils.decrypt(settings.proxyPass);
            downloadCount = settings.downloadCount;
            timeout = settings.timeout;
            downloadPart = settings.downloadPart;
            speedLimiterEnabled = settings.speedLimiterEnabled;
            speedLimit = settings.speedLimit;
            downloadFolder = settings.downloadFolder;
            downloadFolderSaf = settings.downloadFolderSaf;
            useMediaProvider = settings.useMediaProvider;
            wifiLock = settings.wifiLock;
            wakeLock = settings.wakeLock;
            userAgentIndex = settings.userAgentIndex;
            userAgent = settings.userAgent;
            proxyConfig = createProxyConfig();
        } catch (Throwable ignored ) {
            // Any failure, even after some fields were copied, reloads from preferences, which
            // assign every field again, so no mix of file and preference values remains.
            loadFromPreferences(context);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored ) {
                }
            }
        }
    }

    private ProxyConfig createProxyConfig() {
        return new ProxyConfig(isProxyEnabled(), proxyType, proxyHost, proxyPort);
    }

    private void loadFromPreferences(Context context) {
        usingDefaults = false;
        SharedPreferences prefs = AppUtils.getPreferences(context);
        // The theme is stored as a string; only a value that converts to 1 selects the dark theme,
        // so "0" or "2" both give false.
        darkTheme = AppUtils.toInt((Object) prefs.getString("idm_pref_theme", "0"), 0) == 1;
        language = prefs.getString("idm_pref_language", "en");
        smartDownload = prefs.getBoolean("idm_pref_smart_download", false);
        disableCataloguing = prefs.getBoolean("idm_pref_disable_cataloguing", false);
        firstLocation = prefs.getBoolean("idm_pref_first_location", false);
        wifiOnly = prefs.getBoolean("idm_pref_wifi", true);
        customizeProgressBar = prefs.getBoolean("idm_pref_customize_progress_bar", false);
        showMultiPart = prefs.getBoolean("idm_pref_show_multi_part", true);
        vibrate = prefs.getBoolean("idm_pref_vibrate", false);
        sound = prefs.getBoolean("idm_pref_sound", false);
        // The ringtone is read only while sound is on; otherwise it stays null whatever is stored.
        ringtone = sound ? prefs.getString("idm_pref_sound_ringtone", null) : null;
        notifications = prefs.getBoolean("idm_pref_notifications", true);
        // Notification options depend on their parents: with notifications off, clear, combine and
        // combineDetailed are all false, and combineDetailed also needs combine on.
        clearNotifications = notifications && prefs.getBoolean("idm_pref_clear_notifications", false);
        combineNotifications = notifications && prefs.getBoolean("idm_pref_combine_notifications", false);
        combineDetailed = combineNotifications && prefs.getBoolean("idm_pref_combine_notifications_show_detailed", true);
        // Toasts replace notifications: with notifications on, both toast flags are false; with
        // them off, each comes from its own key, defaulting to true.
        showToastError = !notifications && prefs.getBoolean("idm_pref_show_toast_error", true);
        showToastComplete = !notifications && prefs.getBoolean("idm_pref_show_toast_complete", true);
        retry = prefs.getBoolean("idm_pref_retry", true);
        String tmp = prefs.getString("idm_pref_retry_count", null);
        // A missing retry count becomes 999999, used as an unlimited count; a stored string is
        // converted to a number.
        if (tmp == null) {
            retryCount = 999999; // infinity
        } else {
            retryCount = AppUtils.toInt((Object) tmp, 0);
        }
        tmp = prefs.getString("idm_pref_retry_interval", null);
        if (tmp == null) {
            retryInterval = 3000; // 3 seconds
        } else {
            // Stored in seconds and kept in milliseconds: "5" gives 5000, and a missing value
            // gives 3000.
            retryInterval = AppUtils.toInt((Object) tmp, 0) * 1000;
        }
        proxyEnabled = prefs.getBoolean("idm_pref_proxy", false);
        proxyType = AppUtils.toInt((Object) prefs.getString("idm_pref_proxy_type", "0"), 0);
        proxyHost = prefs.getString("idm_pref_proxy_host", null);
        proxyPort = AppUtils.toInt((Object) prefs.getString("idm_pref_proxy_port", "0"), 0);
        proxyUser = prefs.getString("idm_pref_proxy_user", null);
        proxyPass = AppUtils.decrypt(prefs.getString("idm_pref_proxy_pass", null));
        // One is added to each stored count, so the defaults 1 and 9 give downloadCount 2 and
        // downloadPart 10.
        downloadCount = prefs.getInt("idm_pref_download_count", 1) + 1;
        downloadPart = prefs.getInt("idm_pref_download_part", 9) + 1;
        speedLimiterEnabled = prefs.getBoolean("idm_pref_speed_limiter", false);
        // Seconds to milliseconds: the default "30" gives 30000.
        timeout = AppUtils.toInt((Object) prefs.getString("idm_pref_timeout", "30"), 30) * 1000;
        // With the limiter off, the stored limit is ignored and 100 is normalized instead.
        speedLimit = AppUtils.normalizeSpeedLimit(speedLimiterEnabled ? prefs.getInt("idm_pref_speed_limit", 100) : 100);
        downloadFolder = prefs.getString("download_folder", null);
        downloadFolderSaf = prefs.getString("download_folder_saf", null);
        // Honoured only on API level 19 (KitKat); on any other version this is false regardless of
        // the stored preference.
        useMediaProvider = (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) && prefs.getBoolean("idm_pref_use_media_provider", false);
        wifiLock = prefs.getBoolean("idm_pref_wifi_lock", true);
        wakeLock = prefs.getBoolean("idm_pref_wake_lock", true);
        userAgent = prefs.getString("idm_pref_user_agent", null);
        userAgentIndex = prefs.getInt("idm_pref_user_agent_index", 0);
        proxyConfig = createProxyConfig();
    }

    public boolean isReserved() {
        return false;
    }

    public boolean isSmartDownload() {
        return smartDownload;
    }

    public boolean isDisableCataloguing() {
        return disableCataloguing;
    }

    public boolean isFirstLocation() {
        return firstLocation;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isCustomizeProgressBar() {
        return customizeProgressBar;
    }

    public boolean isShowMultiPart() {
        return showMultiPart;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public boolean isSound() {
        return sound;
    }

    public String getRingtone() {
        return ringtone;
    }

    public boolean isNotifications() {
        return notifications;
    }

    public boolean isClearNotifications() {
        return clearNotifications;
    }

    public boolean isShowToastError() {
        return showToastError;
    }

    public boolean isShowToastComplete() {
        return showToastComplete;
    }

    public boolean isRetry() {
        return retry;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public int getDownloadPart() {
        return downloadPart;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /**
     * Needs both the flag and a type of 1 or 2; type 0 or any other value turns the proxy off even
     * when proxyEnabled is set. createProxyConfig passes this combined result into ProxyConfig.
     */
    public boolean isProxyEnabled() {
        return proxyEnabled && ((proxyType == 1) || (proxyType == 2));
    }

    public int getTimeout() {
        // A zero or negative timeout falls back to 30000 ms; in the JSON path a missing key leaves
        // the field 0 and so gets this default.
        return timeout > 0 ? timeout : 30000;
    }

    public String getDownloadFolder() {
        return downloadFolder;
    }

    public String getDownloadFolderSaf() {
        return downloadFolderSaf;
    }

    /**
     * Picks the first non-empty folder in this order: the plain folder when firstLocation is set,
     * then the SAF folder, then the plain folder, then the app default. For example, firstLocation
     * false with both folders set returns downloadFolderSaf.
     */
    public String getDefaultFolder() {
        if (firstLocation && !AppUtils.isEmpty(downloadFolder)) {
            return downloadFolder;
        } else if (!AppUtils.isEmpty(downloadFolderSaf)) {
            return downloadFolderSaf;
        } else if (!AppUtils.isEmpty(downloadFolder)) {
            return downloadFolder;
        } else {
            return AppUtils.getDefaultDownloadFolder();
        }
    }

    public boolean isCombineNotifications() {
        return combineNotifications;
    }

    public boolean isCombineDetailed() {
        return combineDetailed;
    }

    public boolean isUseMediaProvider() {
        return useMediaProvider;
    }

    /**
     * Changes only the in-memory value; save must be called for it to persist.
     */
    public void setUseMediaProvider(boolean value) {
        useMediaProvider = value;
    }

    public boolean isWifiLock() {
        return wifiLock;
    }

    /**
     * Index 3 selects the custom userAgent and drops to 0 when that string is empty; any index
     * outside 0..3 also becomes 0, so 5 or -1 give 0. The result is therefore always a case that
     * getUserAgentByIndex handles explicitly.
     */
    public int getUserAgentIndex() {
        int index = userAgentIndex;
        if (index == 3 && AppUtils.isEmpty(userAgent)) {
            index = 0;
        } else if (index < 0 || index > 3) {
            index = 0;
        }
        return index;
    }

    /**
     * Maps an index to a user-agent string: 0 and unknown indices give an empty string, 1 a fixed
     * string, 2 the default from AppUtils, and 3 the stored custom value, which may be null.
     */
    public String getUserAgentByIndex(int index) {
        switch(index) {
            case 0:
                return "";
            case 1:
                return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36" +
                                    " (KHTML, like Gecko) Chrome/57.0.2987.133" +
                                    " Safari/537.36";
            case 2:
                return AppUtils.getDefaultUserAgent();
            case 3:
                return userAgent;
            default:
                return "";
        }
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns this so calls can be chained; the change stays in memory until save.
     */
    public AppSettings setLanguage(String lang) {
        language = lang;
        return this;
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    /**
     * Smart download keeps the download service running, catching links copied to the clipboard.
     */
    public boolean isAlwaysRunning() {
        return smartDownload;
    }
}
