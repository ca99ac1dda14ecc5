/*
 * Exercises DownloadService end to end under Robolectric against a local TestHttpServer. Each test
 * calls the service's start, pause, delete or state helpers, and await pumps the queued intents
 * into one ServiceController. Results are seen through broadcast events, files in a temporary
 * folder, notifications and the service's stop flag. The server's delay, failures, sent and ranges
 * fields let tests slow transfers, fail requests and inspect Range headers. tearDown waits until
 * no download is left before destroying the service.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.infinity.downloadmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.AppUtils;
import unnamed.DownloadDao;
import unnamed.DownloadInfo;
import unnamed.DownloadListener2;
import unnamed.DownloadManager;
import unnamed.DownloadRequest;
import unnamed.DownloadStatus;
import unnamed.TestHttpServer;

/**
 * Starts the service with its own intents, as the app does, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Download directory for every test, deleted by JUnit afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private TestHttpServer server;
    private ServiceController<DownloadService> service;
    /**
     * Increased for every intent handed to the service, so each startCommand gets a new start id
     * as the system would give one.
     */
    private int startId;
    /** "name:state" of every download broadcast, and "name:speed" of every list broadcast, in order. */
    private final List<String> events = new ArrayList<String>();
    /**
     * Last state map answered by requestState; null means no answer has come since it was cleared,
     * and tests poll it for non-null.
     */
    private volatile Map<String, DownloadStatus> states;

    /**
     * Sorts broadcasts by their extras: a single download becomes a state event, a list becomes
     * speed events, and anything else is taken as the state answer under result.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadInfo info = (DownloadInfo) intent.getSerializableExtra("extra_download_info");
            if (info != null) {
                events.add(info.getName() + ":" + info.getState());
            } else if (intent.hasExtra("extra_download_info_list")) {
                for (DownloadInfo each : (List<DownloadInfo>) intent.getSerializableExtra("extra_download_info_list")) {
                    events.add(each.getName() + ":" + each.getSpeedText());
                }
            } else {
                states = (Map<String, DownloadStatus>) intent.getSerializableExtra("result");
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test starts from the default settings.
        AppUtils.loadSettings(context, false, true);
        // Today's version check counts as done, so the service asks no outside server.
        DownloadDao.getInstance(context).saveVersionInfo(18, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        // The manager is a singleton that outlives each test, so downloads left by earlier tests
        // are removed by key first.
        for (DownloadInfo info : DownloadManager.getInstance().getAllDownloads()) {
            DownloadManager.getInstance().remove(info.getKey());
        }
        // Only these three actions are received; the receiver decides by extras which one it got.
        IntentFilter filter = new IntentFilter("idm.internet.download.manager:action_download_broad_cast");
        filter.addAction("idm.internet.download.manager:action_download_state_broad_cast");
        filter.addAction("idm.internet.download.manager:action_download_broad_cast_multi");
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        server = new TestHttpServer(300000);
        // Created but not started: start commands reach it only through await or a direct
        // startCommand call.
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The service's downloads end first. A callback still on its way would reach the next
        // test's set-up, which runs the main looper before Robolectric's environment is back.
        server.delay = 0;
        // Cleared first so the loop below reads only an answer to this request.
        states = null;
        DownloadService.requestState(context);
        // Repeats the request until the service answers with an empty map. A non-empty answer
        // clears states and asks again, and the zero delay set above lets slowed downloads end
        // within await's ten seconds.
        await(() -> {
            Map<String, DownloadStatus> answer = states;
            if (answer != null && !answer.isEmpty()) {
                states = null;
                DownloadService.requestState(context);
            }
            return answer != null && answer.isEmpty();
        });
        // Destroyed only after the downloads have ended; the server stops after the service.
        service.destroy();
        server.stop();
    }

    /**
     * One thread keeps a single part request after the connect request, which the pause test's
     * Range checks rely on. Turning Wi-Fi-only off means the connection type cannot hold the
     * download back.
     */
    private DownloadInfo newDownload(String name) {
        DownloadInfo info = new DownloadInfo(true);
        info.setUri(server.url(name));
        info.setDir(folder.getRoot().getPath());
        info.setName(name);
        info.setThreadCount(1, false);
        info.setWifiOnly(false);
        return info;
    }

    /** Hands the service the intents sent to it and runs the main looper until done holds. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second wall-clock cap. The final assertion fails with the event list as its message
        // if done still does not hold.
        long until = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            Intent intent;
            // Services started since the last round are handed to the one controller in order, so
            // a helper such as startDownload reaches the service here rather than at once.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Runs queued main-looper work, such as broadcasts to the receiver and service
            // callbacks. The short sleep lets download threads make progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.toString(), done.getAsBoolean());
    }

    /**
     * Counts bytes sent across all requests, so tests pass the current count plus a margin to wait
     * for new data.
     */
    private void awaitSent(long bytes) throws InterruptedException {
        await(() -> server.sent.get() >= bytes);
    }

    /**
     * Where the service is expected to write the download.
     */
    private File file(DownloadInfo info) {
        return new File(info.getDir(), info.getName());
    }

    /** Has the engine run this download slowly on its own, so that the service's start of it throws. */
    private void occupy(DownloadInfo info) throws Exception {
        server.delay = 20;
        // A proxy listener whose every method returns null, so this run's callbacks do nothing.
        DownloadManager.getInstance().start(context, new DownloadRequest.DownloadRequestBuilder().setDownloadInfo(info).build(), info.getKey(),
                (DownloadListener2) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DownloadListener2.class}, (proxy, method, args) -> null), false);
    }

    @Test
    public void downloadEndsCompleteWithTheServedBytes() throws Exception {
        DownloadInfo info = newDownload("done.bin");
        DownloadService.startDownload(context, info);
        // Waits for state 105 of done.bin, after which the whole file must equal the server body.
        await(() -> events.contains("done.bin:105"));
        assertArrayEquals(server.body, Files.readAllBytes(file(info).toPath()));
        // The download's own notification, which the user may now swipe away.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(info.getKey(), 3);
        assertEquals("done.bin", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        // Nothing else runs or waits, so the service stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void combinedNotificationSumsUpTheDownloads() throws Exception {
        // The preference takes effect only after the settings are reloaded from it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("idm_pref_combine_notifications", true).commit();
        AppUtils.loadSettings(context, false, true);
        DownloadInfo info = newDownload("sum.bin");
        DownloadService.startDownload(context, info);
        await(() -> events.contains("sum.bin:105"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The combined text is read from notification id 1.
        String text = shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Detailed by default: one download, finished.
        assertEquals("T:1 F:1 D:0 Q:0 P:0 E: 0 | 293.0 KB / 293.0 KB", text);
        // With combining on, no per-download notification is posted under the key and id 3.
        assertNull(shadowOf(manager).getNotification(info.getKey(), 3));
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        // Slows serving so the pause arrives mid-download.
        server.delay = 2;
        DownloadInfo info = newDownload("paused.bin");
        DownloadService.startDownload(context, info);
        // The part's own request follows the connect request.
        await(() -> server.ranges.size() >= 2);
        // Waits for 30000 bytes more than have already been sent, so data is on disk before
        // pausing.
        awaitSent(server.sent.get() + 30000);
        DownloadService.pauseDownload(context, info);
        await(() -> events.contains("paused.bin:106"));
        // The stored row must hold the paused state too, not only the broadcast.
        assertEquals(106, DownloadManager.getInstance().getStorage().getDownloadInfo(info.getKey()).getState());

        server.delay = 0;
        // Only the resumed run's Range headers are kept, so the last one belongs to it.
        server.ranges.clear();
        DownloadService.startDownload(context, info);
        await(() -> events.contains("paused.bin:105"));
        assertArrayEquals(server.body, Files.readAllBytes(file(info).toPath()));
        // A resumed part asks from its saved offset, so its range must not start at byte 0.
        assertFalse(server.ranges.get(server.ranges.size() - 1).startsWith("bytes=0-"));
    }

    @Test
    public void pauseAllFromTheNotificationOffersToResumeThem() throws Exception {
        server.delay = 2;
        DownloadInfo info = newDownload("all.bin");
        DownloadService.startDownload(context, info);
        awaitSent(20000);
        // Sent straight to the service, as a notification button sends it, instead of through
        // await's queue.
        service.withIntent(new Intent("idm.internet.download.manager:action_pause_all_notification")).startCommand(0, ++startId);
        await(() -> events.contains("all.bin:106"));
        // The first action of notification id 2 carries the intent that resumes the paused
        // downloads.
        Notification resume = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);

        server.delay = 0;
        // The PendingIntent's saved intent is delivered as a tap on that action would deliver it.
        service.withIntent(shadowOf(resume.actions[0].actionIntent).getSavedIntent()).startCommand(0, ++startId);
        await(() -> events.contains("all.bin:105"));
        assertArrayEquals(server.body, Files.readAllBytes(file(info).toPath()));
    }

    @Test
    public void deleteWithFileRemovesRowAndFile() throws Exception {
        server.delay = 2;
        DownloadInfo info = newDownload("deleted.bin");
        DownloadService.startDownload(context, info);
        awaitSent(20000);
        // true asks for the file to go along with the row.
        DownloadService.deleteDownload(context, info, true);
        await(() -> events.contains("deleted.bin:107"));
        assertNull(DownloadManager.getInstance().getStorage().getDownloadInfo(info.getKey()));
        assertFalse(file(info).exists());
    }

    @Test
    public void startAllWithMaximumOneQueuesTheRestAndRunsThemInTurn() throws Exception {
        // Sets the download-count preference to 0 and reloads the settings: this is the limit the
        // test name calls a maximum of one.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("idm_pref_download_count", 0).commit();
        AppUtils.loadSettings(context, false, true);
        // second.bin is saved first but added later, so only the date sort can put first.bin
        // ahead.
        DownloadInfo second = newDownload("second.bin").setAddedOn(2000);
        DownloadInfo first = newDownload("first.bin").setAddedOn(1000);
        DownloadManager.getInstance().getStore().save(second, true);
        DownloadManager.getInstance().getStore().save(first, true);

        // date_asc orders by addedOn, so first.bin (1000) starts before second.bin (2000).
        DownloadService.startAll(context, R.id.date_asc);
        // second.bin ends last, so once it reports 105 both runs are over.
        await(() -> events.contains("second.bin:105"));
        assertTrue(events.contains("second.bin:116"));
        // Until the first has finished, the second is only queued.
        for (String event : events.subList(0, events.indexOf("first.bin:105"))) {
            assertTrue(events.toString(), !event.startsWith("second.bin") || event.equals("second.bin:116"));
        }
        assertArrayEquals(server.body, Files.readAllBytes(new File(folder.getRoot(), "second.bin").toPath()));
    }

    @Test
    public void getStateAnswersWithTheRunningDownload() throws Exception {
        server.delay = 2;
        DownloadInfo info = newDownload("state.bin");
        DownloadService.startDownload(context, info);
        awaitSent(20000);
        DownloadService.requestState(context);
        // Polls until the receiver stores the service's answer from the result extra.
        await(() -> states != null);
        // Started, connecting, creating the file, or downloading once the first progress has come.
        int state = states.get(info.getKey()).getState();
        // The exact state depends on timing, so any of the four is accepted.
        assertTrue(String.valueOf(state), Arrays.asList(101, 102, 131, 104).contains(state));
    }

    @Test
    public void failedDownloadIsRetriedAfterTheIntervalAndCompletes() throws Exception {
        // Saved as the settings screen saves it: two seconds between attempts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("idm_pref_retry_interval", "2").commit();
        // save stores the reloaded settings as well as returning them.
        AppUtils.loadSettings(context, false, true).save(context);
        // One failing response makes the first attempt fail and leaves the retry to succeed.
        server.failures.set(1);
        DownloadInfo info = newDownload("retried.bin");
        DownloadService.startDownload(context, info);
        await(() -> events.contains("retried.bin:111"));
        // Nothing starts again before the two seconds have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(DownloadManager.getInstance().isRunning(info.getKey()));
        // 100 ms more makes 1900 + 100 = 2000 ms, when the retry is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> events.contains("retried.bin:105"));
        assertArrayEquals(server.body, Files.readAllBytes(file(info).toPath()));
    }

    @Test
    public void tickerShowsSpeedAndProgressWhileADownloadRuns() throws Exception {
        // Slow serving keeps the download running long enough for speed updates.
        server.delay = 20;
        DownloadInfo info = newDownload("slow.bin");
        DownloadService.startDownload(context, info);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The list hears the speed, and the download's notification shows it with the progress.
        await(() -> {
            Notification shown = shadowOf(manager).getNotification(info.getKey(), 3);
            // At the same moment, the list event must show a speed in KB/s and the notification
            // must show both KB/s text and non-zero progress.
            return events.stream().anyMatch(event -> event.matches("slow\\.bin:.* KB/s"))
                    && shown != null && shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("KB/s")
                    && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
    }

    @Test
    public void runSchedulerStartsTheStoredDownloads() throws Exception {
        DownloadInfo info = newDownload("scheduled.bin");
        // Stored but not started; only the scheduler action below can start it.
        DownloadManager.getInstance().getStore().save(info, true);
        service.withIntent(new Intent("run_scheduler")).startCommand(0, ++startId);
        await(() -> events.contains("scheduled.bin:105"));
    }

    @Test
    public void copiedLinkOpensTheAppWhenAlwaysRunning() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("idm_pref_smart_download", true).commit();
        AppUtils.loadSettings(context, false, true);
        // A separate instance created after the smart-download setting was loaded; the one from
        // setUp was created before it.
        ServiceController<DownloadService> running = Robolectric.buildService(DownloadService.class).create();
        // The app's own copied link is skipped.
        AppUtils.copyToClipboard(running.get(), server.url("own.zip"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(running.get()).peekNextStartedActivity());
        Thread.sleep(1000); // the catcher takes one clip a second
        ((ClipboardManager) running.get().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "see " + server.url("a.zip")));
        await(() -> shadowOf(running.get()).peekNextStartedActivity() != null);
        Intent started = shadowOf(running.get()).getNextStartedActivity();
        // Destroyed before the assertions, so a failing check cannot leave it running.
        running.destroy();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.url("a.zip"), started.getDataString());
    }

    @Test
    public void retryWhoseRestartThrowsStartsTheQueuedDownload() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("idm_pref_download_count", 0).putString("idm_pref_retry_interval", "2").commit();
        AppUtils.loadSettings(context, false, true).save(context);
        server.failures.set(1);
        DownloadInfo first = newDownload("first.bin");
        DownloadService.startDownload(context, first);
        await(() -> events.contains("first.bin:111"));
        // Started while first.bin waits to retry, so it only queues behind it.
        DownloadService.startDownload(context, newDownload("queued.bin"));
        await(() -> events.contains("queued.bin:116"));
        // The engine now runs first.bin itself, so the service's retry of it throws when the
        // interval ends.
        occupy(first);
        // Moving two seconds forward fires the retry, and its failed restart must still let the
        // queued download start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        server.delay = 0;
        await(() -> events.contains("queued.bin:105"));
    }

    @Test
    public void downloadWhoseStartThrowsLeavesTheActiveDownloads() throws Exception {
        DownloadInfo info = newDownload("busy.bin");
        // With the engine already running busy.bin, the service's own start of it throws.
        occupy(info);
        DownloadService.startDownload(context, info);
        await(() -> events.contains("busy.bin:130"));
        // After the failed start nothing is left running, so the service has stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Start all meets the same failure.
        events.clear();
        DownloadService.startAll(context, -1);
        await(() -> events.contains("busy.bin:130"));
        // The failed download must not stay among the service's active downloads.
        DownloadService.requestState(context);
        await(() -> states != null);
        assertFalse(states.containsKey(info.getKey()));
    }
}
