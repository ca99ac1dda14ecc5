/*
 * Hands out Executor2 instances: shared ones for the main thread, a four-thread pool and a single
 * worker thread, plus fresh single-thread executors on demand. Each shared getter builds its
 * instance on the first call and returns that same object afterwards.
 */
package unnamed;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Factory class to generate new {@link Executor2} instances.
 *
 */
public final class ExecutorProvider
{
  @Nullable
  private static Executor2 mainThreadExecutor;
  @Nullable
  private static Executor2 fixedPoolExecutor;
  @Nullable
  private static Executor2 singleThreadExecutor;

  /**
   * Unlike getSingleThreadExecutor, this builds a new executor with its own worker thread on every
   * call, so its tasks are ordered only among themselves.
   */
  @NonNull
  public static Executor2 createSingleThreadExecutor()
  {
    return new SingleThreadExecutor();
  }

  static class SingleThreadExecutor implements Executor2
  {
    /**
     * Runs tasks one at a time, in submission order, on a single worker thread.
     */
    private final Executor executor;

    private SingleThreadExecutor()
    {
      executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void execute(@NonNull Runnable command)
    {
      executor.execute(command);
    }
  }

  static class FixedPoolExecutor implements Executor2
  {
    private final Executor executor;

    private FixedPoolExecutor()
    {
      // At most four tasks run at once; further ones wait in the pool's queue.
      executor = Executors.newFixedThreadPool(4);
    }

    @Override
    public void execute(@NonNull Runnable command)
    {
      executor.execute(command);
    }
  }

  @NonNull
  public static Executor2 getFixedPoolExecutor()
  {
    if (fixedPoolExecutor == null)
    {
      fixedPoolExecutor = new FixedPoolExecutor();
    }
    return fixedPoolExecutor;
  }

  @NonNull
  public static Executor2 getMainThreadExecutor()
  {
    if (mainThreadExecutor == null)
    {
      // Tasks given to this executor run on the main thread through a Handler.
      mainThreadExecutor = new MainThreadExecutor(Looper.getMainLooper());
    }
    return mainThreadExecutor;
  }

  @NonNull
  public static Executor2 getSingleThreadExecutor()
  {
    if (singleThreadExecutor == null)
    {
      singleThreadExecutor = new SingleThreadExecutor();
    }
    return singleThreadExecutor;
  }
}
