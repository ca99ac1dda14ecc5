/*
 * Holds one download's state through getters and setters: status, sizes, timestamps, thread count,
 * file name and content type, error and callback. The scalar fields are volatile, so a value
 * written by one thread is seen by a later read on another. setPercents also works out the overall
 * progress from per-segment fractions, and several setters return this so that calls can be
 * chained.
 */
package unnamed;

import java.util.Map;

public class DownloadRecord
{
	private volatile int status;
	private volatile long time;
	private volatile long length;
	private volatile long finished;
	private volatile int progress;
	private volatile long created; 
	private volatile int threadNum;
	private volatile long completedOn;
	private volatile long addedOn;
	private Map < Integer , Float > percents;
	private volatile boolean acceptRanges;
	private ErrorException exception;
	private String contentType;
	private String fileName;
	private DownloadListener2 callBack;
	private volatile int type;
	public void setType(int type){this.type=type;}
	public int getType(){return type;}

	public String getContentType()
	{return contentType;}
	public void setContentType(String contentType)
	{this.contentType=contentType;}

	public String getFileName()
	{return fileName;}
	public void setFileName(String fileName)
	{this.fileName=fileName;}

	public int getStatus()
	{return this.status;}
	public void setStatus(int status)
	{this.status = status;}

	public void setTime(long time)
	{this.time = time;}

	public long getLength()
	{return length;}
	public void setLength(long length)
	{this.length = length;}

	public long getFinished()
	{return finished;}
	public DownloadRecord setFinished(long finished)
	{this.finished = finished; return this;}

	public int getProgress(){return progress;}
	/**
	 * Averages the fractions into a whole percentage. Each value is scaled by 100 and added, and
	 * the compound assignment truncates the sum to int after every add; the total is then divided
	 * with integer division. For {0:0.5, 1:0.25}: 0+50=50, 50+25=75, 75/2=37. A null or empty map
	 * is still stored but leaves progress at its previous value, which also avoids dividing by
	 * zero.
	 */
	public void setPercents( Map < Integer,Float > percents  )
    {
    	this.percents=percents;
    	if(percents!=null && percents.size()>0) {
    		progress=0;
    		for(float per:percents.values()) progress+=100*per;
    		progress/=percents.size();
    	}
    }
    public Map < Integer , Float > getPercents() {return percents;}

    public boolean isAcceptRanges()
	{return acceptRanges;}
	public void setAcceptRanges(boolean acceptRanges)
	{this.acceptRanges = acceptRanges;}

	public ErrorException getException()
	{return exception;}
	public void setException(ErrorException exception)
	{this.exception = exception;}

	public DownloadListener2 getCallBack()
	{return callBack;}
	public void setCallBack(DownloadListener2 callBack)
	{this.callBack = callBack;}

    public long getCompletedOn(){return completedOn;}
    public DownloadRecord setCompletedOn(long completedOn){this.completedOn=completedOn;return this;}
    
    public long getAddedOn(){return addedOn;}
    public DownloadRecord setAddedOn(long addedOn){this.addedOn=addedOn;return this;}

    public long getCreated(){return created;}
    public DownloadRecord setCreated(long created){this.created=created;return this;}

    public int getThreadNum(){return threadNum;}
    public DownloadRecord setThreadNum(int threadnum){this.threadNum=threadnum;return this;}
	

}
