/*
 * Narrows Executor only by annotation and adds no behaviour.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * An Executor whose command is never null.
 */
public interface Executor2 extends Executor {
    @Override
    void execute(@NonNull Runnable command);
}
