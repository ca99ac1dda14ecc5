/*
 * Checks the user messages ErrorException builds for numbered error codes and the labels TriState
 * gives, resolved through the app's string resources in the Robolectric application context.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.infinity.downloadmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * openBrowser and capacity shape the message for some codes; code 0 falls back to the detail
     * text.
     */
    private String message(int code, boolean openBrowser, long capacity) {
        return new ErrorException(code, "detail").getUserMessage(context, openBrowser, capacity);
    }

    @Test
    public void errorCodesResolveThroughPinnedNumbersToTheirNamedStrings() {
        // Each pair is an error code and the string resource it must resolve to; 110 and 126 both
        // concern login credentials but reach different strings.
        int[][] codes = {{121, R.string.file_not_found_server}, {127, R.string.link_expired},
                {122, R.string.access_forbidden}, {117, R.string.url_returned_webpage},
                {110, R.string.invalid_login_credentials}, {118, R.string.not_enough_space},
                {128, R.string.wifi_not_connected}, {129, R.string.no_network_connection},
                {119, R.string.write_permission_denied}, {120, R.string.err_location_not_found},
                {123, R.string.location_mounted_ro}, {132, R.string.error_creating_file},
                {124, R.string.err_connect_proxy}, {125, R.string.proxy_requires_auth},
                {126, R.string.invalid_login_credentials_proxy}};
        for (int[] code : codes) {
            assertEquals("code " + code[0], context.getString(code[1]), message(code[0], false, 0));
        }
        assertEquals("detail", message(0, false, 0));
    }

    @Test
    public void webPageHintAndPhoneStorageAdviceAreFormatted() {
        // With openBrowser true, code 117 gets the tap-to-open hint appended in parentheses.
        assertEquals("The link returned a web page (Tap to open in the browser)", message(117, true, 0));
        // Code 132 with this capacity gives the phone storage advice, with its bold markup kept as
        // literal text.
        assertEquals("Cannot write here. Use <b>Phone storage</b> instead.", message(132, false, 4294900000L));
    }

    @Test
    public void triStateLabelsResolveToYesAndNo() {
        assertEquals(context.getString(R.string.yes), TriState.YES.getLabel(context));
        assertEquals(context.getString(R.string.no), TriState.NO.getLabel(context));
        // NONE is not resolved through a resource; its label is the literal N/A.
        assertEquals("N/A", TriState.NONE.getLabel(context));
    }
}
