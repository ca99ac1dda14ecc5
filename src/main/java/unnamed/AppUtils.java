package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers shared by the app.
 */
public final class AppUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Removes every trailing occurrence of suffix from text.
     */
    public static String trimEnd(String text, String suffix) {
        while (text.endsWith(suffix)) {
            text = text.substring(0, text.length() - suffix.length());
        }
        return text;
    }

    /**
     * Each new DownloadInfo takes the next number from here as its place in the list.
     */
    public static final AtomicInteger orderCounter = new AtomicInteger();

    /**
     * The application context, kept from the first helper call that gets a context, so that
     * helpers without one (the download store, the saved passwords) can reach the database.
     */
    private static Context appContext;
    private static AppSettings settings;
    private static Map<String, AuthInfo> credentials;
    private static volatile boolean credentialsChanged = true;
    private static final Map<String, DocumentFile> documentFiles = new HashMap<String, DocumentFile>();

    static Context getAppContext() {
        return appContext;
    }

    private static void keepContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * The settings are read once, from the settings file or, without one, from the preferences.
     */
    public static synchronized AppSettings getSettings(Context context) {
        keepContext(context);
        if (settings == null) {
            settings = new AppSettings(context, true);
        }
        return settings;
    }

    public static SharedPreferences getPreferences(Context context) {
        keepContext(context);
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The proxy of the loaded settings, or null before any settings are loaded.
     */
    public static synchronized ProxyConfig getProxyConfig() {
        return settings == null ? null : settings.getSettingsHolder();
    }

    /**
     * Saved credentials by host, read again after notifyCredentialsChanged(true).
     */
    public static synchronized Map<String, AuthInfo> getCredentials() {
        if (credentials == null || credentialsChanged) {
            credentials = DownloadManager.getInstance().getCredentialStore().getAll();
            credentialsChanged = false;
        }
        return credentials;
    }

    public static void notifyCredentialsChanged(boolean changed) {
        credentialsChanged = changed;
    }

    /**
     * The host of a link, the key saved credentials are stored under; "" when it has none.
     */
    public static String getHost(String url) {
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /**
     * A link that cannot be parsed fails as a connect error (109).
     */
    public static URL toUrl(String url) throws ErrorException {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new ErrorException(109, e);
        }
    }

    /**
     * With an enabled proxy the failure is the proxy's (124, proxyMessage); otherwise it keeps the
     * given code and message.
     */
    public static ErrorException connectionError(Context context, ProxyConfig proxy, Exception e, int code, String message, String proxyMessage) {
        if (proxy != null && proxy.isEnabled()) {
            return new ErrorException(124, proxyMessage, e);
        }
        return new ErrorException(code, message, e);
    }

    /**
     * Nothing has to be set up before a connection on this platform.
     */
    public static void prepareNetwork() {
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Segment playlists are not read, so no segments are found and the response headers stand.
     */
    public static List<DownloadSegmentInfo> getSegmentInfos(boolean forDownload, boolean probe, HttpURLConnection connection, String url, String contentType, long length, String authorization, String userAgent, String referer, boolean useProxy, AtomicBoolean proxyFailed) {
        return new ArrayList<DownloadSegmentInfo>();
    }

    /**
     * A given title wins; otherwise the name comes from Content-Disposition or the link.
     */
    public static String getFileName(String url, String contentDisposition, String contentType, String title) {
        if (!isEmpty(title)) {
            return title;
        }
        return URLUtil.guessFileName(url, contentDisposition, contentType);
    }

    /**
     * The media type alone, lower case, without parameters such as the charset; "" for none.
     */
    public static String cleanContentType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int end = contentType.indexOf(';');
        if (end >= 0) {
            contentType = contentType.substring(0, end);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }

    /**
     * The category of a file: 1 compressed, 2 document, 3 music, 4 video, 5 photo, 6 program and
     * 7 other. The extension decides first, then the content type.
     */
    public static int getFileType(String name, String contentType) {
        String extension = "";
        if (name != null && name.lastIndexOf('.') >= 0) {
            extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        }
        if (extension.matches("zip|rar|7z|tar|gz|tgz|bz2|xz")) {
            return 1;
        } else if (extension.matches("pdf|doc|docx|xls|xlsx|ppt|pptx|odt|ods|odp|rtf|txt|csv|epub")) {
            return 2;
        } else if (extension.matches("mp3|wav|ogg|oga|flac|aac|m4a|wma|amr|opus")) {
            return 3;
        } else if (extension.matches("mp4|mkv|avi|mov|wmv|flv|webm|3gp|m4v|mpg|mpeg|ts")) {
            return 4;
        } else if (extension.matches("jpg|jpeg|png|gif|bmp|webp|svg")) {
            return 5;
        } else if (extension.matches("apk|exe|msi|deb|rpm|dmg|jar")) {
            return 6;
        }
        String type = cleanContentType(contentType);
        if (type.startsWith("audio/")) {
            return 3;
        } else if (type.startsWith("video/")) {
            return 4;
        } else if (type.startsWith("image/")) {
            return 5;
        } else if (type.startsWith("text/")) {
            return 2;
        }
        return 7;
    }

    /**
     * Deletes the download's file, through its document when it has one. A download with no name
     * has no file yet.
     */
    public static void deleteFile(Context context, DownloadInfo info) {
        if (isEmpty(info.getName())) {
            return;
        }
        DocumentFile documentFile = info.getDocumentFile(context, false);
        if (documentFile != null) {
            documentFile.delete();
        } else {
            new File(info.getDir(), info.getName()).delete();
        }
    }

    /**
     * Whether the folder has room for the part still to come. A document folder gives no free
     * space figure, so it counts as having room.
     */
    public static boolean hasEnoughSpace(Context context, DownloadInfo info) {
        if (info.usesDocumentFile()) {
            return true;
        }
        return new File(info.getDir()).getUsableSpace() >= info.getLength() - info.getDownloaded();
    }

    /**
     * Whether a file must be written through the media store, because its folder cannot be
     * written directly.
     */
    public static boolean needsFileWriter(Context context, String path) {
        File folder = new File(path).getParentFile();
        return folder == null || !folder.canWrite();
    }

    public static DocumentFile getCachedDocumentFile(String key) {
        synchronized (documentFiles) {
            return documentFiles.get(key);
        }
    }

    public static void cacheDocumentFile(String key, DocumentFile documentFile) {
        synchronized (documentFiles) {
            documentFiles.put(key, documentFile);
        }
    }

    public static DocumentFile getDocumentDir(Context context, Uri uri) {
        return DocumentFile.fromTreeUri(context, uri);
    }

    /**
     * The named folder inside parent, made when missing.
     */
    public static DocumentFile getSubFolder(DocumentFile parent, String name) {
        DocumentFile folder = parent.findFile(name);
        if (folder == null) {
            folder = parent.createDirectory(name);
        }
        return folder;
    }

    /**
     * Seconds as m:ss, or h:mm:ss from one hour up.
     */
    public static String formatTime(double seconds) {
        long total = Math.round(seconds);
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * "done / total", or only "done" while the total is unknown.
     */
    public static String formatProgress(Context context, long done, long total) {
        if (total <= 0) {
            return formatSize(done);
        }
        return formatSize(done) + " / " + formatSize(total);
    }

    /**
     * Bytes in B, KB, MB, GB or TB (steps of 1024), one decimal from KB up.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Keeps a stored password from being kept as plain text (Base64 of its UTF-8 bytes).
     */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt. A value that is not Base64 comes back as it is.
     */
    public static String decrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(Base64.decode(text, Base64.NO_WRAP), Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * A number, or the number a string holds; anything else gives defaultValue.
     */
    public static int toInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Turns the speed-limit slider (0 to 100) into KB/s: its top, 100, means no limit (10240 KB/s,
     * the value a download without limit has); below it each step is 1% of 10240 KB/s, and never
     * less than 16 KB/s, the lowest limit a download applies.
     */
    public static int normalizeSpeedLimit(int value) {
        if (value >= 100) {
            return 10240;
        }
        return Math.max(16, value * 10240 / 100);
    }

    public static String getDefaultDownloadFolder() {
        return new File(Environment.getExternalStorageDirectory(), "IDM").getAbsolutePath();
    }

    public static String getDefaultUserAgent() {
        return System.getProperty("http.agent");
    }

    // ---- In-app browser downloads (DownloadDialogListener) ----

    /**
     * Extensions of links that name a page or script rather than the file it sends, so the
     * browser's download dialog asks the server for the real name first.
     */
    public static final Set<String> probeExtensions = new HashSet<String>(Arrays.asList(".php", ".asp", ".aspx", ".jsp", ".cgi", ".pl", ".do", ".htm", ".html"));

    public static final String colorYes = "#4CAF50";
    public static final String colorNo = "#F44336";

    /**
     * Whether two links lead to the same download: both on the same host, as a link refreshed from
     * its page differs only in its path or query.
     */
    public static boolean isSameLink(String url, String other) {
        return !isEmpty(url) && !isEmpty(other) && getHost(url).equalsIgnoreCase(getHost(other));
    }

    public static boolean isSameMimeType(String contentType, String other) {
        return cleanContentType(contentType).equals(cleanContentType(other));
    }

    /**
     * A folder path that can be written as a file path (not empty, absolute).
     */
    public static boolean isValidPath(String path) {
        return !isEmpty(path) && path.startsWith("/");
    }

    /**
     * A granted tree shown as volume:folder (its document id); a file path as it is.
     */
    public static String getDisplayPath(Context context, String path) {
        int tree = path == null ? -1 : path.indexOf("/tree/");
        if (path != null && path.startsWith("content://") && tree >= 0) {
            return Uri.decode(path.substring(tree + "/tree/".length()));
        }
        return path;
    }

    /**
     * The root of the removable card, or with appFolder the app's own folder on it; null without
     * a card.
     */
    public static String getSdCardPath(Context context, boolean appFolder) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs.length < 2 || dirs[1] == null) {
            return null;
        }
        String path = dirs[1].getPath();
        int android = path.indexOf("/Android/data/");
        return appFolder || android < 0 ? path : path.substring(0, android);
    }

    /**
     * A value in unit (B, KB, MB or GB), moved up a unit per 1024, with decimals digits once moved.
     */
    public static String formatWithUnit(int value, int decimals, String unit) {
        List<String> units = Arrays.asList("B", "KB", "MB", "GB", "TB");
        int index = units.indexOf(unit);
        double amount = value;
        int moved = 0;
        while (amount >= 1024 && index + moved < units.size() - 1) {
            amount /= 1024;
            moved++;
        }
        return String.format(Locale.US, "%." + (moved == 0 ? 0 : decimals) + "f %s", amount, units.get(index + moved));
    }

    /**
     * The real path a location field keeps in its tag (its text is only the display form).
     */
    public static String getTaggedPath(View view) {
        return view.getTag() == null ? "" : view.getTag().toString();
    }

    /**
     * The name to save a download under: its own, or with numbered the first "name (n).ext" that
     * is not taken in its folder.
     */
    public static String resolveFileName(Context context, DownloadInfo info, boolean numbered) {
        String name = info.getName();
        if (!numbered) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; info.setName(candidate).exists2(context); n++) {
            candidate = base + " (" + n + ")" + extension;
        }
        info.setName(name);
        return candidate;
    }

    /**
     * A header number, or -1 when it is not one.
     */
    public static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
