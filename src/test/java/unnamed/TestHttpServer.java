/*
 * Runs a loopback HTTP server whose public and volatile fields a test changes between requests to
 * choose the next reply. Each request runs on a pooled thread. handle first logs the Range and
 * Cookie headers. It then answers, in this order: 503 while failures is positive, 404, headers
 * only with declaredLength, or the body (partial when a Range matches). The body goes out in 1 KiB
 * chunks, adding to sent and sleeping delay after each, so a test can watch or cut off a transfer.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves bytes it made on 127.0.0.1, honouring Range (206) unless told to ignore it (200), or
 * answering 404, or 503 while failures lasts. It records the Range and Cookie headers of every request. A
 * path put in files is served from there instead.
 */
public class TestHttpServer {
    public final byte[] body;
    volatile boolean ignoreRange;
    volatile boolean notFound;
    /** Requests still to answer with 503. */
    public final AtomicInteger failures = new AtomicInteger();
    /** When set, the reply only declares this length and sends no body. */
    volatile long declaredLength = -1;
    /** Milliseconds to wait after each KiB sent. */
    public volatile int delay;
    /**
     * Each entry is String.valueOf of the header, so a request without the header logs the text
     * "null".
     */
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Total body bytes written over all requests, added after each chunk is flushed.
     */
    public final AtomicLong sent = new AtomicLong();
    /**
     * Keyed by request path with its leading slash, e.g. "/a.m3u8" for url("a.m3u8"); any other
     * path gets body.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer server;

    public TestHttpServer(int size) throws IOException {
        body = new byte[size];
        // Seeding with the size makes two servers of equal size serve the same bytes on every run.
        new Random(size).nextBytes(body);
        // Port 0 lets the system choose a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so a delayed transfer does not hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> handle(exchange));
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        // A delay of 0 closes at once, without waiting for exchanges still running.
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Headers are logged before any failure check, so rejected requests are recorded too.
            ranges.add(String.valueOf(range));
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.containsKey(path) ? files.get(path) : this.body;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream");
            // getAndDecrement keeps going below zero, and only a value above 0 before the
            // decrement gives 503. Setting 2 fails exactly the next two requests; the third sees 0
            // and goes on.
            if (failures.getAndDecrement() > 0) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            if (notFound) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (declaredLength >= 0) {
                // The length is declared but nothing is written. The reply is 206 only when the
                // request carried a Range.
                exchange.sendResponseHeaders(range == null ? 200 : 206, declaredLength);
                return;
            }
            int start = 0;
            int end = body.length - 1;
            // A missing header becomes "null", which never matches, so the full body is sent.
            // Example: "bytes=100-" on 1000 bytes gives start 100 and end 999, Content-Range
            // "bytes 100-999/1000" and a length of 900.
            Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range));
            if (!ignoreRange && matcher.find()) {
                start = Integer.parseInt(matcher.group(1));
                // An open-ended range such as "bytes=5-" keeps end at the last byte.
                if (!matcher.group(2).isEmpty()) {
                    end = Integer.parseInt(matcher.group(2));
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                exchange.sendResponseHeaders(206, end - start + 1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
            }
            OutputStream out = exchange.getResponseBody();
            // Example: start 0 and end 2499 write chunks of 1024, 1024 and 452 bytes.
            for (int i = start; i <= end; i += 1024) {
                int count = Math.min(1024, end - i + 1);
                out.write(body, i, count);
                // Each chunk is flushed so the client has it before the delay sleep.
                out.flush();
                sent.addAndGet(count);
                if (delay > 0) {
                    Thread.sleep(delay);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, as the link check does once it has the headers.
        } finally {
            // Runs on every return path, including the 503, 404 and headers-only replies.
            exchange.close();
        }
    }
}
