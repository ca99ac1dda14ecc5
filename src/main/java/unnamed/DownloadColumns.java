/*
 * Column lists to pass as the projection of MediaStore queries.
 */
package unnamed;

import android.provider.MediaStore;

/**
 * Column lists for MediaStore queries.
 */
public class DownloadColumns {
    public static final String[] ID_PROJECTION = { MediaStore.MediaColumns._ID };
}
