package unnamed;

public interface DownloadWorker extends Runnable {

    public void stop();
    public void pause();
    public boolean isPaused();
    public boolean isCancelled();
    public static interface WorkerListener {
        public void onStart();
        /**
         * The worker passes itself so the listener can tell which worker failed.
         */
        public void onError(ErrorException errorException, int retryCount, DownloadWorker _this);
        public int adjustThreadCount(int threadcount);
        public void onSegmentProgress(int segmentindex, long start, long threadFinished, long end, long finished, long total);
        public void onComplete();
        public void onCancel();
        public boolean isFinished();
    }
}
