/*
 * Base for database classes: each instance creates its own DownloadDbHelper and hands subclasses
 * the writable or readable SQLite handle it opens.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDatabase<T> {
    private DownloadDbHelper dbHelper;

    public BaseDatabase(Context context) {
        dbHelper = new DownloadDbHelper(context);
    }

    protected SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    protected SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

}
