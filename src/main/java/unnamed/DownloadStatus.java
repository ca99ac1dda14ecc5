/*
 * Holds a state code and a byte count fixed at construction. Being Serializable lets a map of
 * these travel as an Intent extra, as the service's state answer does in the tests.
 */
package unnamed;

import java.io.Serializable;

/**
 * The state of one download and the bytes it got in the current session, as the service reports
 * them to the list.
 */
public class DownloadStatus implements Serializable {
    private final int state;
    private final long sessionDownloaded;

    public DownloadStatus(int state, long sessionDownloaded) {
        this.state = state;
        this.sessionDownloaded = sessionDownloaded;
    }

    public int getState() {
        return state;
    }

    public long getSessionDownloaded() {
        return sessionDownloaded;
    }
}
