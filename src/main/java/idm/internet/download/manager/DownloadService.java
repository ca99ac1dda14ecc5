/*
 * Runs downloads inside an Android service. Static helpers pack a request into an Intent, and
 * onStartCommand turns its action into a mode that starts, pauses, deletes, resumes or reports
 * downloads. Up to getDownloadCount downloads get a DownloadCallback in activeCallbacks and go to
 * DownloadManager; the rest wait in queuedDownloads. stopIfIdle hands the oldest waiting one back
 * through another action_download Intent when a slot frees. downloadsById feeds the combined
 * notification, a 555 ms timer publishes speeds, and when nothing is active or queued, shutdown
 * stops the service or only leaves the foreground.
 */
package idm.internet.download.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.infinity.downloadmanager.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.DownloadComparator;
import unnamed.AdManager;
import unnamed.DownloadStatus;
import unnamed.BackgroundTask;
import unnamed.DownloadListener2;
import unnamed.ErrorException;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.DownloadRequest;
import unnamed.DownloadDao;
import unnamed.DownloadLog;
import unnamed.AppUtils;

public class DownloadService
		extends Service {

	/**
	 * Created and acquired in onCreate only when the wifi-lock setting is on; onDestroy releases
	 * it if it is still held.
	 */
	private WifiManager.WifiLock wifiLock;
	private static final String TAG = DownloadService.class.getSimpleName();
	/**
	 * Time of the last speed update made by the timer task. It is zero until the first tick that
	 * finds an active download, and that tick only records the time without computing speeds.
	 */
	private volatile long lastTickTime;
	/**
	 * Ids whose download has a live callback, including one waiting on a retry. Its size is
	 * compared with getDownloadCount to admit or queue. Guarded by synchronizing on the map itself.
	 */
	private Map<String, DownloadCallback> activeCallbacks = new HashMap<>();
	/**
	 * One entry per id for the summary notification. The value is a DownloadCallback while the
	 * download is started, or a bare DownloadInfo while it is queued or paused, so every reader
	 * tests instanceof for both. Deletes remove single entries, and the map is cleared by
	 * pauseAllDownloads (unless notifyOnStart), by deleteAllDownloads and by shutdown when the
	 * service stays running.
	 */
	private Map<String, Object> downloadsById = new HashMap<>();
	/**
	 * A LinkedHashMap, so iteration follows insertion order and stopIfIdle always takes the
	 * earliest queued id. Putting a key that is already present replaces its value but keeps its
	 * place.
	 */
	private Map<String, DownloadInfo> queuedDownloads = new LinkedHashMap<>();
	/**
	 * Retry tasks and the delayed idle re-check run on the main looper through this handler.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Runs the speed and notification tick; onDestroy cancels it.
	 */
	private Timer timer = new Timer();
	/**
	 * Only the run_scheduler action sets this, to true. While it is set, every notification update
	 * uses the scheduler settings and shows the summary only, completion skips sound and
	 * vibration, and resumed downloads take the scheduler's Wi-Fi-only flag.
	 */
	private volatile boolean scheduled = false;
	/**
	 * Set by the pause-all action from the notification. It is passed to every showSummary call,
	 * stops pauseAllDownloads from clearing downloadsById, and makes shutdown post the resume
	 * notification built from that map before it clears the flag.
	 */
	private volatile boolean notifyOnStart = false;
	/**
	 * Set by the stop-all action from the notification; the next shutdown cancels all
	 * notifications and clears it.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * Set only while the version-check background task is running.
	 */
	private volatile boolean checkingVersion = false;

	/**
	 * One listener per started download. It changes its own DownloadInfo in place and broadcasts
	 * that same object. onStarted, onConnecting, onCreatingFile and onFileInfo do nothing once the id has
	 * left activeCallbacks or the info is stopped, so late engine events cannot bring back a
	 * download that was paused or deleted.
	 */
	public class DownloadCallback
			implements DownloadListener2 {

		/**
		 * Built on the first retryable error and reused for every later retry of this download, so
		 * cancelRetry can always find the pending post to remove.
		 */
		private Runnable retryTask;
		/** The status code and message of the error that posted the pending retry. */
		private int retryStatusCode;
		/**
		 * Shown after the file name in the error toast if the retry finally fails.
		 */
		private String retryMessage;
		/**
		 * The object that the engine events change and that is broadcast. Pause and delete reach
		 * it through activeCallbacks to set 112 or 113, which the retry task and onError read.
		 */
		private DownloadInfo downloadInfo;
		/**
		 * Application context, used only to send broadcasts.
		 */
		private Context appContext;

		public DownloadInfo getDownloadInfo() {
			return downloadInfo;
		}

		/**
		 * Removes any pending post of retryTask, so a completion, pause or delete cannot be
		 * followed by a restart. It does nothing when no retry was ever built, and errors from the
		 * handler are ignored.
		 */
		public void cancelRetry() {
			try {
				if (retryTask != null) {
					mainHandler.removeCallbacks(retryTask);
				}
			} catch (Throwable e) {

			}
		}

		public DownloadCallback(DownloadInfo downloadInfo, Context context) {
			this.appContext = context;
			this.downloadInfo = downloadInfo;
		}

		@Override
		public void onStarted() {
			// The membership check and the pausing check drop late engine events; the notification
			// work after it runs outside the lock.
			synchronized (activeCallbacks) {
				if (!activeCallbacks.containsKey(this.downloadInfo.getKey()) || this.downloadInfo.isPausingOrDeleting()) {
					return;
				}
			}
			DownloadLog.logInfo(TAG, "onStart()");
			// 111 is the state onError sets while a retry waits, so a restart made by the retry
			// keeps showing 111 instead of 101.
			if (this.downloadInfo.getState() != 111) {
				this.downloadInfo.setState(101);
			}
			// onGoing and progressDesc are out-parameters that buildProgressText fills. Every
			// handler follows the same choice: scheduled mode shows the summary unless the
			// scheduler hides it, otherwise the combine setting picks the summary or a
			// notification for this download alone.
			AtomicBoolean onGoing = new AtomicBoolean(false);
			StringBuilder progressDesc = new StringBuilder();
			if (scheduled) {
				if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
				}
			} else {
				if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
				} else {
					AdManager.showDownload(DownloadService.this, this.downloadInfo);
				}
			}
		}

		@Override
		public void onConnecting() {
			synchronized (activeCallbacks) {
				if (!activeCallbacks.containsKey(this.downloadInfo.getKey()) || this.downloadInfo.isPausingOrDeleting()) {
					return;
				}
			}
			DownloadLog.logInfo(TAG, "onConnecting()");
			this.downloadInfo.setState(102);
			AtomicBoolean onGoing = new AtomicBoolean(false);
			StringBuilder progressDesc = new StringBuilder();
			if (scheduled) {
				if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
				}
			} else {
				if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
				} else {
					AdManager.showDownload(DownloadService.this, this.downloadInfo);
				}
			}
			broadcastDownload(this.downloadInfo);
		}

		@Override
		public void onCreatingFile(long length, long created) {
			synchronized (activeCallbacks) {
				if (!activeCallbacks.containsKey(this.downloadInfo.getKey()) || this.downloadInfo.isPausingOrDeleting()) {
					return;
				}
			}
			DownloadLog.logInfo(TAG, "onCreateFile()");
			this.downloadInfo.setState(131);
			AtomicBoolean onGoing = new AtomicBoolean(false);
			StringBuilder progressDesc = new StringBuilder();
			if (scheduled) {
				if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
				}
			} else {
				if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
				} else {
					AdManager.showDownload(DownloadService.this, this.downloadInfo);
				}
			}
			// Length and creation count are stored after the notification update, so they first
			// appear in the broadcast that follows.
			this.downloadInfo.setLength(length);
			this.downloadInfo.setCreated(created);
			broadcastDownload(this.downloadInfo);
		}

		@Override
		public void onFileInfo(long total, boolean isRangeSupport, String fileName, int type, String contentType, int threadnum) {
			synchronized (activeCallbacks) {
				if (!activeCallbacks.containsKey(this.downloadInfo.getKey()) || this.downloadInfo.isPausingOrDeleting()) {
					return;
				}
			}
			DownloadLog.logInfo(TAG, "onConnected()");
			this.downloadInfo.setAcceptRanges(isRangeSupport);
			this.downloadInfo.setLength(total);
			// Runs only when the download has no name yet. The directory becomes the download
			// folder plus a category folder, chosen by the stored type when it lies in 1..6 and by
			// the engine's type otherwise. For example, stored type 0 and engine type 3 give the
			// category folder for 3. If no download folder is set, the directory stays as it was
			// and only the name is filled in.
			if (AppUtils.isEmpty(this.downloadInfo.getName())) {
				if (!AppUtils.isEmpty(AppUtils.getSettings(getApplicationContext()).getDownloadFolder())) {
					int tempType = this.downloadInfo.getType();
					if (tempType < 1 || tempType > 6) {
						tempType = type;
					}
					this.downloadInfo.setDir(AppUtils.getSettings(getApplicationContext()).getDownloadFolder() + AppUtils.getCategoryFolder(getApplicationContext(), tempType, this.downloadInfo.isHidden()));
				}
				this.downloadInfo.setName(fileName);
			}
			if (AppUtils.isEmpty(this.downloadInfo.getContentType())) {
				this.downloadInfo.setContentType(contentType);
			}
			// A stored type already in 1..6 is kept. Otherwise the engine's type is taken only if
			// it too lies in 1..6, so an invalid value on both sides leaves the type unchanged.
			if (this.downloadInfo.getType() < 1 || this.downloadInfo.getType() > 6) {
				if (type >= 1 && type <= 6) {
					this.downloadInfo.setType(type);
				}
			}
			this.downloadInfo.setThreadCount(threadnum, false);
			AtomicBoolean onGoing = new AtomicBoolean(false);
			StringBuilder progressDesc = new StringBuilder();
			if (scheduled) {
				if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
				}
			} else {
				if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
				} else {
					AdManager.showDownload(DownloadService.this, this.downloadInfo);
				}
			}
			broadcastDownload(this.downloadInfo);
		}

		@Override
		public void onProgressDetails(long finished, long total, int progress, Map<Integer, Float> percents) {
			this.downloadInfo.setState(104);
			this.downloadInfo.setProgress(progress);
			if (this.downloadInfo.getLength() <= 0 && total > 0) {
				this.downloadInfo.setLength(total);
			}
			this.downloadInfo.setLeft(total - finished);
			this.downloadInfo.setPercents(percents);
			this.downloadInfo.setDownloaded(finished);
		}

		@Override
		public void onCompleted(long finished, long addedOn, long completedOn) {
			// The retry is cancelled and the id leaves activeCallbacks before anything else, so
			// the stopIfIdle call at the end sees the freed slot and can start a queued download.
			cancelRetry();
			synchronized (activeCallbacks) {
				if (activeCallbacks.containsKey(this.downloadInfo.getKey())) {
					activeCallbacks.remove(this.downloadInfo.getKey());
				}
			}
			DownloadLog.logInfo(TAG, "onCompleted()");
			// An added-on time already set is kept; the engine's value fills it only when it is
			// zero or negative.
			if (this.downloadInfo.getAddedOn() <= 0) {
				this.downloadInfo.setAddedOn(addedOn);
			}
			this.downloadInfo.setCompletedOn(completedOn);
			// When the size was never known, the finished byte count becomes the length.
			if (this.downloadInfo.getLength() <= 0) {
				this.downloadInfo.setLength(finished);
			}
			this.downloadInfo.markCompleted();
			AtomicBoolean onGoing = new AtomicBoolean(false);
			StringBuilder progressDesc = new StringBuilder();
			if (scheduled) {
				if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
				}
			} else {
				if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
				} else {
					// The two branches differ only in the context handed to showDownload.
					if (AppUtils.getSettings(getApplicationContext()).isClearNotifications()) {
						AdManager.showDownload(getApplicationContext(), downloadInfo);
					} else {
						AdManager.showDownload(DownloadService.this, downloadInfo);
					}
				}
				// The completion toast replaces notifications, so it is shown only when
				// notifications are off.
				if (!AppUtils.getSettings(getApplicationContext()).isNotifications() && AppUtils.getSettings(getApplicationContext()).isShowToastComplete()) {
					AppUtils.showInfo(getApplicationContext(), getString(R.string.download_complete, this.downloadInfo.getName()));
				}
			}
			broadcastDownload(this.downloadInfo);
			// Whether a tone really started is passed to stopIfIdle, which then waits one second
			// before shutting down.
			boolean playTone = false;
			if (!scheduled && AppUtils.getSettings(getApplicationContext()).isSound()) {
				playTone = AppUtils.playTone(getApplicationContext(), AppUtils.getSettings(getApplicationContext()).getRingtone());
			}
			if (!scheduled && AppUtils.getSettings(getApplicationContext()).isVibrate()) {
				AppUtils.vibrate(getApplicationContext());
			}
			// Make the finished file visible to the media scanner
			try {
				if (!this.downloadInfo.isHidden()) {
					if (this.downloadInfo.usesDocumentFile()) {
						{
							AppUtils.scanUri(getApplicationContext(), this.downloadInfo.getDocumentFile(getApplicationContext(), false).getUri());
						}
					} else {
						AppUtils.scanFile(getApplicationContext(), new File(this.downloadInfo.getDir(), this.downloadInfo.getName()));
					}
				}
			} catch (Exception e) {
			}
			// Either starts the next queued download or shuts the service down, so it must run
			// after this id left activeCallbacks.
			stopIfIdle(playTone);
		}

		@Override
		public void onPaused() {
			// Cancels any pending retry and records status 106 in the store before changing
			// memory; a store failure is ignored so the pause still completes.
			cancelRetry();
			try {
				DownloadManager.getInstance().getStore().updateStatus(this.downloadInfo.getKey(), 106);
			} catch (Throwable e) {
			}
			synchronized (activeCallbacks) {
				if (activeCallbacks.containsKey(downloadInfo.getKey())) {
					activeCallbacks.remove(downloadInfo.getKey());
				}
			}
			DownloadLog.logInfo(TAG, "onDownloadPaused()");
			// reset runs before the state is set, so the state stays 106 after reset.
			this.downloadInfo.reset();
			this.downloadInfo.setState(106);
			AtomicBoolean onGoing = new AtomicBoolean(false);
			StringBuilder progressDesc = new StringBuilder();
			if (scheduled) {
				if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
				}
			} else {
				if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
				} else {
					AdManager.showDownload(DownloadService.this, this.downloadInfo);
				}
			}
			broadcastDownload(this.downloadInfo);
			// Frees the slot for a queued download or stops the service when nothing is left.
			checkIdleStop();
		}

		@Override
		public void onCanceled() {
			// Same steps as onPaused, but nothing is written to the store and the state is 107.
			cancelRetry();
			synchronized (activeCallbacks) {
				if (activeCallbacks.containsKey(downloadInfo.getKey())) {
					activeCallbacks.remove(downloadInfo.getKey());
				}
			}
			DownloadLog.logInfo(TAG, "onDownloadCanceled()");
			this.downloadInfo.reset();
			this.downloadInfo.setState(107);
			// Unlike onPaused, this drops the entry from the summary map.
			try {
				synchronized (downloadsById) {
					downloadsById.remove(this.downloadInfo.getKey());
				}
			} catch (Exception e) {

			}
			AtomicBoolean onGoing = new AtomicBoolean(false);
			StringBuilder progressDesc = new StringBuilder();
			if (scheduled) {
				if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
				}
			} else {
				if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
				} else {
					AdManager.showDownload(DownloadService.this, this.downloadInfo);
				}
			}
			broadcastDownload(this.downloadInfo);
			checkIdleStop();
		}

		@Override
		public void onError(ErrorException e, int statusCode, long length) {
			// The error's length fills in the size only when it is still unknown.
			if (this.downloadInfo.getLength() <= 0 && length > 0) {
				this.downloadInfo.setLength(length);
			}
			this.downloadInfo.setExtraMessage(e.getMessage());
			// On the retry path the id stays in activeCallbacks, so the download keeps its slot
			// while the retry waits and no queued download is started in its place.
			if (this.downloadInfo.canRetry(statusCode)) {
				DownloadLog.logInfo(TAG, "onRetry()");
				// The error code travels in one broadcast with state 111 and is then cleared, so
				// the restarted download does not carry it; the code and message are kept in
				// fields for a final failure.
				this.downloadInfo.setError(statusCode).setState(111);
				broadcastDownload(this.downloadInfo);
				this.downloadInfo.setError(0);
				retryStatusCode = statusCode;
				retryMessage = e.getMessage();
				// Built only once; it reads retryStatusCode and retryMessage when it runs, so a
				// later error's values replace those of an earlier one.
				if (retryTask == null) {
					retryTask = new Runnable() {
						@Override
						public void run() {
							// A stop request made while the retry waited decides the final state.
							// 112 is set by pauseDownloadItem, so it finishes as onPaused. 113 is
							// set by deleteDownloadItem, so it finishes as onCanceled. 106 and 107
							// are left as they are.
							if (!downloadInfo.isPausingOrDeleting()) {
								try {
									downloadInfo.incrementRetries();
									// The restart reuses this callback and passes true as the last
									// flag, unlike first starts from scheduleDownload and
									// resumeDownloads, which pass false.
									DownloadManager.getInstance().start(
											getApplicationContext(),
											new DownloadRequest.DownloadRequestBuilder().setDownloadInfo(downloadInfo).build(),
											downloadInfo.getKey(),
											DownloadCallback.this,
											true
									);
								} catch (Exception ex) {
									// If the restart throws, the download ends as failed: it
									// leaves activeCallbacks and its state becomes the error code
									// kept from onError.
									cancelRetry();
									downloadInfo.reset();
									synchronized (activeCallbacks) {
										if (activeCallbacks.containsKey(downloadInfo.getKey())) {
											activeCallbacks.remove(downloadInfo.getKey());
										}
									}
									DownloadLog.logInfo(TAG, "onFailed()");
									downloadInfo.reset();
									downloadInfo.setState(retryStatusCode);
									AtomicBoolean onGoing = new AtomicBoolean(false);
									StringBuilder progressDesc = new StringBuilder();
									if (scheduled) {
										if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
											AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
										}
									} else {
										if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
											AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
										} else {
											AdManager.showDownload(DownloadService.this, downloadInfo);
										}
										if (!AppUtils.getSettings(getApplicationContext()).isNotifications() && AppUtils.getSettings(getApplicationContext()).isShowToastError()) {
											AppUtils.showError(getApplicationContext(), getString(R.string.download_error, downloadInfo.getName()) + ". " + retryMessage);
										}
									}
									broadcastDownload(downloadInfo);
									// Frees the slot so a queued download can start or the service
									// can stop.
									checkIdleStop();
								}
							} else {
								cancelRetry();
								if (downloadInfo.getState() == 112) {
									onPaused();
								} else if (downloadInfo.getState() == 113) {
									onCanceled();
								} else if (downloadInfo.getState() == 106 || downloadInfo.getState() == 107) {

								} else {
									// A stop request in any other state also ends as a failure
									// with the stored error code.
									synchronized (activeCallbacks) {
										if (activeCallbacks.containsKey(downloadInfo.getKey())) {
											activeCallbacks.remove(downloadInfo.getKey());
										}
									}
									DownloadLog.logInfo(TAG, "onFailed()");
									downloadInfo.reset();
									downloadInfo.setState(retryStatusCode);
									AtomicBoolean onGoing = new AtomicBoolean(false);
									StringBuilder progressDesc = new StringBuilder();
									if (scheduled) {
										if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
											AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
										}
									} else {
										if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
											AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
										} else {
											AdManager.showDownload(DownloadService.this, downloadInfo);
										}
										if (!AppUtils.getSettings(getApplicationContext()).isNotifications() && AppUtils.getSettings(getApplicationContext()).isShowToastError()) {
											AppUtils.showError(getApplicationContext(), getString(R.string.download_error, downloadInfo.getName()) + ". " + retryMessage);
										}
									}
									broadcastDownload(downloadInfo);
								}
								// Runs in every outcome of a stop request, including the 106 and
								// 107 cases that change nothing.
								checkIdleStop();
							}
						}
					};
				}
				// The delay comes from settings, with a floor of 3000 ms for codes 128 and 129.
				// For example, an interval of 1000 with code 128 becomes 3000, an interval of 5000
				// stays 5000, and an interval of 0 with any other code posts the retry at once.
				int delay = AppUtils.loadSettings(getApplicationContext(), true, false).getRetryInterval();
				if (delay < 3000 && (statusCode == 128 || statusCode == 129)) {
					delay = 3000;
				}
				if (delay > 0) {
					mainHandler.postDelayed(retryTask, delay);
				} else {
					mainHandler.post(retryTask);
				}
			} else {
				// The error cannot be retried, so the download leaves activeCallbacks at once and
				// its slot is freed.
				cancelRetry();
				synchronized (activeCallbacks) {
					if (activeCallbacks.containsKey(downloadInfo.getKey())) {
						activeCallbacks.remove(downloadInfo.getKey());
					}
				}
				DownloadLog.logInfo(TAG, "onFailed()");
				// A pause or delete already requested wins over the error, so the download ends as
				// paused or deleted rather than failed.
				if (downloadInfo.getState() == 112) {
					onPaused();
				} else if (downloadInfo.getState() == 113) {
					onCanceled();
				} else if (downloadInfo.getState() == 106 || downloadInfo.getState() == 107) {

				} else {
					downloadInfo.reset();
					// The error code itself becomes the state that is broadcast.
					downloadInfo.setState(statusCode);
					AtomicBoolean onGoing = new AtomicBoolean(false);
					StringBuilder progressDesc = new StringBuilder();
					if (scheduled) {
						if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
							AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
						}
					} else {
						if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
							AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
						} else {
							AdManager.showDownload(DownloadService.this, downloadInfo);
						}
						if (!AppUtils.getSettings(getApplicationContext()).isNotifications() && AppUtils.getSettings(getApplicationContext()).isShowToastError()) {
							AppUtils.showError(getApplicationContext(), getString(R.string.download_error, downloadInfo.getName()) + ". " + e.getMessage());
						}
					}
					broadcastDownload(downloadInfo);
				}
				checkIdleStop();
			}
		}

		/**
		 * Sends the shared DownloadInfo as a serializable extra through appContext; unlike
		 * sendDownloadBroadcast, it does not catch exceptions.
		 */
		private void broadcastDownload(DownloadInfo downloadInfo) {
			Intent intent = new Intent();
			intent.setAction("idm.internet.download.manager:action_download_broad_cast");
			intent.putExtra("extra_download_info", downloadInfo);
			appContext.sendBroadcast(intent);
		}

	}

	/**
	 * Idle check with no completion tone, so shutdown is immediate when nothing is active or
	 * queued.
	 */
	public void checkIdleStop() {
		stopIfIdle(false);
	}

	/**
	 * Both maps are held together, so the emptiness check and the dequeue see one consistent
	 * state. If nothing is active or queued, the service shuts down. Otherwise, when a slot is
	 * free under getDownloadCount, one queued download is taken per call.
	 */
	public void stopIfIdle(boolean playingTone) {
		// Set under the locks but used after them, so the next queued download is started after
		// both locks are released.
		DownloadInfo downloadInfo = null;
		try {
			synchronized (queuedDownloads) {
				synchronized (activeCallbacks) {
					if (activeCallbacks.size() == 0 && queuedDownloads.size() == 0) {
						if (playingTone) {
							// Give the completion tone time to play before stopping
							mainHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										synchronized (queuedDownloads) {
											synchronized (activeCallbacks) {
												// Checked again after the second, because a download
												// may have been started while the tone played.
												if (activeCallbacks.size() == 0 && queuedDownloads.size() == 0) {
													shutdown();
												}
											}
										}
									} catch (Exception e) {

									}
								}
							}, 1000);
						} else {
							shutdown();
						}
						return;
					} else {
						if (queuedDownloads.size() > 0) {
							// For example, with a limit of 3, two active and four queued, one
							// download is dequeued; the other three wait for later calls.
							if (activeCallbacks.size() < AppUtils.getSettings(getApplicationContext()).getDownloadCount()) {
								Set<Map.Entry<String, DownloadInfo>> set = queuedDownloads.entrySet();
								if (set != null) {
									if (set.iterator().hasNext()) {
										// The first entry of the LinkedHashMap is the earliest one
										// queued.
										Map.Entry<String, DownloadInfo> entry = set.iterator().next();
										if (entry != null) {
											downloadInfo = entry.getValue();
											queuedDownloads.remove(entry.getKey());
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {

		}
		// startService delivers a fresh action_download Intent to onStartCommand, where
		// scheduleDownload checks the limit again.
		if (downloadInfo != null) {
			Intent intent = new Intent(getApplicationContext(), DownloadService.class);
			intent.setAction("idm.internet.download.manager:action_download");
			intent.putExtra("extra_download_info", downloadInfo);
			startService(intent);
		}
	}

	/**
	 * Saves the download to the store before sending the start Intent.
	 */
	public static void startDownload(final Context context, final DownloadInfo downloadInfo) {
		DownloadManager.getInstance().getStore().save(downloadInfo, true);
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction("idm.internet.download.manager:action_download");
		intent.putExtra("extra_download_info", downloadInfo);
		context.startService(intent);
	}

	public static void pauseDownload(final Context context, final DownloadInfo downloadInfo) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction("idm.internet.download.manager:action_pause");
		intent.putExtra("extra_download_info", downloadInfo);
		context.startService(intent);
	}

	/**
	 * removeFile travels as extra_delete_file and decides whether the downloaded data is deleted
	 * along with the entry.
	 */
	public static void deleteDownload(final Context context, final DownloadInfo downloadInfo, boolean removeFile) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction("idm.internet.download.manager:action_delete");
		intent.putExtra("extra_delete_file", removeFile);
		intent.putExtra("extra_download_info", downloadInfo);
		context.startService(intent);
	}

	/**
	 * The service answers with one broadcast that maps ids to states.
	 */
	public static void requestState(final Context context) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction("idm.internet.download.manager:action_get_state");
		context.startService(intent);
	}

	public static void pauseAll(final Context context) {
		Intent intent = new Intent(context, DownloadService.class).setAction("idm.internet.download.manager:action_pause_all");
		context.startService(intent);
	}

	/**
	 * A sortId of 0 or more sorts the downloads with DownloadComparator before they start; a
	 * negative one keeps the order DownloadManager returns.
	 */
	public static void startAll(final Context context, int sortId) {
		Intent intent = new Intent(context, DownloadService.class).setAction("idm.internet.download.manager:action_start_all").putExtra("sort", sortId);
		context.startService(intent);
	}

	public static void deleteAll(final Context context, boolean deleteFiles) {
		Intent intent = new Intent(context, DownloadService.class).setAction("idm.internet.download.manager:action_delete_all").putExtra("extra_delete_file", deleteFiles);
		context.startService(intent);
	}

	public static void deleteFinished(final Context context, boolean deleteFiles) {
		Intent intent = new Intent(context, DownloadService.class).setAction("idm.internet.download.manager:action_delete_finished").putExtra("extra_delete_file", deleteFiles);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result;
		boolean autoExit = true;
		try {
			if (intent != null) {
				String action = intent.getAction();
				if (!AppUtils.isEmpty(action)) {
					// Read for every action; bulk actions carry none, so it is null for them.
					DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra("extra_download_info");
					int resumeMode = 0;
					switch (action) {
						case "idm.internet.download.manager:action_refresh_settings": {
							resumeMode = 0;
							break;
						}
						case "run_scheduler": {
							resumeMode = 13;
							break;
						}
						case "idm.internet.download.manager:action_start_all": {
							resumeMode = 11;
							break;
						}
						case "idm.internet.download.manager:action_resume_all_notification": {
							resumeMode = 10;
							break;
						}
						case "idm.internet.download.manager:action_delete_finished": {
							resumeMode = 9;
							break;
						}
						case "idm.internet.download.manager:action_delete_all": {
							resumeMode = 8;
							break;
						}
						case "idm.internet.download.manager:action_get_state": {
							resumeMode = 12;
							break;
						}
						case "idm.internet.download.manager:action_pause_all": {
							resumeMode = 7;
							break;
						}
						case "idm.internet.download.manager:action_stop_all_notification": {
							resumeMode = 6;
							break;
						}
						case "idm.internet.download.manager:action_cancel_notification": {
							resumeMode = 5;
							break;
						}
						case "idm.internet.download.manager:action_pause_all_notification": {
							resumeMode = 4;
							break;
						}
						case "idm.internet.download.manager:action_delete": {
							resumeMode = 3;
							break;
						}
						case "idm.internet.download.manager:action_pause": {
							resumeMode = 2;
							break;
						}
						case "idm.internet.download.manager:action_download": {
							resumeMode = 1;
							break;
						}
						// Unknown actions get -1, which matches no case, so only the idle check in
						// finally runs.
						default:
							resumeMode = -1;
					}
					switch (resumeMode) {
						case 0:
							AppUtils.loadSettings(getApplicationContext(), true, true);
							break;
						case 1:
							if (downloadInfo != null) {
								scheduleDownload(downloadInfo);
							} else {
								// Returning from inside try still runs the finally block, so the
								// idle check happens even when the extra is missing.
								return startResultCode();

							}
							break;
						case 3:
							if (downloadInfo != null) {
								deleteDownloadItem(downloadInfo, intent.getBooleanExtra("extra_delete_file", false));
							} else {
								return startResultCode();

							}
							break;
						case 2:
							if (downloadInfo != null) {
								pauseDownloadItem(downloadInfo);
							} else {
								return startResultCode();

							}
							break;
						case 5:
							AdManager.cancelAll(getApplicationContext());
							break;
						case 7:
							pauseAllDownloads();
							break;
						case 4:
							// notifyOnStart makes the next shutdown post a notification with
							// resume-all and cancel actions.
							notifyOnStart = true;
							pauseAllDownloads();
							break;
						case 6:
							// stopRequested makes the next shutdown cancel every notification.
							stopRequested = true;
							pauseAllDownloads();
							break;
						case 12:
							broadcastState();
							break;
						case 8:
							deleteAllDownloads(intent.getBooleanExtra("extra_delete_file", false));
							break;
						case 11:
							resumeDownloads(intent.getIntExtra("sort", -1), null);
							break;
						case 10:
							((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
							// Resumes only the ids that shutdown put into the notification's
							// Intent.
							resumeDownloads(-1, intent.getStringArrayListExtra("ids"));
							break;
						case 9:
							deleteFinishedDownloads(intent.getBooleanExtra("extra_delete_file", false));
							break;
						case 13:
							// From now on the service uses the scheduler settings for the rest of
							// its life.
							scheduled = true;
							resumeDownloads(-1, null);
					}
				}
			}
			// START_STICKY only when the always-running setting is on.
			result = startResultCode();
		} catch (Throwable e) {
			result = startResultCode();
		} finally {
			if (autoExit) {
				// After every command, a service with nothing active or queued shuts down again,
				// so even a state query leaves an idle service stopped.
				synchronized (activeCallbacks) {
					if (activeCallbacks.size() == 0) {
						synchronized (queuedDownloads) {
							if (queuedDownloads.size() == 0) {
								shutdown();
							}
						}
					}
				}
			}

		}
		return result;
	}

	/**
	 * START_STICKY asks the system to restart the service after it is killed; START_NOT_STICKY
	 * does not.
	 */
	private int startResultCode() {
		return AppUtils.getSettings(getApplicationContext()).isAlwaysRunning() ? START_STICKY : START_NOT_STICKY;
	}

	private void shutdown() {

		// While the version-check task in onCreate is running, shutdown does nothing. That task's
		// onPostExecute repeats the idle check once it ends.
		if (checkingVersion) {
			return;
		}

		// stopRequested is cleared on every shutdown, even when it was not set.
		if (stopRequested) {
			AdManager.cancelAll(getApplicationContext());
		}

		stopRequested = false;

		// The resume notification is posted only when notifications are on and not combined.
		if (notifyOnStart) {
			if (AppUtils.getSettings(getApplicationContext()).isNotifications()) {
				if (!AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
					NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());
					notification
							.setContentTitle(getString(R.string.my_app_name)).
							setContentText(getString(R.string.started))
							.setSmallIcon(R.mipmap.ic_launcher);

					// Collects the ids of downloads that are not completed; pauseAllDownloads
					// keeps downloadsById when notifyOnStart is set, so the entries are still
					// here.
					ArrayList<String> ids = new ArrayList<>();
					synchronized (downloadsById) {
						for (Object value : downloadsById.values()) {
							if (value != null) {
								DownloadInfo downloadInfo = null;
								if (value instanceof DownloadCallback) {
									downloadInfo = ((DownloadCallback) value).downloadInfo;
								} else if (value instanceof DownloadInfo) {
									downloadInfo = (DownloadInfo) value;
								}
								if (downloadInfo != null && !downloadInfo.isCompleted()) {
									ids.add(downloadInfo.getKey());
								}
							}
						}
					}
					// Request codes 43 and 53 keep the resume and cancel PendingIntents apart, and
					// FLAG_UPDATE_CURRENT replaces the ids of an earlier notification.
					notification.addAction(R.drawable.ic_action_ic_start, getString(R.string.resume_all).toUpperCase(),
							PendingIntent.getService(
									getApplicationContext(),
									43,
									new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager:action_resume_all_notification").putExtra("ids", ids),
									PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
							));


					notification.addAction(R.drawable.ic_action_ic_close, getString(R.string.action_cancel).toUpperCase(), PendingIntent.getService(
							getApplicationContext(),
							53,
							new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager:action_cancel_notification"),
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
					));


					// The current time as action makes each Intent different, so
					// FLAG_UPDATE_CURRENT cannot merge it with an older one.
					Intent intent = new Intent(getApplicationContext(), MainActivity.class).setAction(Long.toString(System.currentTimeMillis()));
					PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					notification.setContentIntent(i);
					mgr.notify(2, notification.build());
				}
			}

		}
		notifyOnStart = false;
		// Without always-running the service stops itself; otherwise it stays alive, drops the
		// summary entries and leaves the foreground with its notification.
		if (!AppUtils.getSettings(getApplicationContext()).isAlwaysRunning()) {
			stopSelf();
		} else {
			synchronized (downloadsById) {
				downloadsById.clear();
			}
			stopForeground(true);
		}
	}

	/**
	 * Reports the state and session bytes of each active download, and 116 for each queued one.
	 * Queued entries are added second, so they overwrite an active entry with the same id.
	 */
	private void broadcastState() {
		try {
			HashMap<String, DownloadStatus> state = new HashMap<>();
			synchronized (activeCallbacks) {
				for (DownloadCallback callBack : activeCallbacks.values()) {
					state.put(callBack.downloadInfo.getKey(), new DownloadStatus(callBack.downloadInfo.getState(), callBack.downloadInfo.getSessionDownloaded()));
				}
			}
			synchronized (queuedDownloads) {
				for (DownloadInfo downloadInfo : queuedDownloads.values()) {
					state.put(downloadInfo.getKey(), new DownloadStatus(116, downloadInfo.getSessionDownloaded()));
				}
			}

			Intent intent = new Intent();
			intent.setAction("idm.internet.download.manager:action_download_state_broad_cast");
			intent.putExtra("result", state);
			sendBroadcast(intent);

		} catch (Throwable e) {

		}
	}

	/**
	 * Goes to the foreground first, then admits, queues or rebroadcasts, all while holding the
	 * activeCallbacks lock.
	 */
	private void scheduleDownload(DownloadInfo downloadInfo) {
		showForegroundNotification(false);
		synchronized (activeCallbacks) {
			// A second request for an active id only rebroadcasts the info already running and
			// starts nothing.
			if (activeCallbacks.containsKey(downloadInfo.getKey())) {
				sendDownloadBroadcast(activeCallbacks.get(downloadInfo.getKey()).downloadInfo);
				return;
			}
			// When the limit is reached, the download is queued with state 116, listed in the
			// summary and saved, and it waits for stopIfIdle.
			if (activeCallbacks.size() >= AppUtils.getSettings(getApplicationContext()).getDownloadCount()) {
				synchronized (queuedDownloads) {
					queuedDownloads.put(downloadInfo.getKey(), downloadInfo);
				}
				if (activeCallbacks.containsKey(downloadInfo.getKey())) {
					activeCallbacks.get(downloadInfo.getKey()).cancelRetry();
					activeCallbacks.remove(downloadInfo.getKey());
				}
				downloadInfo.setState(116);
				synchronized (downloadsById) {
					downloadsById.put(downloadInfo.getKey(), downloadInfo);
				}
				sendDownloadBroadcast(downloadInfo);
				AtomicBoolean onGoing = new AtomicBoolean(false);
				StringBuilder progressDesc = new StringBuilder();
				if (scheduled) {
					if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
						AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
					}
				} else {
					if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
						AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
					}
				}
				try {
					DownloadManager.getInstance().getStore().save(downloadInfo, true);
				} catch (Throwable e) {

				}
				return;
			}

			// Below the limit: the callback is registered in both maps before the engine starts,
			// so the first engine events pass the membership check.
			DownloadCallback downloadCallBack = new DownloadCallback(downloadInfo, getApplicationContext());
			if (!activeCallbacks.containsKey(downloadInfo.getKey())) {
				activeCallbacks.put(downloadInfo.getKey(), downloadCallBack);
			}
			synchronized (downloadsById) {
				downloadsById.put(downloadInfo.getKey(), downloadCallBack);
			}

			DownloadRequest request = new DownloadRequest.DownloadRequestBuilder().setDownloadInfo(downloadInfo).build();
			try {
				DownloadManager.getInstance().start(getApplicationContext(), request, downloadInfo.getKey(), downloadCallBack, false);
			} catch (Exception e) {
				activeCallbacks.remove(downloadInfo.getKey());
				sendDownloadBroadcast(downloadInfo.setState(130).setExtraMessage(e.getMessage()));
				checkIdleStop();
			}
			return;
		}
	}

	/**
	 * Handles three cases: a queued download is dropped from the queue, an active one that the
	 * engine does not report running is paused here, and a running one is marked 112 and handed to
	 * the engine, whose onPaused or retry task finishes it.
	 */
	private void pauseDownloadItem(DownloadInfo downloadInfo) {

		try {
			// The store gets 106 first in every case; a store failure is ignored.
			DownloadManager.getInstance().getStore().updateStatus(downloadInfo.getKey(), 106);
		} catch (Throwable e) {

		}

		// Any waiting retry is cancelled before the state changes, so it cannot restart the
		// download.
		synchronized (activeCallbacks) {
			if (activeCallbacks.containsKey(downloadInfo.getKey())) {
				activeCallbacks.get(downloadInfo.getKey()).cancelRetry();

			}
		}
		boolean inQueue = false;
		synchronized (queuedDownloads) {
			inQueue = queuedDownloads.containsKey(downloadInfo.getKey());
		}
		// reset runs before setState in each branch, so the state that follows is kept.
		downloadInfo.reset();
		if (inQueue) {
			synchronized (queuedDownloads) {
				queuedDownloads.remove(downloadInfo.getKey());
			}
			downloadInfo.setState(106);
			sendDownloadBroadcast(downloadInfo);
			synchronized (downloadsById) {
				// The entry is replaced by a bare DownloadInfo, so the summary still lists the
				// paused download.
				downloadsById.put(downloadInfo.getKey(), downloadInfo);
			}
			AtomicBoolean onGoing = new AtomicBoolean(false);
			StringBuilder progressDesc = new StringBuilder();
			if (scheduled) {
				if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
				}
			} else {
				if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
				} else {
					AdManager.showDownload(DownloadService.this, downloadInfo);
				}
			}
		} else {
			// The engine reports no run for this id, so no onPaused will come: the id leaves
			// activeCallbacks and the pause completes here.
			if (!DownloadManager.getInstance().isRunning(downloadInfo.getKey())) {
				synchronized (activeCallbacks) {
					if (activeCallbacks.containsKey(downloadInfo.getKey())) {
						activeCallbacks.remove(downloadInfo.getKey());
					}
				}
				downloadInfo.setState(106);
				synchronized (downloadsById) {
					downloadsById.put(downloadInfo.getKey(), downloadInfo);
				}
				AtomicBoolean onGoing = new AtomicBoolean(false);
				StringBuilder progressDesc = new StringBuilder();
				if (scheduled) {
					if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
						AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
					}
				} else {
					if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
						AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
					} else {
						AdManager.showDownload(DownloadService.this, downloadInfo);
					}
				}
				sendDownloadBroadcast(downloadInfo);
			} else {
				// Both the callback's info and the Intent's info get 112, since they may be
				// different objects, before the engine pauses.
				synchronized (activeCallbacks) {
					if (activeCallbacks.containsKey(downloadInfo.getKey())) {
						activeCallbacks.get(downloadInfo.getKey()).downloadInfo.setState(112);
					}
				}
				downloadInfo.setState(112);
				sendDownloadBroadcast(downloadInfo);
				DownloadManager.getInstance().pause(downloadInfo.getKey());
			}
		}
		checkIdleStop();
	}

	/**
	 * Same three cases as pauseDownloadItem, ending in 107 and DownloadManager.remove, with the
	 * data deleted as well when deleteData is true. A running download is marked 113 and cancelled
	 * by the engine; onCanceled or the retry task finishes it.
	 */
	private void deleteDownloadItem(DownloadInfo downloadInfo, boolean deleteData) {

		synchronized (activeCallbacks) {
			if (activeCallbacks.containsKey(downloadInfo.getKey())) {
				activeCallbacks.get(downloadInfo.getKey()).cancelRetry();
			}
		}
		boolean inQueue = false;
		synchronized (queuedDownloads) {
			inQueue = queuedDownloads.containsKey(downloadInfo.getKey());
		}
		downloadInfo.reset();
		if (inQueue) {
			synchronized (queuedDownloads) {
				queuedDownloads.remove(downloadInfo.getKey());
			}
			if (deleteData) {
				try {
					AppUtils.deleteFile(getApplicationContext(), downloadInfo);
				} catch (Exception e) {

				}
			}

			DownloadManager.getInstance().remove(downloadInfo.getKey());
			downloadInfo.setState(107);
			sendDownloadBroadcast(downloadInfo);
			try {
				synchronized (downloadsById) {
					downloadsById.remove(downloadInfo.getKey());
				}
			} catch (Exception e) {

			}

			AtomicBoolean onGoing = new AtomicBoolean(false);
			StringBuilder progressDesc = new StringBuilder();
			if (scheduled) {
				if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
				}
			} else {
				if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
				} else {
					AdManager.showDownload(DownloadService.this, downloadInfo);
				}
			}

		} else {
			if (!DownloadManager.getInstance().isRunning(downloadInfo.getKey())) {
				// Notifications are refreshed only for a download that was active or listed in the
				// summary, so deleting an idle entry posts nothing.
				boolean setNotification = false;
				boolean setNotificationCombined = false;
				synchronized (activeCallbacks) {
					if (activeCallbacks.containsKey(downloadInfo.getKey())) {
						setNotification = true;
						activeCallbacks.remove(downloadInfo.getKey());
					}
				}
				if (deleteData) {
					try {
						AppUtils.deleteFile(getApplicationContext(), downloadInfo);
					} catch (Exception e) {

					}
				}
				DownloadManager.getInstance().remove(downloadInfo.getKey());
				downloadInfo.setState(107);
				sendDownloadBroadcast(downloadInfo);
				try {
					synchronized (downloadsById) {
						if (downloadsById.containsKey(downloadInfo.getKey())) {
							setNotificationCombined = true;
							downloadsById.remove(downloadInfo.getKey());
						}
					}
				} catch (Exception e) {

				}

				AtomicBoolean onGoing = new AtomicBoolean(false);
				StringBuilder progressDesc = new StringBuilder();
				if (scheduled) {
					if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
						AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
					}
				} else {
					if (setNotificationCombined && AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
						AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
					} else if (setNotification) {
						AdManager.showDownload(DownloadService.this, downloadInfo);
					}
				}

			} else {
				// Both objects get 113 before the engine cancels; deleteData is passed on so the
				// engine can delete the data.
				synchronized (activeCallbacks) {
					if (activeCallbacks.containsKey(downloadInfo.getKey())) {
						activeCallbacks.get(downloadInfo.getKey()).downloadInfo.setState(113);
					}
				}
				downloadInfo.setState(113);
				sendDownloadBroadcast(downloadInfo);
				DownloadManager.getInstance().cancel(downloadInfo.getKey(), deleteData);
			}
		}
		checkIdleStop();
	}

	/**
	 * Loads the downloads for ids (null for start-all and for the scheduler), sorts them when sort
	 * is 0 or more, then admits or queues each one under the activeCallbacks lock, with the same
	 * limit rule as scheduleDownload.
	 */
	private void resumeDownloads(int sort, ArrayList<String> ids) {
		showForegroundNotification(false);
		List<DownloadInfo> downloadInfos = DownloadManager.getInstance().getDownloads(ids);
		if (sort >= 0) {
			Collections.sort(downloadInfos, new DownloadComparator(sort));
		}
		synchronized (activeCallbacks) {
			for (DownloadInfo downloadInfo : downloadInfos) {
				if (activeCallbacks.containsKey(downloadInfo.getKey())) {
					// An id already active is only rebroadcast, so resuming twice does not start a
					// download twice.
					sendDownloadBroadcast(activeCallbacks.get(downloadInfo.getKey()).downloadInfo);
					continue;
				}
				downloadInfo.setFromScheduler(scheduled);
				// In scheduled mode the scheduler's Wi-Fi-only setting replaces the download's
				// own.
				downloadInfo.setWifiOnlyScheduler(scheduled ? AppUtils.getSchedulerSettings(getApplicationContext(), false).isWifiOnly() : downloadInfo.isWifiOnly());
				if (activeCallbacks.size() >= AppUtils.getSettings(getApplicationContext()).getDownloadCount()) {
					synchronized (queuedDownloads) {
						queuedDownloads.put(downloadInfo.getKey(), downloadInfo);
					}
					if (activeCallbacks.containsKey(downloadInfo.getKey())) {
						activeCallbacks.get(downloadInfo.getKey()).cancelRetry();
						activeCallbacks.remove(downloadInfo.getKey());
					}
					downloadInfo.setState(116);
					synchronized (downloadsById) {
						downloadsById.put(downloadInfo.getKey(), downloadInfo);
					}
					sendDownloadBroadcast(downloadInfo);
					try {
						DownloadManager.getInstance().getStore().save(downloadInfo, true);
					} catch (Throwable e) {

					}
					continue;
				}

				DownloadCallback downloadCallBack = new DownloadCallback(downloadInfo, getApplicationContext());
				if (!activeCallbacks.containsKey(downloadInfo.getKey())) {
					activeCallbacks.put(downloadInfo.getKey(), downloadCallBack);
				}
				synchronized (downloadsById) {
					downloadsById.put(downloadInfo.getKey(), downloadCallBack);
				}

				DownloadRequest request = new DownloadRequest.DownloadRequestBuilder().setDownloadInfo(downloadInfo).build();
				try {
					DownloadManager.getInstance().start(getApplicationContext(), request, downloadInfo.getKey(), downloadCallBack, false);
				} catch (Exception e) {
					// A failed start frees the slot and broadcasts 130; the idle check in
					// onStartCommand's finally runs afterwards.
					activeCallbacks.remove(downloadInfo.getKey());
					sendDownloadBroadcast(downloadInfo.setState(130).setExtraMessage(e.getMessage()));
				}

			}
		}
	}

	/**
	 * Returns the one-line summary and rebuilds progressDesc. Every entry adds its length and
	 * downloaded bytes, and downloading ones add their speed. The detailed mode also counts each
	 * state and lists names, with downloading entries first, then connecting ones, then the rest.
	 * Any exception leaves the text built so far, or an empty string.
	 */
	private String buildProgressText(AtomicBoolean onGoing, StringBuilder progressDesc) {
		String retval = "";
		progressDesc.setLength(0);
		boolean detailed = AppUtils.getSettings(getApplicationContext()).isCombineDetailed();
		try {
			if (downloadsById.size() > 0) {
				long size, finished, speed;
				size = finished = speed = 0;

				int downloading, queued, completed, paused, errored;
				downloading = queued = completed = paused = errored = 0;

				StringBuilder sbDownloading = new StringBuilder();
				StringBuilder sbConnecting = new StringBuilder();
				StringBuilder sbRest = new StringBuilder();

				for (Object value : downloadsById.values()) {
					if (value != null) {
						DownloadInfo downloadInfo = null;
						if (value instanceof DownloadCallback) {
							downloadInfo = ((DownloadCallback) value).downloadInfo;
						} else if (value instanceof DownloadInfo) {
							downloadInfo = (DownloadInfo) value;
						}

						if (downloadInfo != null) {

							size += downloadInfo.getLength();
							finished += downloadInfo.getDownloaded();
							// onGoing becomes true if any entry is active, which callers pass on
							// as the ongoing flag of the summary.
							if (downloadInfo.isActive()) {
								onGoing.set(true);
							}
							if (downloadInfo.isDownloading()) {
								speed += downloadInfo.getSpeed();
							}

							if (detailed) {
								boolean ok = false;
								if (downloadInfo.isActive()) {
									downloading++;
									if (downloadInfo.isDownloading()) {
										sbDownloading.append("\n\n");
										sbDownloading.append(downloadInfo.getName());
										sbDownloading.append("\n");
										sbDownloading.append(downloadInfo.getStatusText(getApplicationContext()));
									} else {
										sbConnecting.append("\n\n");
										sbConnecting.append(downloadInfo.getName());
										sbConnecting.append("\n");
										sbConnecting.append(downloadInfo.getStatusText(getApplicationContext()));
									}
								} else if (downloadInfo.isCompleted()) {
									completed++;
									ok = true;
								} else if (downloadInfo.isFailed()) {
									errored++;
									ok = true;
								} else if (downloadInfo.isQueued()) {
									queued++;
									ok = true;
								} else if (downloadInfo.isPausedOrStopped()) {
									paused++;
									ok = true;
								}
								if (ok) {
									sbRest.append("\n\n");
									sbRest.append(downloadInfo.getName());
									sbRest.append("\n");
									sbRest.append(downloadInfo.getStatusText(getApplicationContext()));
								}
							}
						}
					}
				}

				// With nothing in activeCallbacks the speed shown is zero, even if stored speeds
				// remain.
				if (activeCallbacks.size() == 0) {
					speed = 0;
				}

				if (detailed) {
					// For example, five entries with two finished, one active, one queued and one
					// paused give "T:5 F:2 D:1 Q:1 P:1 E: 0", then progress and speed.
					if (downloading + queued > 0) {
						retval = "T:" + downloadsById.size() + " F:" + completed + " D:" + downloading + " Q:" + queued + " P:" + paused + " E: " + errored + " | " + AppUtils.formatProgress(getApplicationContext(), finished, size) + " | " + AppUtils.formatSize(speed) + "/s";
					} else if (speed > 0) {
						retval = "T:" + downloadsById.size() + " F:" + completed + " D:" + downloading + " Q:" + queued + " P:" + paused + " E: " + errored + " | " + AppUtils.formatProgress(getApplicationContext(), finished, size) + " | " + AppUtils.formatSize(speed) + "/s";
					} else {
						retval = "T:" + downloadsById.size() + " F:" + completed + " D:" + downloading + " Q:" + queued + " P:" + paused + " E: " + errored + " | " + AppUtils.formatProgress(getApplicationContext(), finished, size);
					}

					// progressDesc starts with the same header and then lists downloading,
					// connecting and other entries in that order.
					progressDesc.append(retval);

					progressDesc.append(sbDownloading);
					progressDesc.append(sbConnecting);
					progressDesc.append(sbRest);

					sbDownloading.setLength(0);
					sbRest.setLength(0);
					sbConnecting.setLength(0);
				} else {
					// The short form shows only the total, the progress and the speed.
					retval = getString(R.string.total) + ": " + downloadsById.size() + "  |  " + AppUtils.formatProgress(getApplicationContext(), finished, size) + "  |  " + AppUtils.formatSize(speed) + "/s";
				}

			}
		} catch (Throwable e) {

		}
		return retval;
	}

	/**
	 * Works in three phases: it takes a list of the queued and active downloads, sets 106 or 112
	 * on their summary entries and refreshes the summary, then pauses each download as
	 * pauseDownloadItem would. downloadsById is cleared between the phases unless notifyOnStart
	 * asks shutdown to read it.
	 */
	private void pauseAllDownloads() {
		List<DownloadInfo> downloadInfos = new ArrayList<>();
		synchronized (queuedDownloads) {
			downloadInfos.addAll(queuedDownloads.values());
		}
		synchronized (this.activeCallbacks) {
			for (DownloadCallback callBack : activeCallbacks.values()) {
				downloadInfos.add(callBack.downloadInfo);
			}
		}
		try {
			synchronized (this.downloadsById) {
				synchronized (queuedDownloads) {
					for (String key : queuedDownloads.keySet()) {
						if (this.downloadsById.containsKey(key)) {
							DownloadInfo di = null;
							Object val = this.downloadsById.get(key);
							if (val instanceof DownloadCallback) {
								di = ((DownloadCallback) val).downloadInfo;
							} else if (val instanceof DownloadInfo) {
								di = (DownloadInfo) val;
							}
							if (di != null) {
								di.setState(106);
							}
						}
					}
				}
				synchronized (this.activeCallbacks) {
					for (String key : this.activeCallbacks.keySet()) {
						if (this.downloadsById.containsKey(key)) {
							DownloadInfo di = null;
							Object val = this.downloadsById.get(key);
							if (val instanceof DownloadCallback) {
								di = ((DownloadCallback) val).downloadInfo;
							} else if (val instanceof DownloadInfo) {
								di = (DownloadInfo) val;
							}
							// An active id that the engine does not report running gets 106 at
							// once; a running one gets 112 until the engine reports the pause.
							if (!DownloadManager.getInstance().isRunning(key)) {
								if (di != null) {
									di.setState(106);
								}
							} else {
								if (di != null) {
									di.setState(112);
								}
							}
						}
					}
				}
			}
			AtomicBoolean onGoing = new AtomicBoolean(false);
			StringBuilder progressDesc = new StringBuilder();
			if (scheduled) {
				if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
				}
			} else {
				if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
					AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
				}
			}
			// With notifyOnStart set, the entries stay so shutdown can list their ids in the
			// resume notification.
			if (!notifyOnStart) {
				synchronized (this.downloadsById) {
					this.downloadsById.clear();
				}
			}
		} catch (Throwable e) {

		}
		for (DownloadInfo downloadInfo : downloadInfos) {
			boolean downloading = false;
			synchronized (this.activeCallbacks) {
				if (activeCallbacks.containsKey(downloadInfo.getKey())) {
					downloading = true;
					activeCallbacks.get(downloadInfo.getKey()).cancelRetry();
				}
			}
			boolean inQueue = false;
			synchronized (queuedDownloads) {
				inQueue = queuedDownloads.containsKey(downloadInfo.getKey());
			}

			// Only downloads that were active or queued get 106 in the store.
			if (downloading || inQueue) {
				try {
					DownloadManager.getInstance().getStore().updateStatus(downloadInfo.getKey(), 106);
				} catch (Throwable e) {

				}
			}

			downloadInfo.reset();

			if (inQueue) {
				synchronized (queuedDownloads) {
					queuedDownloads.remove(downloadInfo.getKey());
				}
				downloadInfo.setState(106);
				sendDownloadBroadcast(downloadInfo);
			} else {

				// Not running: the pause completes here, but only for an id still in
				// activeCallbacks, so a download paused earlier in this loop is not broadcast
				// again.
				if (!DownloadManager.getInstance().isRunning(downloadInfo.getKey())) {
					synchronized (this.activeCallbacks) {
						if (activeCallbacks.containsKey(downloadInfo.getKey())) {
							activeCallbacks.remove(downloadInfo.getKey());
							downloadInfo.setState(106);
							sendDownloadBroadcast(downloadInfo);
						}
					}
				} else {
					synchronized (this.activeCallbacks) {
						if (activeCallbacks.containsKey(downloadInfo.getKey())) {
							sendDownloadBroadcast(activeCallbacks.get(downloadInfo.getKey()).downloadInfo.setState(112));
						} else {
							sendDownloadBroadcast(downloadInfo.setState(112));
						}
					}
					// A running download keeps its slot until the engine calls onPaused.
					DownloadManager.getInstance().pause(downloadInfo.getKey());
				}
			}
		}
	}

	/**
	 * Goes through every stored download and removes only the completed ones, deleting their files
	 * first when delete is true, and broadcasts 107 for each.
	 */
	private void deleteFinishedDownloads(boolean delete) {
		List<DownloadInfo> downloadInfos = DownloadManager.getInstance().getAllDownloads();
		for (DownloadInfo downloadInfo : downloadInfos) {
			if (downloadInfo.isCompleted()) {
				if (delete) {
					try {
						AppUtils.deleteFile(getApplicationContext(), downloadInfo);
					} catch (Exception e) {

					}
				}
				DownloadManager.getInstance().remove(downloadInfo.getKey());
				sendDownloadBroadcast(downloadInfo.setState(107));
			}
		}
	}

	/**
	 * Same three cases as deleteDownloadItem, applied to every stored download, then clears the
	 * summary map and cancels all notifications at once instead of refreshing them one by one.
	 */
	private void deleteAllDownloads(boolean delete) {
		List<DownloadInfo> downloadInfos = DownloadManager.getInstance().getAllDownloads();
		for (DownloadInfo downloadInfo : downloadInfos) {

			synchronized (activeCallbacks) {
				if (activeCallbacks.containsKey(downloadInfo.getKey())) {
					activeCallbacks.get(downloadInfo.getKey()).cancelRetry();
				}
			}
			boolean inQueue = false;
			synchronized (queuedDownloads) {
				inQueue = queuedDownloads.containsKey(downloadInfo.getKey());
			}
			downloadInfo.reset();
			if (inQueue) {
				synchronized (queuedDownloads) {
					queuedDownloads.remove(downloadInfo.getKey());
				}
				if (delete) {
					try {
						AppUtils.deleteFile(getApplicationContext(), downloadInfo);
					} catch (Exception e) {

					}
				}
				DownloadManager.getInstance().remove(downloadInfo.getKey());
				downloadInfo.setState(107);
				sendDownloadBroadcast(downloadInfo);
			} else {
				if (!DownloadManager.getInstance().isRunning(downloadInfo.getKey())) {
					synchronized (activeCallbacks) {
						if (activeCallbacks.containsKey(downloadInfo.getKey())) {
							activeCallbacks.remove(downloadInfo.getKey());
						}
					}

					if (delete) {
						try {
							AppUtils.deleteFile(getApplicationContext(), downloadInfo);
						} catch (Exception e) {

						}
					}
					DownloadManager.getInstance().remove(downloadInfo.getKey());
					downloadInfo.setState(107);
					sendDownloadBroadcast(downloadInfo);
				} else {
					synchronized (activeCallbacks) {
						if (activeCallbacks.containsKey(downloadInfo.getKey())) {
							sendDownloadBroadcast(activeCallbacks.get(downloadInfo.getKey()).downloadInfo.setState(113));
						} else {
							sendDownloadBroadcast(downloadInfo.setState(113));
						}
					}
					// Running downloads are cancelled by the engine and leave activeCallbacks
					// through onCanceled or the retry task.
					DownloadManager.getInstance().cancel(downloadInfo.getKey(), delete);
				}
			}
		}
		synchronized (downloadsById) {
			downloadsById.clear();
		}
		AdManager.cancelAll(getApplicationContext());
	}

	/**
	 * Exceptions are swallowed, so a failed broadcast never interrupts a pause or delete.
	 */
	private void sendDownloadBroadcast(DownloadInfo downloadInfo) {
		try {
			Intent intent = new Intent();
			intent.setAction("idm.internet.download.manager:action_download_broad_cast");
			intent.putExtra("extra_download_info", downloadInfo);
			sendBroadcast(intent);
		} catch (Throwable e) {

		}
	}

	/**
	 * Used by the timer to send all downloading entries in a single broadcast.
	 */
	private void sendDownloadListBroadcast(ArrayList<DownloadInfo> list) {
		try {
			Intent intent = new Intent();
			intent.setAction("idm.internet.download.manager:action_download_broad_cast_multi");
			intent.putExtra("extra_download_info_list", list);
			sendBroadcast(intent);
		} catch (Throwable e) {

		}
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Until a version check has succeeded today, idle shutdowns are suppressed until
		// fetchRemoteVersion returns.
		try {
			if (DownloadDao.getInstance(getApplicationContext()).isNewDay()) {
				checkingVersion = true;
				// doInBackground clears checkingVersion itself, so by the time onPostExecute
				// repeats the idle check, shutdown is no longer blocked.
				new BackgroundTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... voids) {
						fetchRemoteVersion();
						checkingVersion = false;
						return null;
					}

					protected void onPostExecute(Void aVoid) {
						try {
							synchronized (queuedDownloads) {
								synchronized (activeCallbacks) {
									if (activeCallbacks.size() == 0 && queuedDownloads.size() == 0) {
										shutdown();
									}
								}
							}
						} catch (Exception e) {

						}
					}
				}.start();
			}
		} catch (Throwable e) {

		}

		try {
			if (AppUtils.getSettings(getApplicationContext()).isAlwaysRunning()) {

				// Offer to download URLs copied to the clipboard by other apps
				AtomicLong lastRun = new AtomicLong(0);
				((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
					@Override
					public void onPrimaryClipChanged() {
						if ((System.currentTimeMillis() - lastRun.get()) > 1000) {
							lastRun.set(System.currentTimeMillis());
							try {
								ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								if (cb.hasPrimaryClip()) {
									ClipData cd = cb.getPrimaryClip();
									if (cd.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
										// Plain-text clips labelled CPFROMIDM are ignored; any
										// other plain-text clip has a URL extracted from its first
										// item and checked in the background.
										if (AppUtils.isEmpty(cd.getDescription().getLabel()) || !cd.getDescription().getLabel().equals("CPFROMIDM")) {
											UriOpenTask task = new UriOpenTask(AppUtils.extractUrl(cd.getItemAt(0).getText().toString()));
											task.start();
										}
									}
								}
							} catch (Exception e) {

							}
						}
					}
				});
			}
		} catch (Throwable e) {

		}
		try {
			if (AppUtils.getSettings(getApplicationContext()).isWifiLock()) {
				// A high-performance Wi-Fi lock, held until onDestroy releases it.
				wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DMP");
				wifiLock.acquire();
			}
		} catch (Exception e) {

		}
		// Periodically update speeds of active downloads and refresh notifications
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The whole tick runs under the activeCallbacks lock, so the active set cannot
				// change while speeds are updated.
				synchronized (activeCallbacks) {
					if (activeCallbacks.size() > 0) {
						boolean timeInit = false;
						if (lastTickTime == 0) {
							timeInit = true;
							lastTickTime = System.currentTimeMillis();
						}
						if (!timeInit) {
							long timeDiff = System.currentTimeMillis() - lastTickTime;
							// Ticks come every 555 ms, so timeDiff usually passes 500 and each
							// tick updates. A tick that ran late still updates, because
							// updateSpeed is given the time measured between ticks rather than the
							// timer period.
							if (timeDiff > 500) {
								ArrayList<DownloadInfo> downloadInfos = new ArrayList<>();
								for (Map.Entry<String, DownloadCallback> entry : activeCallbacks.entrySet()) {
									if (entry.getValue().downloadInfo.isDownloading()) {
										entry.getValue().downloadInfo.updateSpeed(timeDiff);
										downloadInfos.add(entry.getValue().downloadInfo);
										// The summary or the notification for one download is
										// refreshed once for each downloading entry in the tick.
										AtomicBoolean onGoing = new AtomicBoolean(false);
										StringBuilder progressDesc = new StringBuilder();
										if (scheduled) {
											if (!AppUtils.getSchedulerSettings(getApplicationContext(), false).isNotificationHidden()) {
												AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, true, onGoing.get(), notifyOnStart, downloadsById);
											}
										} else {
											if (AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
												AdManager.showSummary(DownloadService.this, buildProgressText(onGoing, progressDesc), progressDesc, false, onGoing.get(), notifyOnStart, downloadsById);
											} else {
												AdManager.showDownload(DownloadService.this, entry.getValue().downloadInfo);
											}
										}
									} else {
										// A download that is not downloading shows speed 0, and
										// its last-downloaded mark is moved to the current count,
										// so the next speed is measured from here.
										entry.getValue().downloadInfo
												.setLastDownloaded(entry.getValue().downloadInfo.getDownloaded())
												.setSpeed(0L);
									}
								}
								if (downloadInfos.size() > 0) {
									sendDownloadListBroadcast(downloadInfos);
								}
								lastTickTime = System.currentTimeMillis();
							}
						}
					}
				}
			}
		}, 0, 555);	}

	/**
	 * Always cancels the resume notification (id 2) first. Only when notifications are on and not
	 * combined does it go to the foreground with notification 1, which has pause-all and stop-all
	 * actions. With isInit true and always-running on, it does nothing.
	 */
	private void showForegroundNotification(boolean isInit) {
		try {
			if (isInit && AppUtils.getSettings(getApplicationContext()).isAlwaysRunning()) {
				return;
			}
			NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.cancel(2);
			if (!AppUtils.getSettings(getApplicationContext()).isNotifications()) {
				return;
			}
			if (!AppUtils.getSettings(getApplicationContext()).isCombineNotifications()) {
				NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());
				notification
						.setContentTitle(getString(R.string.my_app_name)).
						setContentText(getString(R.string.started))
						.setSmallIcon(R.mipmap.ic_launcher);
				notification.addAction(
						R.drawable.ic_action_ic_pause,
						getString(R.string.pause_all).toUpperCase(),
						PendingIntent.getService(
								getApplicationContext(),
								23,
								new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager:action_pause_all_notification"),
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
						)
				);
				notification.addAction(
						R.drawable.ic_action_ic_stop,
						getString(R.string.stop_all).toUpperCase(),
						PendingIntent.getService(
								getApplicationContext(),
								33,
								new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager:action_stop_all_notification"),
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
						)
				);
				// Maximum priority with when set to 0.
				notification.setPriority(Notification.PRIORITY_MAX).setWhen(0);
				Intent intent = new Intent(getApplicationContext(), MainActivity.class).setAction(Long.toString(System.currentTimeMillis()));
				PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				notification.setContentIntent(i);
				startForeground(1, notification.build());
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sendBroadcast(new Intent("idm.internet.download.manager:action_service_stopped"));
		boolean playingTone = false;
		if (scheduled) {
			if (AppUtils.getSchedulerSettings(getApplicationContext(), false).isTurnOffWifi()) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(false);
			}
			if (AppUtils.getSchedulerSettings(getApplicationContext(), false).isPlayTone()) {
				playingTone = AppUtils.playTone(getApplicationContext(), AppUtils.getSchedulerSettings(getApplicationContext(), false).getTone());
			}
			if (AppUtils.getSchedulerSettings(getApplicationContext(), false).isVibrate()) {
				AppUtils.vibrate(getApplicationContext());
			}
		}

		try {
			timer.cancel();
		} catch (Exception e) {

		}

		stopForeground(true);
		AppUtils.cleanUp();
		try {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		} catch (Throwable e) {
		}

		if (playingTone) {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}, 1000);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	/**
	 * Reads the whole response and parses it as an integer. A value of 0 or less, or text that
	 * does not parse, is stored as 18, and it is saved together with the current day of the year.
	 */
	private void fetchRemoteVersion() {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			URL url = new URL("https://www.update-check.example/check?pid=" + getPackageName());
			connection = (HttpURLConnection) url
					.openConnection();
			connection.connect();
			// Responses other than 200 leave stored version info unchanged. Any exception is
			// swallowed, so a version check without network still completes.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
				byte[] data = new byte[8192];
				int count = -1;
				StringBuilder sb = new StringBuilder();
				while ((count = inputStream.read(data)) != -1) {
					// Each chunk is decoded with the platform default charset.
					sb.append(new String(data, 0, count));
				}
				int version = AppUtils.toInt(sb.toString().trim(), -1);
				if (version <= 0) {
					version = 18;
				}
				DownloadDao.getInstance(getApplicationContext()).saveVersionInfo(version, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
			}
		} catch (Exception e) {

		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {

				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Checks in the background whether the URL is supported, and on success opens MainActivity
	 * with the URL as its data, in a new task because the start comes from a service.
	 */
	class UriOpenTask
			extends BackgroundTask<Void, Void, Void> {
		private String uri;
		private boolean supported = false;

		public UriOpenTask(String uri) {
			this.uri = uri;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				supported = AppUtils.isSupportedUrl(getApplicationContext(), this.uri);
			} catch (Exception e) {
				// Any exception during the check counts as unsupported, so onPostExecute opens
				// nothing.
				supported = false;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (supported) {
				startActivity(new Intent(getApplicationContext(), MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.setData(Uri.parse(this.uri))
				);
			}
		}
	}
}
