/*
 * Injects a PrivacySettingsFragment in two steps: the given ActivityModule injector runs on it
 * first, then mHistoryDatabase is set from the provider. A null instance throws
 * NullPointerException before either step, and create only wraps the constructor.
 */
package unnamed;

import acr.browser.lightning.fragment.PrivacySettingsFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PrivacySettingsFragmentInjector implements MembersInjector<PrivacySettingsFragment> {
    private final MembersInjector<ActivityModule> supertypeInjector;
    private final Provider<HistoryDatabase> historyDatabaseProvider;

    public PrivacySettingsFragmentInjector(MembersInjector<ActivityModule> p_supertypeInjector, Provider<HistoryDatabase> p_historyDatabaseProvider) {
        assert p_supertypeInjector != null;
        supertypeInjector = p_supertypeInjector;
        assert p_historyDatabaseProvider != null;
        historyDatabaseProvider = p_historyDatabaseProvider;
    }

    @Override
    public void injectMembers(PrivacySettingsFragment instance) {
        if(instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            supertypeInjector.injectMembers(instance);
            // Provider.get runs on every injection, so each fragment instance gets whatever the
            // provider returns at that moment.
            instance.mHistoryDatabase = historyDatabaseProvider.get();
        }
    }

    public static MembersInjector<PrivacySettingsFragment> create(MembersInjector<ActivityModule> p1, Provider<HistoryDatabase> p2) {
        return new PrivacySettingsFragmentInjector(p1, p2);
    }
}
