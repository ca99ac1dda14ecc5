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
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.infinity.downloadmanager.R;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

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
        controller = Robolectric.buildActivity(IDMSettingsActivity.class).setup();
        assertEquals(5, controller.get().getListAdapter().getCount());
        leave();
        Class<?>[] screens = {IDMSettingsActivity.GeneralPreferenceFragment.class,
                IDMSettingsActivity.NotificationPreferenceFragment.class,
                IDMSettingsActivity.RetryPreferenceFragment.class,
                IDMSettingsActivity.ProxyPreferenceFragment.class,
                IDMSettingsActivity.AdvancePreferenceFragment.class};
        String[] keys = {"idm_pref_download_part", "idm_pref_notifications", "idm_pref_retry_count",
                "idm_pref_proxy_type", "idm_pref_speed_limit"};
        for (int i = 0; i < screens.length; i++) {
            PreferenceFragment screen = open(screens[i]);
            assertTrue(screens[i].isInstance(screen));
            assertNotNull(screen.findPreference(keys[i]));
            leave();
        }
    }

    @Test
    public void proxyIsPaidAndItsSummariesAreBound() {
        PreferenceFragment screen = open(IDMSettingsActivity.ProxyPreferenceFragment.class);
        assertEquals("None", screen.findPreference("idm_pref_proxy_type").getSummary());
        assertFalse(screen.findPreference("idm_pref_proxy_host").isEnabled());
        click(screen, "idm_pref_proxy");
        MaterialDialog upgrade = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.upgrade_required_proxy), upgrade.getContentView().getText().toString());
        assertFalse(((SwitchPreference) screen.findPreference("idm_pref_proxy")).isChecked());
        assertFalse(AppUtils.getPreferences(app).getBoolean("idm_pref_proxy", true));
    }

    @Test
    public void retryCountShowsInSummaryAndSettings() {
        PreferenceFragment screen = open(IDMSettingsActivity.RetryPreferenceFragment.class);
        EditTextPreference count = (EditTextPreference) screen.findPreference("idm_pref_retry_count");
        assertEquals(app.getString(R.string.unlimited_retries), count.getSummary());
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

    @Test
    public void customUserAgentIsStored() {
        PreferenceFragment screen = open(IDMSettingsActivity.AdvancePreferenceFragment.class);
        click(screen, "idm_pref_user_agent");
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        list.getRecyclerView().findViewHolderForAdapterPosition(3).itemView.performClick();
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText(" Agent/1.0 ");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isShowing());
        assertEquals(app.getString(R.string.agent_custom), screen.findPreference("idm_pref_user_agent").getSummary());
        leave();
        assertEquals(3, AppUtils.getSettings(app).getUserAgentIndex());
        assertEquals("Agent/1.0", AppUtils.getSettings(app).getUserAgentByIndex(3));
    }

    @Test
    public void languageIsSavedAtOnceWithRestartNotice() {
        PreferenceFragment screen = open(IDMSettingsActivity.GeneralPreferenceFragment.class);
        click(screen, "idm_pref_language");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Deutsch", screen.findPreference("idm_pref_language").getSummary());
        assertEquals("de", AppUtils.loadSettings(app, true, false).getLanguage());
        ArrayList<View> notice = new ArrayList<View>();
        controller.get().getWindow().getDecorView().findViewsWithText(notice,
                app.getString(R.string.request_app_restart), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, notice.size());
    }

    @Test
    public void themeIsPaid() {
        PreferenceFragment screen = open(IDMSettingsActivity.GeneralPreferenceFragment.class);
        click(screen, "idm_pref_theme");
        MaterialDialog upgrade = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.upgrade_required_theme), upgrade.getContentView().getText().toString());
        upgrade.getActionButton(DialogAction.POSITIVE).performClick();
        leave();
        assertFalse(AppUtils.getSettings(app).isDarkTheme());
    }

    @Test
    public void seekBarValueIsStoredAndShownPlusOne() {
        PreferenceFragment screen = open(IDMSettingsActivity.GeneralPreferenceFragment.class);
        SeekPreference parts = (SeekPreference) screen.findPreference("idm_pref_download_part");
        View view = parts.getView(null, screen.getListView());
        parts.onProgressChanged((SeekBar) view.findViewById(R.id.seekbar), 4, true);
        assertEquals("5", ((TextView) view.findViewById(R.id.seekbar_value)).getText().toString());
        leave();
        assertEquals(5, AppUtils.getSettings(app).getDownloadPart());
    }
}
