package unnamed;

import android.os.Environment;

/**
 * Stand-in for the in-app browser's preference manager, injected by PreferenceFragmentInjector and
 * ThemableSettingsActivityMembersInjector and held by a browser tab (BookmarkModule.settings). Its
 * save path is the public Download folder.
 */
public class AppPreferenceManager {
    public String getSavePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }
}
