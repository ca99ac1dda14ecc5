/*
 * Injects an ActivityModule in two steps. It first runs the given PreferenceFragment members
 * injector on it, so inherited fields are filled, then sets mPreferenceManager from the provider.
 * A null instance throws NullPointerException, and create only wraps the constructor.
 */
package unnamed;

import android.preference.PreferenceFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PreferenceFragmentInjector implements MembersInjector<ActivityModule> {
	private final MembersInjector<PreferenceFragment> supertypeInjector;
	private final Provider<AppPreferenceManager> preferenceManagerProvider;

	public PreferenceFragmentInjector(MembersInjector<PreferenceFragment> p_supertypeInjector, Provider<AppPreferenceManager> p_preferenceManagerProvider) {
		// These asserts run only with assertions enabled; otherwise a null argument is stored and
		// surfaces as an exception in injectMembers.
		assert p_supertypeInjector != null;
		supertypeInjector = p_supertypeInjector;
		assert p_preferenceManagerProvider != null;
		preferenceManagerProvider = p_preferenceManagerProvider;
	}

	@Override
	public void injectMembers(ActivityModule instance) {
		if(instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		} else {
			supertypeInjector.injectMembers(instance);
			instance.mPreferenceManager = preferenceManagerProvider.get();
		}
	}

	public static MembersInjector<ActivityModule> create(MembersInjector<PreferenceFragment> p1, Provider<AppPreferenceManager> p2) {
		return new PreferenceFragmentInjector(p1, p2);
	}
}
