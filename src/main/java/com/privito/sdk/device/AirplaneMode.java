/*
 * Reports whether airplane mode is on by reading the system settings store. The reader is chosen
 * once at class load: the Settings.Global table on API 17 and up, and the Settings.System table on
 * older releases. The public method forwards every call to that fixed reader.
 */
package com.privito.sdk.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

public final class AirplaneMode {

    public static boolean isAirplaneModeOn(@NonNull Context context) {
        return impl.isAirplaneModeOn(context);
    }

    @NonNull
    private static AirplaneModeReader impl;

    static {
        // Evaluated once in the static initializer; impl is not reassigned afterward, so the
        // choice holds for the life of the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            impl = new GlobalAirplaneMode();
        } else {
            impl = new SystemAirplaneMode();
        }
    }

    interface AirplaneModeReader {
        boolean isAirplaneModeOn(@NonNull Context context);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    static final class GlobalAirplaneMode implements AirplaneModeReader {
        private GlobalAirplaneMode() {}

        @Override
        public boolean isAirplaneModeOn(@NonNull Context context) {
            // A missing setting reads as the default 0 and so counts as off; any nonzero value
            // counts as on.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    static final class SystemAirplaneMode implements AirplaneModeReader {
        private SystemAirplaneMode() {}

        @Override
        public boolean isAirplaneModeOn(@NonNull Context context) {
            return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }
}
