/*
 * Reports whether the device has a secure lock, using KeyguardManager on API 23 and up and the
 * lock-pattern setting below that. The result is a nullable Boolean. Null means the older path
 * could not find the setting, so callers must handle three outcomes rather than two.
 */
package com.privito.sdk.device;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

public final class DeviceSecurity {

    @Nullable
    public static Boolean isDeviceSecured(@NonNull Context context) {
        return impl.isDeviceSecured(context);
    }

    @NonNull
    private static DeviceSecurityReader impl;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            impl = new KeyguardDeviceSecurity();
        } else {
            impl = new LockPatternDeviceSecurity();
        }
    }

    interface DeviceSecurityReader {
        @Nullable
        Boolean isDeviceSecured(@NonNull Context context);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    static final class KeyguardDeviceSecurity implements DeviceSecurityReader {

        private KeyguardDeviceSecurity() {}

        @Override
        @Nullable
        public Boolean isDeviceSecured(@NonNull Context context) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // Asks the keyguard service directly; the boolean it returns is boxed, so this path
            // does not return null.
            return keyguardManager.isDeviceSecure();
        }
    }

    static final class LockPatternDeviceSecurity implements DeviceSecurityReader {

        private LockPatternDeviceSecurity() {}

        @Override
        @Nullable
        public Boolean isDeviceSecured(@NonNull Context context) {
            // Starts as null so that a missing setting is reported as unknown rather than as
            // unsecured.
            Boolean isDeviceSecured = null;
            try {
                int lockPatternEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED);
                // True only when the setting is exactly 1; 0 or any other value gives false. Only
                // the pattern setting is read here.
                isDeviceSecured = !(lockPatternEnabled != 1);
            } catch (Settings.SettingNotFoundException ignored) {
            }
            return isDeviceSecured;
        }
    }
}
