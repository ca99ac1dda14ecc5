package unnamed;

import java.util.List;

/**
 * A task is a Runnable, so it starts by being handed to a thread; pause, resume and the status
 * checks are the controls around run.
 */
public interface DownloadTask extends Runnable {

    public void pause();
    public void resume();
    public boolean isPaused();
    public boolean isCancelled();
    public static interface TaskListener {
        public void onInfoReceived(int downloadId, int percent, String fileName, String contentType, String dir, long fileSize, boolean acceptsRanges, String url, List<DownloadSegmentInfo> segmentsInfo);
        public void onProgress(long numWritten, long totalSize);
        public void onHeadersReceived(long contentLength, long partialLength, boolean acceptsRanges, String contentType, int responseCode, String url, List<ThreadInfo> segmentsInfo);
        public void onError(ErrorException errorException, int retryCount, long contentLength);
        public void onComplete();
        public void onCancel();
        public void onPause();
    }
}
