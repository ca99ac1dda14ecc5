/*
 * Checks the device readers against Robolectric's emulated settings, keyguard, file-system stats
 * and input method manager. Each test first sets the platform value through Settings or a shadow,
 * then reads it back through the reader. A reader is judged only by how it maps what the system
 * reports. The class-level Config installs SubtypeShadow for every test, so any InputMethodManager
 * here answers with the same two fixed subtypes.
 */
package com.privito.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceReadersTest.SubtypeShadow.class)
public class DeviceReadersTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so the stats registered for
     * it apply to no other test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void airplaneModeFollowsTheGlobalSetting() {
        // Nothing has set the value yet, so the reader must treat a missing setting as off.
        assertFalse(AirplaneMode.isAirplaneModeOn(context));
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(AirplaneMode.isAirplaneModeOn(context));
        // Setting it back checks that the reader reads the setting again rather than keeping its
        // first answer.
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0);
        assertFalse(AirplaneMode.isAirplaneModeOn(context));
    }

    @Test
    public void developerSettingsFollowTheGlobalSetting() {
        assertFalse(DeveloperSettings.isDevelopmentSettingsEnabled(context));
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertTrue(DeveloperSettings.isDevelopmentSettingsEnabled(context));
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        assertFalse(DeveloperSettings.isDevelopmentSettingsEnabled(context));
    }

    @Test
    public void deviceSecurityFollowsTheKeyguard() {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The shadow's flag is what the keyguard reports as secure, so the reader's answer must
        // follow each change of it.
        shadowOf(keyguard).setIsDeviceSecure(true);
        assertTrue(DeviceSecurity.isDeviceSecured(context));
        shadowOf(keyguard).setIsDeviceSecure(false);
        assertFalse(DeviceSecurity.isDeviceSecured(context));
    }

    @Test
    public void locationModeNamesTheThreeModesAndNothingElse() {
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals("high", LocationMode.getLocationMode(context));
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        assertEquals("batterySaving", LocationMode.getLocationMode(context));
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        assertEquals("sensorsOnly", LocationMode.getLocationMode(context));
        // Off has no name, so the reader returns null rather than a string.
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertNull(LocationMode.getLocationMode(context));
    }

    @Test
    public void diskSpaceIsTheAvailableBlocksOfTheFolder() throws Exception {
        File dir = folder.newFolder();
        // Registers 1000 total, 500 free and 300 available blocks. The expected value uses only
        // the 300 available ones, so a reader using the free or total count would fail.
        ShadowStatFs.registerStats(dir, 1000, 500, 300);
        assertEquals(300L * ShadowStatFs.BLOCK_SIZE, DiskSpace.availableBytes(context, dir.getPath()));
    }

    @Test
    public void inputMethodsListEachSubtypeWithItsLanguageTagOrLocale() throws Exception {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The shadow ignores the InputMethodInfo it receives, so any package, class, label and
        // settings names will do.
        List<JSONObject> methods = InputMethods.getInputMethods(new InputMethodInfo("p", "c", "l", "s"), manager);
        assertEquals(2, methods.size());
        assertEquals("keyboard", methods.get(0).getString("method"));
        // The first subtype carries a language tag, which the reader reports in place of its
        // locale de_DE.
        assertEquals("de-DE", methods.get(0).getString("language"));
        assertEquals("voice", methods.get(1).getString("method"));
        // The second subtype has no language tag, so the reader falls back to its locale string as
        // is, underscore included.
        assertEquals("fr_FR", methods.get(1).getString("language"));
    }

    /** Serves a fixed list of enabled subtypes. */
    @Implements(InputMethodManager.class)
    public static class SubtypeShadow extends ShadowInputMethodManager {
        /**
         * Replaces the manager's real method: the same two subtypes come back whatever
         * InputMethodInfo or implicit flag is passed.
         */
        @Implementation
        protected List<InputMethodSubtype> getEnabledInputMethodSubtypeList(InputMethodInfo imi, boolean implicit) {
            return Arrays.asList(
                    new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeMode("keyboard")
                            .setSubtypeLocale("de_DE").setLanguageTag("de-DE").build(),
                    new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeMode("voice")
                            .setSubtypeLocale("fr_FR").build());
        }
    }
}
