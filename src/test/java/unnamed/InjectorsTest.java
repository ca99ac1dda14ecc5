/*
 * Checks that members injectors first run their supertype injector, then set their own field from
 * its provider. The lambdas standing in for supertype injectors assert the fields are still null
 * when they run, which proves the order. Both injectors must refuse a null target with
 * NullPointerException.
 */
package unnamed;

import static org.junit.Assert.*;

import acr.browser.lightning.activity.ThemableSettingsActivity;
import acr.browser.lightning.fragment.PrivacySettingsFragment;

import dagger.MembersInjector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InjectorsTest {
    private final AppPreferenceManager prefs = new AppPreferenceManager();
    private final HistoryDatabase history = new HistoryDatabase();

    @Test
    public void privacyFragmentGetsBothFieldsAfterItsSupertypes() {
        // The preference injector whose supertype step checks that mPreferenceManager is still
        // unset when it is called.
        MembersInjector<ActivityModule> activityModule = PreferenceFragmentInjector.create(
                f -> assertNull(((ActivityModule) f).mPreferenceManager), () -> prefs);
        // The fragment's supertype step runs the preference injector, then checks that
        // mHistoryDatabase is still null, so the fragment's own field is set last.
        MembersInjector<PrivacySettingsFragment> injector = PrivacySettingsFragmentInjector.create(m -> {
            activityModule.injectMembers(m);
            assertNull(((PrivacySettingsFragment) m).mHistoryDatabase);
        }, () -> history);
        PrivacySettingsFragment fragment = new PrivacySettingsFragment();
        injector.injectMembers(fragment);
        assertSame(prefs, fragment.mPreferenceManager);
        assertSame(history, fragment.mHistoryDatabase);
        assertThrows(NullPointerException.class, () -> injector.injectMembers(null));
        assertThrows(NullPointerException.class, () -> activityModule.injectMembers(null));
    }

    @Test
    public void settingsActivityGetsItsPreferenceManagerAfterItsSupertype() {
        // The activity injector's supertype step must see mPreferenceManager unset, so the
        // activity's field is assigned only after it.
        MembersInjector<ThemableSettingsActivity> injector = ThemableSettingsActivityMembersInjector.create(
                a -> assertNull(((ThemableSettingsActivity) a).mPreferenceManager), () -> prefs);
        ThemableSettingsActivity activity = new ThemableSettingsActivity();
        injector.injectMembers(activity);
        assertSame(prefs, activity.mPreferenceManager);
        assertThrows(NullPointerException.class, () -> injector.injectMembers(null));
    }
}
