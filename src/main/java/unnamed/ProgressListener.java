package unnamed;

import java.util.Map;

public interface ProgressListener {
	
	public void start();
	public void updateProgress(long finished, long addedOn, long completedOn);
	public void updateRange(long length, long created);
	/**
	 * percents has the same map shape that DownloadRecord.setPercents averages, where each value
	 * is read as a 0 to 1 fraction.
	 */
	public void updateSegments(long threadNumber, long numWritten, Map<Integer,Float> percents, long totalSize);
	public void onResponse(long length, long partialLength, boolean acceptsRanges, String contentType, int responseCode, String url, int threadsCount);
	public void onFailure(ErrorException errorException, int responseCode);
	public void onRetry(ErrorException errorException, int retriesSoFar, long retriesLeft);
	public void stop();
	public void pause();
	public void resume();
	public void finish();
    
}
