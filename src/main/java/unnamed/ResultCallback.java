/*
 * Receives a nullable T on success or a non-null Throwable on failure, plus start and finish
 * hooks.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface ResultCallback<T> extends BaseCallback{

    void onSuccess(@Nullable T value);

    void onFailure(@NonNull Throwable throwable);
    
    void onStart();
    
    void onFinish();
}
