package unnamed;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class PermissionAction
{
  private static final String TAG = PermissionAction.class.getSimpleName();

  // list with pending permissions
  private final Set<String> pendingPermissions;
  /**
   * All callbacks are posted here, so onAllGranted and onDenied run on the main thread after
   * handleResult returns.
   */
  private Looper looper;

  public PermissionAction()
  {
    pendingPermissions = new HashSet<>(1);
    looper = Looper.getMainLooper();
  }

  /**
   * Called when all permissions have been granted.
   */
  public abstract void onAllGranted();

  /**
   * Called when a permission has been denied by the user.
   *
   * @param permission The denied permission
   */
  public abstract void onDenied(String permission);

  /**
   * Called when a permission was not found. This could happen if the permission is not in {@link
   * android.Manifest.permission}.
   *
   * @param permission permission which is not found
   *
   * @return Return true if you handled the case, false otherwise
   */
  public synchronized boolean onPermissionNotFound(String permission)
  {
    Log.d(TAG, "Permission not found: " + permission);
    // By default an unknown permission counts as handled, which counts toward onAllGranted like a
    // grant.
    return true;
  }

  /**
   * Internal use only
   */
  @CallSuper
  protected final synchronized boolean onResult(@NonNull String permission, int result)
  {
    if (result == PackageManager.PERMISSION_GRANTED)
    {
      return handleResult(permission, PermissionStatus.GRANTED);
    }
    return handleResult(permission, PermissionStatus.DENIED);
  }

  /**
   * Internal use only
   */
  @CallSuper
  protected final synchronized boolean handleResult(@NonNull final String permission,
                                                    PermissionStatus result)
  {
    // A result for a permission this action is not waiting on leaves it waiting.
    if (!pendingPermissions.remove(permission))
    {
      return false;
    }
    if (result == PermissionStatus.GRANTED)
    {
      // onAllGranted fires only once every name from addPermissions is removed. Until then false
      // is returned and the action stays registered.
      if (pendingPermissions.isEmpty())
      {
        new Handler(looper).post(new Runnable()
        {
          @Override
          public void run()
          {
            onAllGranted();
          }
        });
        return true;
      }
    }
    else if (result == PermissionStatus.DENIED)
    {
      // One denial fires onDenied and returns true, so the manager drops the action and
      // onAllGranted never follows.
      new Handler(looper).post(new Runnable()
      {
        @Override
        public void run()
        {
          onDenied(permission);
        }
      });
      return true;
    }
    else if (result == PermissionStatus.NOT_FOUND)
    {
      // Returning false from onPermissionNotFound turns an unknown permission into a denial.
      if (!onPermissionNotFound(permission))
      {
        new Handler(looper).post(new Runnable()
        {
          @Override
          public void run()
          {
            onDenied(permission);
          }
        });
        return true;
      }
      else if (pendingPermissions.isEmpty())
      {
        new Handler(looper).post(new Runnable()
        {
          @Override
          public void run()
          {
            onAllGranted();
          }
        });
        return true;
      }
    }
    // False means the action is still waiting for more results.
    return false;
  }

  /**
   * Internal use only
   */
  @CallSuper
  protected final synchronized void addPermissions(@NonNull String[] perms)
  {
    // Duplicate names collapse in the set, so one result clears them.
    Collections.addAll(pendingPermissions, perms);
  }
}
