/*
 * Opens download.db at schema version 9 and hands table creation and upgrades to static methods of
 * DownloadDatabase.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {

    public DownloadDbHelper(Context context) {
        // Raising 9 makes the next open call onUpgrade with the older stored version.
        super(context, "download.db", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DownloadDatabase.createTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        DownloadDatabase.upgradeTables(sqLiteDatabase, oldVersion, newVersion);
    }
}
