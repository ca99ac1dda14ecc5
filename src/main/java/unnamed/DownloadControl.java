/*
 * Starts, stops, cancels and checks a download; ControlListener is told when a control attaches to
 * a URL.
 */
package unnamed;

public interface DownloadControl
{
    public void setCancelled( boolean inCancelled );
    public boolean isAlive();
    public void start();
	public void stop();
	public static interface ControlListener {
		public void onAttach(String url, DownloadControl c_this);
	}
}
