/*
 * Hands out integer view ids. From API 17 it uses View.generateViewId; on older releases it uses a
 * process-wide atomic counter. The choice is fixed once at class load.
 */
package com.privito.sdk.viewid;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

final class ViewIds {

    @NonNull
    private static IdGenerator generator;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            generator = new NativeIdGenerator();
        } else {
            generator = new CounterIdGenerator();
        }
    }

    static int generateId() {
        return generator.generateId();
    }

    interface IdGenerator {
        int generateId();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    static final class NativeIdGenerator implements IdGenerator {
        private NativeIdGenerator() {}

        @Override
        public int generateId() {
            return View.generateViewId();
        }
    }

    /**
     * Ids run 1, 2, 3 and so on up to 0x00FFFFFF, then restart at 1, so values repeat after that
     * many calls.
     */
    static final class CounterIdGenerator implements IdGenerator {
        @NonNull
        private static final AtomicInteger counter = new AtomicInteger(1);

        private CounterIdGenerator() {}

        @Override
        public int generateId() {
            int id;
            int nextId;
            do {
                id = counter.get();
                nextId = id + 1;
                if (nextId > 0x00FFFFFF) { // Wrap around to 1 past 0x00FFFFFF.
                    nextId = 1;
                }
            } while (!counter.compareAndSet(id, nextId));
            return id;
        }
    }
}
