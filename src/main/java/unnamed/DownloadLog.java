/*
 * Thin wrappers over android.util.Log; logDownload writes at warning level under the fixed tag
 * MultiThreadDownload.
 */
package unnamed;

import android.util.Log;

public class DownloadLog {

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logDownload(String message) {
        DownloadLog.logWarning("MultiThreadDownload", message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }
}
