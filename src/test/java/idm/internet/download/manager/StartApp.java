/*
 * main runs the nested Host class through JUnitCore, prints each failure's trace and exits with 0
 * on success or 1 otherwise. Host.run builds the package's launcher activity, optionally with a
 * VIEW intent. For the given number of seconds it then alternates between starting services the
 * app queued and advancing the main looper, because Robolectric runs neither by itself. Afterwards
 * it draws the decor view into a PNG and prints the texts of any showing dialog and the rows of
 * the download list. The services map keeps one controller per service class for the whole run.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.infinity.downloadmanager.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: not a test. Usage (see README):
 * {@code -Dlink=<url>} hands MainActivity that link as a VIEW intent, {@code -Dseconds=<n>} is how
 * long the main looper runs (default 5). Writes target/main-screen.png and prints the download list.
 */
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part: launch, run the looper and the started services, take the picture. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h720dp")
    public static class Host {
        /**
         * Keyed by class name, so each service is created once and later intents go to the same
         * instance.
         */
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

        @Test
        public void run() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // The package's launch intent supplies the launcher component. With -Dlink it is
            // replaced by a VIEW intent for that link aimed at the same component, so the launcher
            // receives the link.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String link = System.getProperty("link");
            if (link != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(intent.getComponent());
            }
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            // The end time is now plus seconds times 1000 ms, so -Dseconds=3 runs about 3000 ms.
            // Integer.getInteger falls back to 5 when the property is missing or not a number.
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
            while (System.currentTimeMillis() < end) {
                runStartedServices(RuntimeEnvironment.getApplication());
                // Each round advances the looper clock by 50 ms and also sleeps 50 ms of real
                // time, so background threads can progress between rounds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which follows the w400dp-h720dp
            // qualifiers on Host.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window: " + png.getAbsolutePath());
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // getLatestDialog is null when no dialog was opened, and only a dialog still showing
            // is printed.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
            }
            printRows(window);
        }

        /** Runs each service the app started, as the system would. */
        @SuppressWarnings("unchecked")
        private void runStartedServices(android.app.Application app) throws Exception {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                    services.put(name, controller);
                }
                // withIntent hands the new intent to the existing controller before startCommand,
                // so a second intent for an already created service reaches it without a second
                // create.
                controller.withIntent(started).startCommand(0, services.size());
            }
        }

        private static void printRows(View view) {
            // A list counts only when it has the listView id and its parent is at least partly
            // visible on screen, so a list on a hidden page is skipped. Any other ViewGroup is
            // searched child by child.
            if (view instanceof ListView && view.getId() == R.id.listView && ((View) view.getParent()).getGlobalVisibleRect(new Rect())) {
                Adapter adapter = ((ListView) view).getAdapter();
                // A list without an adapter is reported as 0 rows.
                System.out.println("download list: " + (adapter == null ? 0 : adapter.getCount()) + " rows");
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    StringBuilder row = new StringBuilder();
                    // Each row view is built fresh by the adapter with no convertView, and its
                    // visible texts are collected into one line.
                    texts(adapter.getView(i, null, (ViewGroup) view), row);
                    System.out.println("  " + row.toString().trim());
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printRows(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        private static StringBuilder texts(View view, StringBuilder row) {
            // Only visible TextViews add text, but children of a hidden ViewGroup are still
            // walked. Each text is followed by " | ", so a row reads "a | b | " before the caller
            // trims the trailing space.
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                row.append(((TextView) view).getText()).append(" | ");
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), row);
                }
            }
            return row;
        }
    }
}
