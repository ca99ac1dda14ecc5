/*
 * Builds the settings screen from headers in an XML resource, which are shown beside the chosen
 * category only on extra-large screens. Each category is a nested PreferenceFragment that applies
 * the dark or light theme, inflates its own XML and wires its rows. Most rows get their summary
 * from one shared static listener, bound through bindSummaryWithDefault, which formats the stored
 * value and enables or disables dependent rows. User agent and language have their own listeners,
 * and the proxy switch and theme row open an upgrade dialog. On destroy every category fragment
 * saves the app settings and sends a refresh-settings action to DownloadService.
 */
package idm.internet.download.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.infinity.downloadmanager.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import unnamed.AppUtils;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 * <p>
 * See <a href="http://developer.android.com/design/patterns/settings.html">
 * Android Design: Settings</a> for design guidelines and the <a
 * href="http://developer.android.com/guide/topics/ui/settings.html">Settings
 * API Guide</a> for more information on developing a Settings UI.
 */
public class IDMSettingsActivity extends AppCompatPreferenceActivity {

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdateListener = new Preference.OnPreferenceChangeListener() {
        // Shared by every bound row and also called directly by bindSummaryWithDefault and the
        // notification dialog. Type checks run before key checks, so a ListPreference or
        // RingtonePreference never reaches the key-based branches. Callers pass either the stored
        // string, which defaults to empty, or a Boolean for switches.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A Boolean becomes "true" or "false" here, which is what the generic branch at the
            // end would display.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value is not one of the entry values, for
                // example the empty default read by bindSummaryWithDefault. The summary then
                // becomes null instead of indexing the entries array out of range.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

                try {
                    if (preference.getKey().equals("idm_pref_proxy_type")) {
                        // Only the first entry (index 0) disables the four proxy fields. Any other
                        // index enables them, including -1 for an unknown value. If one of these
                        // keys is missing, findPreference yields null and the catch below swallows
                        // the failure, which leaves the remaining fields untouched.
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_host").setEnabled(index != 0);
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_port").setEnabled(index != 0);
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_user").setEnabled(index != 0);
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_pass").setEnabled(index != 0);
                    }
                } catch (Throwable ex) {
                }
            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    // An empty value was handled above, so this parses a stored ringtone URI. A
                    // null result means the URI could not be resolved to a ringtone.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        try {
                            // If getTitle throws, the catch leaves whatever summary was shown
                            // before.
                            String name = ringtone.getTitle(preference.getContext());
                            preference.setSummary(name);
                        } catch (Exception ex) {
                        }
                    }
                }

            } else if (preference.getKey().equals("idm_pref_notifications") && value instanceof Boolean) {
                // Reached only when the value is a Boolean; a string stored under this key falls
                // through to the generic branch. With notifications on (true), the two toast
                // options are disabled; with notifications off, they are enabled.
                try {
                    boolean val = (Boolean) value;
                    preference.getPreferenceManager().findPreference("idm_pref_show_toast_error").setEnabled(!val);
                    preference.getPreferenceManager().findPreference("idm_pref_show_toast_complete").setEnabled(!val);
                } catch (Throwable ex) {
                }

            } else if (preference.getKey().equals("idm_pref_customize_progress_bar") && value instanceof Boolean) {
                // The summary is one of two fixed strings chosen by the switch state, not the raw
                // "true" or "false".
                boolean val = (Boolean) value;
                if (val)
                    preference.setSummary(preference.getContext().getString(R.string.display_progress_1));
                else
                    preference.setSummary(preference.getContext().getString(R.string.display_progress_2));

            } else if (preference.getKey().equals("idm_pref_proxy_pass")) {
                // The mask has a fixed length, so a 3-character and a 20-character password both
                // show as eight asterisks. An empty password gives an empty summary.
                if (!AppUtils.isEmpty(stringValue)) {
                    preference.setSummary(maskPassword(stringValue.length()));
                } else {
                    preference.setSummary("");
                }
            } else if (preference.getKey().equals("idm_pref_retry_interval") || preference.getKey().equals("idm_pref_timeout")) {
                // Both keys show the number through the n_seconds format, and an empty value is
                // shown as "0". For example, "30" is formatted with 30 as its argument.
                preference.setSummary(preference.getContext().getString(R.string.n_seconds, AppUtils.isEmpty(stringValue) ? "0" : stringValue));
            } else if (preference.getKey().equals("idm_pref_retry_count") && AppUtils.toInt(stringValue, 0) <= 0) {
                // A count that AppUtils.toInt turns into zero or less, including its 0 fallback
                // for unparsable text, shows the unlimited-retries text. A positive count such as
                // "5" fails this test and is shown as "5" by the generic branch.
                preference.setSummary(preference.getContext().getString(R.string.unlimited_retries));
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true accepts every change, so the framework persists the new value; this
            // listener only updates display and enabled state.
            return true;
        }

        // Only the sign of count matters: any positive length gives the same eight characters.
        private String maskPassword(int count) {
            return count <= 0 ? "" : "********";
        }
    };

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout. Small, normal and large layouts
        // compare below SCREENLAYOUT_SIZE_XLARGE, so only extra-large screens return true.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryUpdateListener
     */
    private static void bindSummary(Preference preference) {
        // The false default only matters for SwitchPreference rows whose key has no stored value
        // yet.
        bindSummaryWithDefault(preference, false);
    }

    /**
     * Setting the listener replaces any change listener set earlier on the preference, so a
     * preference needing its own change logic, like language, is not passed here. The immediate
     * call formats the summary and enabled states from the stored value when the fragment is
     * created.
     */
    private static void bindSummaryWithDefault(Preference preference, boolean defaultValue) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryUpdateListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (preference instanceof SwitchPreference) {
            // Switches are read as a boolean so the listener's Boolean branches match. For a
            // missing key, defaultValue decides, for example true for the notifications switch.
            summaryUpdateListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), defaultValue));

        } else {
            // Other rows are read as strings, and a missing key yields "". That shows as a silent
            // ringtone, "0" seconds, unlimited retries, or a null list summary, depending on the
            // branch.
            summaryUpdateListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so the activity's views are created with it.
        if (AppUtils.getSettings(getApplicationContext()).isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    /**
     * Shows the "up" button in the action bar, if there is one.
     */
    private void setupActionBar() {
        // The action bar can be null when the theme provides none, so the up button is only
        // enabled when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Two panes only on extra-large screens; other devices show the header list and open each
        // category on its own.
        return isXLargeScreen(this);
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Each header's fragment class must also pass isValidFragment, or the framework refuses to
        // open it.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // The names must match exactly, so a new settings fragment, or a subclass of a listed one,
        // is rejected until it is added here.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || RetryPreferenceFragment.class.getName().equals(fragmentName)
                || ProxyPreferenceFragment.class.getName().equals(fragmentName)
                || AdvancePreferenceFragment.class.getName().equals(fragmentName)
                ;
    }

    /**
     * This fragment shows advanced preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AdvancePreferenceFragment extends PreferenceFragment {
        /**
         * After the fragment is gone, settings are reloaded through AppUtils.loadSettings, saved,
         * and DownloadService is sent the refresh-settings action. Any exception, such as
         * getActivity() returning null, is swallowed so destruction is not interrupted.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            try {
                AppUtils.loadSettings(getActivity().getApplicationContext(), false, true)
                        .save(getActivity().getApplicationContext());

                getActivity().startService(
                        new Intent(getActivity().getApplicationContext(), DownloadService.class)
                                .setAction("idm.internet.download.manager:action_refresh_settings"));
            } catch (Exception ex) {
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The host activity's theme is set again before super.onCreate, the same choice the
            // activity made, so this fragment's rows are styled to match.
            if (AppUtils.getSettings(getActivity().getApplicationContext()).isDarkTheme()) {
                getActivity().setTheme(R.style.AppThemeDark);
            } else {
                getActivity().setTheme(R.style.AppTheme);
            }
            super.onCreate(savedInstanceState);
            // The findPreference lookups below depend on keys defined in this XML; a missing key
            // would return null and fail on use.
            addPreferencesFromResource(R.xml.pref_advanced);
            // Needed for onOptionsItemSelected below to receive the up button.
            setHasOptionsMenu(true);
            bindSummary(findPreference("idm_pref_timeout"));

            // The user agent is not bound through the shared listener. Its text and chosen index
            // are kept as two separate keys in the store returned by AppUtils.getPreferences, and
            // this code reads and writes them itself.
            SharedPreferences sharedPreferences = AppUtils.getPreferences(getActivity().getApplicationContext());
            final Preference userAgent = findPreference("idm_pref_user_agent");
            String tempUA = sharedPreferences.getString("idm_pref_user_agent", "");
            // The builder and AtomicInteger are final holders that the nested dialog callbacks can
            // mutate, since anonymous classes may only capture effectively final locals.
            final StringBuilder userAgentVal;
            if (AppUtils.isEmpty(tempUA)) {
                userAgentVal = new StringBuilder();
            } else {
                userAgentVal = new StringBuilder(tempUA.trim());
            }
            // Indexes follow the dialog's item order: 0 default, 1 desktop, 2 mobile, 3 custom.
            // Any other stored index, such as 5, falls to the last branch and is treated as 0.
            final AtomicInteger selected = new AtomicInteger(sharedPreferences.getInt("idm_pref_user_agent_index", 0));
            if (selected.get() == 1)
                userAgent.setSummary(getString(R.string.agent_desktop));
            else if (selected.get() == 2)
                userAgent.setSummary(getString(R.string.agent_mobile));
            else if (selected.get() == 3) {
                // Index 3 with no saved custom text shows default and resets only the in-memory
                // index. The stored index stays 3 until a choice in the dialog rewrites it.
                if (AppUtils.isEmpty(userAgentVal.toString())) {
                    userAgent.setSummary(getString(R.string.agent_default));
                    selected.set(0);
                } else {
                    userAgent.setSummary(getString(R.string.agent_custom));
                }
            } else {
                userAgent.setSummary(getString(R.string.agent_default));
                selected.set(0);
            }


            // With autoDismiss(false) and alwaysCallSingleChoiceCallback, each tap reaches
            // onSelection without closing the list. This lets the list stay open while the
            // custom-text dialog is shown. The list opens preselected at the current index.
            userAgent.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            new MaterialDialog.Builder(AdvancePreferenceFragment.this.getActivity())
                                    .autoDismiss(false)
                                    .title(getString(R.string.title_user_agent))
                                    .items(new String[]{
                                            getString(R.string.agent_default),
                                            getString(R.string.agent_desktop),
                                            getString(R.string.agent_mobile),
                                            getString(R.string.agent_custom)
                                    }).alwaysCallSingleChoiceCallback()
                                    .itemsCallbackSingleChoice(selected.get(), new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(final MaterialDialog parentDialog, View itemView, int which, CharSequence text) {
                                            // Choosing Custom opens a second dialog for text,
                                            // prefilled with the current custom value. The list is
                                            // closed only when that dialog is dismissed; any other
                                            // choice closes the list at once.
                                            if (which == 3) {
                                                new MaterialDialog.Builder(AdvancePreferenceFragment.this.getActivity())
                                                        .title(getString(R.string.agent_custom))
                                                        .inputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                                                        .input(getString(R.string.title_user_agent),
                                                                userAgentVal.toString(), true, new MaterialDialog.InputCallback() {
                                                                    // Left empty on purpose of the flow: the text is
                                                                    // read from the input field in the OK callback
                                                                    // instead.
                                                                    @Override
                                                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                                                    }
                                                                })
                                                        .positiveText(getString(R.string.action_ok))
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                // Blank input is ignored, keeping the previous
                                                                // custom text. Otherwise the trimmed text replaces
                                                                // the builder's contents and is committed
                                                                // synchronously.
                                                                if (dialog.getInputEditText() != null && !AppUtils.isBlank(dialog.getInputEditText().getText(), true)) {
                                                                    selected.set(3);
                                                                    userAgentVal.setLength(0);
                                                                    userAgentVal.append(dialog.getInputEditText().getText().toString().trim());
                                                                    sharedPreferences.edit().putString("idm_pref_user_agent", userAgentVal.toString()).commit();
                                                                }
                                                            }
                                                        }).dismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        // This runs on any dismissal of the input dialog. If
                                                        // custom text exists, even from an earlier session,
                                                        // the index becomes 3; if not, the index keeps its
                                                        // previous value. Closing the parent list here then
                                                        // triggers the list's dismiss listener below.
                                                        if (userAgentVal.length() > 0) {
                                                            selected.set(3);
                                                        }
                                                        parentDialog.dismiss();
                                                    }
                                                })
                                                        .show();
                                            } else {
                                                parentDialog.dismiss();
                                            }

                                            return true;
                                        }
                                    }).dismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The index is read from the list's selected item when it
                                    // closes. Indexes 0 to 2 are saved directly. Index 3 is saved
                                    // only if the index holder already reads 3, i.e. custom text
                                    // exists, so cancelling an empty custom entry keeps the
                                    // previous summary and stored index.
                                    int index = ((MaterialDialog) dialog).getSelectedIndex();
                                    if (index == 0) {
                                        selected.set(0);
                                        userAgent.setSummary(getString(R.string.agent_default));
                                        sharedPreferences.edit().putInt("idm_pref_user_agent_index", 0).commit();
                                    } else if (index == 1) {
                                        selected.set(1);
                                        userAgent.setSummary(getString(R.string.agent_desktop));
                                        sharedPreferences.edit().putInt("idm_pref_user_agent_index", 1).commit();
                                    } else if (index == 2) {
                                        selected.set(2);
                                        userAgent.setSummary(getString(R.string.agent_mobile));
                                        sharedPreferences.edit().putInt("idm_pref_user_agent_index", 2).commit();
                                    } else if (index == 3 && selected.get() == 3) {
                                        selected.set(3);
                                        userAgent.setSummary(getString(R.string.agent_custom));
                                        sharedPreferences.edit().putInt("idm_pref_user_agent_index", 3).commit();
                                    }
                                }
                            }).show();
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // The up button starts a new settings activity instead of finishing this screen;
                // every other item goes to the default handling.
                startActivity(new Intent(getActivity(), IDMSettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows proxy preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ProxyPreferenceFragment extends PreferenceFragment {

        @Override
        public void onDestroy() {
            // Same save-and-refresh sequence as the other category fragments, with exceptions
            // swallowed.
            super.onDestroy();
            try {
                AppUtils.loadSettings(getActivity().getApplicationContext(), false, true)
                        .save(getActivity().getApplicationContext());

                getActivity().startService(
                        new Intent(getActivity().getApplicationContext(), DownloadService.class)
                                .setAction("idm.internet.download.manager:action_refresh_settings"));
            } catch (Exception ex) {
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            if (AppUtils.getSettings(getActivity().getApplicationContext()).isDarkTheme()) {
                getActivity().setTheme(R.style.AppThemeDark);
            } else {
                getActivity().setTheme(R.style.AppTheme);
            }
            super.onCreate(savedInstanceState);
            // The proxy keys below are looked up in this XML.
            addPreferencesFromResource(R.xml.pref_proxy);
            setHasOptionsMenu(true);
            // The type enables or disables the other fields. The password summary is masked.
            bindSummary(findPreference("idm_pref_proxy_type"));
            // Host, port and user have no special branch, so their summaries show the raw stored
            // text.
            bindSummary(findPreference("idm_pref_proxy_host"));
            bindSummary(findPreference("idm_pref_proxy_port"));
            bindSummary(findPreference("idm_pref_proxy_user"));
            bindSummary(findPreference("idm_pref_proxy_pass"));

            // The cast requires idm_pref_proxy to be a SwitchPreference in pref_proxy.
            SwitchPreference proxy = (SwitchPreference) findPreference("idm_pref_proxy");
            // Every click on the proxy switch opens the upgrade dialog and then unchecks the
            // switch. setChecked(false) runs right after show, not after a button press, so the
            // switch ends unchecked whichever button is chosen.
            proxy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new MaterialDialog.Builder(ProxyPreferenceFragment.this.getActivity())
                            .cancelable(false)
                            .title(ProxyPreferenceFragment.this.getString(R.string.upgrade_required))
                            .content(ProxyPreferenceFragment.this.getString(R.string.upgrade_required_proxy))
                            .positiveText(ProxyPreferenceFragment.this.getString(R.string.buy_now))
                            .negativeText(ProxyPreferenceFragment.this.getString(R.string.close))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Only this button acts; Close just dismisses, and
                                    // cancelable(false) means the dialog can't be dismissed from
                                    // outside it.
                                    AppUtils.startPurchase(ProxyPreferenceFragment.this.getActivity().getApplicationContext());
                                }
                            })
                            .show();

                    proxy.setChecked(false);
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), IDMSettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows retry preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class RetryPreferenceFragment extends PreferenceFragment {
        @Override
        public void onDestroy() {
            super.onDestroy();
            try {
                // Same save-and-refresh sequence as the other category fragments, with exceptions
                // swallowed.
                AppUtils.loadSettings(getActivity().getApplicationContext(), false, true)
                        .save(getActivity().getApplicationContext());

                getActivity().startService(
                        new Intent(getActivity().getApplicationContext(), DownloadService.class)
                                .setAction("idm.internet.download.manager:action_refresh_settings"));
            } catch (Exception ex) {
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            if (AppUtils.getSettings(getActivity().getApplicationContext()).isDarkTheme()) {
                getActivity().setTheme(R.style.AppThemeDark);
            } else {
                getActivity().setTheme(R.style.AppTheme);
            }
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_retry);
            setHasOptionsMenu(true);
            // A count of zero or less shows the unlimited-retries text. The interval below is
            // shown in seconds.
            bindSummary(findPreference("idm_pref_retry_count"));
            bindSummary(findPreference("idm_pref_retry_interval"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), IDMSettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows notification preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onDestroy() {
            super.onDestroy();
            try {
                // Same save-and-refresh sequence as the other category fragments, with exceptions
                // swallowed.
                AppUtils.loadSettings(getActivity().getApplicationContext(), false, true)
                        .save(getActivity().getApplicationContext());

                getActivity().startService(
                        new Intent(getActivity().getApplicationContext(), DownloadService.class)
                                .setAction("idm.internet.download.manager:action_refresh_settings"));
            } catch (Exception ex) {
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            if (AppUtils.getSettings(getActivity().getApplicationContext()).isDarkTheme()) {
                getActivity().setTheme(R.style.AppThemeDark);
            } else {
                getActivity().setTheme(R.style.AppTheme);
            }
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);
            // Ask for confirmation before notifications are turned off.
            findPreference("idm_pref_notifications").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The dialog is shown only when the switch reads unchecked at click
                            // time. Disable keeps it off, while Cancel rechecks it and re-runs the
                            // shared listener.
                            if (preference instanceof SwitchPreference) {
                                final SwitchPreference notification = (SwitchPreference) preference;
                                if (!notification.isChecked()) {
                                    new MaterialDialog.Builder(NotificationPreferenceFragment.this.getActivity())
                                            .title(getString(R.string.title_warning) + "!")
                                            .cancelable(false)
                                            .content(getString(R.string.warn_disable_notification))
                                            .positiveText(getString(R.string.disable))
                                            .negativeText(getString(R.string.action_cancel))
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    notification.setChecked(false);
                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    notification.setChecked(true);
                                                    // setChecked does not call the change listener,
                                                    // so the toast options are updated here.
                                                    summaryUpdateListener.onPreferenceChange(notification, true);
                                                }
                                            })
                                            .show();
                                    // Returning true only when the dialog was shown; in every
                                    // other case false leaves the click to default handling.
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
            // This sets a change listener, separate from the click listener above, so both stay
            // active. The default of true means a never-stored value counts as on, which starts
            // the two toast options disabled.
            bindSummaryWithDefault(findPreference("idm_pref_notifications"), true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), IDMSettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onDestroy() {
            super.onDestroy();
            try {
                // Same save-and-refresh sequence as the other category fragments, with exceptions
                // swallowed.
                AppUtils.loadSettings(getActivity().getApplicationContext(), false, true)
                        .save(getActivity().getApplicationContext());

                getActivity().startService(
                        new Intent(getActivity().getApplicationContext(), DownloadService.class)
                                .setAction("idm.internet.download.manager:action_refresh_settings"));
            } catch (Exception ex) {
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            if (AppUtils.getSettings(getActivity().getApplicationContext()).isDarkTheme()) {
                getActivity().setTheme(R.style.AppThemeDark);
            } else {
                getActivity().setTheme(R.style.AppTheme);
            }
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // An empty stored ringtone shows the silent text; otherwise the ringtone's title is
            // shown.
            bindSummary(findPreference("idm_pref_sound_ringtone"));
            // With no stored value, the progress bar switch counts as off and shows the second
            // display text.
            bindSummaryWithDefault(findPreference("idm_pref_customize_progress_bar"), false);

            final ListPreference language = (ListPreference) findPreference("idm_pref_language");
            // Language uses its own change listener, so the initial summary is set by hand here.
            // An unknown value gives index -1 and a null summary.
            int lindex = language.findIndexOfValue(language.getValue());
            // Captured once when the fragment is created. Each later choice is compared with it,
            // so switching from en to fr shows the restart notice, and switching back to en shows
            // nothing.
            final String originalLanguage = AppUtils.getSettings(getActivity().getApplicationContext()).getLanguage();
            // Set the summary to reflect the new value.
            language.setSummary(lindex >= 0 ? language.getEntries()[lindex] : null);
            language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String stringValue = newValue.toString();

                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);

                    // Set the summary to reflect the new value.
                    preference.setSummary(
                            index >= 0
                                    ? listPreference.getEntries()[index]
                                    : null);
                    // The new language is written into the app settings at once, in addition to
                    // the preference value persisted when this listener returns true.
                    AppUtils.loadSettings(getActivity().getApplicationContext(), false, true)
                            .setLanguage(stringValue)
                            .save(getActivity().getApplicationContext());

                    if (!stringValue.equals(originalLanguage)) {
                        // getView() gives the snackbar its anchor. A failure while recoloring its
                        // background is swallowed, and the snackbar is still shown.
                        Snackbar snax = Snackbar.make(getView(), getString(R.string.request_app_restart), Snackbar.LENGTH_LONG);
                        try {
                            View snackView = snax.getView();
                            snackView.setBackgroundColor(Color.parseColor("#f59714"));
                        } catch (Exception ex) {
                        }

                        snax.show();
                    }

                    return true;
                }
            });

            // The summary is fixed to the light theme, and a click only opens the upgrade dialog;
            // nothing is stored by this row's listener.
            Preference theme = findPreference("idm_pref_theme");
            theme.setSummary(getString(R.string.theme_light));
            theme.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            new MaterialDialog.Builder(GeneralPreferenceFragment.this.getActivity())
                                    .cancelable(false)
                                    .title(getString(R.string.upgrade_required))
                                    .content(getString(R.string.upgrade_required_theme))
                                    .positiveText(getString(R.string.buy_now))
                                    .negativeText(getString(R.string.close))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            AppUtils.startPurchase(GeneralPreferenceFragment.this.getActivity().getApplicationContext());
                                        }
                                    })
                                    .show();
                            return true;
                        }
                    });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), IDMSettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
