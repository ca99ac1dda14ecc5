/*
 * Has a single method, so a lambda can implement it.
 */
package unnamed;

/**
 * Hands one DownloadRecord event on to its listener, on whatever thread the implementation uses.
 */
public interface StatusDelivery {
    void deliver(DownloadRecord status);
}
