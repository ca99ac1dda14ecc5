/*
 * Holds values fixed at construction and hands them back unchanged. The thread list is stored and
 * returned as the caller's own list, not a copy, so a change its owner makes to that list also
 * shows through getThreadInfos.
 */
package unnamed;

import java.util.List;

/**
 * What a segment check found for one link: its length, range support, name, type and the threads
 * (each with its own URL and file position) it is to be fetched in.
 */
public class DownloadSegmentInfo {
    private final long length;
    private final boolean acceptRanges;
    private final String fileName;
    private final String contentType;
    /**
     * Final fixes only the reference: the list's contents stay changeable by whoever holds it.
     */
    private final List<ThreadInfo> threadInfos;

    public DownloadSegmentInfo(long length, boolean acceptRanges, String fileName, String contentType, List<ThreadInfo> threadInfos) {
        this.length = length;
        this.acceptRanges = acceptRanges;
        this.fileName = fileName;
        this.contentType = contentType;
        this.threadInfos = threadInfos;
    }

    public long getLength() {
        return length;
    }

    public boolean isAcceptRanges() {
        return acceptRanges;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public List<ThreadInfo> getThreadInfos() {
        return threadInfos;
    }
}
