package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the settings and live progress of one download. state and error are numeric codes whose
 * texts are chosen in getStatusText and getErrorText. Fields marked volatile give readers on other
 * threads the latest written value.
 */
public class DownloadInfo implements Serializable { // 下载 对象 信息

    private int id;

    /**
     * 名称
     */
    private String name;

    /**
     * 链接
     */
    private String uri;

    /**
     * 路径
     */
    private String dir;

    /**
     * 是否通过 DocumentFile 访问文件
     */
    private boolean useDocumentFile = false;

    /**
     * 进度
     */
    private volatile int progress;

    /**
     * 长度
     */
    private long length;

    /**
     * 进度文本
     */
    private String sizeText;

    /**
     * 已下载
     */
    private volatile long downloaded = 0;

    /**
     * 是否支持断点续传
     */
    private boolean acceptRanges;

    /**
     * 百分比
     */
    private Map<Integer, Float> percents;

    /**
     * 主键
     */
    private String key;

    /**
     * 用户名
     */
    private String username;

    /**
     * 密码
     */
    private String password;

    private boolean connected;

    /**
     * referer
     */
    private String referer;

    /**
     * 用户代理
     */
    private String userAgent;

    /**
     * 状态
     */
    private volatile int state;

    /**
     * 类型
     */
    private int type;

    /**
     * 失败后重试次数
     */
    private volatile int retries = 1;

    /**
     * 最大重试次数
     */
    private int maxRetries;

    /**
     * 是否可续传
     */
    private TriState resume = TriState.NONE;

    /**
     * 速度限制
     */
    private int speedLimit = 0;

    private boolean wifiOnlyScheduler = true;

    private boolean wifiOnly = true;

    private boolean proxy = false;

    private boolean scannable;

    private boolean retry = true;

    private boolean fromScheduler = false;

    /**
     * 线程数
     */
    private int threadCount;

    /**
     * 错误码
     */
    private volatile int error;
    private String extraMessage;

    private String contentType;

    /**
     * Used instead of downloaded as the progress numerator while in state 131.
     */
    private volatile long created = 0;

    private volatile boolean hidden = false;

    private volatile boolean stream = false;


    /**
     * 速度
     */
    private volatile long speed;

    /**
     * 本次会话已下载
     */
    private volatile long sessionDownloaded = 0;

    /**
     * 剩余
     */
    private volatile long left;

    /**
     * 添加于
     */
    private volatile long addedOn;

    /**
     * 完成于
     */
    private volatile long completedOn;

    /**
     * Byte count at the previous updateSpeed call; the next speed is measured from it.
     */
    private volatile long lastDownloaded = 0;

    private volatile int m3u8ThreadCount = 0;

    private volatile int orderNum = 0;

    /**
     * Returns copy() instead of super.clone(). The constructor's credential lookup therefore runs
     * again, and sessionDownloaded and connected start from their defaults.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Instantiates a new downloadning info.
     */
    public DownloadInfo() {
    }

    /**
     * Instantiates a new downloadning info.
     *
     * @param id              the id
     * @param key             the key
     * @param userAgent       the user agent
     * @param name            the name
     * @param uri             the uri
     * @param dir             the dir
     * @param progress        the progress
     * @param length          the length
     * @param finished        the finished
     * @param acceptRanges    the can resume
     * @param percents        the percents
     * @param threadnum       the threadnum
     * @param user            the user
     * @param pass            the pass
     * @param state           the state
     * @param type            the type
     * @param speed           the speed
     * @param left            the left
     * @param retries         the retries
     * @param maxRetries      the max retries
     * @param useResume       the use resume
     * @param downloadPerSize the download per size
     * @param addedOn         the added on
     * @param completedOn     the completed on
     * @param scannable       the scannable
     * @param speedLimit      the speed limit
     */
    public DownloadInfo(int id, String key, String userAgent,
                        String name, String uri, String dir, int progress, long length,
                        long finished, boolean acceptRanges, Map<Integer, Float> percents, int threadnum, String user,
                        String pass, int state, int type, long speed, long left, int retries, int maxRetries, TriState useResume,
                        String downloadPerSize, long addedOn, long completedOn, boolean scannable, int speedLimit, boolean wifiOnly,
                        boolean proxy, boolean retry, boolean useDocumentFile, String referer, String contentType, String extraMessage,
                        long lastCompleted, boolean wifiOnlyScheduler, boolean isFromScheduler, long created, boolean hidden, boolean isStream, int m3u8Threadnum, int error, int orderNum) {
        // Every field is assigned as passed except the credentials, which go through
        // setCredentials below.
        this.id = id;
        this.key = key;
        this.userAgent = userAgent;
        this.name = name;
        this.uri = uri;
        this.dir = dir;
        this.progress = progress;
        this.length = length;
        // finished, downloadPerSize and lastCompleted are stored in downloaded, sizeText and
        // lastDownloaded.
        this.downloaded = finished;
        this.acceptRanges = acceptRanges;
        this.percents = percents;
        this.threadCount = threadnum;
        // Runs after uri is assigned above, because stored credentials are looked up by the host
        // of uri; moved earlier, it would always keep the passed values. Since it can replace
        // them, a copy whose username or password is empty can pick up credentials stored for the
        // host.
        setCredentials(user, pass);
        this.state = state;
        this.error = error;
        this.type = type;
        this.speed = speed;
        this.left = left;
        this.retries = retries;
        this.maxRetries = maxRetries;
        this.resume = useResume;
        this.sizeText = downloadPerSize;
        this.addedOn = addedOn;
        this.completedOn = completedOn;
        this.scannable = scannable;
        this.speedLimit = speedLimit;
        this.wifiOnly = wifiOnly;
        this.proxy = proxy;
        this.retry = retry;
        this.useDocumentFile = useDocumentFile;
        this.referer = referer;
        this.contentType = contentType;
        this.extraMessage = extraMessage;
        this.lastDownloaded = lastCompleted;
        this.wifiOnlyScheduler = wifiOnlyScheduler;
        this.fromScheduler = isFromScheduler;
        this.created = created;
        this.hidden = hidden;
        this.stream = isStream;
        this.m3u8ThreadCount = m3u8Threadnum;
        this.orderNum = orderNum;
    }

    /**
     * Instantiates a new downloaded info.
     *
     * @param add if true, generate key and added on
     */
    public DownloadInfo(boolean add) {
        if (add) {
            // Only when add is true does the download get a key and addedOn here; with add false,
            // key stays null until set.
            generateKey();
            addedOn = System.currentTimeMillis();
        }
        // Every DownloadInfo(boolean) takes the next number from the shared counter, whether or
        // not add is set. The other constructors leave orderNum as passed, or 0.
        orderNum = AppUtils.orderCounter.incrementAndGet();
    }


    /**
     * 设置最后下载
     */
    public DownloadInfo setLastDownloaded(long bytes) {
        lastDownloaded = bytes;
        return this;
    }

    /**
     * Sets the extra error message.
     *
     * @param errorMsg the new extra error message
     */
    public DownloadInfo setExtraMessage(String errorMsg) {
        this.extraMessage = errorMsg;
        return this;
    }

    /**
     * Gets the downloadning id.
     *
     * @return the downloadning id
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the downloadning id.
     *
     * @param id the new downloadning id
     */
    public DownloadInfo setId(int id) {
        this.id = id;
        return this;
    }

    /**
     * Gets the retries.
     *
     * @return the retries
     */
    public int getRetries() {
        return retries;
    }

    /**
     * Sets the retries.
     *
     * @param retries the new retries
     */
    public DownloadInfo setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    /**
     * Matches a dir ending in IDM/<folder> after a slash, a colon, or a colon encoded as %3A or
     * %3a, as in a tree URI like ".../tree/primary%3AIDM/Music".
     */
    private boolean isInFolder(String folder) {
        String temp = "IDM/" + folder;
        return dir.endsWith("/" + temp) || dir.endsWith(":" + temp)
                || dir.endsWith("%3A" + temp) || dir.endsWith("%3a" + temp);
    }

    /**
     * Gets the document file.
     *
     * @param context    the context
     * @param createNone if true, create the document file if does not exist
     * @return the document file, null if not found or can not create
     */
    public DocumentFile getDocumentFile(Context context, boolean createNone) {
        try {
            DocumentFile df = null;
            // Only DocumentFile downloads on API 21 and up are resolved; every other download gets
            // null. Any exception, including a folder that cannot be resolved, also ends in null.
            if (useDocumentFile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                df = AppUtils.getCachedDocumentFile(key);
                // A cached entry is reused only while it still exists; otherwise the folder and
                // file are looked up again.
                if (df == null || !df.exists()) {
                    DocumentFile dirFile = null;

                    if (isInFolder("Compressed")) {
                        // Cuts "/" plus the folder name, leaving the dir up to IDM, e.g.
                        // ".../primary%3AIDM/Music" becomes ".../primary%3AIDM". The category
                        // folder is then found under that parent. Each branch below does the same
                        // with its own folder name, and only the first match is used.
                        String mainDir = dir.substring(0, dir.length() - "/Compressed".length());
                        DocumentFile mainFolder = AppUtils.getDocumentDir(context, Uri.parse(mainDir));
                        dirFile = AppUtils.getSubFolder(mainFolder, "Compressed");
                    } else if (isInFolder("Documents")) {
                        String mainDir = dir.substring(0, dir.length() - "/Documents".length());
                        DocumentFile mainFolder = AppUtils.getDocumentDir(context, Uri.parse(mainDir));
                        dirFile = AppUtils.getSubFolder(mainFolder, "Documents");
                    } else if (isInFolder("Music")) {
                        String mainDir = dir.substring(0, dir.length() - "/Music".length());
                        DocumentFile mainFolder = AppUtils.getDocumentDir(context, Uri.parse(mainDir));
                        dirFile = AppUtils.getSubFolder(mainFolder, "Music");
                    } else if (isInFolder("Videos")) {
                        String mainDir = dir.substring(0, dir.length() - "/Videos".length());
                        DocumentFile mainFolder = AppUtils.getDocumentDir(context, Uri.parse(mainDir));
                        dirFile = AppUtils.getSubFolder(mainFolder, "Videos");
                    } else if (isInFolder("Photos")) {
                        String mainDir = dir.substring(0, dir.length() - "/Photos".length());
                        DocumentFile mainFolder = AppUtils.getDocumentDir(context, Uri.parse(mainDir));
                        dirFile = AppUtils.getSubFolder(mainFolder, "Photos");
                    } else if (isInFolder("Programs")) {
                        String mainDir = dir.substring(0, dir.length() - "/Programs".length());
                        DocumentFile mainFolder = AppUtils.getDocumentDir(context, Uri.parse(mainDir));
                        dirFile = AppUtils.getSubFolder(mainFolder, "Programs");
                    } else if (isInFolder("Others")) {
                        String mainDir = dir.substring(0, dir.length() - "/Others".length());
                        DocumentFile mainFolder = AppUtils.getDocumentDir(context, Uri.parse(mainDir));
                        dirFile = AppUtils.getSubFolder(mainFolder, "Others");
                    } else if (isInFolder("General")) {
                        String mainDir = dir.substring(0, dir.length() - "/General".length());
                        DocumentFile mainFolder = AppUtils.getDocumentDir(context, Uri.parse(mainDir));
                        dirFile = AppUtils.getSubFolder(mainFolder, "General");
                    } else if (isInFolder(".hidden")) {
                        String mainDir = dir.substring(0, dir.length() - "/.hidden".length());
                        DocumentFile mainFolder = AppUtils.getDocumentDir(context, Uri.parse(mainDir));
                        dirFile = AppUtils.getSubFolder(mainFolder, ".hidden");
                    } else {
                        dirFile = AppUtils.getDocumentDir(context, Uri.parse(dir));
                    }

                    // The file is looked up by name in the resolved folder. When it is absent and
                    // createNone is true, one is created with null passed as the MIME type;
                    // otherwise the result is null.
                    df = dirFile.findFile(name);
                    if (df == null || !df.exists()) {
                        if (createNone) {
                            df = dirFile.createFile(null, name);
                        } else {
                            df = null;
                        }
                    }
                    // Only found or created files are cached, so a miss is looked up again on the
                    // next call.
                    if (df != null)
                        AppUtils.cacheDocumentFile(key, df);
                }
            }
            return df;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exists.
     *
     * @return true, if the file exist
     */
    public boolean exists(Context context) {
        try {
            // A name in the DownloadManager listing counts as proof of existence. A miss or any
            // exception falls through to the checks below.
            List<String> dirList = DownloadManager.getInstance().listFileNames(dir);
            if (dirList.contains(name))
                return true;
        } catch (Exception e) {
        }

        try {
            // When no DocumentFile is found, including for every download that does not use one,
            // the plain path dir/name is checked. false is returned when both steps report the
            // file absent or throw.
            DocumentFile df = getDocumentFile(context, false);
            if (df != null)
                return df.exists();
            else
                return new File(dir, name).exists();
        } catch (Exception e) {
        }

        return false;
    }


    public long getSessionDownloaded() {
        return sessionDownloaded;
    }

    public void setSessionDownloaded(long downloadInCurrentSession) {
        this.sessionDownloaded = downloadInCurrentSession;
    }

    /**
     * Gets the speed limit.
     *
     * @return true, if the speed limit is active
     */
    public boolean isSpeedLimitActive() {
        // Only values from 16 up to 10239 count as a limit. 0, the default, and anything outside
        // this range mean unlimited, which also changes the arithmetic in updateSpeed and
        // getRemainingTime.
        return speedLimit >= 16 && speedLimit < 10240;
    }

    /**
     * Gets the content type.
     *
     * @return the content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Sets the content type.
     *
     * @param contentType the content type
     * @return the downloadning info object
     */
    public DownloadInfo setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Sets username and password, if either of them is null or empty
     * then it trys to get username and password stored for the host of the uri
     *
     * @param user     the username
     * @param password the password
     */
    public DownloadInfo setCredentials(String user, String password) {
        // Credentials passed in win only when both are non-empty or there is no uri. Otherwise an
        // entry stored for the host of uri replaces both, and a missing or null entry keeps the
        // passed values.
        if (AppUtils.isEmpty(uri) || (!AppUtils.isEmpty(user) && !AppUtils.isEmpty(password))) {
            this.username = user;
            this.password = password;
        } else {
            String host = AppUtils.getHost(uri);
            if (!AppUtils.getCredentials().containsKey(host)) {
                this.username = user;
                this.password = password;
            } else {
                AuthInfo value = AppUtils.getCredentials().get(host);
                if (value != null) {
                    this.username = value.getUsername();
                    this.password = value.getPassword();
                } else {
                    this.username = user;
                    this.password = password;
                }
            }
        }
        return this;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connectOk) {
        this.connected = connectOk;
    }

    /**
     * Gets the referer. If referer is null or empty, it will return uri
     *
     * @param defaultValue true, to return uri if referer is null
     * @return the referer
     */
    public String getReferer(boolean defaultValue) {
        if (defaultValue) {
            // An empty or null referer falls back to uri only when defaultValue is true.
            return AppUtils.isEmpty(referer) ? uri : referer;
        } else {
            return referer;
        }
    }

    /**
     * Sets the referer.
     *
     * @param referer the new referer
     * @return the downloadning info object
     */
    public DownloadInfo setReferer(String referer) {
        this.referer = referer;
        return this;
    }

    /**
     * Gets the user agent.
     *
     * @return the userAgent
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Sets the user agent.
     *
     * @param userAgent the new userAgent
     * @return the downloadning info object
     */
    public DownloadInfo setUserAgent(String userAgent) {
        // Null is stored as an empty string. The constructor and copyFrom assign userAgent without
        // this conversion.
        this.userAgent = userAgent == null ? "" : userAgent;
        return this;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     * @return the downloadning info object
     */
    public DownloadInfo setName(String name) {
        // Slashes become dashes so the name cannot point into a subfolder once getFilePath joins
        // it to dir, e.g. " a/b.zip " becomes "a-b.zip". Null stays null.
        this.name = name == null ? null : name.replace("/", "-").trim();
        return this;
    }

    /**
     * Gets if the file is scannable.
     *
     * @return the scannable
     */
    public boolean isScannable() {
        return scannable;
    }

    /**
     * Sets the scannable options
     *
     * @param scannable the new scannable
     * @return the downloadning info object
     */
    public DownloadInfo setScannable(boolean scannable) {
        this.scannable = scannable;
        return this;
    }

    /**
     * Gets the uri.
     *
     * @return the uri
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets the uri.
     *
     * @param uri the new uri
     * @return the downloadning info object
     */
    public DownloadInfo setUri(String uri) {
        this.uri = AppUtils.isEmpty(uri) ? uri : uri.trim();
        // Re-runs the host lookup with the current credentials, so changing uri can swap in
        // credentials stored for the new host.
        setCredentials(username, password);
        return this;
    }

    /**
     * Gets the saveFolder.
     *
     * @return the saveFolder
     */
    public String getDir() {
        return dir;
    }

    public DownloadInfo setDir(String dir) {
        this.dir = AppUtils.isEmpty(dir) ? dir : dir.trim();
        if (!AppUtils.isEmpty(this.dir)) {
            this.useDocumentFile = dir.startsWith("content://");
        }
        return this;
    }


    public int getProgress() {
        return progress;
    }

    public DownloadInfo setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public long getLength() {
        return length;
    }

    public DownloadInfo setLength(long length) {
        this.length = length;
        return this;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public DownloadInfo setDownloaded(long finished) {
        this.downloaded = finished;
        return this;
    }

    public boolean isAcceptRanges() {
        return acceptRanges;
    }

    public DownloadInfo setAcceptRanges(boolean acceptRanges) {
        this.acceptRanges = acceptRanges;
        return this;
    }

    /**
     * Gets the percents.
     *
     * @return the percents
     */
    public Map<Integer, Float> getPercents() {
        return percents;
    }

    /**
     * Sets the percents.
     *
     * @param percents the percents
     * @return the downloadning info object
     */
    public DownloadInfo setPercents(Map<Integer, Float> percents) {
        this.percents = percents;
        return this;
    }

    /**
     * Gets the unique id.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the unique id.
     *
     * @param key the new key
     * @return the downloadning info object
     */
    public DownloadInfo setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * Gets the thread count.
     *
     * @return the thread count
     */
    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Sets the thread count.
     *
     * @param threadnum the threadnum
     * @return the downloadning info object
     */
    public DownloadInfo setThreadCount(int threadnum, boolean setM3U8) {
        this.threadCount = threadnum;
        // The M3U8 thread count changes as well only when setM3U8 is true.
        if (setM3U8) {
            m3u8ThreadCount = threadnum;
        }
        return this;
    }

    /**
     * Gets the username.
     *
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Gets the password.
     *
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Gets the state.
     *
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * Sets the state.
     *
     * @param state the new state
     * @return the downloadning info object
     */
    public DownloadInfo setState(int state) {
        this.state = state;
        return this;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the type.
     *
     * @param type the new type
     * @return the downloadning info object
     */
    public DownloadInfo setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * Gets the max retries.
     *
     * @return the max retries
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Sets the max retries.
     *
     * @param maxRetries the new max retries
     * @return the downloadning info object
     */
    public DownloadInfo setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /**
     * Resets the retries.
     *
     * @return the downloadning info object
     */
    public DownloadInfo resetRetries() {
        this.retries = 1;
        return this;
    }

    /**
     * Gets the resume state.
     *
     * @return the use resume state
     */
    public TriState getResume() {
        return resume;
    }

    /**
     * Sets the resume state.
     *
     * @param state the new use resume state
     * @return the downloadning info object
     */
    public DownloadInfo setResume(TriState state) {
        this.resume = state;
        return this;
    }

    /**
     * Sets the resume state from a code: 1 is yes, 2 is no, anything else is none.
     *
     * @return the downloadning info object
     */
    public DownloadInfo setResumeFromCode(int code) {
        switch (code) {
            case 1: {
                this.resume = TriState.YES;
                break;
            }
            case 2: {
                this.resume = TriState.NO;
                break;
            }
            default:
                this.resume = TriState.NONE;
        }
        return this;
    }

    /**
     * Sets the resume state from a boolean.
     *
     * @param flag the new use resume boolean
     * @return the downloadning info object
     */
    public DownloadInfo setResumeFromBoolean(boolean flag) {
        this.resume = flag ? TriState.YES : TriState.NO;
        return this;
    }


    /**
     * Checks for retries remaining.
     *
     * @param responseCode the response code
     * @return true, if can retry
     */
    public boolean canRetry(int responseCode) {
        // The listed codes end retrying no matter how many attempts are left. So does a cleared
        // retry flag, or this object's own state being pausing, deleting, paused or deleted. Codes
        // 108, 109, 124, 128, 129 and 130 are not listed and stay retriable.
        if (!retry || responseCode == 117 ||
                responseCode == 110 ||
                responseCode == 115 ||
                responseCode == 114 ||
                responseCode == 118 ||
                responseCode == 119 ||
                responseCode == 120 ||
                responseCode == 121 ||
                responseCode == 122 ||
                responseCode == 123 ||
                responseCode == 126 ||
                responseCode == 125 ||
                responseCode == 127 ||
                responseCode == 132 ||
                isPausingOrDeleting())
            return false;
        // A maxRetries of 0 or less means no cap. retries starts at 1, so with maxRetries 3 the
        // check passes while retries is 1, 2 or 3, and fails once incrementRetries has raised it
        // to 4.
        return maxRetries <= 0 ? true : retries <= maxRetries;
    }

    /**
     * Increments retries and returns new value
     *
     * @return the new retry value
     */
    public int incrementRetries() {
        return ++retries;
    }

    /**
     * Checks if the download has ended, either completed or stopped by an error.
     *
     * @return true, if is failed
     */
    public boolean isFailed() {
        // Includes the completed state 105, so this returns true for finished downloads as well as
        // for errors. State 130 is not in the set.
        return (state == 109 || state == 108 ||
                state == 105 || state == 117 ||
                state == 110 || state == 115 ||
                state == 114 || state == 118 ||
                state == 119 || state == 120 ||
                state == 121 || state == 122 ||
                state == 123 || state == 124 ||
                state == 126 || state == 125 ||
                state == 127 || state == 128 ||
                state == 129 || state == 132
        );
    }

    /**
     * Gets the error text.
     *
     * @return the error text
     */
    private String getErrorText(Context context, boolean small) {
        if (small) {
            // The small text is the retrying text alone, with the attempt count in parentheses
            // whenever retries is above 0.
            return context.getString(ResourceIds2.StringIds.retrying) + (retries > 0 ? ("(" + retries + ")") : "");
        } else {
            String text = "";
            // Keyed on error, not state. Only these six codes add a second line; any other code
            // leaves just the retrying text. Example: error 129 with retries 2 gives the retrying
            // text, "(2)", a newline, then the no-network text.
            switch (error) {
                case 109:
                    text = context.getString(ResourceIds2.StringIds.connect_error);
                    break;
                case 108:
                    text = context.getString(ResourceIds2.StringIds.download_error_1);
                    break;
                case 124:
                    text = context.getString(ResourceIds2.StringIds.err_connect_proxy);
                    break;
                case 128:
                    text = context.getString(ResourceIds2.StringIds.wifi_not_connected);
                    break;
                case 129:
                    text = context.getString(ResourceIds2.StringIds.no_network_connection);
                    break;
                case 130:
                    text = AppUtils.isEmpty(extraMessage) ? "N/A" : extraMessage;
                    break;
            }
            return AppUtils.isEmpty(text) ?
                    (context.getString(ResourceIds2.StringIds.retrying) + (retries > 0 ? ("(" + retries + ")") : ""))
                    : (context.getString(ResourceIds2.StringIds.retrying) + (retries > 0 ? ("(" + retries + ")") : "") + "\n" + text);
        }
    }

    /**
     * Gets the status text.
     *
     * @param context  the context
     * @param smallNotf return small string if is notification
     * @return the status text
     */
    public String getStatusText(Context context, boolean smallNotf) {
        String text = null;
        switch (state) {
            case 101:
                text = context.getString(ResourceIds2.StringIds.started);
                break;
            case 102:
                text = context.getString(ResourceIds2.StringIds.connecting);
                break;
            case 104:
                text = getSpeedText();
                break;
            case 106:
                text = context.getString(ResourceIds2.StringIds.paused);
                break;
            case 107:
                text = context.getString(ResourceIds2.StringIds.deleted);
                break;
            case 105:
                text = context.getString(ResourceIds2.StringIds.completed);
                break;
            case 108:
                text = context.getString(ResourceIds2.StringIds.download_error_1);
                break;
            case 109:
                text = context.getString(ResourceIds2.StringIds.connect_error);
                break;
            case 111:
                // State 111 is the only one whose text depends on error and retries.
                text = getErrorText(context, smallNotf);
                break;
            case 112:
                text = context.getString(ResourceIds2.StringIds.pausing);
                break;
            case 113:
                text = context.getString(ResourceIds2.StringIds.deleting);
                break;
            case 116:
                text = context.getString(ResourceIds2.StringIds.queued);
                break;
            case 103:
                text = context.getString(ResourceIds2.StringIds.connected);
                break;
            case 117:
                // The resource text's trailing period is trimmed before ". " is appended, so
                // exactly one period separates the two parts. States 122 and 127 build their text
                // the same way.
                text = AppUtils.trimEnd(context.getString(ResourceIds2.StringIds.web_page_received).trim(), ".").trim() + ". " + context.getString(ResourceIds2.StringIds.refresh_download_link);
                break;
            case 110:
                text = context.getString(ResourceIds2.StringIds.auth_failed);
                break;
            case 115:
                text = context.getString(ResourceIds2.StringIds.resume_not_supported);
                break;
            case 114:
                text = context.getString(ResourceIds2.StringIds.file_size_mismatch);
                break;
            case 118:
                text = context.getString(ResourceIds2.StringIds.no_space);
                break;
            case 120:
                text = context.getString(ResourceIds2.StringIds.dir_not_found);
                break;
            case 121:
                text = context.getString(ResourceIds2.StringIds.file_not_found_server);
                break;
            case 122:
                text = AppUtils.trimEnd(context.getString(ResourceIds2.StringIds.access_forbidden_server).trim(),".").trim() + ". " + context.getString(ResourceIds2.StringIds.refresh_download_link);
                break;
            case 123:
                text = context.getString(ResourceIds2.StringIds.read_only_file_system);
                break;
            case 127:
                text = AppUtils.trimEnd(context.getString(ResourceIds2.StringIds.download_link_expired).trim(), ".").trim() + ". " + context.getString(ResourceIds2.StringIds.refresh_download_link);
                break;
            case 119:
                text = context.getString(ResourceIds2.StringIds.permission_denied);
                break;
            case 124:
                text = context.getString(ResourceIds2.StringIds.err_connect_proxy);
                break;
            case 125:
                text = context.getString(ResourceIds2.StringIds.proxy_requires_auth);
                break;
            case 126:
                text = context.getString(ResourceIds2.StringIds.invalid_login_credentials_proxy);
                break;
            case 128:
                text = context.getString(ResourceIds2.StringIds.wifi_not_connected);
                break;
            case 129:
                text = context.getString(ResourceIds2.StringIds.no_network_connection);
                break;
            case 130:
                text = AppUtils.isEmpty(extraMessage) ? "N/A" : extraMessage;
                break;
            case 131:
                text = context.getString(ResourceIds2.StringIds.creating_file);
                break;
            case 132:
                // At or above 4294900000 bytes the message suggests phone storage, with that name
                // wrapped in <b> markup. Smaller lengths get the generic create-file error.
                text = length >= 4294900000L ? context.getString(ResourceIds2.StringIds.err_use_phone_storage, "<b>" + context.getString(ResourceIds2.StringIds.phone_storage) + "</b>") : context.getString(ResourceIds2.StringIds.error_creating_file);
                break;
            default:
                // Any state not listed, including the 0 set by reset(), shows as stopped.
                text = context.getString(ResourceIds2.StringIds.stopped);
                break;
        }
        return text;
    }

    /**
     * Gets the remaining time.
     *
     * @param context the context
     * @return the remaining time
     */
    public String getRemainingTime(Context context) {
        // The order of checks matters. Nothing left means no text at all, even when the length is
        // unknown. An unknown length then wins over a missing speed. A zero speed shows unknown
        // only in state 104 and is blank in every other state.
        if (left <= 0)
            return "";
        if (length <= 0)
            return context.getString(ResourceIds2.StringIds.unknown);
        if (speed <= 0)
            return state == 104 ? context.getString(ResourceIds2.StringIds.unknown) : "";

        // With a limit active, left / speed is long division and drops the fraction before
        // formatTime sees it. Without a limit, 5% is added. Example: left 1000000 and speed 300000
        // give 3 with a limit and 3.5 without.
        return isSpeedLimitActive() ? AppUtils.formatTime((double) (left / speed)) : AppUtils.formatTime((1.05 * left) / speed);
    }

    /**
     * Checks if is paused or stopped.
     *
     * @return true, if is paused or stopped
     */
    public boolean isPausedOrStopped() {
        // State 0 after reset() and any negative state count as stopped. Pausing (112) is included
        // here, but deleting (113) is not.
        return state == 106
                || state == 112 || state <= 0;
    }

    /**
     * Checks if is download active.
     *
     * @return true, if is active
     */
    public boolean isActive() {
        // Differs from isRunning only by also counting the queued state 116.
        return state == 104
                || state == 116 || state == 103
                || state == 102 || state == 111 || state == 131;
    }

    /**
     * Checks if is download running.
     *
     * @return true, if is download is running
     */
    public boolean isRunning() {
        return state == 104 || state == 103
                || state == 131
                || state == 102 || state == 111;
    }

    /**
     * Checks if is download queued.
     *
     * @return true, if is download queued
     */
    public boolean isQueued() {
        return state == 116;
    }

    /**
     * Checks if is download connecting or downloading.
     *
     * @return true, if is download busy
     */
    public boolean isBusy() {
        // Counts the pausing, deleting and queued states, but not 103 or 111, unlike isRunning.
        return state == 112
                || state == 113
                || state == 102
                || state == 116
                || state == 104
                || state == 131;
    }

    /**
     * Checks if is download pausing or deleting.
     *
     * @return true, if is pausing or deleting
     */
    public boolean isPausing() {
        // Despite the name, this is also true while deleting (113); copyFrom relies on both.
        return state == 112 || state == 113;
    }

    /**
     * Checks if is download pausing, deleting, paused or deleted.
     *
     * @return true, if is pausing, deleting, paused or deleted
     */
    public boolean isPausingOrDeleting() {
        // canRetry refuses any retry in these states.
        return state == 112 || state == 113
                || state == 106 || state == 107;
    }

    /**
     * Checks if is download completed.
     *
     * @return true, if is download completed
     */
    public boolean isCompleted() {
        return state == 105;
    }

    /**
     * Checks if is download running.
     *
     * @return true, if is download is running
     */
    public boolean isDownloading() {
        return state == 104;
    }

    public boolean isDownloadingOrCreating() {
        return state == 104 || state == 131;
    }

    /**
     * Checks if download stopped because of an error
     *
     * @return true, if is download stopped because of error
     */
    public boolean isErrorOrAuthFailed() {
        // The same set as isFailed without 105. State 130, which shows extraMessage, is not
        // treated as an error here.
        return state == 117 || state == 110
                || state == 109
                || state == 108
                || state == 115 || state == 114
                || state == 118 || state == 119
                || state == 120 || state == 121
                || state == 122 || state == 123
                || state == 124 || state == 126
                || state == 125 || state == 127
                || state == 128
                || state == 129
                || state == 132;
    }

    /**
     * Gets the progress text.
     *
     * @param context the context
     * @return the progress text
     */
    public String getProgressText(Context context) {
        if (state == 131) {
            // In state 131, the creating-file state, progress counts created against length
            // instead of downloaded. The result is also stored in sizeText, which copy() and
            // copyFrom carry along.
            return (sizeText = AppUtils.formatProgress(context, this.created, this.length));
        }
        return (sizeText = AppUtils.formatProgress(context, this.downloaded, this.length));
    }

    /**
     * Sets the speed.
     *
     * @param speed the speed
     * @return the downloadning info object
     */
    public DownloadInfo setSpeed(long speed) {
        this.speed = speed;
        return this;
    }

    /**
     * Updates the speed from the bytes downloaded since the last update.
     *
     * @param millis the time elapsed since the last update, in milliseconds
     * @return the downloadning info object
     */
    public DownloadInfo updateSpeed(long millis) {
        double div;
        if (isSpeedLimitActive()) {
            div = millis;
        } else {
            div = ((double) millis) * 0.9;
        }
        // Takes the bytes since the last call, times 1000, over the interval. Without a speed
        // limit the interval is shrunk to 90%, which raises the result by about 11%. Example:
        // 450000 new bytes over 1000 with no limit gives 450000000 / 900 = 500000. An interval of
        // 0 divides by zero in double arithmetic: the cast gives Long.MAX_VALUE when bytes arrived
        // and 0 when none did.
        long tSpeed = (long) (1000l * (downloaded - lastDownloaded) / div);
        // A rise is smoothed by averaging with the old value, and a drop is taken at once.
        // Example: old 300000 and new 500000 give 400000, while old 500000 and new 300000 give
        // 300000.
        if (speed < tSpeed) {
            speed = (speed + tSpeed) / 2;
        } else {
            speed = tSpeed;
        }
        // Must follow the calculation, since the next call measures from this mark.
        lastDownloaded = downloaded;
        return this;
    }

    /**
     * Sets the left.
     *
     * @param left the left
     * @return the downloadning info object
     */
    public DownloadInfo setLeft(long left) {
        this.left = left;
        return this;
    }

    /**
     * Gets the speed text.
     *
     * @return the speed text
     */
    public String getSpeedText() {
        return AppUtils.formatSize(speed) + "/s";
    }

    public long getSpeed() {
        return speed;
    }

    /**
     * Assign all field values from latest
     *
     * @param latest the latest
     * @return the downloadning info object
     */
    public DownloadInfo copyFrom(DownloadInfo latest) {

        // Copies everything except id, key, orderNum, sessionDownloaded and connected, which keep
        // their values on this object. The percents map is shared by reference, not duplicated.
        this.name = latest.getName();
        this.uri = latest.getUri();
        this.dir = latest.getDir();
        this.progress = latest.getProgress();
        this.length = latest.getLength();
        this.downloaded = latest.getDownloaded();
        this.acceptRanges = latest.acceptRanges;
        this.percents = latest.getPercents();
        this.threadCount = latest.getThreadCount();
        this.username = latest.getUsername();
        this.password = latest.getPassword();
        this.userAgent = latest.getUserAgent();
        this.resume = latest.getResume();
        // While this object is pausing or deleting (112 or 113), a snapshot in state 104 must not
        // overwrite the state. Otherwise a stale running copy would undo the pause or delete in
        // progress. Every other combination copies the state.
        if (!isPausing() || latest.getState() != 104)
            this.state = latest.getState();
        this.error = latest.error;
        // Speed is left unchanged while pausing or deleting. Otherwise it is taken from the
        // snapshot only in state 104 and zeroed for any other state, so a stopped download never
        // shows a leftover speed.
        if (!isPausing()) {
            if (latest.getState() == 104)
                this.speed = latest.speed;
            else
                this.speed = 0;
        }
        this.type = latest.getType();
        this.left = latest.left;
        this.retries = latest.retries;
        this.maxRetries = latest.maxRetries;
        this.sizeText = latest.sizeText;
        this.addedOn = latest.addedOn;
        this.completedOn = latest.completedOn;
        this.scannable = latest.scannable;
        this.speedLimit = latest.speedLimit;
        this.wifiOnly = latest.wifiOnly;
        this.proxy = latest.proxy;
        this.retry = latest.retry;
        this.useDocumentFile = latest.useDocumentFile;
        this.referer = latest.referer;
        this.contentType = latest.contentType;
        this.extraMessage = latest.extraMessage;
        this.lastDownloaded = latest.lastDownloaded;
        this.wifiOnlyScheduler = latest.wifiOnlyScheduler;
        this.fromScheduler = latest.fromScheduler;
        this.created = latest.getCreated();
        this.hidden = latest.isHidden();
        this.stream = latest.stream;
        this.m3u8ThreadCount = latest.m3u8ThreadCount;
        return this;
    }

    public boolean isRetry() {
        return this.retry;
    }

    public DownloadInfo setRetry(boolean retry) {
        this.retry = retry;
        return this;
    }

    /**
     * Uses proxy for download
     *
     * @return true if proxy enabled
     */
    public boolean isProxy() {
        return this.proxy;
    }

    /**
     * Enable/disable proxy
     *
     * @param proxy if true, proxy will be used
     * @return the downloadning info object
     */
    public DownloadInfo setProxy(boolean proxy) {
        this.proxy = proxy;
        return this;
    }

    public boolean isWifiOnly() {
        return this.wifiOnly;
    }

    public boolean isWifiOnlyActive() {
        // A download started by the scheduler follows the scheduler's Wi-Fi setting instead of its
        // own.
        if (fromScheduler) {
            return this.wifiOnlyScheduler;
        }
        return this.wifiOnly;
    }


    public DownloadInfo setFromScheduler(boolean flag) {
        this.fromScheduler = flag;
        return this;
    }

    public DownloadInfo setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        return this;
    }

    public DownloadInfo setWifiOnlyScheduler(boolean wifiOnly) {
        this.wifiOnlyScheduler = wifiOnly;
        return this;
    }

    /**
     * Gets the speed limit
     *
     * @return the rate limit
     */
    public int getSpeedLimit() {
        return this.speedLimit;
    }

    /**
     * Sets the speed limit
     *
     * @param speedLimit speed limit
     * @return the downloadning info object
     */
    public DownloadInfo setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
        return this;
    }

    /**
     * Generate unique key which is used for caching
     *
     * @return the downloadning info object
     */
    private DownloadInfo generateKey() {
        // A random UUID followed by the current millis, with no separator. The key is also what
        // the cached DocumentFile is stored under.
        this.key = UUID.randomUUID().toString() + System.currentTimeMillis();
        return this;
    }

    /**
     * Milliseconds since 1970 when download completed, 0 if in progress or not completed
     *
     * @return milliseconds since 1970
     */
    public long getCompletedOn() {
        return completedOn;
    }

    /**
     * Sets completed on
     *
     * @param completedOn milliseconds since 1970
     * @return the downloadning info object
     */
    public DownloadInfo setCompletedOn(long completedOn) {
        this.completedOn = completedOn;
        return this;
    }

    /**
     * Sets completed on
     *
     * @param completedOn milliseconds since 1970 in text form
     * @return the downloadning info object
     */
    public DownloadInfo setCompletedOnText(String completedOn) {
        try {
            // Null or non-numeric text stores 0 instead of throwing; setAddedOnText does the same.
            this.completedOn = Long.parseLong(completedOn);
        } catch (Exception e) {
            this.completedOn = 0;
        }
        return this;
    }

    /**
     * Milliseconds since 1970 when download was added
     *
     * @return milliseconds since 1970
     */
    public long getAddedOn() {
        return addedOn;
    }

    /**
     * Sets addednon
     *
     * @param addedOn milliseconds since 1970
     * @return the downloadning info object
     */
    public DownloadInfo setAddedOn(long addedOn) {
        this.addedOn = addedOn;
        return this;
    }

    /**
     * Sets added on
     *
     * @param addedOn milliseconds since 1970 in text form
     * @return the downloadning info object
     */
    public DownloadInfo setAddedOnText(String addedOn) {
        try {
            this.addedOn = Long.parseLong(addedOn);
        } catch (Exception e) {
            this.addedOn = 0;
        }
        return this;
    }

    /**
     * Creates a newInstance DownloadInfo with same values of this object
     *
     * @return the new DownloadInfo object
     */
    public DownloadInfo copy() {
        // Goes through the full constructor. The percents map is shared, sessionDownloaded and
        // connected are not carried over, and an empty username or password may be replaced by
        // credentials stored for the host.
        return new DownloadInfo(id, key, userAgent, name, uri, dir, progress, length,
                downloaded, acceptRanges, percents, threadCount, username, password, state, type, speed, left, retries,
                maxRetries, resume, sizeText, addedOn, completedOn, scannable, speedLimit,
                wifiOnly, proxy, retry, useDocumentFile, referer, contentType, extraMessage,
                lastDownloaded, wifiOnlyScheduler, fromScheduler, created, hidden, stream, m3u8ThreadCount, error, orderNum);
    }

    /**
     * mark the download as completed
     *
     * @return the downloadning info object
     */
    public DownloadInfo markCompleted() {
        // downloaded takes length, so progress shows the full size. lastDownloaded and created go
        // back to 0, so a later run measures speed and creation progress from scratch.
        this.speed = 0;
        this.left = 0;
        this.progress = 100;
        this.retries = 1;
        this.error = 0; // always reset the error flag if completed
        this.state = 105;
        this.downloaded = length;
        this.lastDownloaded = 0;
        this.created = 0;
        return this;
    }

    /**
     * Reset all download data to initial values
     *
     * @return the downloadning info object
     */
    public DownloadInfo reset() {
        this.speed = 0;
        this.progress = 0;
        this.downloaded = 0;
        this.lastDownloaded = 0;
        this.percents = null;
        // left is set to the full length, so remaining time starts from the whole file. key, id,
        // name, uri, dir and length are kept, while addedOn is restamped with the current time.
        this.left = length;
        this.extraMessage = null;
        this.retries = 1;
        this.percents = null;
        this.completedOn = 0;
        this.addedOn = System.currentTimeMillis();
        this.created = 0;
        // getStatusText shows state 0 as stopped, and isPausedOrStopped treats it as stopped too.
        this.state = 0;
        this.error = 0;
        this.sessionDownloaded = 0;
        this.stream = false;
        return this;
    }

    /**
     * if true, use document file for file operations
     *
     * @return true, if document file is used
     */
    public boolean usesDocumentFile() {
        return this.useDocumentFile;
    }

    /**
     * if true, use document file for file operations
     *
     * @return the downloadning info object
     */
    public DownloadInfo setUseDocumentFile(boolean useFlag) {
        this.useDocumentFile = useFlag;
        return this;
    }

    /**
     * Checks if referer is set and differs from uri
     *
     * @return true, if a custom referer is set
     */
    public boolean hasCustomReferer() {
        // Compared case-insensitively, so a referer that differs from uri only in case is not
        // custom. A non-empty referer with a null uri throws NullPointerException.
        return !AppUtils.isEmpty(referer) && !this.uri.equalsIgnoreCase(referer);
    }


    /**
     * Gets the status line
     *
     * @return the status line
     */
    public String getStatusLine(Context context) {
        // Outside state 104 the line is progress plus the short status. In 104 it is progress,
        // speed and, when not blank, the remaining time.
        if (state != 104) {
            return getProgressText(context) + "  |  " + getStatusText(context, true);
        } else {
            String text = getRemainingTime(context);
            if (!AppUtils.isEmpty(text)) {
                return getProgressText(context) + "  |  " + getSpeedText() + "  |  " + getRemainingTime(context);
            } else {
                return getProgressText(context) + "  |  " + getSpeedText();
            }
        }
    }

    /**
     * Gets the full path.
     *
     * @return the full path
     */
    public String getFilePath() {
        return AppUtils.trimEnd(this.dir, "/") + "/" + name;
    }

    public long getCreated() {
        return created;
    }

    public DownloadInfo setCreated(long created) {
        this.created = created;
        return this;
    }

    /**
     * Gets the hidden value of download
     *
     * @return true, if it is hidden
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Sets the hidden value for downloadning
     *
     * @param hidden the hidden
     * @return the downloadning info object
     */
    public DownloadInfo setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public boolean isStream() {
        return this.stream;
    }

    public DownloadInfo setStream(boolean stream) {
        this.stream = stream;
        return this;
    }

    public int getM3u8ThreadCount() {
        return m3u8ThreadCount;
    }

    public DownloadInfo setM3u8ThreadCount(int m3u8Threadnum) {
        this.m3u8ThreadCount = m3u8Threadnum;
        return this;
    }

    public DownloadInfo setError(int errno) {
        this.error = errno;
        return this;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public DownloadInfo setOrderNum(int orderNum) {
        this.orderNum = orderNum;
        return this;
    }

    /**
     * The short status text, as shown in notifications.
     */
    public String getStatusText(Context context) {
        return getStatusText(context, true);
    }
}
