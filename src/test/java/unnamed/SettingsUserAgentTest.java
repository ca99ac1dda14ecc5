/*
 * Checks that a custom user agent stored in preferences reaches the server. The preferences are
 * written first, then AppUtils.loadSettings reads them into AppSettings. The agent those settings
 * select is put on the DownloadInfo before it is saved and started. A JDK HttpServer on a loopback
 * port records the User-agent header of every request and answers with 10 zero bytes. The test
 * pumps the main looper until the listener reports an end, then expects one agent string across
 * all requests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsUserAgentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void customUserAgentOfTheSettingsIsSentByTheNextDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // What the advanced settings screen stores for a custom agent.
        AppUtils.getPreferences(context).edit().putString("idm_pref_user_agent", "Agent/1.0")
                .putInt("idm_pref_user_agent_index", 3).commit();
        AppSettings settings = AppUtils.loadSettings(context, false, true);
        final Set<String> agents = Collections.synchronizedSet(new HashSet<String>());
        // Port 0 lets the system choose a free port, read back to build the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A synchronized set because the handler runs on server threads; it keeps only
            // distinct values.
            agents.add(exchange.getRequestHeaders().getFirst("User-agent"));
            // The declared length 10 matches the bytes written, so the response is complete.
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        server.start();
        DownloadDao.getInstance(context);
        DownloadInfo info = new DownloadInfo(true);
        info.setUri("http://127.0.0.1:" + server.getAddress().getPort() + "/a.bin");
        info.setDir(folder.getRoot().getPath());
        info.setName("a.bin");
        info.setWifiOnly(false);
        // As the new-download dialog takes the agent the settings select.
        info.setUserAgent(settings.getUserAgentByIndex(settings.getUserAgentIndex()));
        DownloadManager.getInstance().getStore().save(info, true);
        DownloadManagerTest.Listener listener = new DownloadManagerTest.Listener();
        DownloadManager.getInstance().start(context, new DownloadRequest.DownloadRequestBuilder()
                .setDownloadInfo(info).build(), info.getKey(), listener, false);
        long until = System.currentTimeMillis() + 10000;
        while (listener.end == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Stopped before the assertions so the server is closed even when the download never
        // ended.
        server.stop(0);
        assertEquals("completed", listener.end);
        // A singleton set means every request the download made carried the same agent.
        assertEquals(Collections.singleton("Agent/1.0"), agents);
    }
}
