package unnamed;

/**
 * Stand-in for the in-app browser's history database, injected into PrivacySettingsFragment by
 * PrivacySettingsFragmentInjector; it has no members.
 */
public class HistoryDatabase {
}
