package acr.browser.lightning.fragment;

import unnamed.ActivityModule;
import unnamed.HistoryDatabase;

/**
 * Stand-in for the in-app browser's privacy settings fragment: an ActivityModule whose history
 * database PrivacySettingsFragmentInjector sets.
 */
public class PrivacySettingsFragment extends ActivityModule {
    public HistoryDatabase mHistoryDatabase;
}
