package acr.browser.lightning.activity;

import idm.internet.download.manager.AppCompatPreferenceActivity;

import unnamed.AppPreferenceManager;

/**
 * Stand-in for the in-app browser's settings activity: an AppCompatPreferenceActivity whose
 * preference manager ThemableSettingsActivityMembersInjector sets.
 */
public class ThemableSettingsActivity extends AppCompatPreferenceActivity {
    public AppPreferenceManager mPreferenceManager;
}
