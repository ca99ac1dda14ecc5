/*
 * Fills the injectable members of a ThemableSettingsActivity. It first runs the injector for
 * AppCompatPreferenceActivity on the same instance, then sets mPreferenceManager from the
 * provider's get(); create is a static factory around the constructor.
 */
package unnamed;

import idm.internet.download.manager.AppCompatPreferenceActivity;
import acr.browser.lightning.activity.ThemableSettingsActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ThemableSettingsActivityMembersInjector implements MembersInjector<ThemableSettingsActivity> {
  private final MembersInjector<AppCompatPreferenceActivity> supertypeInjector;
  private final Provider<AppPreferenceManager> preferenceManagerProvider;

  public ThemableSettingsActivityMembersInjector(
      MembersInjector<AppCompatPreferenceActivity> supertypeInjector,
      Provider<AppPreferenceManager> preferenceManagerProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later when it is used.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert preferenceManagerProvider != null;
    this.preferenceManagerProvider = preferenceManagerProvider;
  }

  @Override
  public void injectMembers(ThemableSettingsActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected before the subclass field.
    supertypeInjector.injectMembers(instance);
    instance.mPreferenceManager = preferenceManagerProvider.get();
  }

  public static MembersInjector<ThemableSettingsActivity> create(
      MembersInjector<AppCompatPreferenceActivity> supertypeInjector,
      Provider<AppPreferenceManager> preferenceManagerProvider) {
    return new ThemableSettingsActivityMembersInjector(supertypeInjector, preferenceManagerProvider);
  }
}
