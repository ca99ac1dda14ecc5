/*
 * Delivers each DownloadRecord by posting a task to the given Handler, so callbacks run on that
 * Handler's thread in posting order. There the task reads the record's status code and calls the
 * matching DownloadListener2 method. The Executor only wraps Handler.post.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;

public class HandlerStatusDelivery implements StatusDelivery {
    private Executor executor;

    public HandlerStatusDelivery(final Handler handler) {
        this.executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                synchronized (command) {
                    handler.post(command);
                }
            }
        };
    }

    @Override
    public void deliver(DownloadRecord status) {
        // Each call makes a new task, but all tasks from one CallbackNotifier share the same
        // record object.
        this.executor.execute(new DeliveryTask(status));
    }

    static class DeliveryTask implements Runnable {
        private final DownloadRecord status;
        private final DownloadListener2 callback;

        public DeliveryTask(DownloadRecord downloadStatus) {
            this.status = downloadStatus;
            // The callback is captured when the task is created, but the status and values are
            // read only when run executes on the Handler's thread.
            this.callback = this.status.getCallBack();
        }

        @Override
        public void run() {
            // Holds the callback's monitor during the call, so other code that locks the same
            // callback object cannot run at the same time.
            synchronized (this.callback) {
                // Status 101 is not handled because start notifies directly, and unlisted codes
                // are ignored. The error list matches the codes AbstractDownloadTask.handleError
                // sends to onError, so a new error code must be added in both places.
                switch (this.status.getStatus()) {
                    case 102:
                        this.callback.onConnecting();
                        break;
                    case 103:
                        this.callback.onFileInfo(this.status.getLength(), this.status.isAcceptRanges(), this.status.getFileName(), this.status.getType(), this.status.getContentType(), this.status.getThreadNum());
                        break;
                    case 104:
                        this.callback.onProgressDetails(this.status.getFinished(), this.status.getLength(), this.status.getProgress(), this.status.getPercents());
                        break;
                    case 105:
                        this.callback.onCompleted(this.status.getFinished(), this.status.getAddedOn(), this.status.getCompletedOn());
                        break;
                    case 106:
                        this.callback.onPaused();
                        break;
                    case 107:
                        this.callback.onCanceled();
                        break;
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
                        this.callback.onError(this.status.getException(), this.status.getStatus(), this.status.getLength());
                        break;
                    case 131:
                        this.callback.onCreatingFile(this.status.getLength(), this.status.getCreated());
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
