package acr.browser.lightning.fragment;

import android.preference.PreferenceFragment;

/**
 * Stand-in for the in-app browser's DebugSettingsFragment, named only as an injection target by AppComponent;
 * a plain PreferenceFragment with no members.
 */
public class DebugSettingsFragment extends PreferenceFragment {
}
