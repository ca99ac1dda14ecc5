/*
 * Record of one download thread: its id, the key of its download, the byte range start to end,
 * bytes finished, its length, and a URL with a last position used for resuming. All setters except
 * setKey return this so they can be chained.
 */
package unnamed;

public class ThreadInfo {
    private int id;
    private String threadUrl;
    private String key;
    private long start;
    private long end;
    private long finished;
    private long length = 0;
    private long lastPosition = 0;

    public ThreadInfo() {

    }

    /**
     * Leaves start and end at 0 and threadUrl null.
     */
    public ThreadInfo(int threadId, String key, long finished, long length) {
        this.id = threadId;
        this.key = key;
        this.finished = finished;
        this.length = length;
    }

    public ThreadInfo(int id, String key, long start, long end, long finished, long length) {
        this.id = id;
        this.key = key;
        this.start = start;
        this.end = end;
        this.finished = finished;
        this.length = length;
    }

    public int getId() {
        return id;
    }

    public ThreadInfo setId(int id) {
        this.id = id;
        return this;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getStart() {
        return start;
    }

    public ThreadInfo setStart(long start) {
        this.start = start;
        return this;
    }

    public long getEnd() {
        return end;
    }

    public ThreadInfo setEnd(long end) {
        this.end = end;
        return this;
    }

    public long getFinished() {
        return finished;
    }

    public ThreadInfo setFinished(long finished) {
        this.finished = finished;
        return this;
    }

    public long getLength() {
        return length;
    }

    public ThreadInfo setLength(long length) {
        this.length = length;
        return this;
    }

    /**
     * A null URL is returned as an empty string.
     */
    public String getThreadUrl() {
        return threadUrl == null ? "" : threadUrl;
    }

    public ThreadInfo setThreadUrl(String threadUrl) {
        this.threadUrl = threadUrl;
        return this;
    }

    public long getLastPosition() {
        return lastPosition;
    }

    /**
     * Returns lastPosition only when a URL is set and the position is positive. For example,
     * lastPosition 500 with no URL gives 0, while getLastPosition still returns 500.
     */
    public long getResumePosition() {
        return !AppUtils.isEmpty(threadUrl) && lastPosition > 0 ? lastPosition : 0;
    }

    public ThreadInfo setLastPosition(long lastPosition) {
        this.lastPosition = lastPosition;
        return this;
    }

}
