package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A singleton that manages permission requests on all Android versions.
 *
 */
public class PermissionManager
{
  private static final String TAG = PermissionManager.class.getSimpleName();

  private static PermissionManager instance = null;

  private final Set<String> pendingPermissions;
  private final Set<String> knownPermissions;
  private final List<WeakReference<PermissionAction>> pendingActions;

  private PermissionManager()
  {
    pendingPermissions = new HashSet<>(1);
    knownPermissions = new HashSet<>(1);
    pendingActions = new ArrayList<>(1);
    loadKnownPermissions();
  }

  public static PermissionManager getInstance()
  {
    if (instance == null)
    {
      instance = new PermissionManager();
    }
    return instance;
  }

  private synchronized void loadKnownPermissions()
  {
    // Only names defined as public fields of Manifest.permission count as known; anything else is
    // reported as NOT_FOUND.
    for (Field field : Manifest.permission.class.getFields())
    {
      // Only static fields hold names; Robolectric adds a public instance field of its own.
      if (!Modifier.isStatic(field.getModifiers()))
      {
        continue;
      }
      String permission = null;
      try
      {
        // These fields are static, so the receiver argument is ignored.
        permission = (String) field.get("");
      }
      catch (IllegalAccessException e)
      {
        Log.e(TAG, "Could not access field", e);
      }
      knownPermissions.add(permission);
    }
  }

  private synchronized void addAction(@NonNull String[] permissions, @Nullable PermissionAction action)
  {
    if (action != null)
    {
      action.addPermissions(permissions);
      // Held weakly so a pending request does not keep an abandoned action alive.
      pendingActions.add(new WeakReference<>(action));
    }
  }

  private synchronized void removeAction(@Nullable PermissionAction action)
  {
    Iterator<WeakReference<PermissionAction>> iterator = pendingActions.iterator();
    while (iterator.hasNext())
    {
      WeakReference<PermissionAction> weakRef = iterator.next();
      // Also drops entries whose action has already been collected.
      if (weakRef.get() == action || weakRef.get() == null)
      {
        iterator.remove();
      }
    }
  }

  /**
   * Request new permissions asynchronously. The parameter 'action' is notified once the permission
   * dialog returns.
   *
   * @param activity    The activity who requests the permissions
   * @param permissions desired permissions
   * @param action      action to be executed once the dialog has been dismissed by the user
   */
  public synchronized void requestPermissions(@Nullable Activity activity, @NonNull String[] permissions,
                                              @Nullable PermissionAction action)
  {
    if (activity != null)
    {
      // The action's pending set must be filled before any result is reported. Otherwise an
      // immediate GRANTED below would find it empty and fire onAllGranted too early.
      addAction(permissions, action);
      // Below API 23 permissions are fixed at install time, so the current state is reported
      // directly and no dialog is shown.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      {
        handleLegacyPermissions(activity, permissions, action);
      }
      else
      {
        List<String> permList = collectPermissionsToRequest(activity, permissions, action);
        // Every permission was reported at once, so the action is not kept.
        if (permList.isEmpty())
        {
          // nothing to do
          removeAction(action);
        }
        else
        {
          // Permissions already waiting on an earlier dialog are not asked for again; that
          // dialog's result is offered to every pending action, this one included.
          permList.removeAll(pendingPermissions);
          if (!permList.isEmpty())
          {
            // request new permissions
            String[] permsToRequest = permList.toArray(new String[permList.size()]);
            // Recorded so a second request made before this dialog returns does not ask for the
            // same permission again.
            pendingPermissions.addAll(permList);
            ActivityCompat.requestPermissions(activity, permsToRequest, 1);
          }
        }
      }
    }
  }

  /**
   * Call this from within {@link android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])}.
   *
   * @param permissions requested permissions
   * @param results     list of all results
   */
  public synchronized void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] results)
  {
    // A dismissed dialog returns empty arrays, which counts as a denial of every pending permission.
    if (permissions.length == 0)
    {
      permissions = pendingPermissions.toArray(new String[pendingPermissions.size()]);
      results = new int[permissions.length];
      Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    }
    int size = permissions.length;
    // Only index pairs present in both arrays are used.
    if (results.length < size)
    {
      size = results.length;
    }
    Iterator<WeakReference<PermissionAction>> iterator = pendingActions.iterator();
    while (iterator.hasNext())
    {
      PermissionAction action = iterator.next().get();
      for (int n = 0; n < size; n++)
      {
        // An action gets results only until one call returns true; later permissions in this
        // callback are not passed to it.
        if (action == null || action.onResult(permissions[n], results[n]))
        {
          // remove the action in case it does not exist anymore or has been handled
          iterator.remove();
          break;
        }
      }
    }
    // these permissions are no longer pending
    for (int n = 0; n < size; n++)
    {
      // Cleared after all actions are notified, whichever request added them.
      pendingPermissions.remove(permissions[n]);
    }
  }

  private void handleLegacyPermissions(@NonNull Activity activity, @NonNull String[] permissions,
                                       @Nullable PermissionAction action)
  {
    for (String perm : permissions)
    {
      if (action != null)
      {
        if (!knownPermissions.contains(perm))
        {
          action.handleResult(perm, PermissionStatus.NOT_FOUND);
        }
        else if (ActivityCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED)
        {
          action.handleResult(perm, PermissionStatus.DENIED);
        }
        else
        {
          action.handleResult(perm, PermissionStatus.GRANTED);
        }
      }
    }
  }

  @NonNull
  private List<String> collectPermissionsToRequest(@NonNull Activity activity, @NonNull String[] permissions,
                                                   @Nullable PermissionAction action)
  {
    // build list of not granted permissions
    List<String> permList = new ArrayList<>(permissions.length);
    for (String perm : permissions)
    {
      // Unknown names are reported right away and never requested.
      if (!knownPermissions.contains(perm))
      {
        if (action != null)
        {
          action.handleResult(perm, PermissionStatus.NOT_FOUND);
        }
      }
      else if (ActivityCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED)
      {
        permList.add(perm);
      }
      else if (action != null)
      {
        action.handleResult(perm, PermissionStatus.GRANTED);
      }
    }
    return permList;
  }
}
