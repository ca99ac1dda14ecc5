/*
 * No constructor or setter assigns these fields, so every instance keeps Java's defaults: each
 * boolean is false and tone is null. A caller of getTone must therefore handle null.
 */
package unnamed;

/**
 * How a scheduled run (the service's run_scheduler action) treats its downloads: notifications,
 * Wi-Fi only, and what happens at its end. No screen sets these yet, so every run uses the
 * defaults: notifications shown, any connection, nothing done at the end.
 */
public class SchedulerSettings {
    /**
     * All six fields stay at their defaults, so isNotificationHidden and isWifiOnly return false
     * for every instance.
     */
    private boolean notificationHidden;
    private boolean wifiOnly;
    private boolean turnOffWifi;
    private boolean playTone;
    private String tone;
    private boolean vibrate;

    public boolean isNotificationHidden() {
        return notificationHidden;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isTurnOffWifi() {
        return turnOffWifi;
    }

    public boolean isPlayTone() {
        return playTone;
    }

    public String getTone() {
        return tone;
    }

    public boolean isVibrate() {
        return vibrate;
    }
}
