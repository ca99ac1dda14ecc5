/*
 * Reports whether the developer options toggle is enabled, picking one of three readers once at
 * class load by API level. API 17 and up reads the Global settings table, API 16 exactly reads the
 * Secure table, and anything lower gets a reader that answers false. The public method delegates
 * to the chosen reader, so the choice is fixed for the process.
 */
package com.privito.sdk.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

public final class DeveloperSettings {

    public static boolean isDevelopmentSettingsEnabled(@NonNull Context context) {
        return impl.isDevelopmentSettingsEnabled(context);
    }

    @NonNull
    private static DeveloperSettingsReader impl;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            impl = new GlobalDeveloperSettings();
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            impl = new SecureDeveloperSettings();
        } else {
            impl = new NoDeveloperSettings();
        }
    }

    interface DeveloperSettingsReader {
        boolean isDevelopmentSettingsEnabled(@NonNull Context context);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    static final class GlobalDeveloperSettings implements DeveloperSettingsReader {
        private GlobalDeveloperSettings() {}

        @Override
        public boolean isDevelopmentSettingsEnabled(@NonNull Context context) {
            // An absent setting defaults to 0 and reads as disabled; any nonzero value reads as
            // enabled.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    static final class SecureDeveloperSettings implements DeveloperSettingsReader {
        private SecureDeveloperSettings() {}

        @Override
        public boolean isDevelopmentSettingsEnabled(@NonNull Context context) {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        }
    }

    static final class NoDeveloperSettings implements DeveloperSettingsReader {
        private NoDeveloperSettings() {}

        @Override
        public boolean isDevelopmentSettingsEnabled(@NonNull Context context) {
            // Callers cannot tell disabled from not readable on this release, since both give
            // false.
            return false;
        }
    }
}
