package unnamed;

import java.util.Map;

/**
 * Progress arrives both for the whole download and per segment, through onSegmentProgress and the
 * segmentProgress map.
 */
public interface DownloadListener2 {
  /**
     * Download started
     */
    void onStart2();

    /**
     * Download progress
     */
    void onProgress(final long processed, final long total);

    /**
     * Download progress
     */
    void onProgressDetails(final long processed, final long total,
                           final int percentage,
                           final Map<Integer, Float> segmentProgress);

    /**
     * Segment progress
     */
    void onSegmentProgress(final long segNum, final long processed, final long total);

    /**
     * File info
     */
    void onFileInfo(final long size, final boolean isResumable,
                    final String mimeType,
                    final int segmentNum, final String fileName, final int errorCode);

    /**
     * Error callback
     */
    void onError(ErrorException e, final int errorCode, final long segNum);

    void onPause();

    /**
     * Cancellation callback
     */
    void onCancel();

    /**
     * Finished callback
     */
    void onComplete();
}
