package unnamed;

/**
 * Common parent of the callback interfaces; it has no members.
 */
public interface BaseCallback {
}
