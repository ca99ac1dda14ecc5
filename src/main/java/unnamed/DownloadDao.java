/*
 * Single shared access point to the download database that delegates each call to one
 * DownloadDatabase. The download and thread write methods except updateOrder, plus three lookups,
 * are synchronized on the instance, so threads saving progress or state run one at a time. The
 * other reads and the credential, version and order methods are not synchronized.
 * saveDownloadWithThreads writes a download row and its thread rows in one call and reports
 * failure as false.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadDao {
    private final DownloadDatabase database;
    /**
     * Created lazily by the first getInstance call; the Context given by any later caller is
     * ignored.
     */
    private static DownloadDao instance = null;

    /**
     * Static synchronized, so two threads calling at once cannot create two instances.
     */
    public static synchronized DownloadDao getInstance(Context ctx) {
        if (instance == null) {
            instance = new DownloadDao(ctx);
        }
        return instance;
    }

    private DownloadDao(Context context) {
        database = new DownloadDatabase(context);
    }

    /**
     * Inserts a new thread row, while updateThreadInfo saves over an existing one.
     */
    public synchronized void saveThreadInfo(ThreadInfo threadInfo) {
        database.insertThread(threadInfo);
    }

    public synchronized void updateThreadInfo(ThreadInfo threadInfo) {
        database.saveThread(threadInfo);
    }

    /**
     * Same write as saveDownload with insertData false, but returns the database's success flag.
     */
    public synchronized boolean insertDownload(DownloadInfo downloadInfo) {
        return database.saveDownload(downloadInfo, false);
    }

    public synchronized void saveDownload(DownloadInfo downloadInfo, boolean insertData) {
        database.saveDownload(downloadInfo, insertData);
    }

    public synchronized void deleteDownload(DownloadInfo downloadInfo) {
        database.updateDownload(downloadInfo);
    }

    public synchronized void saveThreadFinished(String key, Map<Integer, Long> threadsFinished) {
        database.updateThreadsFinished(key, threadsFinished);
    }

    public synchronized void updateDownloadState(String key, int state) {
        database.updateState(key, state);
    }

    public synchronized void deleteDownloadByTag(String key) {
        database.deleteDownload(key);
    }

    public synchronized List<String> getNamesInDir(String dir) {
        return database.getNamesInDir(dir);
    }

    public synchronized List<String> getAllUris() {
        return database.getAllUris();
    }

    public synchronized boolean hasUrl(String url) {
        return database.hasUrl(url);
    }

    /**
     * Writes only the finished byte count of one thread; both download thread types use it for
     * their per-progress save.
     */
    public synchronized void updateThreadProgress(String key, int threadId, long finished) {
        database.updateThreadFinished(key, threadId, finished);
    }

    /**
     * Updates the stored details of an existing thread row; FullDownloadThread uses it once the
     * row exists.
     */
    public synchronized void saveThreadDetails(String key, int id, long finished, long end,
                                                  long length, String threadUrl, long lastPosition) {
        database.updateThread(key, id, finished, end, length, threadUrl, lastPosition);
    }

    /**
     * Not synchronized, so it can run while another thread holds the lock for a write.
     */
    public DownloadInfo getDownloadByTag(String key) {
        return database.getDownload(key);
    }

    public int getDownloadId(String tag) {
        return database.getDownloadId(tag);
    }

    public List<DownloadInfo> getAllDownloads() {
        return database.getDownloadListReset();
    }

    public List<DownloadInfo> getDownloadsByTags(ArrayList<String> tags) {
        return database.getDownloads(tags);
    }

    public List<DownloadInfo> getDownloadList() {
        return database.getDownloadList();
    }

    public List<ThreadInfo> getThreadsByTag(String key) {
        return database.loadThreads(key);
    }

    public boolean hasThread(String tag, int id) {
        return database.hasThread(tag, id);
    }

    public AuthInfo getAuthInfo(String uri) {
        return database.getCredentials(uri);
    }

    public Map<String, AuthInfo> getAllAuthInfos() {
        return database.getAllCredentials();
    }

    public void saveAuthInfo(String webAddress, String username, String password) {
        database.saveCredentials(webAddress, username, password);
    }

    /**
     * Declares Exception, so callers must handle a failure of the clear.
     */
    public void clearAuthInfos() throws Exception {
        database.clearCredentials();
    }

    public void deleteAuthInfo(String webAddress) {
        database.deleteCredentials(webAddress);
    }

    /**
     * A stream download is saved with its length reset to 0 and no thread rows. Otherwise the
     * download row is saved and then one row per thread, with a null or empty list skipped. Any
     * exception makes it return false, and rows already written are not removed here.
     */
    public synchronized boolean saveDownloadWithThreads(DownloadInfo downloadInfo, List<ThreadInfo> threads) {
        try {
            if (downloadInfo.isStream()) {
                downloadInfo.setLength(0);
                database.saveDownload(downloadInfo, false);
            } else {
                database.saveDownload(downloadInfo, false);
                if ((threads != null) && (threads.size() > 0)) {
                    for (ThreadInfo info : threads) {
                        database.insertThread(info);
                    }
                }
            }
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    public boolean hasThreadWithUri(String tag) {
        return database.hasThreadWithUri(tag);
    }

    public boolean hasNewerVersion(int currVersion) {
        return database.hasNewerVersion(currVersion);
    }

    public boolean isNewDay() {
        return database.isNewDay();
    }

    public void saveVersionInfo(int version, int day) {
        database.saveAppVersion(version, day);
    }

    public int getMaxOrder() {
        return database.getMaxOrder();
    }

    public void updateOrder(List<DownloadInfo> downloadList) {
        database.updateOrder(downloadList);
    }

}
