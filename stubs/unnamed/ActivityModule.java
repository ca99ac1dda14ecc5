package unnamed;

import android.preference.PreferenceFragment;

/**
 * Stand-in for the in-app browser's base settings fragment: a PreferenceFragment whose preference
 * manager PreferenceFragmentInjector sets.
 */
public class ActivityModule extends PreferenceFragment {
    public AppPreferenceManager mPreferenceManager;
}
