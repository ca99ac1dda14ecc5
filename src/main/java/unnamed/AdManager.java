/*
 * Posts the app's download notifications through NotificationManager, keeps the sort order of the
 * download list in the default shared preferences, and holds the entry points and shared fields
 * for ads. showDownload posts or removes one notification per download, tagged with the download's
 * key. showSummary posts a single combined notification whose id also carries the service's
 * foreground state, so passing it an empty map stops the foreground and removes the notification.
 * Every notification opens the app's launcher activity through openApp. The ad methods do no work:
 * every interstitial call ends in an empty method.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.infinity.downloadmanager.R;
import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.interstitial.InterstitialAd;
import com.privito.sdk.nativead.NativeAd;

import java.util.Map;

/**
 * Download notifications, the saved sort order of the download list, and the ad calls.
 */
public class AdManager {

    /**
     * The combined summary shares id 1 with the service's foreground notification: only one of
     * them is shown, by the combine-notifications setting.
     */
    private static final int SUMMARY_ID = 1;
    /**
     * Each download's own notification is tagged with its key under this id.
     */
    private static final int DOWNLOAD_ID = 3;

    public static boolean activityStarted;
    public static Activity mainActivity;
    /**
     * When a prompt (such as the first-start language dialog) was last shown.
     */
    public static long lastPromptTime;
    /**
     * Ads shown outside one activity's own fields; none is loaded while the ad stand-in serves no
     * ads.
     */
    public static BannerAd adView;
    public static NativeAd nativeAd;
    public static InterstitialAd interstitialAd;

    /**
     * One notification per download: name, progress and status. It stays ongoing while the
     * download is active and goes away on tap once it has ended.
     */
    public static void showDownload(Context context, DownloadInfo downloadInfo) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // State 107 removes the download's notification instead of updating it.
        if (downloadInfo.getState() == 107) {
            mgr.cancel(downloadInfo.getKey(), DOWNLOAD_ID);
            return;
        }
        boolean active = downloadInfo.isActive();
        // setOnlyAlertOnce stops repeated progress updates from sounding or vibrating again for
        // the same notification.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setContentTitle(downloadInfo.getName())
                .setContentText(downloadInfo.getStatusLine(context))
                .setSmallIcon(active ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setOngoing(active)
                .setAutoCancel(!active)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp(context));
        if (active) {
            // The bar's maximum is 100, so getProgress is taken as a percentage: 40 fills 40 of
            // 100. A length of 0 or less, meaning the size is unknown, makes the bar
            // indeterminate.
            notification.setProgress(100, downloadInfo.getProgress(), downloadInfo.getLength() <= 0);
        }
        // The key is the tag and the id is fixed, so each download has its own slot, and reposting
        // with the same key replaces the earlier notification.
        mgr.notify(downloadInfo.getKey(), DOWNLOAD_ID, notification.build());
    }

    /**
     * The combined notification for all downloads in downloadsById: text on one line, detail
     * (filled in detailed mode) when expanded. While a download is ongoing it keeps the service in
     * the foreground; afterwards it stays as a plain notification. With no entries it is removed.
     */
    public static void showSummary(Service service, String text, StringBuilder detail, boolean scheduled, boolean ongoing, boolean notifyOnStart, Map<String, Object> downloadsById) {
        NotificationManager mgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // stopForeground(true) removes a notification posted in the foreground, and cancel removes
        // one left behind as a plain notification, so both cases are cleared.
        if (downloadsById.isEmpty()) {
            service.stopForeground(true);
            mgr.cancel(SUMMARY_ID);
            return;
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(service)
                .setContentTitle(service.getString(R.string.my_app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(detail.length() > 0 ? detail : text))
                .setSmallIcon(ongoing ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp(service));
        if (ongoing) {
            // startForeground posts the notification and also makes the service a foreground
            // service under the same id.
            service.startForeground(SUMMARY_ID, notification.build());
        } else {
            // stopForeground(false) leaves the notification on screen, and notify then replaces it
            // under the same id as a notification that is no longer ongoing.
            service.stopForeground(false);
            mgr.notify(SUMMARY_ID, notification.build());
        }
    }

    public static void cancelAll(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * The menu's "clear notifications": the same as cancelAll.
     */
    public static void clearNotifications(Context context) {
        cancelAll(context);
    }

    /**
     * Opens the app's main screen (its launcher activity).
     */
    private static PendingIntent openApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A package without a launcher intent gets no content intent, so tapping the notification
        // does nothing.
        if (intent == null) {
            return null;
        }
        // The action differs on every call, so with request code 0 each call still gets its own
        // PendingIntent and does not update one made earlier.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static int getSortOrder(Context context, int defaultSortId) {
        // The order is stored under "idm_sort_order", and defaultSortId is returned until
        // saveSortOrder has run once.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("idm_sort_order", defaultSortId);
    }

    public static void saveSortOrder(Context context, int sortId) {
        // apply writes asynchronously, and a getSortOrder call right after it already sees the new
        // value in memory.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("idm_sort_order", sortId).apply();
    }

    /**
     * The ad stand-in needs no set-up.
     */
    public static void init(Context context) {
    }

    public static InterstitialAd createInterstitial(Activity activity) {
        // A fresh object with no link to the activity; nothing loads it.
        return new InterstitialAd();
    }

    /**
     * The ad stand-in never loads an interstitial, so there is nothing to load or show.
     */
    public static void showInterstitial(Activity activity, InterstitialAd ad, boolean force, boolean delayed) {
    }

    public static void showInterstitialAd(Activity activity, InterstitialAd ad, boolean force, boolean delayed) {
        showInterstitial(activity, ad, force, delayed);
    }

    public static void loadInterstitial(Activity activity, InterstitialAd ad, boolean force, boolean delayed) {
        // Loading goes the same way as showing, so both end in the empty showInterstitial.
        showInterstitial(activity, ad, force, delayed);
    }
}
