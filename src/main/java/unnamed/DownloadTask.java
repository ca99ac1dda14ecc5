package unnamed;

import java.util.List;

/**
 * A task is a Runnable, so it starts by being handed to a thread; pause, cancel and the status
 * checks are the controls around run.
 */
public interface DownloadTask extends Runnable {

    public void pause();
    public void cancel();
    public boolean isPaused();
    public boolean isCancelled();
    public static interface TaskListener {
        public void onInfoReceived(int tabId, int state, String url, String fileName, String contentType, long length, boolean acceptsRanges, String referer, List<DownloadSegmentInfo> segmentInfos);
        public void onProgress(long total, long created);
        public void onHeadersReceived(long time, long length, boolean acceptsRanges, String fileName, int type, String contentType, List<ThreadInfo> threadInfos);
        public void onError(ErrorException errorException, int state, long length);
        public void onConnecting();
        public void onCancel();
        public void onPause();
    }
}
