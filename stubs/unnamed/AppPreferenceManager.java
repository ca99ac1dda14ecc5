package unnamed;

/**
 * Stand-in for the in-app browser's preference manager, injected by PreferenceFragmentInjector and
 * ThemableSettingsActivityMembersInjector; it has no members.
 */
public class AppPreferenceManager {
}
