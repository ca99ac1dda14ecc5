/*
 * Drives MainActivity under Robolectric. Clicking the open-browser menu item must start the
 * browser activity for a result. Delivering that result must make the list show a download queued
 * in the meantime. The test polls the view tree for rows instead of checking once after the result
 * arrives.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.infinity.downloadmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.DownloadInfo;
import unnamed.DownloadManager;

/**
 * The browser is opened for a result; coming back from it reloads the download list.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserResultTest {

    @Test
    public void returningFromTheBrowserReloadsTheList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_open_browser);
        ShadowActivity.IntentForResult browser = shadowOf(main).getNextStartedActivityForResult();
        // The started component must be the browser activity, not the app's own MainActivity of
        // the same simple name.
        assertEquals(acr.browser.lightning.activity.MainActivity.class.getName(), browser.intent.getComponent().getClassName());

        // What the browser's download dialog adds while it is open.
        DownloadManager.getInstance().getQueue().add(new DownloadInfo(true).setUri("http://127.0.0.1/added.zip").setName("added.zip").setDir(main.getFilesDir().getPath()));
        // Even a cancelled result with no data has to trigger the reload.
        shadowOf(main).receiveResult(browser.intent, Activity.RESULT_CANCELED, null);
        int rows = 0;
        // Allows up to 100 rounds of 50 ms, about five seconds. Each round runs the main looper's
        // pending work, then counts rows, and the loop stops at the first non-zero count.
        for (int i = 0; i < 100 && rows == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            rows = rows(main.getWindow().getDecorView());
        }
        assertTrue(rows > 0);
    }

    /**
     * Searches the views depth-first for the shown listView and returns its adapter's count. A
     * missing adapter counts as 0, and a hidden or absent list gives 0 overall.
     */
    private static int rows(View view) {
        if (view instanceof ListView && view.getId() == R.id.listView && view.isShown()) {
            return ((ListView) view).getAdapter() == null ? 0 : ((ListView) view).getAdapter().getCount();
        }
        int rows = 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            rows += rows(((ViewGroup) view).getChildAt(i));
        }
        return rows;
    }
}
