/*
 * Download task that fetches a file in one request, expecting HTTP 200 and sending no extra
 * headers, while it stores its thread record through DownloadDao. Outputs are opened at the number
 * of bytes already finished, so a restarted task continues after them.
 */
package unnamed;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

public class FullDownloadThread extends AbstractDownloadTask {
    private DownloadDao dbManager;

    public FullDownloadThread(Context context, DownloadInfo downloadInfo, ThreadInfo threadInfo,
                              DownloadDao dbManager, DownloadWorker.WorkerListener listener, String userAgent) {
        super(context, downloadInfo, threadInfo, listener, userAgent);
        this.dbManager = dbManager;
    }

    @Override
    protected void onBeforeDownload(ThreadInfo threadInfo) {
        // Inserts the thread row only when none exists for this key and id, so a restarted task
        // does not add a duplicate.
        if (!dbManager.hasThread(threadInfo.getKey(), threadInfo.getId())) {
            dbManager.saveThreadInfo(threadInfo);
        }
    }

    @Override
    protected void updateThreadInfo(ThreadInfo threadInfo) {
        // Inserts a missing row; otherwise overwrites its finished count, end, length, URL and
        // last position.
        if (!dbManager.hasThread(threadInfo.getKey(), threadInfo.getId())) {
            dbManager.saveThreadInfo(threadInfo);

        } else {

            dbManager.saveThreadDetails(threadInfo.getKey(), threadInfo.getId(),
                    threadInfo.getFinished(), threadInfo.getEnd(),
                    threadInfo.getLength(), threadInfo.getThreadUrl(),
                    threadInfo.getLastPosition());
        }
    }

    @Override
    protected int getExpectedResponseCode() {
        // 200 OK is expected because no Range header is sent for a whole-file request.
        return 200;
    }

    @Override
    protected void saveThread(ThreadInfo threadInfo) {
        dbManager.updateThreadProgress(threadInfo.getKey(), threadInfo.getId(), threadInfo.getFinished());
    }

    @Override
    protected Map<String, String> requestHeaders(ThreadInfo info) {
        // Returns null: this task adds no request headers.
        return null;
    }

    @Override
    protected RandomAccessFile openRandomAccessFile(String path, String filename, long finished) throws IOException {
        File saveFilePath = new File(path, filename);
        // Mode "rwd" opens the file for reading and writing and writes content changes
        // synchronously to storage; the seek places writing after the finished bytes.
        RandomAccessFile file = new RandomAccessFile(saveFilePath, "rwd");
        file.seek(finished);
        return file;
    }

    @Override
    protected DownloadFileWriter createOutput(Context context, DocumentFile targetFile, long finished) throws Exception {
        DownloadFileWriter output = new DownloadFileWriter(context, targetFile.getUri(), "rw");
        output.seekTo(finished);
        return output;
    }

    @Override
    protected DownloadFileWriter createFileOutput(Context context, File targetFile, long finished)
                    throws Exception {
        DownloadFileWriter output = new DownloadFileWriter(context, targetFile, "rw");
        output.seekTo(finished);
        return output;
    }

    @Override
    protected String getDefaultName() {
        return getClass().getSimpleName();
    }
}
