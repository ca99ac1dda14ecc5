/*
 * Reports the device's location mode as one of three fixed strings, "high", "batterySaving" or
 * "sensorsOnly", or null when location is off or the mode is unknown. From API 19 it maps the
 * integer LOCATION_MODE setting. On older releases it infers the mode from the comma-separated
 * list of allowed providers. Both readers use the same three strings, so callers get comparable
 * values on any release, and the reader is chosen once at class load.
 */
package com.privito.sdk.device;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

public final class LocationMode {

    @Nullable
    public static String getLocationMode(@NonNull Context context) {
        return impl.getLocationMode(context);
    }

    @NonNull
    private static LocationModeReader impl;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            impl = new SettingsLocationMode();
        } else {
            impl = new ProvidersLocationMode();
        }
    }

    interface LocationModeReader {
        @Nullable
        String getLocationMode(Context context);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    static final class SettingsLocationMode implements LocationModeReader {

        private static final String LOCATION_MODE_SENSORS_ONLY = "sensorsOnly";
        private static final String LOCATION_MODE_BATTERY_SAVING = "batterySaving";
        private static final String LOCATION_MODE_HIGH_ACCURACY = "high";

        private SettingsLocationMode() {}

        @Override
        @Nullable
        public String getLocationMode(@NonNull Context context) {
            // Stays null when the setting is missing or holds any value other than the three
            // matched, such as location being off.
            String value = null;
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                    value = LOCATION_MODE_BATTERY_SAVING;
                } else if (locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                    value = LOCATION_MODE_SENSORS_ONLY;
                } else if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    value = LOCATION_MODE_HIGH_ACCURACY;
                }
            } catch (Settings.SettingNotFoundException ignored) {
            }
            return value;
        }
    }

    static final class ProvidersLocationMode implements LocationModeReader {

        private static final String LOCATION_MODE_SENSORS_ONLY = "sensorsOnly";
        private static final String LOCATION_MODE_BATTERY_SAVING = "batterySaving";
        private static final String LOCATION_MODE_HIGH_ACCURACY = "high";

        private ProvidersLocationMode() {}

        @Override
        @Nullable
        public String getLocationMode(@NonNull Context context) {
            String value = null;
            // May be null or empty when no provider is allowed; both cases return null below.
            String locationAccuracy = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(locationAccuracy)) {
                // Checked in this order so that a list naming both providers, such as
                // "gps,network", gives "high" rather than matching a single-provider case first.
                if (locationAccuracy.contains(LocationManager.GPS_PROVIDER) && locationAccuracy.contains(LocationManager.NETWORK_PROVIDER)) {
                    value = LOCATION_MODE_HIGH_ACCURACY;
                } else if (locationAccuracy.contains(LocationManager.GPS_PROVIDER)) {
                    // Reached only when the list names gps without network, so "gps" gives
                    // "sensorsOnly". A list naming only network falls to the next branch and gives
                    // "batterySaving".
                    value = LOCATION_MODE_SENSORS_ONLY;
                } else if (locationAccuracy.contains(LocationManager.NETWORK_PROVIDER)) {
                    value = LOCATION_MODE_BATTERY_SAVING;
                }
            }
            return value;
        }
    }
}
