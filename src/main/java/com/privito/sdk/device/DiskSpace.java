/*
 * Reports free space, in bytes, on the file system that holds a given path, via StatFs. From API
 * 18 it asks StatFs for the byte count directly. On older releases it multiplies the count of
 * available blocks by the block size. The reader is chosen once at class load, and the public
 * method only forwards to it.
 */
package com.privito.sdk.device;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

public final class DiskSpace {

    public static long availableBytes(@NonNull Context context, @NonNull String path) {
        return impl.availableBytes(context, path);
    }

    @NonNull
    private static StorageSpaceReader impl;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            impl = new StatFsAvailableBytesReader();
        } else {
            impl = new StatFsBlockProductReader();
        }
    }

    interface StorageSpaceReader {
        long availableBytes(@NonNull Context context, @NonNull String path);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    static final class StatFsAvailableBytesReader implements StorageSpaceReader {
        private StatFsAvailableBytesReader() {}

        @Override
        public long availableBytes(@NonNull Context context, @NonNull String path) {
            // A new StatFs is built on each call, so each result reflects the file system at that
            // moment.
            StatFs stat = new StatFs(path);
            return stat.getAvailableBytes();
        }
    }

    static final class StatFsBlockProductReader implements StorageSpaceReader {
        private StatFsBlockProductReader() {}

        @Override
        public long availableBytes(@NonNull Context context, @NonNull String path) {
            StatFs stat = new StatFs(path);

            // For example, 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes, more than
            // an int can hold.
            @SuppressWarnings("deprecation")
            int blocks = stat.getAvailableBlocks();
            @SuppressWarnings("deprecation")
            int size = stat.getBlockSize();

            // Multiply in long so large volumes do not overflow int.
            return (long) blocks * size;
        }
    }
}
