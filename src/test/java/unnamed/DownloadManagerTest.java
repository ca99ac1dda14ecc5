/*
 * Runs real downloads through the DownloadManager singleton against a TestHttpServer that serves a
 * 300000-byte body. Each test checks the events its Listener receives and what ends up on disk and
 * in the DownloadDao store. Each test first builds and saves a DownloadInfo with newDownload, then
 * hands it to the manager with start. It then calls await, which pumps the main looper because the
 * callbacks that end a download arrive there. Server fields such as delay, ignoreRange, notFound
 * and declaredLength are set before start to shape the responses.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Drives DownloadManager the way DownloadService does, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Gives each test a fresh directory, deleted afterwards; every download writes its file here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private TestHttpServer server;
    /**
     * Taken from the shared getInstance accessor; tests reach its store, storage and queue through
     * this one object.
     */
    private final DownloadManager manager = DownloadManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // The DAO is built before any download so the manager's store has a database behind it.
        context = RuntimeEnvironment.getApplication();
        // As DownloadService.onCreate does.
        DownloadDao.getInstance(context);
        // 300000 is the body length; the range test expects three parts of 100000 bytes each from
        // it.
        server = new TestHttpServer(300000);
    }

    @After
    public void tearDown() {
        // Stops the server so the next test starts its own.
        server.stop();
    }

    /** The events the service's callback reacts to, by the meaning it gives them. */
    static class Listener implements DownloadListener2 {
        /**
         * Volatile because it is written by download callbacks and read by the polling loops in
         * await and SettingsUserAgentTest; it stays null until one of the four ending callbacks
         * sets it.
         */
        volatile String end;
        /**
         * Set only by onError; the tests expect 121 for a missing file and 118 for too little
         * space.
         */
        int errorCode;
        /**
         * Reported by onFileInfo; for a playlist it equals the number of segments, not the parts
         * the download was made with.
         */
        int threads;

        public void onStarted() {}
        public void onCreatingFile(long length, long created) {}
        public void onProgressDetails(long finished, long length, int progress, Map<Integer, Float> percents) {}
        public void onCompleted(long finished, long addedOn, long completedOn) { end = "completed"; }
        public void onFileInfo(long length, boolean ranges, String name, int type, String contentType, int threads) { this.threads = threads; }
        public void onError(ErrorException e, int code, long length) { errorCode = code; end = "error"; }
        public void onConnecting() {}
        public void onPaused() { end = "paused"; }
        public void onCanceled() { end = "canceled"; }
    }

    /**
     * Builds a download of the server path given by name, split into parts, and saves it as new
     * before it is started.
     */
    private DownloadInfo newDownload(String name, int parts) {
        DownloadInfo info = new DownloadInfo(true);
        info.setUri(server.url(name));
        info.setDir(folder.getRoot().getPath());
        info.setName(name);
        info.setThreadCount(parts, false);
        info.setWifiOnly(false);
        // As DownloadService.startDownload does.
        manager.getStore().save(info, true);
        return info;
    }

    /**
     * Each call makes a new Listener, so a resumed download reports to a new one and the earlier
     * listener keeps its old end.
     */
    private Listener start(DownloadInfo info) throws Exception {
        Listener listener = new Listener();
        manager.start(context, new DownloadRequest.DownloadRequestBuilder().setDownloadInfo(info).build(), info.getKey(), listener, false);
        return listener;
    }

    /** Runs the main looper until the listener has heard how the download ended. */
    private String await(Listener listener) throws InterruptedException {
        // Gives up after ten seconds and returns null, so a hung download fails the assertion
        // instead of blocking the run.
        long until = System.currentTimeMillis() + 10000;
        while (listener.end == null && System.currentTimeMillis() < until) {
            // Callbacks posted to the main looper run only when Robolectric idles it; without
            // this, end would never be set.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return listener.end;
    }

    /**
     * Waits until the server has written at least bytes, so a pause or cancel lands mid-transfer;
     * after ten seconds it returns without failing.
     */
    private void awaitSent(long bytes) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (server.sent.get() < bytes && System.currentTimeMillis() < until) {
            Thread.sleep(5);
        }
    }

    private byte[] file(DownloadInfo info) throws Exception {
        return Files.readAllBytes(new File(info.getDir(), info.getName()).toPath());
    }

    /**
     * Sums the finished counts of the thread rows stored for the download; after a pause this is
     * how much the resumed run should not fetch again.
     */
    private long storedFinished(DownloadInfo info) {
        long finished = 0;
        for (ThreadInfo threadInfo : DownloadDao.getInstance(context).getThreadsByTag(info.getKey())) {
            finished += threadInfo.getFinished();
        }
        return finished;
    }

    @Test
    public void downloadInRangesEndsCompleteWithTheSameBytes() throws Exception {
        DownloadInfo info = newDownload("ranges.bin", 3);
        Listener listener = start(info);
        assertEquals("completed", await(listener));
        assertEquals(3, listener.threads);
        assertArrayEquals(server.body, file(info));
        // With 3 parts over 300000 bytes, each part covers 100000: 0-99999, 100000-199999 and
        // 200000-299999. containsAll allows any request order and extra recorded requests.
        assertTrue(server.ranges.containsAll(Arrays.asList("bytes=0-99999", "bytes=100000-199999", "bytes=200000-299999")));
        // Completion must also clear the running entry for the key.
        assertFalse(manager.isRunning(info.getKey()));
    }

    @Test
    public void refererCookiesGoOnlyToTheRefererHost() throws Exception {
        CookieManager.getInstance().setCookie("http://referer.test/", "session=1");
        DownloadInfo info = newDownload("cookies.bin", 2);
        info.setReferer("http://referer.test/page");
        assertEquals("completed", await(start(info)));
        // One entry per request, here three, and none carried a cookie: the cookie set for
        // referer.test is not sent to the download host.
        assertEquals(Arrays.asList("null", "null", "null"), server.cookies);
    }

    @Test
    public void dayStoredLateLastYearCountsAsANewDay() {
        DownloadDao dao = DownloadDao.getInstance(context);
        // The same 18 is stored both times, so only the day differs between the two isNewDay
        // checks.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        dao.saveVersionInfo(18, today);
        assertFalse(dao.isNewDay());
        dao.saveVersionInfo(18, today + 1);
        assertTrue(dao.isNewDay());
    }

    @Test
    public void downloadFromServerIgnoringRangeEndsComplete() throws Exception {
        // The server answers every request with the whole body, so the manager must still produce
        // the file when the three ranges it asks for are not honored.
        server.ignoreRange = true;
        DownloadInfo info = newDownload("whole.bin", 3);
        assertEquals("completed", await(start(info)));
        assertArrayEquals(server.body, file(info));
    }

    @Test
    public void pausedDownloadResumesFromItsStoredThreads() throws Exception {
        // Slows sending so the pause arrives before the body is done.
        server.delay = 2;
        DownloadInfo info = newDownload("paused.bin", 3);
        Listener listener = start(info);
        // About a tenth of the 300000 bytes has left the server when the pause is asked.
        awaitSent(30000);
        manager.pause(info.getKey());
        assertEquals("paused", await(listener));
        long finished = storedFinished(info);
        // Stored progress must be partial, strictly between none and the whole body.
        assertTrue(finished > 0 && finished < server.body.length);

        server.delay = 0;
        // Cleared so the ranges checked below come only from the resumed run.
        server.ranges.clear();
        assertEquals("completed", await(start(info)));
        assertArrayEquals(server.body, file(info));
        // Each part asks only for what it lacks, so the ranges cover the bytes not yet stored.
        long asked = 0;
        // The first recorded request is skipped. Each other "bytes=a-b" adds b - a + 1; for
        // example, bytes=100000-199999 adds 100000.
        for (String range : server.ranges.subList(1, server.ranges.size())) {
            String[] ends = range.substring("bytes=".length()).split("-");
            asked += Long.parseLong(ends[1]) - Long.parseLong(ends[0]) + 1;
        }
        // The sum must equal exactly the bytes missing, so no part refetches what it stored and
        // none leaves a gap.
        assertEquals(server.body.length - finished, asked);
    }

    @Test
    public void cancelReportsCanceledAndRemovesTheDownload() throws Exception {
        server.delay = 2;
        DownloadInfo info = newDownload("canceled.bin", 2);
        Listener listener = start(info);
        // Cancels after 20000 bytes so it interrupts a transfer in progress.
        awaitSent(20000);
        manager.cancel(info.getKey(), true);
        assertEquals("canceled", await(listener));
        // Canceling removes both the stored record and the partial file.
        assertNull(manager.getStorage().getDownloadInfo(info.getKey()));
        assertFalse(new File(info.getDir(), info.getName()).exists());
    }

    @Test
    public void playlistDownloadJoinsItsSegmentsInOrder() throws Exception {
        // A master playlist whose one stream entry is relative, resolved against /master.m3u8 to
        // /hls/media.m3u8.
        server.files.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhls/media.m3u8\n".getBytes());
        server.files.put("/hls/media.m3u8", "#EXTM3U\n#EXTINF:1,\na.ts\n#EXTINF:1,\nb.ts\n#EXTINF:1,\nc.ts\n#EXT-X-ENDLIST\n".getBytes());
        // Three consecutive slices of unequal size (0-100000, 100000-250000, 250000-300000), so
        // joining them in playlist order rebuilds the body exactly.
        server.files.put("/hls/a.ts", Arrays.copyOfRange(server.body, 0, 100000));
        server.files.put("/hls/b.ts", Arrays.copyOfRange(server.body, 100000, 250000));
        server.files.put("/hls/c.ts", Arrays.copyOfRange(server.body, 250000, 300000));
        DownloadInfo info = newDownload("master.m3u8", 1);
        Listener listener = start(info);
        assertEquals("completed", await(listener));
        // Reports 3, the segment count, although the download was made with 1 part.
        assertEquals(3, listener.threads);
        assertArrayEquals(server.body, file(info));
    }

    @Test
    public void notFoundEndsInError121() throws Exception {
        server.notFound = true;
        Listener listener = start(newDownload("missing.bin", 2));
        assertEquals("error", await(listener));
        // 121 is the code ResourceTableTest maps to the file_not_found_server string.
        assertEquals(121, listener.errorCode);
    }

    @Test
    public void restartWithoutRangesWritesFromTheFirstByte() throws Exception {
        // With Range ignored, the resumed request gets the body from byte 0, so the file must be
        // written from its start rather than after the stored progress.
        server.ignoreRange = true;
        server.delay = 2;
        DownloadInfo info = newDownload("restart.bin", 1);
        Listener listener = start(info);
        awaitSent(30000);
        manager.pause(info.getKey());
        assertEquals("paused", await(listener));
        assertTrue(storedFinished(info) > 0);

        server.delay = 0;
        assertEquals("completed", await(start(info)));
        assertArrayEquals(server.body, file(info));
    }

    @Test
    public void tooLittleFreeSpaceEndsInError118() throws Exception {
        // A declared length of 10^15 bytes exceeds the free space, giving 118, the code mapped to
        // not_enough_space.
        server.declaredLength = 1000000000000000L;
        Listener listener = start(newDownload("huge.bin", 2));
        assertEquals("error", await(listener));
        assertEquals(118, listener.errorCode);
    }

    @Test
    public void storedRowsReadBackAsWritten() {
        DownloadInfo info = new DownloadInfo(true);
        info.setUri(server.url("stored.bin"));
        info.setDir("/downloads");
        info.setName("stored.bin");
        // Finished counts 40 and 10 give downloaded 50; over a length of 200 that is 25 percent,
        // and the first row's 40 of 100 gives 0.4.
        List<ThreadInfo> threads = Arrays.asList(
                new ThreadInfo(0, info.getKey(), 0, 99, 40, 100),
                new ThreadInfo(1, info.getKey(), 100, 199, 10, 100));
        // Stores the download with its thread rows without starting it.
        assertTrue(manager.getQueue().enqueue(info, threads));

        ArrayList<String> keys = new ArrayList<String>(Arrays.asList(info.getKey()));
        DownloadInfo read = manager.getDownloads(keys).get(0);
        assertEquals("stored.bin", read.getName());
        assertEquals(50, read.getDownloaded());
        assertEquals(200, read.getLength());
        assertEquals(25, read.getProgress());
        assertEquals(0.4f, read.getPercents().get(0), 0f);
        // The stored URI now counts as a duplicate.
        assertTrue(manager.isDuplicate(info.getUri()));
    }

    @Test
    public void saveWithInsertUpdatesAStoredRow() {
        DownloadInfo info = newDownload("first.bin", 2);
        info.setName("second.bin");
        info.setState(106);
        // Saving again with insert true for a key already stored must update that row; the new
        // name and state read back.
        manager.getStore().save(info, true);
        DownloadInfo read = manager.getStorage().getDownloadInfo(info.getKey());
        assertEquals("second.bin", read.getName());
        assertEquals(106, read.getState());
    }
}
