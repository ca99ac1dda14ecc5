package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class IDMSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<IDMSettingsActivity> controller;

    private PreferenceFragment open(Class<?> screen) {
        Intent intent = new Intent(app, IDMSettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName());
        controller = Robolectric.buildActivity(IDMSettingsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) controller.get().getFragmentManager().getFragments().get(0);
    }

    private void click(PreferenceFragment screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void leave() {
        controller.pause().stop().destroy();
    }

    @Test
    public void everyScreenOpens() {
        Class<?>[] screens = {IDMSettingsActivity.GeneralPreferenceFragment.class,
                IDMSettingsActivity.NotificationPreferenceFragment.class,
                IDMSettingsActivity.RetryPreferenceFragment.class,
                IDMSettingsActivity.ProxyPreferenceFragment.class,
                IDMSettingsActivity.AdvancePreferenceFragment.class};
        String[] keys = {"idm_pref_language", "idm_pref_notifications", "idm_pref_retry_count",
                "idm_pref_proxy_type", "idm_pref_user_agent"};
        for (int i = 0; i < screens.length; i++) {
            PreferenceFragment screen = open(screens[i]);
            assertTrue(screens[i].isInstance(screen));
            assertNotNull(screen.findPreference(keys[i]).getSummary());
            leave();
        }
    }

    @Test
    public void retryCountShowsInSummaryAndSettings() {
        PreferenceFragment screen = open(IDMSettingsActivity.RetryPreferenceFragment.class);
        EditTextPreference count = (EditTextPreference) screen.findPreference("idm_pref_retry_count");
        assertEquals(app.getString(com.infinity.downloadmanager.R.string.unlimited_retries), count.getSummary());
        click(screen, "idm_pref_retry_count");
        count.getEditText().setText("5");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", count.getSummary());
        leave();
        assertEquals(5, AppUtils.getSettings(app).getRetryCount());
        assertEquals("idm.internet.download.manager:action_refresh_settings",
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void notificationsOffIsStoredWhenConfirmed() {
        PreferenceFragment screen = open(IDMSettingsActivity.NotificationPreferenceFragment.class);
        click(screen, "idm_pref_notifications");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(AppUtils.getPreferences(app).getBoolean("idm_pref_notifications", true));
        assertTrue(screen.findPreference("idm_pref_show_toast_error").isEnabled());
        leave();
        assertFalse(AppUtils.getSettings(app).isNotifications());
    }

    @Test
    public void cancellingNotificationsOffDisablesToastOptionsAgain() {
        PreferenceFragment screen = open(IDMSettingsActivity.NotificationPreferenceFragment.class);
        click(screen, "idm_pref_notifications");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(AppUtils.getPreferences(app).getBoolean("idm_pref_notifications", false));
        assertFalse(screen.findPreference("idm_pref_show_toast_complete").isEnabled());
    }
}
