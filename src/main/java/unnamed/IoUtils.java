/*
 * Closes a non-null Closeable while holding its monitor; a null is ignored, and an IOException
 * from close still propagates.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    public static final void closeSafely(Closeable closeable)
                    throws IOException {
        if (closeable != null) {
            synchronized (closeable) {
                closeable.close();
            }
        }
    }

}
