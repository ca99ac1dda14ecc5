/*
 * Receives a download's lifecycle events: start, connecting, server response, file creation,
 * segment progress, pause, resume, retry, failure, cancellation and completion. The percents map
 * passed to updateSegments has the Map<Integer,Float> shape that DownloadRecord.setPercents
 * averages.
 */
package unnamed;

import java.util.Map;

public interface ProgressListener {
	
	public void start();
	public void completed(long finished, long addedOn, long completedOn);
	public void creatingFile(long length, long created);
	public void updateSegments(long finished, long length, Map<Integer,Float> percents, long read);
	public void onResponse(long time, long length, boolean acceptRanges, String fileName, int type, String contentType, int threadNum);
	public void onFailure(ErrorException errorException, int errorCode);
	public void onRetry(ErrorException errorException, int errorCode, long length);
	public void connecting();
	public void pause();
	public void resume();
	public void canceled();
    
}
