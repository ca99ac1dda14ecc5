package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Stand-in for the outside rate-prompt library that MainActivity calls.
 * Asks the user to rate the app. Each showIfNeeded() counts one launch; the prompt shows once the
 * app has been installed for the first day threshold and launched the first launch threshold
 * times, or, after "later", once the second day and launch thresholds have passed since then.
 * "Sure" opens the app's store page and, like the negative button, ends the prompting for good.
 */
public class RatingDialog {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Activity activity;
    private final SharedPreferences prefs;
    private int installDays;
    private int launches;
    private int remindDays;
    private int remindLaunches;
    private String title;
    private String message;
    private String positiveText;
    private String laterText;
    private String negativeText;

    public RatingDialog(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("rating_dialog", Context.MODE_PRIVATE);
    }

    public void setLaunchThresholds(int installDays, int launches, int remindDays, int remindLaunches) {
        this.installDays = installDays;
        this.launches = launches;
        this.remindDays = remindDays;
        this.remindLaunches = remindLaunches;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButtonText(String text) {
        this.positiveText = text;
    }

    public void setLaterButtonText(String text) {
        this.laterText = text;
    }

    public void setNegativeButtonText(String text) {
        this.negativeText = text;
    }

    public void showIfNeeded() {
        if (prefs.getBoolean("done", false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long since = prefs.getLong("since", 0);
        if (since == 0) {
            since = now;
        }
        int count = prefs.getInt("launches", 0) + 1;
        prefs.edit().putLong("since", since).putInt("launches", count).apply();
        boolean reminded = prefs.getBoolean("later", false);
        int days = reminded ? remindDays : installDays;
        int times = reminded ? remindLaunches : launches;
        if (now - since < days * DAY || count < times) {
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(title)
                .content(message)
                .positiveText(positiveText)
                .neutralText(laterText)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        prefs.edit().putBoolean("done", true).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (Exception e) {
                        }
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        prefs.edit().putBoolean("later", true).putLong("since", System.currentTimeMillis())
                                .putInt("launches", 0).apply();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        prefs.edit().putBoolean("done", true).apply();
                    }
                });
        if (negativeText != null && negativeText.length() > 0) {
            builder.negativeText(negativeText);
        }
        builder.show();
    }
}
