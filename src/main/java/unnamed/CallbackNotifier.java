/*
 * Turns progress events into updates of a single DownloadRecord and hands that record to the
 * StatusDelivery, with a status code that tells the receiver which callback to call. start is the
 * exception: it calls onStarted directly on the calling thread. The same record object is mutated
 * by every call rather than copied, so a receiver that reads it later sees its values as they are
 * at that time.
 */
package unnamed;

import java.util.Map;

public class CallbackNotifier implements ProgressListener {
    private StatusDelivery delivery;
    /**
     * Created once per notifier. It carries the callback and the latest values of every field set
     * by the methods below.
     */
    private DownloadRecord status;

    public CallbackNotifier(StatusDelivery delivery, DownloadListener2 callback) {
        this.delivery = delivery;
        this.status = new DownloadRecord();
        this.status.setCallBack(callback);
    }

    @Override
    public void start() {
        this.status.setStatus(101);
        // Not delivered, so onStarted runs on whatever thread calls start.
        this.status.getCallBack().onStarted();
    }

    @Override
    public void connecting() {
        this.status.setStatus(102);
        this.delivery.deliver(this.status);
    }

    @Override
    public void onResponse(long time, long length, boolean acceptRanges, String fileName, int type, String contentType, int threadnum) {
        this.status.setTime(time);
        this.status.setLength(length);
        this.status.setFileName(fileName);
        this.status.setAcceptRanges(acceptRanges);
        this.status.setStatus(103);
        this.status.setType(type);
        this.status.setContentType(contentType);
        this.status.setThreadNum(threadnum);
        this.delivery.deliver(this.status);
    }

    @Override
    public void onRetry(ErrorException exception, int errorCode, long length) {
        this.status.setException(exception);
        this.status.setStatus(errorCode);
        this.status.setLength(length);
        this.delivery.deliver(this.status);
    }

    @Override
    public void pause() {
        this.status.setStatus(106);
        this.delivery.deliver(this.status);
    }

    @Override
    public void updateSegments(long finished, long length, Map<Integer, Float> percents, long read) {
        this.status.setFinished(finished);
        this.status.setLength(length);
        this.status.setPercents(percents);
        this.status.setStatus(104);
        this.delivery.deliver(this.status);
    }

    @Override
    public void completed(long finished, long addedOn, long completedOn) {
        // The setters return the record, which is why the calls can be chained.
        this.status.setFinished(finished).setAddedOn(addedOn).setCompletedOn(completedOn).setStatus(105);
        this.delivery.deliver(this.status);
    }

    @Override
    public void creatingFile(long length, long created) {
        // Status 131 carries the created and length values to onCreatingFile.
        this.status.setStatus(131);
        this.status.setCreated(created).setLength(length);
        this.delivery.deliver(this.status);
    }

    @Override
    public void canceled() {
        this.status.setStatus(107);
        this.delivery.deliver(this.status);
    }

    @Override
    public void resume() {
        this.status.setStatus(107);
        this.delivery.deliver(this.status);
    }

    @Override
    public void onFailure(ErrorException exception, int errorCode) {
        this.status.setException(exception);
        this.status.setStatus(errorCode);
        this.delivery.deliver(this.status);
    }
}
