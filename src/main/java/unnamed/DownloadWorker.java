/*
 * A runnable worker that can be stopped or paused and reports whether it is downloading or
 * complete. Its listener receives finish, error, pause, cancel and per-segment progress, and is
 * asked about speed limiting and the allowed read size for a buffer.
 */
package unnamed;

public interface DownloadWorker extends Runnable {

    public void stop();
    public void pause();
    public boolean isDownloading();
    public boolean isComplete();
    public static interface WorkerListener {
        public void onFinished();
        public void onError(ErrorException errorException, int errorCode, DownloadWorker worker);
        public int allowedReadSize(int bufferSize);
        public void onSegmentProgress(int id, long threadFinished, long threadLength, long totalFinished, long totalLength, long read);
        public void onPaused();
        public void onCancel();
        public boolean isSpeedLimited();
    }
}
