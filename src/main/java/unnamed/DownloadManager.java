/*
 * Keeps one manager for the process that tracks a runner per download key and wraps the download
 * DAO. A call to start puts a DownloadRunner in the runners map, and the runner takes itself out
 * again when it ends, so pause and cancel reach only live downloads. The runner's own lock orders
 * the connect task's callbacks, the workers' stop reports and pause or cancel requests, while
 * progress counters change without it. The nested Store, Queue, Database and CredentialStore
 * classes forward to the DAO, which is looked up again on every call.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the downloads and gives access to their store. start connects with HttpDownloadTask, splits
 * the file into ranges and runs one worker a range; every event reaches the caller's listener on
 * the main thread through CallbackNotifier and HandlerStatusDelivery.
 */
public class DownloadManager {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static DownloadManager instance;

    /**
     * Progress goes to the listener at most this often; the end of a download is always sent.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Live downloads by key. Every read and write holds this map's lock, because start, the
     * lookups and a runner's end all change or read it.
     */
    private final Map<String, DownloadRunner> runners = new HashMap<String, DownloadRunner>();
    /**
     * Runs each connect task and every part worker; being cached, it gives each its own thread
     * rather than queueing them.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Its getMaxThreadNum caps how many parts getThreads makes.
     */
    private final DownloadConfig config = new DownloadConfig();
    private final Store store = new Store();
    private final Queue queue = new Queue();
    private final Database database = new Database();
    private final CredentialStore credentialStore = new CredentialStore();

    /**
     * The method is synchronized, so two first callers still get the same manager.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
    }

    /**
     * Fetched through the application context on each call rather than kept in a field.
     */
    private DownloadDao getDao() {
        return DownloadDao.getInstance(AppUtils.getAppContext());
    }

    /**
     * Starts the download the request holds under key. A key that is still running is refused.
     * A retry runs exactly like a first start: it resumes from the stored threads.
     */
    public void start(Context context, DownloadRequest request, String key, DownloadListener2 listener, boolean isRetry) throws Exception {
        DownloadRunner runner;
        // The check and the insert happen under one lock, so two starts with the same key cannot
        // both pass.
        synchronized (runners) {
            if (runners.containsKey(key)) {
                throw new IllegalStateException("Download " + key + " is already running");
            }
            // The runner keeps only the application context, never the context passed in.
            Context appContext = context.getApplicationContext();
            runner = new DownloadRunner(appContext, DownloadDao.getInstance(appContext), request.getDownloadInfo(), key,
                    new CallbackNotifier(new HandlerStatusDelivery(new Handler(Looper.getMainLooper())), listener));
            runners.put(key, runner);
        }
        // If start throws, the key is removed again so a later start for it is not refused, and
        // the exception still reaches the caller.
        try {
            runner.start();
        } catch (RuntimeException e) {
            synchronized (runners) {
                runners.remove(key);
            }
            throw e;
        }
    }

    /**
     * True from the moment start registers the runner until its end runs, whatever the outcome.
     */
    public boolean isRunning(String key) {
        synchronized (runners) {
            return runners.containsKey(key);
        }
    }

    private DownloadRunner getRunner(String key) {
        synchronized (runners) {
            return runners.get(key);
        }
    }

    /**
     * Each part stops after saving its progress; the listener then hears onPaused.
     */
    public void pause(String key) {
        // A key with no live runner is ignored and its stored state is left as it is.
        DownloadRunner runner = getRunner(key);
        if (runner != null) {
            runner.pause();
        }
    }

    /**
     * Stops the download and removes its rows, and its file when deleteData is set; the listener
     * then hears onCanceled.
     */
    public void cancel(String key, boolean deleteData) {
        // A key with no live runner is ignored; its rows are then not touched here.
        DownloadRunner runner = getRunner(key);
        if (runner != null) {
            runner.cancel(deleteData);
        }
    }

    /**
     * Removes the stored download and its threads, canceling it first if it runs.
     */
    public void remove(String key) {
        // The file is kept. Deleting the rows here also covers a download with no runner; for a
        // live one the runner's end deletes them as well.
        cancel(key, false);
        getDao().deleteDownloadByTag(key);
    }

    /**
     * Same as remove.
     */
    public void removeByKey(String key) {
        remove(key);
    }

    public void removeTask(String key) {
        remove(key);
    }

    public void removeDownload(String key) {
        remove(key);
    }

    /**
     * Same as remove, so the stored rows go as well, not only the running work.
     */
    public void cancelDownload(String key) {
        remove(key);
    }

    /**
     * Whether a stored download has this link.
     */
    public boolean isDuplicate(String uri) {
        return getDao().hasUrl(uri);
    }

    public boolean hasDownload(String uri) {
        return isDuplicate(uri);
    }

    /**
     * Every stored download, with busy states set back to stopped.
     */
    public List<DownloadInfo> getDownloads() {
        return getDao().getAllDownloads();
    }

    /**
     * Same DAO call as getDownloads().
     */
    public List<DownloadInfo> getAllDownloads() {
        return getDao().getAllDownloads();
    }

    /**
     * The unfinished downloads with these keys, or all unfinished ones for null.
     */
    public List<DownloadInfo> getDownloads(ArrayList<String> keys) {
        return getDao().getDownloadsByTags(keys);
    }

    /**
     * The names of the stored downloads in this folder.
     */
    public List<String> listFileNames(String dir) {
        return getDao().getNamesInDir(dir);
    }

    /**
     * The shared config, whose maximum thread count limits the parts of every download.
     */
    public DownloadConfig getConfig() {
        return config;
    }

    public Store getStore() {
        return store;
    }

    /**
     * Same object as getStore.
     */
    public Store getStorage() {
        return store;
    }

    public Queue getQueue() {
        return queue;
    }

    public Database getDatabase() {
        return database;
    }

    public CredentialStore getCredentialStore() {
        return credentialStore;
    }

    /**
     * The download rows.
     */
    public class Store {
        /**
         * Inserts the row, or updates the stored one.
         */
        public void save(DownloadInfo info, boolean insertData) {
            getDao().saveDownload(info, insertData);
        }

        public boolean save(DownloadInfo info) {
            return getDao().insertDownload(info);
        }

        public void update(DownloadInfo info) {
            getDao().deleteDownload(info);
        }

        public void updateStatus(String key, int state) {
            getDao().updateDownloadState(key, state);
        }

        /**
         * Stores the download together with its part rows in one DAO call.
         */
        public boolean addDownload(DownloadInfo info, List<ThreadInfo> threads) {
            return getDao().saveDownloadWithThreads(info, threads);
        }

        /**
         * Same DAO call as Database.saveAll.
         */
        public void saveOrder(List<DownloadInfo> list) {
            getDao().updateOrder(list);
        }

        public DownloadInfo getDownloadInfo(String key) {
            return getDao().getDownloadByTag(key);
        }

        /**
         * Whether the download's parts have their own links, so its stored details are kept.
         */
        public boolean isDownloading(String key) {
            return getDao().hasThreadWithUri(key);
        }
    }

    /**
     * New downloads, added from the dialogs and the browser.
     */
    public class Queue {
        /**
         * Same DAO call as Store.addDownload.
         */
        public boolean enqueue(DownloadInfo info, List<ThreadInfo> threads) {
            return getDao().saveDownloadWithThreads(info, threads);
        }

        /**
         * Same DAO call as Store.save(DownloadInfo).
         */
        public boolean add(DownloadInfo info) {
            return getDao().insertDownload(info);
        }

        /**
         * Same DAO call as CredentialStore.saveCredential.
         */
        public void saveCredentials(String domain, String username, String password) {
            getDao().saveAuthInfo(domain, username, password);
        }
    }

    public class Database {
        public List<String> getUrls() {
            return getDao().getAllUris();
        }

        public void saveAll(List<DownloadInfo> list) {
            // Same DAO call as Store.saveOrder.
            getDao().updateOrder(list);
        }
    }

    /**
     * Saved site passwords.
     */
    public class CredentialStore {
        public Map<String, AuthInfo> getAll() {
            return getDao().getAllAuthInfos();
        }

        public void saveCredential(String domain, String username, String password) {
            getDao().saveAuthInfo(domain, username, password);
        }

        public void deleteCredential(String domain) {
            getDao().deleteAuthInfo(domain);
        }

        public void clearAll() throws Exception {
            getDao().clearAuthInfos();
        }
    }

    /**
     * One running download: the connect task, then one worker a part. It ends once, when the
     * connect task stops or the last worker has stopped, with the first that applies of: canceled,
     * paused, failed, completed.
     */
    private class DownloadRunner implements DownloadTask.TaskListener {
        private final Context context;
        private final DownloadDao dao;
        private final DownloadInfo info;
        private final String key;
        private final ProgressListener notifier;
        /**
         * Filled only in onHeadersReceived; pause, cancel and partStopped walk it under the runner
         * lock.
         */
        private final List<DownloadWorker> workers = new ArrayList<DownloadWorker>();
        /**
         * Fraction done per part id, kept sorted by id; workers change it outside the runner lock,
         * so they hold this map's own lock.
         */
        private final Map<Integer, Float> percents = new TreeMap<Integer, Float>();
        /**
         * Bytes done over all parts; atomic because every worker adds its reads to it at the same
         * time.
         */
        private final AtomicLong finished = new AtomicLong();
        private final PartListener partListener = new PartListener();
        /**
         * Loaded in start; a non-empty list means the download resumes from these parts.
         */
        private List<ThreadInfo> storedThreads;
        private HttpDownloadTask connectTask;
        /**
         * Counts stop reports from workers; end runs when it reaches the size of workers.
         */
        private int stoppedWorkers;
        private boolean pauseRequested;
        private boolean cancelRequested;
        private boolean deleteData;
        /**
         * Lets end run its outcome only once, even when several callbacks end the download.
         */
        private boolean ended;
        /**
         * Holds only the first error; later ones are dropped in partStopped.
         */
        private ErrorException error;
        private int errorCode;
        /**
         * Total size from the headers, or from onError; sent along with progress and retries.
         */
        private long length;
        /**
         * Time of the last progress report; volatile because workers read and set it without the
         * runner lock.
         */
        private volatile long lastProgress;

        DownloadRunner(Context context, DownloadDao dao, DownloadInfo info, String key, ProgressListener notifier) {
            this.context = context;
            this.dao = dao;
            this.info = info;
            this.key = key;
            this.notifier = notifier;
        }

        /**
         * The bytes already done come from the stored threads, so the connect task keeps the file
         * of a download that has some.
         */
        void start() {
            // Done bytes are the sum over the part rows, e.g. two rows with 300 and 200 finished
            // give 500.
            storedThreads = dao.getThreadsByTag(key);
            long downloaded = 0;
            for (ThreadInfo threadInfo : storedThreads) {
                downloaded += threadInfo.getFinished();
            }
            info.setDownloaded(downloaded);
            synchronized (this) {
                connectTask = new HttpDownloadTask(context, info, info.getUri(), info.getDir(), info.usesDocumentFile(), downloaded,
                        info.getUsername(), info.getPassword(), this, info.getUserAgent(), null, false, info.isProxy(),
                        info.getReferer(false), info.isWifiOnlyActive(), info.getName());
            }
            // The listener hears the start before the connect task can report anything.
            notifier.start();
            // The connect task runs on the manager's pool and reports back to this runner as its
            // TaskListener.
            executor.execute(connectTask);
        }

        synchronized void pause() {
            // The flag is set first, so headers that arrive after this still end the download as
            // paused.
            pauseRequested = true;
            connectTask.pause();
            for (DownloadWorker worker : workers) {
                worker.pause();
            }
        }

        synchronized void cancel(boolean deleteData) {
            cancelRequested = true;
            // Workers are stopped rather than paused; end then deletes the rows, and the file only
            // when deleteData is set.
            this.deleteData = deleteData;
            connectTask.cancel();
            for (DownloadWorker worker : workers) {
                worker.stop();
            }
        }

        // connect task

        @Override
        public synchronized void onConnecting() {
            notifier.connecting();
        }

        @Override
        public synchronized void onProgress(long total, long created) {
            notifier.creatingFile(total, created);
        }

        @Override
        public void onInfoReceived(int tabId, int state, String url, String fileName, String contentType, long length, boolean acceptRanges, String referer, List<DownloadSegmentInfo> segmentInfos) {
            // Only the browser's link check reports this.
        }

        @Override
        public synchronized void onHeadersReceived(long time, long length, boolean acceptRanges, String fileName, int type, String contentType, List<ThreadInfo> segments) {
            // A pause or cancel that came in while connecting ends here before any part is made;
            // end prefers canceled over paused.
            if (cancelRequested || pauseRequested) {
                end();
                return;
            }
            this.length = length;
            // A name set before the start wins over the server's file name.
            if (AppUtils.isEmpty(info.getName())) {
                info.setName(fileName);
            }
            List<ThreadInfo> threads = getThreads(length, acceptRanges, segments);
            // Sums done bytes and seeds each part's fraction, so progress resumes at the saved
            // total, e.g. a 1000-byte part with 250 done starts at 0.25.
            long done = 0;
            for (ThreadInfo threadInfo : threads) {
                done += threadInfo.getFinished();
                percents.put(threadInfo.getId(), threadInfo.getLength() > 0 ? (float) threadInfo.getFinished() / threadInfo.getLength() : 0f);
            }
            finished.set(done);
            info.setDownloaded(done);
            if (acceptRanges) {
                for (ThreadInfo threadInfo : threads) {
                    // Only parts with bytes left get a worker; a length of 0 or less counts as
                    // unknown, so that part always runs.
                    if (threadInfo.getLength() <= 0 || threadInfo.getFinished() < threadInfo.getLength()) {
                        workers.add(new RangeDownloadThread(context, info, threadInfo, dao, partListener, info.getUserAgent(), false));
                    }
                }
            } else {
                // Without ranges one worker fetches the whole file into the first part.
                workers.add(new FullDownloadThread(context, info, threads.get(0), dao, partListener, info.getUserAgent()));
            }
            notifier.onResponse(time, length, acceptRanges, fileName, type, contentType, threads.size());
            // Starts the progress interval now, so the first update waits a full interval.
            lastProgress = System.currentTimeMillis();
            // Every part was already done, so end reports completion without any worker.
            if (workers.isEmpty()) {
                end();
                return;
            }
            // Workers start while this method still holds the runner lock, so a fast worker's stop
            // report waits until the list is complete and is counted against its final size.
            for (DownloadWorker worker : workers) {
                executor.execute(worker);
            }
        }

        /**
         * The stored threads when resuming, else the segments the connection found, else equal
         * parts by the thread count, else one part for the whole file. New parts are stored.
         */
        private List<ThreadInfo> getThreads(long length, boolean acceptRanges, List<ThreadInfo> segments) {
            // A resume keeps the stored parts; the new segments and the length are then not used
            // to split the file.
            if (!storedThreads.isEmpty()) {
                if (!acceptRanges) {
                    // The server sends the whole file from its first byte, so the saved progress
                    // cannot be continued: the part and the file start again.
                    for (ThreadInfo threadInfo : storedThreads) {
                        threadInfo.setFinished(0);
                        dao.updateThreadProgress(key, threadInfo.getId(), 0);
                    }
                    AppUtils.deleteFile(context, info);
                }
                return storedThreads;
            }
            List<ThreadInfo> threads = new ArrayList<ThreadInfo>();
            // Segments found by the connection are taken as they are and tagged with this key.
            if (segments != null && !segments.isEmpty()) {
                for (ThreadInfo threadInfo : segments) {
                    threadInfo.setKey(key);
                    threads.add(threadInfo);
                }
            } else if (acceptRanges && length > 0) {
                // Part count from the download, else from the settings, limited by the config's
                // maximum.
                int count = info.getThreadCount() > 0 ? info.getThreadCount() : AppUtils.getSettings(context).getDownloadPart();
                count = Math.min(count, config.getMaxThreadNum());
                // Each part gets length / count bytes and the last also takes the rest, e.g. 1000
                // bytes in 3 parts gives 0-332, 333-665 and 666-999.
                long size = length / count;
                // A file smaller than the part count, e.g. 2 bytes in 4 parts, gives size 0 and
                // falls back to one part.
                if (size == 0) {
                    count = 1;
                    size = length;
                }
                for (int i = 0; i < count; i++) {
                    long start = i * size;
                    long end = i == count - 1 ? length - 1 : start + size - 1;
                    threads.add(new ThreadInfo(i, key, start, end, 0, end - start + 1));
                }
            } else {
                // Without ranges or a known length one part covers the file; a length of 0 or less
                // stores a part length of 0.
                threads.add(new ThreadInfo(0, key, 0, length - 1, 0, Math.max(length, 0)));
            }
            // Only newly made parts are saved; stored ones are already rows.
            for (ThreadInfo threadInfo : threads) {
                dao.saveThreadInfo(threadInfo);
            }
            return threads;
        }

        @Override
        public synchronized void onError(ErrorException e, int code, long contentLength) {
            // Set before end, which reports onRetry when no workers were made yet and onFailure
            // otherwise.
            error = e;
            errorCode = code;
            length = contentLength;
            end();
        }

        @Override
        public synchronized void onCancel() {
            // Sets the flag too, so a cancel from the connect task itself ends as canceled and
            // deletes the rows.
            cancelRequested = true;
            end();
        }

        @Override
        public synchronized void onPause() {
            // Sets the flag so end reports paused even when the pause came from the connect task.
            pauseRequested = true;
            end();
        }

        private synchronized void partStopped(ErrorException e, int code) {
            // The first failure ends the download; the other parts stop and keep their progress.
            if (e != null && error == null) {
                error = e;
                errorCode = code;
                for (DownloadWorker worker : workers) {
                    worker.pause();
                }
            }
            // Finished, paused, canceled and failed parts all count the same, e.g. end runs on the
            // third report of three workers.
            stoppedWorkers++;
            if (stoppedWorkers == workers.size()) {
                end();
            }
        }

        /**
         * Hears the workers. A worker reports a finished part as onFinished, a paused one
         * as onPaused and a canceled one as onCancel.
         */
        private class PartListener implements DownloadWorker.WorkerListener {
            /**
             * Start time and bytes handed out for the current one-second window of the speed
             * limit.
             */
            private long limitWindowStart;
            private long limitWindowBytes;

            @Override
            public void onFinished() {
                partStopped(null, 0);
            }

            @Override
            public void onPaused() {
                partStopped(null, 0);
            }

            @Override
            public void onCancel() {
                partStopped(null, 0);
            }

            @Override
            public void onError(ErrorException e, int code, DownloadWorker worker) {
                partStopped(e, code);
            }

            @Override
            public void onSegmentProgress(int id, long threadFinished, long threadLength, long totalFinished, long totalLength, long read) {
                // Adds the read to the shared total on every call, so no bytes are lost between
                // the reports sent on.
                long done = finished.addAndGet(read);
                synchronized (percents) {
                    percents.put(id, threadLength > 0 ? (float) threadFinished / threadLength : 0f);
                }
                long now = System.currentTimeMillis();
                // Reports at most once per PROGRESS_INTERVAL milliseconds; reads in between only
                // update the counters.
                if (now - lastProgress >= PROGRESS_INTERVAL) {
                    lastProgress = now;
                    Map<Integer, Float> copy;
                    synchronized (percents) {
                        // A copy is sent so the notifier never sees later changes made by other
                        // workers.
                        copy = new TreeMap<Integer, Float>(percents);
                    }
                    notifier.updateSegments(done, length, copy, read);
                }
            }

            /**
             * Whether a speed limit applies, so the workers ask allowedReadSize before each read.
             */
            @Override
            public boolean isSpeedLimited() {
                return info.isSpeedLimitActive();
            }

            /**
             * The bytes a worker may read now under the limit (KB/s), at most bufferSize; 0 makes
             * it wait. The workers call it holding this listener.
             */
            @Override
            public int allowedReadSize(int bufferSize) {
                long now = System.currentTimeMillis();
                // Starts a new budget once a second has passed since the window began.
                if (now - limitWindowStart >= 1000) {
                    limitWindowStart = now;
                    limitWindowBytes = 0;
                }
                // For example, a limit of 100 gives 102400 bytes per window; with 100000 used and
                // a buffer of 8192, 2400 bytes are allowed.
                long allowed = info.getSpeedLimit() * 1024L - limitWindowBytes;
                if (allowed <= 0) {
                    return 0;
                }
                int size = (int) Math.min(bufferSize, allowed);
                limitWindowBytes += size;
                return size;
            }
        }

        /**
         * Always called with the runner lock held, from the connect task callbacks or from
         * partStopped.
         */
        private void end() {
            if (ended) {
                return;
            }
            ended = true;
            // The key is freed before the listener is told, so a new start for it is not refused
            // afterwards.
            synchronized (runners) {
                runners.remove(key);
            }
            if (cancelRequested) {
                // A cancel drops the rows whatever deleteData says; the flag only decides the
                // file.
                dao.deleteDownloadByTag(key);
                if (deleteData) {
                    AppUtils.deleteFile(context, info);
                }
                notifier.canceled();
            } else if (pauseRequested) {
                notifier.pause();
            } else if (error != null) {
                // No workers means the error came from the connect task, so the listener gets a
                // retry with the length; otherwise a part failed.
                if (workers.isEmpty()) {
                    notifier.onRetry(error, errorCode, length);
                } else {
                    notifier.onFailure(error, errorCode);
                }
            } else {
                // Completion is written to the row before the listener hears completed.
                dao.updateDownloadState(key, 105);
                notifier.completed(finished.get(), info.getAddedOn(), System.currentTimeMillis());
            }
        }
    }
}
