/*
 * Static helpers shared across the app, built around some process-wide state: the application
 * context that keepContext takes from any call passing a context, the loaded AppSettings, a cache
 * of saved credentials by host, and a cache of DocumentFile objects by key. getSettings or
 * loadSettings has to run before getProxyConfig, and a context has to have been kept before toUrl,
 * getDefaultStoragePath and getRingtoneTitle use appContext. The other helpers convert and format
 * values, name files and sort them into category folders, read HLS playlists into one thread per
 * segment, and wrap the platform services for the clipboard, intents, toasts, sounds and the media
 * scanner.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.infinity.downloadmanager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // Example: trimEnd("a//", "/") first gives "a/" and then "a".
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
    /**
     * Loaded once and shared by every caller. Only loadSettings with keep set replaces it.
     */
    private static AppSettings settings;
    private static Map<String, AuthInfo> credentials;
    /**
     * It starts true so that the first getCredentials call reads the store. It is volatile so that
     * a flag set by the unsynchronized notifyCredentialsChanged, possibly on another thread, is
     * seen there.
     */
    private static volatile boolean credentialsChanged = true;
    /**
     * Every access locks the map itself rather than the class, so the cache never waits on the
     * synchronized settings methods.
     */
    private static final Map<String, DocumentFile> documentFiles = new HashMap<String, DocumentFile>();

    static Context getAppContext() {
        return appContext;
    }

    private static void keepContext(Context context) {
        if (context != null) {
            // The application context is kept rather than the caller's, so the static field never
            // holds on to an activity.
            appContext = context.getApplicationContext();
        }
    }

    /**
     * The settings are read once, from the settings file or, without one, from the preferences.
     */
    public static synchronized AppSettings getSettings(Context context) {
        keepContext(context);
        // Later calls return the same object, whatever context they pass.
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
        return settings == null ? null : settings.getProxyConfig();
    }

    /**
     * Saved credentials by host, read again after notifyCredentialsChanged(true).
     */
    public static synchronized Map<String, AuthInfo> getCredentials() {
        if (credentials == null || credentialsChanged) {
            // The whole store is read through the DownloadManager singleton, and the returned map
            // is kept and handed to every caller.
            credentials = DownloadManager.getInstance().getCredentialStore().getAll();
            // The flag is cleared, so later calls reuse the cached map until
            // notifyCredentialsChanged(true).
            credentialsChanged = false;
        }
        return credentials;
    }

    public static void notifyCredentialsChanged(boolean changed) {
        // Passing false cancels a reload that an earlier true had asked for.
        credentialsChanged = changed;
    }

    /**
     * The host of a link, the key saved credentials are stored under; "" when it has none.
     */
    public static String getHost(String url) {
        // Uri's host has no scheme, port, user info or path. A string with no host, or one that is
        // not a link, gives "".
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
            // The message comes from appContext, so a context must already have been kept when a
            // malformed link arrives here.
            throw new ErrorException(109, appContext.getString(R.string.err_invalid_url), e);
        }
    }

    /**
     * With an enabled proxy the failure is the proxy's (124, proxyMessage); otherwise it keeps the
     * given code and message.
     */
    public static ErrorException connectionError(Context context, ProxyConfig proxy, Exception e, int code, String message, String proxyMessage) {
        // An enabled proxy takes the blame: the caller's code and message are replaced by 124 and
        // proxyMessage.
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
        // This reports Wi-Fi as connected even when another network is the active one.
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and this is treated as not
        // connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A segment playlist (HLS .m3u8) is read, through its first variant stream when it is a master
     * playlist, and each media segment becomes one thread with its own URL. A thread's start and
     * end lie within its segment, so its Range asks the segment from its own 0, and lastPosition
     * is where the segment begins in the file: the segments lie end to end. Any other response,
     * or a playlist that cannot be read, gives an empty list, so the response headers stand.
     */
    public static List<DownloadSegmentInfo> getSegmentInfos(boolean forDownload, boolean probe, HttpURLConnection connection, String url, String contentType, long length, String authorization, String userAgent, String referer, boolean useProxy, AtomicBoolean proxyFailed) {
        List<DownloadSegmentInfo> infos = new ArrayList<DownloadSegmentInfo>();
        URL base = connection.getURL();
        // A playlist is recognised by a content type containing "mpegurl" (a case-sensitive match)
        // or by a path ending in ".m3u8" in any case.
        if (!(contentType != null && contentType.contains("mpegurl")) && !base.getPath().toLowerCase(Locale.US).endsWith(".m3u8")) {
            return infos;
        }
        Proxy proxy = null;
        // With useProxy false, no proxy is used even if one is set up.
        ProxyConfig proxyConfig = useProxy ? getProxyConfig() : null;
        if (proxyConfig != null && proxyConfig.isEnabled()) {
            proxy = new Proxy(proxyConfig.getType(), new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()));
        }
        try {
            // The "\A" delimiter makes next() return the whole stream as one token. An empty body
            // throws, and the catch below turns that into an empty list.
            String playlist = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            if (playlist.contains("#EXT-X-STREAM-INF")) {
                // Only the first variant is followed. base becomes the variant's URL, so the
                // segment URIs resolve against the variant playlist, not the master.
                base = new URL(base, getPlaylistUris(playlist).get(0));
                HttpURLConnection variant = openSegment(base, proxy, connection.getReadTimeout(), authorization, userAgent, referer);
                playlist = new Scanner(variant.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                variant.disconnect();
            }
            List<ThreadInfo> threads = new ArrayList<ThreadInfo>();
            long position = 0;
            boolean acceptRanges = true;
            for (String uri : getPlaylistUris(playlist)) {
                URL segment = new URL(base, uri);
                HttpURLConnection head = openSegment(segment, proxy, connection.getReadTimeout(), authorization, userAgent, referer);
                // The request asks for the first byte only. A 206 reply means the server honours
                // ranges, and one segment answering otherwise turns acceptRanges off for the whole
                // download.
                head.setRequestProperty("Range", "bytes=0-0");
                acceptRanges &= head.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                String contentRange = head.getHeaderField("Content-Range");
                // A reply of "bytes 0-0/500000" gives 500000, the total after the slash. Without
                // Content-Range, Content-Length is used.
                long size = contentRange == null ? head.getContentLengthLong() : Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1));
                head.disconnect();
                // One segment of unknown size abandons the whole playlist: the list comes back
                // empty and the response headers stand.
                if (size <= 0) {
                    return infos;
                }
                // Example with segments of 1000 and 2000 bytes: thread 0 spans 0 to 999 with
                // lastPosition 0, thread 1 spans 0 to 1999 with lastPosition 1000, and position
                // ends at 3000, the file's total length.
                threads.add(new ThreadInfo(threads.size(), null, 0, size - 1, 0, size).setThreadUrl(segment.toString()).setLastPosition(position));
                position += size;
            }
            if (threads.isEmpty()) {
                return infos;
            }
            // The name comes from the first playlist's URL, not the variant's, with its extension
            // changed to ".ts". "list.m3u8" gives "list.ts", "video" gives "video.ts", and ".x" (a
            // dot at index 0) gives ".x.ts".
            String name = new File(connection.getURL().getPath()).getName();
            name = (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + ".ts";
            infos.add(new DownloadSegmentInfo(position, acceptRanges, name, "video/mp2t", threads));
        } catch (Exception e) {
            // The entry is added last, so any failure leaves the list empty. proxyFailed becomes
            // true only for an I/O error while a proxy is in use; otherwise it is set to false.
            proxyFailed.set(proxy != null && e instanceof IOException);
        }
        return infos;
    }

    /**
     * The URI lines of a playlist: those neither blank nor a tag or comment.
     */
    private static List<String> getPlaylistUris(String playlist) {
        List<String> uris = new ArrayList<String>();
        // Lines split on LF or CRLF. URI lines are kept trimmed, and tags and comments both start
        // with "#".
        for (String line : playlist.split("\\r?\\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                uris.add(line.trim());
            }
        }
        return uris;
    }

    private static HttpURLConnection openSegment(URL url, Proxy proxy, int timeout, String authorization, String userAgent, String referer) throws IOException {
        // Each segment request goes through the same proxy as the playlist.
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        if (!isEmpty(authorization)) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (!isEmpty(userAgent)) {
            connection.setRequestProperty("User-agent", userAgent);
        }
        if (!isEmpty(referer)) {
            connection.setRequestProperty("Referer", referer);
        }
        // The playlist connection's read timeout is used as both the connect and the read timeout.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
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
        // Example: "Text/HTML; charset=UTF-8" gives "text/html".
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
        // The extension comes from after the last dot, so "a.tar.gz" gives "gz" (type 1). A name
        // with no dot gives "" and the content type decides.
        if (name != null && name.lastIndexOf('.') >= 0) {
            extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        }
        // matches() has to match the whole extension, so "zipx" fits no group.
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
        // When the download has a document, that is deleted. Otherwise the plain file named in its
        // folder is deleted. The results of delete are ignored.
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
        // The need is length minus downloaded: with 100 MB long and 40 MB done, 60 MB must be
        // free. An unknown length of 0 or less makes the need zero or negative, so the check
        // passes.
        return new File(info.getDir()).getUsableSpace() >= info.getLength() - info.getDownloaded();
    }

    /**
     * Whether a file must be written through the media store, because its folder cannot be
     * written directly.
     */
    public static boolean needsFileWriter(Context context, String path) {
        File folder = new File(path).getParentFile();
        // A bare name with no parent folder also counts as not writable.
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
        // DocumentFile.createDirectory returns null when it fails, so callers can get null.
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
        // Rounding comes first: 59.6 becomes 60 and gives "1:00", and 3725 gives "1:02:05".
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
        // Example: 512 gives "512 B" and 1536 gives "1.5 KB".
        return formatWithUnit(bytes, 1, "B");
    }

    /**
     * Keeps a stored password from being kept as plain text (Base64 of its UTF-8 bytes).
     */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        // NO_WRAP keeps the encoded value on one line with no trailing newline.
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
            // Base64.decode throws IllegalArgumentException on malformed input, and that is what
            // lets stored plain values through unchanged.
            return new String(Base64.decode(text, Base64.NO_WRAP), Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * A number, or the number a string holds; anything else gives defaultValue.
     */
    public static int toInt(Object value, int defaultValue) {
        // A Number is truncated by intValue, so 3.9 gives 3. null becomes the string "null", which
        // fails to parse and gives defaultValue.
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
        // Example: 50 gives 5120 KB/s, 1 gives 102, and 0 gives 0, which is raised to 16.
        return Math.max(16, value * 10240 / 100);
    }

    public static String getDefaultDownloadFolder() {
        // This is the "IDM" folder at the root of external storage.
        return new File(Environment.getExternalStorageDirectory(), "IDM").getAbsolutePath();
    }

    public static String getDefaultUserAgent() {
        // System.getProperty returns null when "http.agent" is not set.
        return System.getProperty("http.agent");
    }

    /**
     * Reads the settings from settings.json (readFromFile) or from the preferences, and makes
     * them the current settings when keep is set.
     */
    public static synchronized AppSettings loadSettings(Context context, boolean readFromFile, boolean keep) {
        keepContext(context);
        AppSettings loaded = new AppSettings(context, readFromFile);
        if (keep) {
            // Without keep, the caller gets the loaded settings but the cached ones stay in place.
            settings = loaded;
        }
        return loaded;
    }

    /**
     * True for null or empty text; with trim, text of only white space is blank too.
     */
    public static boolean isBlank(CharSequence text, boolean trim) {
        return trim ? isBlank(text) : isEmpty(text);
    }

    /**
     * Decimal, or hex with 0x as compiled XML gives for flag attributes ("0x1").
     */
    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            // Integer.decode reads "0x1" as 1, and it also reads a leading 0 as octal, so "010"
            // gives 8. null text throws and gives defaultValue.
            return Integer.decode(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    /**
     * The speed a speed-limit slider position stands for (see normalizeSpeedLimit).
     */
    public static CharSequence formatValue(Context context, int value) {
        // Example: slider 50 gives 5120 KB/s, which is 5242880 bytes, shown as "5.0 MB/s".
        return formatSize(normalizeSpeedLimit(value) * 1024L) + "/s";
    }

    /**
     * Purchases are not available: this only repeats that an upgrade is required.
     */
    public static void startPurchase(Context context) {
        Toast.makeText(context, context.getString(R.string.upgrade_required), Toast.LENGTH_SHORT).show();
    }

    /**
     * The key a site's credentials are saved under: the host that getHost gives for a link to it,
     * so a saved site matches the downloads from it. A site typed without a scheme is read as http.
     */
    public static String extractDomain(String site) {
        String url = site.trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        return getHost(url);
    }

    public static void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showErrorToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** Colours of the rows' "resume: yes/no" marks on dark and light rows. */
    public static final String COLOR_YES_DARK = "#81C784";
    public static final String COLOR_YES_LIGHT = "#388E3C";
    public static final String COLOR_NO_DARK = "#E57373";
    public static final String COLOR_NO_LIGHT = "#D32F2F";
    /** The colour of the title's update badge. */
    public static final String highlightColor = "#F46C36";
    private static boolean loading;
    private static String downloadPath;
    private static DocumentFile downloadDocument;

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static void setLoading(boolean value) {
        loading = value;
    }

    /** The download location in use: a folder path, or the document tree of a SAF location. */
    public static void setDownloadLocation(Context context, String path, DocumentFile document) {
        keepContext(context);
        downloadPath = path;
        downloadDocument = document;
    }

    /** The phone's storage root, or (phone false) the SD card's root; "" without an SD card. */
    public static String getStoragePath(Context context, boolean phone) {
        if (phone) {
            return getInternalStoragePath();
        }
        // Index 0 is the primary storage and index 1 the secondary, removable volume. That entry
        // is null while the volume is unmounted.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs.length < 2 || dirs[1] == null) {
            return "";
        }
        String path = dirs[1].getPath();
        int app = path.indexOf("/Android/");
        // The app-specific folder is cut at "/Android/", so
        // "/storage/ABCD-1234/Android/data/x/files" gives "/storage/ABCD-1234".
        return app > 0 ? path.substring(0, app) : path;
    }

    /** The app's own folder on the phone's storage. */
    public static String getDefaultStoragePath() {
        File dir = appContext.getExternalFilesDir(null);
        // getExternalFilesDir returns null when the storage is not available.
        return dir == null ? "" : dir.getPath();
    }

    public static String getInternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** True when path is a folder (made if missing) that a file can be written in. */
    public static boolean isWritable(String path) {
        if (isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        // The result of mkdirs is ignored; the test file decides.
        dir.mkdirs();
        try {
            File test = new File(dir, ".ctest");
            // A leftover ".ctest" counts, but the file must also be deletable, so a folder that
            // allows creating but not deleting is not writable.
            return (test.exists() || test.createNewFile()) && test.delete();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean canWriteWithMediaProvider(Context context, String path) {
        return isWritable(path);
    }

    /** Makes the download folder (root/DMP) with its General folder. */
    public static void createDownloadFolder(String root) {
        // A single mkdirs makes root, DMP and General as needed.
        new File(root, "DMP/General").mkdirs();
    }

    /** The "DMP" folder in a picked document tree, made if missing, as a path of the tree. */
    public static String getDocumentPath(DocumentFile tree) {
        DocumentFile folder = getSubFolder(tree, "DMP");
        // The path is the tree's own URI plus "/DMP", not the new folder's URI. It is null when
        // the folder can be neither found nor made.
        return folder == null ? null : tree.getUri().toString() + "/DMP";
    }

    public static String normalizePath(String path) {
        // Every trailing slash goes: "a/b//" gives "a/b", and "/" gives "".
        return path == null ? "" : trimEnd(path, "/");
    }

    /** The category a spinner's tag holds, else the default. */
    public static int resolveCategory(Object tag, int defaultType) {
        return tag instanceof Integer ? (Integer) tag : defaultType;
    }

    /** The first of name, "name (1).ext", ... (from 1 with numbered) that is neither a file in the
     * download's folder nor among the names taken there. */
    public static String makeUniqueName(Context context, DownloadInfo info, boolean numbered, Map<String, List<String>> taken) {
        String name = info.getName();
        // taken maps a folder path to the names already claimed there.
        List<String> names = taken.get(info.getDir());
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        // Only a dot after the first character starts an extension, so ".cfg" gains its number at
        // the end, as ".cfg (1)".
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Without numbered, n starts at 0 and tries the plain name first. Then "a (1).txt" up to
        // "a (9999).txt" follow. If all are taken, the last candidate tried is returned.
        for (int n = numbered ? 1 : 0; n == 0 || n < 10000; n++) {
            candidate = n == 0 ? name : base + " (" + n + ")" + ext;
            if (!new File(info.getDir(), candidate).exists() && (names == null || !names.contains(candidate))) {
                break;
            }
        }
        return candidate;
    }

    /** Adds the extension of the content type to a name without one. */
    public static String fixExtension(String name, String contentType) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(cleanContentType(contentType));
        // A name with any dot keeps its form, even "v1.2". MimeTypeMap gives null for an unknown
        // type, and the name stays as it is.
        if (isEmpty(name) || name.contains(".") || isEmpty(ext)) {
            return name;
        }
        return name + "." + ext;
    }

    /** A line of an import file as a link: trimmed, and null unless it is an http(s) link. */
    public static String normalizeUrl(String line) {
        String url = line == null ? "" : line.trim();
        // Only the trimmed form is returned, so a link with spaces around it is still accepted.
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url) ? url : null;
    }

    public static int compareNames(String n1, String n2) {
        if (n1 == null || n2 == null) {
            // null sorts before any name, and two nulls are equal.
            return n1 == null ? (n2 == null ? 0 : -1) : 1;
        }
        return n1.compareToIgnoreCase(n2);
    }

    public static String getDisplayDate(Context context, DownloadInfo info) {
        // The date is formatted in the device's default locale and time zone.
        return DateFormat.getDateTimeInstance().format(new Date(info.getAddedOn()));
    }

    /** The MD5 of the downloaded file in hex, or "" when it cannot be read. */
    public static String getMd5(Context context, DownloadInfo info) {
        try {
            DocumentFile document = info.getDocumentFile(context, false);
            InputStream in = document != null ? context.getContentResolver().openInputStream(document.getUri())
                    : new FileInputStream(new File(info.getDir(), info.getName()));
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, which stops the loop.
            for (int read; (read = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
            }
            in.close();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte gives two lower-case hex digits, so the result is 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getRingtoneTitle(String uri) {
        return RingtoneManager.getRingtone(appContext, Uri.parse(uri)).getTitle(appContext);
    }

    public static boolean isToday(long time) {
        return isSame(time, Calendar.DAY_OF_YEAR);
    }

    public static boolean isThisWeek(long time) {
        return isSame(time, Calendar.WEEK_OF_YEAR);
    }

    public static boolean isThisMonth(long time) {
        return isSame(time, Calendar.MONTH);
    }

    public static boolean isThisYear(long time) {
        return isSame(time, Calendar.YEAR);
    }

    private static boolean isSame(long time, int field) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // Comparing the field alone would match the same day of another year, so the year has to
        // match too. March of last year is not "this month".
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(field) == then.get(field);
    }

    /** The clipboard's text, or null. */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first item of the clip is read, and an item without text gives null.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return null;
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static boolean copyToClipboard(Context context, String text) {
        try {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("CPFROMIDM", text));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A shared text (ACTION_SEND) becomes the intent's data when it holds a link. */
    public static void prepareIntent(Intent intent) {
        // The text is applied only when the intent has no data yet, so a link already given as
        // data wins.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getData() == null) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            String url = text == null ? null : extractUrl(text);
            if (url != null) {
                intent.setData(Uri.parse(url));
            }
        }
    }

    public static void openUrl(Context context, String url) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the viewer. A failure, such
            // as no app handling the link, is ignored.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
        }
    }

    private static Uri fileUri(Context context, DownloadInfo info) {
        DocumentFile document = info.getDocumentFile(context, false);
        // Without a document, this is a file: URI to the file in the download's folder.
        return document != null ? document.getUri() : Uri.fromFile(new File(info.getDir(), info.getName()));
    }

    public static void openFile(Context context, DownloadInfo info) {
        try {
            // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read a document's content URI.
            context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(fileUri(context, info), cleanContentType(info.getContentType()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
        }
    }

    public static void shareFile(Context context, DownloadInfo info) {
        try {
            context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(cleanContentType(info.getContentType()))
                    .putExtra(Intent.EXTRA_STREAM, fileUri(context, info)), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
        }
    }

    /** Reached only when a newer version is stored: opens the app's store page. */
    public static void handleToolbarClick(Context context) {
        // The market: scheme opens the store page for this package.
        openUrl(context, "market://details?id=" + context.getPackageName());
    }

    /** The banner's placeholder offers the upgrade. */
    public static void handleBannerClick(Context context) {
        startPurchase(context);
    }

    /**
     * \S+ runs to the next white space, so any punctuation right after the link is taken with it.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

    public static SchedulerSettings getSchedulerSettings(Context context, boolean reload) {
        // reload has no effect: each call returns a new default SchedulerSettings.
        return new SchedulerSettings();
    }

    /**
     * The folder, under the download folder, for a file category (1 compressed to 7 other, as
     * getFileType gives them). A hidden download's folder starts with a dot, so media scanners
     * skip it.
     */
    public static String getCategoryFolder(Context context, int type, boolean hidden) {
        String[] folders = {"Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Others"};
        // Example: type 3 hidden gives "/.Music", and a type outside 1 to 7 gives "/Others".
        return "/" + (hidden ? "." : "") + folders[type >= 1 && type <= 7 ? type - 1 : 6];
    }

    public static void showInfo(Context context, CharSequence message) {
        showToast(context, message);
    }

    public static void showError(Context context, CharSequence message) {
        showErrorToast(context, message);
    }

    /**
     * Plays the tone at that uri, or the default notification sound when none is set. Returns
     * whether it plays.
     */
    public static boolean playTone(Context context, String tone) {
        try {
            // A blank tone means the default notification sound. getRingtone returns null for a
            // URI it cannot use, and this helper then returns false.
            Ringtone ringtone = RingtoneManager.getRingtone(context, isEmpty(tone) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(tone));
            if (ringtone == null) {
                return false;
            }
            ringtone.play();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // The vibration lasts 500 ms.
            vibrator.vibrate(500);
        }
    }

    public static void scanFile(Context context, File file) {
        // With no MIME types given, the scanner works the type out from the file itself.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static void scanUri(Context context, Uri uri) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * The first http or https link in the text, or null.
     */
    public static String extractUrl(String text) {
        Matcher matcher = URL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Whether a link can be downloaded: an http or https link.
     */
    public static boolean isSupportedUrl(Context context, String url) {
        return normalizeUrl(url) != null;
    }

    /**
     * Drops what the helpers keep while the service runs: the cached document files.
     */
    public static void cleanUp() {
        // The cache is locked during clearing, like every other access to it.
        synchronized (documentFiles) {
            documentFiles.clear();
        }
    }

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
        // The hosts are compared ignoring case, and paths and queries are left out entirely.
        return !isEmpty(url) && !isEmpty(other) && getHost(url).equalsIgnoreCase(getHost(other));
    }

    public static boolean isSameMimeType(String contentType, String other) {
        // Parameters and case are dropped first, so "text/html; charset=utf-8" equals "TEXT/HTML".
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
            // The part after "/tree/" is decoded, so "primary%3ADownload" shows as
            // "primary:Download".
            return Uri.decode(path.substring(tree + "/tree/".length()));
        }
        return path;
    }

    /**
     * A value in unit (B, KB, MB or GB), moved up a unit per 1024, with decimals digits once moved.
     */
    public static String formatWithUnit(long value, int decimals, String unit) {
        List<String> units = Arrays.asList("B", "KB", "MB", "GB", "TB");
        int index = units.indexOf(unit);
        double amount = value;
        int moved = 0;
        // The loop stops at TB, so larger values stay in TB.
        while (amount >= 1024 && index + moved < units.size() - 1) {
            amount /= 1024;
            moved++;
        }
        // Decimals appear only after a move: (1048576, 1, "B") gives "1.0 MB", and (2048, 2, "KB")
        // gives "2.00 MB".
        return String.format(Locale.US, "%." + (moved == 0 ? 0 : decimals) + "f %s", amount, units.get(index + moved));
    }

    /**
     * The real path a location field keeps in its tag (its text is only the display form).
     */
    public static String getTaggedPath(View view) {
        return view.getTag() == null ? "" : view.getTag().toString();
    }

    /**
     * The name to save a download under (see makeUniqueName); with numbered always "name (n).ext".
     */
    public static String resolveFileName(Context context, DownloadInfo info, boolean numbered) {
        // The map of taken names is empty, so only files already in the folder count.
        return makeUniqueName(context, info, numbered, new HashMap<String, List<String>>());
    }

    /**
     * A header number, or -1 when it is not one.
     */
    public static long parseLong(String text) {
        try {
            // null or non-numeric text gives -1, the same value as a header that holds "-1".
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
