/*
 * Downloads one segment of a file on a worker thread by sending an HTTP GET, writing the response
 * body into the target at the segment's offset, and reporting the outcome to a WorkerListener. run
 * drives connect, which builds the request from proxy, cookies, credentials, user agent and
 * subclass headers, checks the response code, then picks one of three write paths. Each write path
 * pairs a downloadToX opener with a copyToX loop. pause and stop only set requestedState from
 * another thread, and checkState turns that request into an ErrorException that handleError maps
 * to a final state and listener callback. Subclasses supply the output objects, ThreadInfo
 * persistence, extra headers, expected response code and default name.
 */
package unnamed;

import android.content.Context;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Map;

import com.infinity.downloadmanager.R;

public abstract class AbstractDownloadTask implements DownloadWorker {
    private String userAgent;
    private final DownloadInfo downloadInfo;
    /**
     * Last state this worker reached: 104 while connecting and copying, 105 after finishing, or
     * the code chosen in handleError. It is read from other threads by isComplete and
     * isDownloading, hence volatile.
     */
    private volatile int state;
    /**
     * Holds 0 until pause (106) or stop (107) sets it from any thread; checkState polls it. It is
     * volatile so the worker loop sees the change without a lock.
     */
    private volatile int requestedState;
    private final WorkerListener listener;
    private final ThreadInfo threadInfo;
    private String displayName;
    private Context context;

    public AbstractDownloadTask(Context context1, DownloadInfo downloadInfo1, ThreadInfo threadInfo, WorkerListener listener, String userAgent) {
        this.requestedState = 0;
        this.context =context1;
        this.downloadInfo = downloadInfo1;
        this.threadInfo = threadInfo;
        this.listener = listener;
        this.userAgent = userAgent;
        // getDefaultName is abstract and runs inside this constructor, before a subclass's own
        // field initialisers, so it must not depend on subclass fields. A null or empty result
        // falls back to the class's simple name.
        this.displayName = getDefaultName();
        if (TextUtils.isEmpty(this.displayName)) {
            this.displayName = getClass().getSimpleName();
        }
    }

    @Override
    public void stop() {
        // Only records the request. The worker notices it at its next checkState, so a read
        // already blocked must first return or hit the read timeout.
        this.requestedState = 107;
    }

    @Override
    public void pause() {
        // Like stop, but checkState saves the ThreadInfo before throwing 106, so the segment can
        // later resume from its finished count.
        this.requestedState = 106;
    }

    @Override
    public boolean isComplete() {
        return this.state == 105;
    }

    @Override
    public boolean isDownloading() {
        return this.state == 104;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Runs before the first checkState, so it runs even when pause or stop was requested
        // before the thread started.
        onBeforeDownload(this.threadInfo);
        try {
            // A pause or stop requested before start ends the run here, without opening a
            // connection.
            checkState();
            // Set before connect, so isDownloading is already true while the request is being
            // built and sent.
            this.state = 104;
            connect();
            // The state change and onFinished happen under the listener's monitor, the same lock
            // handleError uses, so the listener sees these notifications one at a time.
            synchronized (this.listener) {
                this.state = 105;
                if (this instanceof FullDownloadThread) {
                    // When the total length is unknown (0 or less), the segment is closed at what
                    // was actually received. For example, finished 5000 gives end 4999 and length
                    // 5000. A failing update is ignored so that onFinished still fires.
                    boolean isOldVersion = this.downloadInfo.getLength() <= 0;
                    if (isOldVersion) {
                        this.threadInfo.setEnd(this.threadInfo.getFinished() - 1);
                        this.threadInfo.setLength(this.threadInfo.getFinished());
                        try {
                            updateThreadInfo(this.threadInfo);
                        } catch (Exception ignored) {
                        }
                    }
                }
                this.listener.onFinished();
            }
        } catch (ErrorException e) {
            // Pause, cancel, HTTP and I/O failures from checkState, connect and the copy loops all
            // arrive here as ErrorException.
            handleError(e);
        }
    }

    /**
     * Maps the error code to the final state and notifies the listener under its monitor. 106
     * leads to onPaused, 107 to onCancel, and the listed codes to onError.
     */
    private void handleError(ErrorException exception) {
        switch (exception.getErrorCode()) {
            case 106:
                this.state = 106;
                synchronized (this.listener) {
                    this.listener.onPaused();
                }
                return;
            case 107:
                this.state = 107;
                synchronized (this.listener) {
                    this.listener.onCancel();
                }
                return;
            case 108:
            case 109:
            case 110:
            case 114:
            case 115:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 132:
                // state takes the error code itself, so both isComplete and isDownloading return
                // false afterwards.
                this.state = exception.getErrorCode();
                synchronized (this.listener) {
                    this.listener.onError(exception, this.state, this);
                }
                return;
            // Any code not listed, such as 131, throws IllegalArgumentException out of run on the
            // worker thread. A new error code must be added here before it can reach the listener.
            default:
                throw new IllegalArgumentException("Unknown state");
        }
    }

    private void connect() throws ErrorException {
        URL url;
        // A per-segment URL, when set, takes priority over the download's URI.
        if (AppUtils.isEmpty(this.threadInfo.getThreadUrl())) {
            url = AppUtils.toUrl(this.downloadInfo.getUri());
        } else {
            url = AppUtils.toUrl(this.threadInfo.getThreadUrl());
        }
        ProxyConfig proxy = null;
        HttpURLConnection conn = null;
        int responseCode;
        try {
            Proxy proxyObj = null;
            // Proxy use is chosen per download. If reading the config fails, the connection goes
            // direct. proxy keeps whatever config was read and is passed to connectionError
            // together with both the plain and the proxy wording of each message.
            if (this.downloadInfo.isProxy()) {
                try {
                    proxy = AppUtils.getProxyConfig();
                    if (proxy != null) {
                        if (proxy.isEnabled()) {
                            proxyObj = new Proxy(proxy.getType(), new InetSocketAddress(proxy.getHost(), proxy.getPort()));
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            if (proxyObj == null) {
                // A URL whose connection is not HTTP fails this cast with ClassCastException,
                // which the final catch turns into error 108.
                conn = (HttpURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection(proxyObj);
            }
            // Cookies are looked up in this order: the connection's URL, then the download URI,
            // then the referer when it has the connection's host. The first non-empty result wins,
            // and a failed lookup counts as no cookies.
            String cookies = "";
            try {
                cookies = CookieManager.getInstance().getCookie(conn.getURL().toString());
            } catch (Throwable ignored) {
            }
            if (AppUtils.isEmpty(cookies)) {
                try {
                    cookies = CookieManager.getInstance().getCookie(this.downloadInfo.getUri());
                } catch (Throwable ignored) {
                }
            }
            if (AppUtils.isEmpty(cookies) && !AppUtils.isEmpty(this.downloadInfo.getReferer(false)) && HttpDownloadTask.isSameHost(conn.getURL(), this.downloadInfo.getReferer(false))) {
                try {
                    cookies = CookieManager.getInstance().getCookie(this.downloadInfo.getReferer(false));
                } catch (Throwable ignored) {
                }
            }
            if (!AppUtils.isEmpty(cookies)) {
                conn.setRequestProperty("Cookie", cookies);
            }
            // Sent only when both username and password are non-empty. Base64.NO_WRAP is used,
            // so the header value contains no line break.
            if (!(AppUtils.isEmpty(this.downloadInfo.getUsername()) || AppUtils.isEmpty(this.downloadInfo.getPassword()))) {
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((this.downloadInfo.getUsername() + ":" + this.downloadInfo.getPassword()).getBytes(), Base64.NO_WRAP));
            }
            // An empty configured user agent falls back to the system http.agent property. If that
            // is empty too, no User-agent header is set here.
            if (AppUtils.isEmpty(this.userAgent)) {
                String ua = System.getProperty("http.agent");
                if (!AppUtils.isEmpty(ua)) {
                    conn.setRequestProperty("User-agent", ua);
                }
            } else {
                conn.setRequestProperty("User-agent", this.userAgent);
            }

            // HttpURLConnection takes this value in milliseconds for both the connect and the read
            // timeout, and 0 means no limit.
            int timeout = AppUtils.getSettings(this.context).getTimeout();

            // The Referer header carries the request URL itself. The download's stored referer is
            // used above only for the cookie lookup.
            conn.setRequestProperty("Referer", url.toString());
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("GET");
            // Subclass headers are applied last, so any header they return replaces a same-named
            // one set above.
            applyHeaders(requestHeaders(this.threadInfo), conn);
            // This call sends the request. Host lookup, connect and timeout failures surface here
            // as the IOException subclasses caught below.
            responseCode = conn.getResponseCode();
            // Only the subclass's expected code leads to writing. Any other code, including other
            // 2xx codes, is treated as a failure.
            if (responseCode == getExpectedResponseCode()) {
                // A DocumentFile target comes first. The file-writer path is used only when the
                // media-provider setting is on and the path needs it. Otherwise the file is
                // written with RandomAccessFile.
                if (this.downloadInfo.usesDocumentFile()) {
                    downloadToDocument(conn);
                } else if (AppUtils.getSettings(this.context).isUseMediaProvider() && AppUtils.needsFileWriter(this.context, this.downloadInfo.getFilePath())) {
                    downloadToFile(conn);
                } else {
                    downloadToRandomAccessFile(conn);
                }
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Codes 401, 404, 403, 407 and 410 each get their own error code, and every other
                // response becomes 109.
                throw new ErrorException(110, this.context.getString(R.string.invalid_login_credentials));
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new ErrorException(121, this.context.getString(R.string.file_not_found_server));
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new ErrorException(122, this.context.getString(R.string.access_forbidden_server));
            } else if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                throw new ErrorException(125, this.context.getString(R.string.proxy_requires_auth));
            } else if (responseCode == HttpURLConnection.HTTP_GONE) {
                throw new ErrorException(127, this.context.getString(R.string.download_link_expired));
            } else {
                String serveMessage = this.context.getString(R.string.unsupported_response_code) + ": " + responseCode;
                // The server's reason phrase is appended when available. For example, 500 with
                // "Internal Server Error" gives "<unsupported text>: 500, <error text>: Internal
                // Server Error". A failure reading the phrase keeps the shorter message.
                try {
                    String ms = conn.getResponseMessage();
                    if (!AppUtils.isEmpty(ms)) {
                        serveMessage = serveMessage + ", " + this.context.getString(R.string.error_message) + ": " + ms;
                    }
                } catch (Throwable ignored) {
                }
                throw new ErrorException(109, serveMessage);
            }
        } catch (ProtocolException e) {
            // These three are IOException subclasses, so they must be caught before the general
            // IOException below. Each becomes 109 through connectionError.
            throw AppUtils.connectionError(this.context, proxy, e, 109, this.context.getString(R.string.protocol_error), this.context.getString(R.string.protocol_error_proxy));
        } catch (UnknownHostException e) {
            throw AppUtils.connectionError(this.context, proxy, e, 109, this.context.getString(R.string.unable_resolve_host), this.context.getString(R.string.unable_resolve_host_proxy));
        } catch (ConnectException e) {
            throw AppUtils.connectionError(this.context, proxy, e, 109, this.context.getString(R.string.unable_connect_host), this.context.getString(R.string.unable_connect_host_proxy));
        } catch (IOException e) {
            throw new ErrorException(108, this.context.getString(R.string.io_error), e);
        } catch (ErrorException e) {
            // Rethrown unchanged so that the specific codes chosen above and in the write paths
            // are not rewrapped as 108 by the catch below.
            throw e;
        } catch (Exception e) {
            throw new ErrorException(108, e);
        } finally {
            if (conn != null) {
                // Runs on every outcome, including pause and cancel, so the connection is released
                // whenever connect exits.
                conn.disconnect();
            }
        }
    }

    /**
     * A null map adds nothing. Each entry overwrites any value already set for that header name.
     */
    private void applyHeaders(Map<String, String> headers, URLConnection connection) {
        if (headers != null) {
            for (String header : headers.keySet()) {
                connection.setRequestProperty(header, headers.get(header));
            }
        }
    }

    /**
     * Opens the response body and a subclass writer for the plain file dir/name at the segment's
     * write offset, then hands both to copyToFile. Both are closed in finally whatever happens.
     */
    private void downloadToFile(HttpURLConnection conn) throws ErrorException {
        DownloadFileWriter output = null;
        InputStream in = null;
        try {
            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                throw new ErrorException(108, this.context.getString(R.string.http_in_stream_error), e);
            }
            // The write offset is start + finished + resumePosition. For example, start 1000,
            // finished 250 and resumePosition 0 make writing begin at byte 1250.
            long startWritePosition = (this.threadInfo.getStart() + this.threadInfo.getFinished()) + this.threadInfo.getResumePosition();
            try {
                output = createFileOutput(this.context, new File(this.downloadInfo.getDir(), this.downloadInfo.getName()), startWritePosition);
            } catch (Exception e) {
                // The error code is chosen from the lowercased message: "permission denied" gives
                // 119, read-only wording gives 123, and otherwise a FileNotFoundException gives
                // 120. An exception with an empty message, even a FileNotFoundException, becomes
                // 108.
                if (!AppUtils.isEmpty(e.getMessage())) {
                    if (e.getMessage().toLowerCase().contains("permission denied")) {
                        throw new ErrorException(119, e);
                    } else if (e.getMessage().toLowerCase().contains("read-only file system") || e.getMessage().toLowerCase().contains("read only file system") || e.getMessage().toLowerCase().contains("readonly file system")) {
                        throw new ErrorException(123, e);
                    } else if (e instanceof FileNotFoundException) {
                        throw new ErrorException(120, e);
                    }
                }
                throw new ErrorException(108, e);
            }
            copyToFile(in, output);
        } finally {
            try {
                // Close failures are only printed, so an exception already leaving the try is not
                // replaced.
                IoUtils.closeSafely(in);
                IoUtils.closeSafely(output);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void copyToFile(InputStream in, DownloadFileWriter output) throws ErrorException {
        int bufferSize;
        // A speed limit above 64 uses a 32768-byte buffer. A limit of 64 or less, including 0,
        // uses 8192 bytes.
        if (this.downloadInfo.getSpeedLimit() > 64) {
            bufferSize = 32768;
        } else {
            bufferSize = 8192;
        }
        byte[] buffer = new byte[bufferSize];
        while (true) {
            // Checked before every read, so pause or stop takes effect between chunks and never in
            // the middle of a write.
            checkState();
            try {
                int thisBufferSize = bufferSize;
                // Once the listener reports isSpeedLimited, it decides the chunk size under its
                // monitor. A result of 0 or less waits 1 ms and retries, and the state is
                // rechecked. wait needs the monitor held, which is why it sits inside the
                // synchronized block.
                if (this.listener.isSpeedLimited()) {
                    synchronized (this.listener) {
                        thisBufferSize = this.listener.allowedReadSize(bufferSize);
                        if (thisBufferSize <= 0) {
                            try {
                                this.listener.wait(1);
                            } catch (Exception ignored) {
                            }
                            continue;
                        }
                    }
                }
                // The size from allowedReadSize must not exceed buffer.length, or read throws
                // and the copy ends as error 108.
                int read = in.read(buffer, 0, thisBufferSize);
                int bytesRead = read;
                if (read != -1) {
                    output.writeBytes(buffer, 0, bytesRead);
                    ThreadInfo threadInfo = this.threadInfo;
                    // Counters advance only after the write succeeds, so saved progress never
                    // counts unwritten bytes. For example, finished 4096 plus a read of 8192 gives
                    // 12288.
                    threadInfo.setFinished(threadInfo.getFinished() + bytesRead);
                    this.downloadInfo.setDownloaded(this.downloadInfo.getDownloaded() + bytesRead);
                    this.listener.onSegmentProgress(this.threadInfo.getId(), this.threadInfo.getFinished(), this.threadInfo.getLength(), this.downloadInfo.getDownloaded(), this.downloadInfo.getLength(), bytesRead);
                    continue;
                }
            } catch (Exception e) {
                // Progress is saved before 108 is thrown so a resume starts after the last written
                // byte. A failure while saving is ignored so the original error is the one
                // reported.
                try {
                    saveThread(this.threadInfo);
                } catch (Throwable ignored) {
                }
                throw new ErrorException(108, e);
            }
            // End of stream (-1) saves progress and returns normally, letting run mark the segment
            // finished.
            saveThread(this.threadInfo);
            return;
        }
    }

    /**
     * Same flow and error mapping as downloadToFile, but the writer targets the download's
     * DocumentFile through createOutput.
     */
    private void downloadToDocument(HttpURLConnection conn) throws ErrorException {
        DownloadFileWriter output = null;
        InputStream in = null;
        try {
            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                throw new ErrorException(108, this.context.getString(R.string.http_in_stream_error), e);
            }
            long startWritePosition = (this.threadInfo.getStart() + this.threadInfo.getFinished()) + this.threadInfo.getResumePosition();
            try {
                output = createOutput(this.context, this.downloadInfo.getDocumentFile(this.context, true), startWritePosition);
            } catch (Exception e) {
                if (!AppUtils.isEmpty(e.getMessage())) {
                    if (e.getMessage().toLowerCase().contains("permission denied")) {
                        throw new ErrorException(119, e);
                    } else if (e.getMessage().toLowerCase().contains("read-only file system") || e.getMessage().toLowerCase().contains("read only file system") || e.getMessage().toLowerCase().contains("readonly file system")) {
                        throw new ErrorException(123, e);
                    } else if (e instanceof FileNotFoundException) {
                        throw new ErrorException(120, e);
                    }
                }
                throw new ErrorException(108, e);
            }
            copyToDocument(in, output);
        } finally {
            try {
                IoUtils.closeSafely(in);
                IoUtils.closeSafely(output);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same loop as copyToFile: same buffer sizes, speed-limit handling, counter updates and saving
     * on error or end of stream.
     */
    private void copyToDocument(InputStream in, DownloadFileWriter output) throws ErrorException {
        int bufferSize;
        if (this.downloadInfo.getSpeedLimit() > 64) {
            bufferSize = 32768;
        } else {
            bufferSize = 8192;
        }
        byte[] buffer = new byte[bufferSize];
        while (true) {
            checkState();
            try {
                int thisBufferSize = bufferSize;
                if (this.listener.isSpeedLimited()) {
                    synchronized (this.listener) {
                        thisBufferSize = this.listener.allowedReadSize(bufferSize);
                        if (thisBufferSize <= 0) {
                            try {
                                this.listener.wait(1);
                            } catch (Exception ignored) {
                            }
                            continue;
                        }
                    }
                }
                int read = in.read(buffer, 0, thisBufferSize);
                int bytesRead = read;
                if (read != -1) {
                    output.writeBytes(buffer, 0, bytesRead);
                    ThreadInfo threadInfo = this.threadInfo;
                    threadInfo.setFinished(threadInfo.getFinished() + bytesRead);
                    this.downloadInfo.setDownloaded(this.downloadInfo.getDownloaded() + bytesRead);
                    this.listener.onSegmentProgress(this.threadInfo.getId(), this.threadInfo.getFinished(), this.threadInfo.getLength(), this.downloadInfo.getDownloaded(), this.downloadInfo.getLength(), bytesRead);
                    continue;
                }
            } catch (Exception e) {
                try {
                    saveThread(this.threadInfo);
                } catch (Throwable ignored) {
                }
                throw new ErrorException(108, e);
            }
            saveThread(this.threadInfo);
            return;
        }
    }

    /**
     * Same flow as downloadToFile, but only an IOException from openRandomAccessFile is classified
     * by message. Any other exception there leaves without an error code.
     */
    private void downloadToRandomAccessFile(HttpURLConnection conn) throws ErrorException {
        RandomAccessFile output = null;
        InputStream in = null;
        try {
            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                throw new ErrorException(108, this.context.getString(R.string.http_in_stream_error), e);
            }
            long startWritePosition = (this.threadInfo.getStart() + this.threadInfo.getFinished()) + this.threadInfo.getResumePosition();
            try {
                output = openRandomAccessFile(this.downloadInfo.getDir(), this.downloadInfo.getName(), startWritePosition);
            } catch (IOException e) {
                if (!AppUtils.isEmpty(e.getMessage())) {
                    if (e.getMessage().toLowerCase().contains("permission denied")) {
                        throw new ErrorException(119, e);
                    } else if (e.getMessage().toLowerCase().contains("read-only file system") || e.getMessage().toLowerCase().contains("read only file system") || e.getMessage().toLowerCase().contains("readonly file system")) {
                        throw new ErrorException(123, e);
                    } else if (e instanceof FileNotFoundException) {
                        throw new ErrorException(120, e);
                    }
                }
                throw new ErrorException(108, e);
            }
            copyToRandomAccessFile(in, output);
        } finally {
            try {
                IoUtils.closeSafely(in);
                IoUtils.closeSafely(output);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same loop as copyToFile, writing with RandomAccessFile.write at the position set when the
     * file was opened.
     */
    private void copyToRandomAccessFile(InputStream in, RandomAccessFile output) throws ErrorException {
        int bufferSize;
        if (this.downloadInfo.getSpeedLimit() > 64) {
            bufferSize = 32768;
        } else {
            bufferSize = 8192;
        }
        byte[] buffer = new byte[bufferSize];
        while (true) {
            checkState();
            try {
                int thisBufferSize = bufferSize;
                if (this.listener.isSpeedLimited()) {
                    synchronized (this.listener) {
                        thisBufferSize = this.listener.allowedReadSize(bufferSize);
                        if (thisBufferSize <= 0) {
                            try {
                                this.listener.wait(1);
                            } catch (Exception ignored) {
                            }
                            continue;
                        }
                    }
                }
                int read = in.read(buffer, 0, thisBufferSize);
                int bytesRead = read;
                if (read != -1) {
                    output.write(buffer, 0, bytesRead);
                    ThreadInfo threadInfo = this.threadInfo;
                    threadInfo.setFinished(threadInfo.getFinished() + bytesRead);
                    this.downloadInfo.setDownloaded(this.downloadInfo.getDownloaded() + bytesRead);
                    this.listener.onSegmentProgress(this.threadInfo.getId(), this.threadInfo.getFinished(), this.threadInfo.getLength(), this.downloadInfo.getDownloaded(), this.downloadInfo.getLength(), bytesRead);
                    continue;
                }
            } catch (IOException e) {
                try {
                    saveThread(this.threadInfo);
                } catch (Throwable ignored) {
                }
                throw new ErrorException(108, e);
            }
            saveThread(this.threadInfo);
            return;
        }
    }

    private void checkState() throws ErrorException {
        // requestedState holds a single value, so whichever of pause and stop was called last
        // decides. Cancel throws without saving, while pause saves the ThreadInfo first so its
        // finished count survives.
        if (this.requestedState == 107) {
            throw new ErrorException(107, this.context.getString(R.string.download_canceled));
        } else if (this.requestedState == 106) {
            saveThread(this.threadInfo);
            throw new ErrorException(106, this.context.getString(R.string.download_paused));
        }
    }

    /**
     * Must return a writer already positioned at offset. The message of any exception it throws is
     * searched for permission and read-only wording to choose the error code.
     */
    protected abstract DownloadFileWriter createOutput(Context context, DocumentFile documentFile, long offset) throws Exception;

    protected abstract DownloadFileWriter createFileOutput(Context context, File file, long offset) throws Exception;

    /**
     * Must return a file positioned at offset. Only IOException from here is mapped to a specific
     * error code.
     */
    protected abstract RandomAccessFile openRandomAccessFile(String dir, String name, long offset) throws IOException;

    /**
     * Called once per run on the worker thread, before any state check.
     */
    protected abstract void onBeforeDownload(ThreadInfo threadInfo);

    /**
     * Called on pause, when a copy loop fails, and at end of stream.
     */
    protected abstract void saveThread(ThreadInfo threadInfo);

    /**
     * Called only from run, for a FullDownloadThread whose download length is 0 or less.
     * Exceptions thrown here are ignored.
     */
    protected abstract void updateThreadInfo(ThreadInfo threadInfo);

    /**
     * May return null, meaning no extra headers. Entries override headers set earlier in connect.
     */
    protected abstract Map<String, String> requestHeaders(ThreadInfo threadInfo);

    /**
     * The only response code that leads to writing. Every other code becomes an error.
     */
    protected abstract int getExpectedResponseCode();

    /**
     * Called from the constructor. A null or empty result falls back to the class's simple name.
     */
    protected abstract String getDefaultName();
}
