/*
 * Writes downloaded bytes to a file at chosen offsets through a FileChannel over a
 * ParcelFileDescriptor. The descriptor comes either from a content Uri or, for a plain File, from
 * the MediaStore files-table row for its absolute path, which is created if absent. Callers seek,
 * then write, and must close to release both the channel and the descriptor.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.MediaColumns;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class DownloadFileWriter implements Closeable {
    private ParcelFileDescriptor pfd;
    private FileChannel fc;
    /**
     * Mirrors the channel position after each seek or write.
     */
    private long offset;

    public DownloadFileWriter(Context context, Uri uri, String mode)
                    throws Exception {
        pfd = context.getContentResolver().openFileDescriptor(uri, mode);
        FileDescriptor fd = pfd.getFileDescriptor();
        fc = new FileOutputStream(fd).getChannel();
    }

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and builds its
     * content Uri from the row id; with no match, a new row is inserted for that path.
     */
    public DownloadFileWriter(Context context, File targetFile, String mode)
                    throws Exception {
        Uri uri;

        ContentResolver resolver = context.getContentResolver();
        Uri baseUri = Files.getContentUri("external");
        String selection = MediaColumns.DATA + "=?";
        String[] selectionArgs = { targetFile.getAbsolutePath() };
        Cursor c = resolver.query(baseUri, DownloadColumns.ID_PROJECTION,
                        selection, selectionArgs, null);
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            long mediaId = c.getLong(c.getColumnIndexOrThrow(MediaColumns._ID));
            uri = Files.getContentUri("external").buildUpon()
                            .appendEncodedPath(String.valueOf(mediaId)).build();
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaColumns.DATA, targetFile.getAbsolutePath());
            uri = resolver.insert(baseUri, values);
        }
        if (c != null) {
            c.close();
        }
        // insert can return null, which is reported as an IOException before any descriptor is
        // opened.
        if (uri == null) {
            throw new IOException("Internal error.");
        }

        pfd = context.getContentResolver().openFileDescriptor(uri, mode);
        FileDescriptor fd = pfd.getFileDescriptor();
        fc = new FileOutputStream(fd).getChannel();
    }

    public void seekTo(long offset) throws IOException {
        this.offset = offset;
        fc.position(offset);
    }

    /**
     * Writes from the buffer's position up to its limit at the current channel position, then
     * records the new channel position as the offset.
     */
    public int writeBuffer(ByteBuffer buffer) throws IOException {
        int numOfBytesWritten = fc.write(buffer);
        offset = fc.position();
        return numOfBytesWritten;
    }

    public int writeBytes(byte[] buffer, int offset, int count)
                    throws Exception {
        // Here offset is an index into the array, not a file position: it wraps bytes offset to
        // offset+count-1 without copying and writes them at the current file position.
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset, count);
        return writeBuffer(byteBuffer);
    }

    /**
     * Cuts the file to the given size; the offset field is left unchanged.
     */
    public void truncateTo(long offset) throws IOException {
        fc.truncate(offset);
    }

    @Override
    public void close() throws IOException {
        fc.close();
        // The stream built from the raw descriptor does not own it, so it is closed here.
        pfd.close();
    }

}
