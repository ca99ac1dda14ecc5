package unnamed;

import java.util.Map;

/**
 * Progress arrives both for the whole download and per segment, through onProgressDetails and its
 * segmentProgress map.
 */
public interface DownloadListener2 {
  /**
     * Download started
     */
    void onStarted();

    /**
     * Creating the file
     */
    void onCreatingFile(final long length, final long created);

    /**
     * Download progress
     */
    void onProgressDetails(final long processed, final long total,
                           final int percentage,
                           final Map<Integer, Float> segmentProgress);

    /**
     * Download completed
     */
    void onCompleted(final long finished, final long addedOn, final long completedOn);

    /**
     * File info
     */
    void onFileInfo(final long length, final boolean acceptRanges,
                    final String fileName,
                    final int type, final String contentType, final int threadNum);

    /**
     * Error callback
     */
    void onError(ErrorException e, final int errorCode, final long length);

    void onConnecting();

    /**
     * Paused callback
     */
    void onPaused();

    /**
     * Canceled callback
     */
    void onCanceled();
}
