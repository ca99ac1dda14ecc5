/*
 * Download task for one byte range of a file, asking the server for the remaining part of its
 * range and expecting HTTP 206. Its thread row is inserted once before downloading, and afterwards
 * only its finished count is saved.
 */
package unnamed;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class RangeDownloadThread extends AbstractDownloadTask {
    private DownloadDao dbManager;

    public RangeDownloadThread(Context context, DownloadInfo downloadInfo,
                               ThreadInfo threadInfo, DownloadDao dbManager,
                               DownloadWorker.WorkerListener listener,
                               String userAgent, boolean append) {
        super(context, downloadInfo, threadInfo, listener, userAgent);
        this.dbManager = dbManager;
    }

    @Override
    protected void onBeforeDownload(ThreadInfo threadInfo) {
        if (!dbManager.hasThread(threadInfo.getKey(), threadInfo.getId())) {
            dbManager.saveThreadInfo(threadInfo);
        }
    }

    @Override
    protected int getExpectedResponseCode() {
        // 206 Partial Content is the reply to a satisfied Range request.
        return 206;
    }

    @Override
    protected void saveThread(ThreadInfo threadInfo) {
        dbManager.updateThreadProgress(threadInfo.getKey(), threadInfo.getId(),
                        threadInfo.getFinished());
    }

    /**
     * Left empty: range threads save only progress through saveThread, not the other thread
     * details.
     */
    @Override
    protected void updateThreadInfo(ThreadInfo threadInfo) {
    }

    @Override
    protected Map<String, String> requestHeaders(ThreadInfo info) {
        Map<String, String> headers = new HashMap<>();
        // Resumes after the bytes already done: with start 1000, finished 200 and end 1999 the
        // header is "bytes=1200-1999", whose end is inclusive in HTTP.
        long startP = info.getStart() + info.getFinished();
        long endP = info.getEnd();
        headers.put("Range", "bytes=" + startP + "-" + endP);
        return headers;
    }

    @Override
    protected RandomAccessFile openRandomAccessFile(String path,
                                                    String filename, long finished) throws IOException {
        File saveFilePath = new File(path, filename);
        // Opened in "rwd", so content writes reach storage synchronously, and positioned at the
        // given finished value.
        RandomAccessFile file = new RandomAccessFile(saveFilePath, "rwd");
        file.seek(finished);
        return file;
    }

    @Override
    protected DownloadFileWriter createOutput(Context context,
                                              DocumentFile targetFile, long finished) throws Exception {
        // Both writer factories open in "rw" mode and seek to the finished value before returning.
        DownloadFileWriter output = new DownloadFileWriter(context,
                        targetFile.getUri(), "rw");
        output.seekTo(finished);
        return output;
    }

    @Override
    protected DownloadFileWriter createFileOutput(Context context,
                                                  File targetFile, long finished) throws Exception {
        DownloadFileWriter output = new DownloadFileWriter(context,
                        targetFile, "rw");
        output.seekTo(finished);
        return output;
    }

    @Override
    protected String getDefaultName() {
        return getClass().getSimpleName();
    }
}
