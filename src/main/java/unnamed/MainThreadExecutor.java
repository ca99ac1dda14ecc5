/*
 * Runs each submitted Runnable on the given Looper's thread by posting it to a Handler, in post
 * order.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

class MainThreadExecutor implements Executor2
{
  @NonNull
  private final Handler handler;

  public MainThreadExecutor(@NonNull Looper looper)
  {
    handler = new Handler(looper);
  }

  @Override
  public synchronized void execute(@NonNull Runnable command)
  {
    handler.post(command);
  }
}
