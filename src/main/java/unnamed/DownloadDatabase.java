/*
 * Stores download jobs, their per-thread progress, saved site credentials and a one-row app
 * version record in a SQLite database, using the readable and writable database handles inherited
 * from BaseDatabase. A download row is keyed by its unique tag, and its thread rows carry the same
 * tag plus a per-download thread id, so the two tables are joined by that text alone. The list
 * loaders first read every thread row into a map grouped by tag, then walk the download rows and
 * add summed progress to each DownloadInfo. Passwords pass through AppUtils.encrypt on the way in
 * and AppUtils.decrypt on the way out. Many methods catch every exception and return a default,
 * while a few query helpers let database errors reach the caller.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each read turns a cursor row back into a DownloadInfo or ThreadInfo by column name. A schema
 * change therefore has to touch createTables, upgradeTables, the insert and update statements, and
 * every loader that copies columns.
 */
public class DownloadDatabase extends BaseDatabase<ThreadInfo> {

    /**
     * The context goes unchanged to BaseDatabase, which supplies getReadableDatabase and
     * getWritableDatabase to every method here.
     */
    public DownloadDatabase(Context context) {
        super(context);
    }

    /**
     * Builds the full current schema in one pass, so a fresh database needs none of the steps in
     * upgradeTables. Statements run one after another without a transaction, and a failing
     * statement throws to the caller.
     */
    public static void createTables(SQLiteDatabase db) {
        // tag is the key that every other method uses to find a download. Its unique constraint
        // makes a second insert with the same tag fail. SQLite gives the declared type long
        // NUMERIC affinity, so whole numbers stored in length are kept as integers.
        db.execSQL("create table downloads(_id integer primary key autoincrement, " + 
                   "tag text unique not null, uri text, path text, name text, " + 
                   "threadnum integer, state integer, user text, pass text, type integer, " +
                   "resume integer, addedon text, completedon text, scannable integer, " +
                   "speedlimit integer, wifionly integer, proxy integer, retry integer, " +
                   "useragent text, usesaf integer, referer text, contenttype text, " +
                   "maxretries integer, length long, hidden integer, m3u8threadnum integer, ordernum integer)");
        // The unique (id, tag) pair allows only one row for each thread number of a download.
        // insertThread depends on it to reject a duplicate, and saveThread checks for one with
        // hasThread before inserting.
        db.execSQL("create table threads(_id integer primary key autoincrement, " + 
                   "id integer, tag text, start long, end long, finished long, length long, uri text, position long, " +
                   "unique (id, tag))");
        // Each domain can hold only one credentials row. saveCredentials updates an existing row
        // rather than inserting a second one.
        db.execSQL("create table credentials(_id integer primary key autoincrement, " +
                   "domain text not null unique, username text, password text)");
        // saveAppVersion empties this table before each insert, so in normal use it holds at most
        // one row with the last saved version and day of year.
        db.execSQL("create table app_version(_id integer primary key autoincrement, " + 
                   "version integer, day integer)");
    }

    /**
     * Every block tests oldVersion alone and none of them returns, so the steps build on one
     * another. A database at version 6, for example, runs the <7, <8 and <9 blocks in that order.
     * A database at version 1 runs all five blocks.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // execQuietly is used for ADD COLUMN so that an ALTER which fails, for instance
            // because the column already exists, is logged and the remaining steps still run.
            execQuietly(db, "ALTER TABLE downloads ADD COLUMN length long");
        }
        if (oldVersion < 3) {
            // The table is dropped rather than altered, so any credentials stored before version 3
            // are discarded. db.execSQL is used here, so a failure throws instead of being logged.
            db.execSQL("DROP TABLE IF EXISTS credentials");
            db.execSQL("create table credentials(_id integer primary key autoincrement, " +
                       "domain text not null unique, username text, password text)");
        }
        if (oldVersion < 7) {
            // The four columns are added one by one through execQuietly, so one that already
            // exists does not stop the other three. Rows that existed before the upgrade hold null
            // in each new column.
            execQuietly(db, "ALTER TABLE downloads ADD COLUMN hidden integer");
            execQuietly(db, "ALTER TABLE downloads ADD COLUMN m3u8threadnum integer");
            execQuietly(db, "ALTER TABLE threads ADD COLUMN uri text");
            execQuietly(db, "ALTER TABLE threads ADD COLUMN position long");
        }
        if (oldVersion < 8) {
            // The table is recreated empty. Until saveAppVersion runs again, hasNewerVersion
            // returns false and isNewDay returns true.
            db.execSQL("DROP TABLE IF EXISTS app_version");
            db.execSQL("create table app_version(_id integer primary key autoincrement, version integer, day integer)");
        }
        if (oldVersion < 9) {
            // Rows that existed before the upgrade get a null ordernum. getMaxOrder and the
            // loaders then read that null through cursor.getInt.
            execQuietly(db, "ALTER TABLE downloads ADD COLUMN ordernum integer");
        }
    }

    /**
     * Runs one statement and, if it throws, prints the stack trace and returns normally, so the
     * caller cannot tell whether the statement took effect.
     */
    private static void execQuietly(SQLiteDatabase db, String query) {
        try {
            db.execSQL(query);
        } catch (Exception ignore) { 
            ignore.printStackTrace();
        }
    }

    //
    // downloads
    //

    public boolean hasDownload(String tag) {
        // Exceptions from opening the database or running the query are not caught here and reach
        // the caller. The tag column is unique, so the count is 0 or 1.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from downloads where tag = ?", new String[] {tag});
        boolean ret = cursor.getCount() > 0;
        cursor.close();
        return ret;
    }

    /**
     * A missing row is inserted and an existing row is updated, with insertData true or false.
     * completedon is never inserted, so new rows start with it null.
     */
    public boolean saveDownload(DownloadInfo info, boolean insertData) {
        // saved starts true and only the catch below sets it to false. Any path that returns
        // without an exception reports success.
        boolean saved = true;

        try {
            // insertData does not change the outcome: each branch updates when hasDownload finds
            // the tag and inserts when it does not. The check and the write are separate
            // statements with no transaction around them.
            if (insertData) {
                if (!hasDownload(info.getKey())) {
                    SQLiteDatabase db = getWritableDatabase();
                    // The column list and the bind array must stay in the same order and both hold
                    // 25 entries. The outer else below repeats them and has to change with them.
                    db.execSQL("insert into downloads(" +
                            "tag, " +
                            "uri, " +
                            "path, " +
                            "name, " +
                            "threadnum, " +
                            "state, " +
                            "user, " +
                            "pass, " +
                            "type, " +
                            "resume, " +
                            "addedon, " +
                            "scannable, " +
                            "speedlimit, " +
                            "wifionly, " +
                            "proxy, " +
                            "retry, " +
                            "useragent, " +
                            "usesaf, " +
                            "referer, " +
                            "contenttype, " +
                            "maxretries, " +
                            "length, " +
                            "hidden, " +
                            "m3u8threadnum, " +
                            "ordernum" +
                            ") values(" +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?" +
                            ")",
                            new Object[] {
                                info.getKey(),
                                info.getUri(),
                                info.getDir(),
                                info.getName(),
                                info.getThreadCount(),
                                info.getState(),
                                info.getUsername(),
                                AppUtils.encrypt(info.getPassword()),
                                info.getType(),
                                info.getResume().getValue(),
                                info.getAddedOn(),
                                info.isScannable() ? 1 : 0,
                                info.getSpeedLimit(),
                                info.isWifiOnly() ? 1 : 0,
                                info.isProxy() ? 1 : 0,
                                info.isRetry() ? 1 : 0,
                                info.getUserAgent(),
                                info.usesDocumentFile() ? 1 : 0,
                                info.getReferer(false),
                                info.getContentType(),
                                info.getMaxRetries(),
                                info.getLength(), 
                                info.isHidden() ? 1 : 0, 
                                info.getM3u8ThreadCount(), 
                                info.getOrderNum()
                            });
                } else {
                    // updateDownload catches its own exceptions, so a failed update on this path
                    // still leaves saved true.
                    updateDownload(info);
                }
            } else if (hasDownload(info.getKey())) {
                updateDownload(info);
            } else {
                // Same statement and bind order as the insert in the insertData branch.
                SQLiteDatabase db = getWritableDatabase();
                // Booleans are stored as 1 or 0, and the loaders read them back by comparing with
                // 1. Resume is stored as getResume().getValue() and restored with
                // setResumeFromCode. getReferer is called with false here and in updateDownload,
                // and the loaders pass the stored text back to setReferer.
                db.execSQL("insert into downloads(" +
                        "tag, " +
                        "uri, " +
                        "path, " +
                        "name, " +
                        "threadnum, " +
                        "state, " +
                        "user, " +
                        "pass, " +
                        "type, " +
                        "resume, " +
                        "addedon, " +
                        "scannable, " +
                        "speedlimit, " +
                        "wifionly, " +
                        "proxy, " +
                        "retry, " +
                        "useragent, " +
                        "usesaf, " +
                        "referer, " +
                        "contenttype, " +
                        "maxretries, " +
                        "length, " +
                        "hidden, " +
                        "m3u8threadnum, " +
                        "ordernum" +
                        ") values(" +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?" +
                        ")",
                        new Object[] {
                            info.getKey(),
                            info.getUri(),
                            info.getDir(),
                            info.getName(),
                            info.getThreadCount(),
                            info.getState(),
                            info.getUsername(),
                            AppUtils.encrypt(info.getPassword()),
                            info.getType(),
                            info.getResume().getValue(),
                            info.getAddedOn(),
                            info.isScannable() ? 1 : 0,
                            info.getSpeedLimit(),
                            info.isWifiOnly() ? 1 : 0,
                            info.isProxy() ? 1 : 0,
                            info.isRetry() ? 1 : 0,
                            info.getUserAgent(),
                            info.usesDocumentFile() ? 1 : 0,
                            info.getReferer(false),
                            info.getContentType(),
                            info.getMaxRetries(),
                            info.getLength(), 
                            info.isHidden() ? 1 : 0,
                            info.getM3u8ThreadCount(),
                            info.getOrderNum()
                        });
            }
        } catch (Exception e) {
            // False means an exception was thrown, for example by the unique tag constraint.
            saved = false;
        }

        return saved;
    }

    public void updateDownload(DownloadInfo info) {
        // Every exception is swallowed without logging, so callers get no signal that the row was
        // not written. An unknown tag matches no row and changes nothing.
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The numbered comments give each placeholder's bind position. The Object array below
            // must keep the same order, with the tag last at position 26 for the where clause.
            db.execSQL("update downloads set " + 
                    "uri = ?, " + //1
                    "path = ?, " + //2
                    "name = ?, " + //3 
                    "state = ?, " + //4
                    "user = ?, " + //5
                    "pass = ?, " + //6
                    "type = ?, " + //7
                    "resume = ?, " + //8
                    "addedon = case when length(addedon) > 1 then addedon else ? end, " + // 9
                    "completedon = case when length(completedon) > 1 then completedon else ? end, " + // 10
                    "scannable = ?, " + // 11
                    "speedlimit = ?, " + // 12
                    "wifionly = ?, " + // 13
                    "proxy = ?, " + // 14
                    "retry = ?, " + // 15
                    "useragent = ?, " + // 16
                    "usesaf = ?, " + // 17
                    "referer = ?, " + // 18
                    "contenttype = ?, " + // 19
                    "maxretries = ?, " + // 20
                    "threadnum = ?, " + // 21
                    "length = ?, " + // 22
                    "hidden = ?, " +  // 23
                    "m3u8threadnum = ?, " +  // 24
                    "ordernum = ?" + //25
                    " where tag = ?", // 26
                    new Object[] {
                            info.getUri(),
                            info.getDir(),
                            info.getName(),
                            info.getState(),
                            info.getUsername(),
                            AppUtils.encrypt(info.getPassword()),
                            info.getType(),
                            info.getResume().getValue(),
                            info.getAddedOn(),
                            info.getCompletedOn(),
                            info.isScannable() ? 1 : 0,
                            info.getSpeedLimit(),
                            info.isWifiOnly() ? 1 : 0,
                            info.isProxy() ? 1 : 0,
                            info.isRetry() ? 1 : 0,
                            info.getUserAgent(),
                            info.usesDocumentFile() ? 1 : 0,
                            info.getReferer(false),
                            info.getContentType(),
                            info.getMaxRetries(),
                            info.getThreadCount(),
                            info.getLength(), 
                            info.isHidden() ? 1 : 0,
                            info.getM3u8ThreadCount(), 
                            info.getOrderNum(), 
                            info.getKey()
                        });
        } catch (Exception e) {
        }
    }

    /**
     * Writes only the state column of the row with this tag. Any exception is swallowed, and an
     * unknown tag changes nothing.
     */
    public void updateState(String tag, int state) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("update downloads set state = ? where tag = ?", new Object[] {state, tag});
        } catch (Exception e) {
        }
    }

    /**
     * Issues one update per list entry, keyed by tag. The whole loop sits in a single try, so an
     * exception stops it there and the later entries keep their old ordernum.
     */
    public void updateOrder(List<DownloadInfo> list) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            for (DownloadInfo info : list) {
                db.execSQL("update downloads set ordernum = ? where tag = ?", new Object[] { info.getOrderNum(), info.getKey() });
            }
        } catch (Exception e) {
        }
    }

    //
    // threads
    //

    // insert
    public void insertThread(ThreadInfo info) {
        // Inserts without checking first. If a row with the same (id, tag) pair already exists,
        // the unique constraint makes execSQL throw, the catch swallows the exception, and the
        // stored row stays as it was.
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The column order here must match the bind array below: id, tag, start, end,
            // finished, length, uri, position.
            db.execSQL("insert into threads(" +
                    "id, " +
                    "tag, " +
                    "start, " +
                    "end, " +
                    "finished, " +
                    "length, " +
                    "uri, " +
                    "position" +
                    ") values(" +
                    "?, " +
                    "?, " +
                    "?, " +
                    "?, " +
                    "?, " +
                    "?, " +
                    "?, " +
                    "?" +
                    ")",
                    new Object[] {
                            info.getId(),
                            info.getKey(),
                            info.getStart(),
                            info.getEnd(),
                            info.getFinished(), 
                            info.getLength(), 
                            info.getThreadUrl(), 
                            info.getLastPosition()
                        });
        } catch (Exception e) {
        }
    }

    /**
     * Inserts only when hasThread finds no row for this tag and thread id. An existing row is left
     * untouched rather than updated; updateThread and the updateThreadFinished methods change
     * stored progress.
     */
    public void saveThread(ThreadInfo info) {
        try {
            // hasThread can throw on a database error. The surrounding catch swallows that, so
            // nothing is inserted.
            if (!hasThread(info.getKey(), info.getId())) {
                SQLiteDatabase db = getWritableDatabase();
                db.execSQL("insert into threads(" +
                        "id, " +
                        "tag, " +
                        "start, " +
                        "end, " +
                        "finished, " +
                        "length, " +
                        "uri, " +
                        "position" +
                        ") values(" +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?" +
                        ")",
                        new Object[] {
                                info.getId(),
                                info.getKey(),
                                info.getStart(),
                                info.getEnd(),
                                info.getFinished(), 
                                info.getLength(), 
                                info.getThreadUrl(), 
                                info.getLastPosition()
                            });
            }
        } catch (Exception e) {
        }
    }

    //
    // delete
    //

    public void deleteDownload(String tag) {
        // Removes the thread rows for the tag first and then the download row. The two statements
        // run separately with no transaction, and an exception in either one is swallowed.
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from threads where tag = ?", new Object[] {tag});
            db.execSQL("delete from downloads where tag = ?", new Object[] {tag});
        } catch (Exception e) {
        }
    }
    
    //
    // query
    //

    public List<String> getAllUris() {
        // Returns the uri of every download row in table order, with no filter on state. On an
        // exception the entries gathered so far are returned.
        List<String> list = new ArrayList<String>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select uri from downloads", null);
            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndex("uri")));
            }
            cursor.close();
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Matches the path column exactly, so a directory string with a trailing separator or another
     * spelling finds no names.
     */
    public List<String> getNamesInDir(String dir) {
        List<String> list = new ArrayList<String>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select name from downloads where path = ?", new String[] {dir});
            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * True when at least one download row has exactly this uri. Any exception makes the result
     * false.
     */
    public boolean hasUrl(String url) {
        boolean hasUrl;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from downloads where uri = ?", new String[] {url});
            hasUrl = cursor.getCount() > 0;
            cursor.close();
        } catch (Exception e) {
            hasUrl = false;
        }
        return hasUrl;
    }

    //
    // threads
    //
    
    public void updateThread(String tag, int threadId, long finished, long end, long length, String threadUrl, long lastPosition) {
        // Overwrites finished, end, length, uri and position of the single thread row for this tag
        // and id. start is never changed here. A missing row matches nothing, and no row is
        // created.
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("update threads set " + 
                       "finished = ?, " + 
                       "end = ?, " + 
                       "length = ?, " + 
                       "uri = ?, " +
                       "position = ? " + 
                       "where tag = ? and id = ? ",
                       new Object[] {finished, end, length, threadUrl, lastPosition, tag, threadId});
        } catch (Exception ignore) { }
    }

    /**
     * Each map entry maps a thread id to its finished byte count. Each update has its own try, so
     * one failing entry does not stop the rest. The outer try only covers getWritableDatabase and
     * the loop itself.
     */
    public void updateThreadsFinished(String tag, Map<Integer, Long> downloaded) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            for (Map.Entry<Integer, Long> entry : downloaded.entrySet()) {
                try {
                    db.execSQL("update threads set " +
                            "finished = ? " +
                            "where tag = ? and id = ? ",
                            new Object[] {entry.getValue(), tag, entry.getKey()});
                } catch (Exception ignore) { }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets finished for one thread row and leaves every other column alone. Any exception is
     * swallowed.
     */
    public void updateThreadFinished(String tag, int threadId, long downloaded) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("update threads set " + 
                       "finished = ? " + 
                       "where tag = ? and id = ? ",
                       new Object[] {downloaded, tag, threadId});
        } catch (Exception e) {
        }
    }
    
    /**
     * Uses the handle the caller already holds, so getDownload reads the download row and its
     * threads through the same database object. Results are ordered by thread id, and exceptions
     * reach the caller.
     */
    private List<ThreadInfo> queryThreads(String tag, SQLiteDatabase db) {
        List<ThreadInfo> list = new ArrayList<ThreadInfo>();
        Cursor cursor = db.rawQuery("select * from threads where tag = ? order by id asc", new String[] {tag});
        while (cursor.moveToNext()) {
            ThreadInfo info = new ThreadInfo();
            info.setId(cursor.getInt(cursor.getColumnIndex("id")));
            info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
            info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
            info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
            info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
            info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
            info.setThreadUrl(cursor.getString(cursor.getColumnIndex("uri")));
            info.setLastPosition(cursor.getLong(cursor.getColumnIndex("position")));
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * Runs the same query as queryThreads, but opens its own readable handle. Exceptions are not
     * caught here. An unknown tag gives an empty list.
     */
    public List<ThreadInfo> loadThreads(String tag) {
        List<ThreadInfo> list = new ArrayList<ThreadInfo>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from threads where tag = ? order by id asc", new String[] {tag});
        while (cursor.moveToNext()) {
            ThreadInfo info = new ThreadInfo();
            info.setId(cursor.getInt(cursor.getColumnIndex("id")));
            info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
            info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
            info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
            info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
            info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
            info.setThreadUrl(cursor.getString(cursor.getColumnIndex("uri")));
            info.setLastPosition(cursor.getLong(cursor.getColumnIndex("position")));
            list.add(info);
        }
        cursor.close();
        return list;
    }

    //
    // queryall
    //

    public List<DownloadInfo> getDownloads(ArrayList<String> tags) {
        // A non-null empty list returns at once with no query. A null list falls through and loads
        // every download that is not in state 105.
        if (tags != null && tags.size() == 0) {
            return new ArrayList<DownloadInfo>();
        }

        List<DownloadInfo> list = new ArrayList<DownloadInfo>();

        try {
            SQLiteDatabase db = getReadableDatabase();
            
            // Every thread row in the table is read once and grouped by tag. Each download below
            // then finds its threads with a map lookup instead of another query.
            Map<String, List<ThreadInfo>> threadMap = new HashMap<String, List<ThreadInfo>>();
            Cursor cursor = db.rawQuery("select * from threads order by _id asc", null);
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setThreadUrl(cursor.getString(cursor.getColumnIndex("uri")));
                info.setLastPosition(cursor.getLong(cursor.getColumnIndex("position")));
                // Rows arrive in _id order, so each tag's list keeps insertion order. The TreeMap
                // built later reorders the percentages by thread id anyway.
                if (threadMap.containsKey(info.getKey())) {
                    threadMap.get(info.getKey()).add(info);
                } else {
                    List<ThreadInfo> infoList = new ArrayList<ThreadInfo>();
                    infoList.add(info);
                    threadMap.put(info.getKey(), infoList);
                }
            }
            cursor.close();
            
            // state 105 marks a download whose threads have all finished
            String downloadsQuery = "select * from downloads where state <> 105 order by addedon desc";
            // The tags are written into the SQL as quoted literals rather than bound parameters.
            // For three tags the clause becomes tag in('a', 'b', 'c').
            if (tags != null && tags.size() > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append("select * from downloads where tag in(");
                for (int i = 0; i < tags.size(); i++) {
                    builder.append("'");
                    // Doubling each single quote keeps it inside the literal. A tag a'b becomes
                    // 'a''b', which SQLite reads back as a'b.
                    builder.append(tags.get(i).replace("'", "''"));
                    if (i == tags.size() - 1) {
                        builder.append("'");
                    } else {
                        builder.append("', ");
                    }
                }
                builder.append(") and state <> 105 order by addedon desc");
                downloadsQuery = builder.toString();
            }
            // The same cursor variable is reused. The thread cursor was closed just above, so only
            // one cursor is open at a time.
            cursor = db.rawQuery(downloadsQuery, null);
            while (cursor.moveToNext()) {
                DownloadInfo info = new DownloadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                info.setState(cursor.getInt(cursor.getColumnIndex("state")));
                info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setDir(cursor.getString(cursor.getColumnIndex("path")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setThreadCount(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                info.setResumeFromCode(cursor.getInt(cursor.getColumnIndex("resume")));
                // acceptRanges is not stored in the table. It is derived from the resume value,
                // and it is true only when that value maps to TriState.YES.
                info.setAcceptRanges(info.getResume() == TriState.YES);
                info.setCredentials(
                        cursor.getString(cursor.getColumnIndex("user")),
                        AppUtils.decrypt(cursor.getString(cursor.getColumnIndex("pass"))));
                info.setType(cursor.getInt(cursor.getColumnIndex("type")));
                info.setAddedOnText(cursor.getString(cursor.getColumnIndex("addedon")));
                info.setCompletedOnText(cursor.getString(cursor.getColumnIndex("completedon")));
                info.setScannable(cursor.getInt(cursor.getColumnIndex("scannable")) == 1);
                info.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                info.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                info.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                info.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                info.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                info.setUseDocumentFile(cursor.getInt(cursor.getColumnIndex("usesaf")) == 1);
                info.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                info.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                info.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                info.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                info.setM3u8ThreadCount(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                info.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
                // A download with no thread rows gets null from the map and takes the else branch.
                List<ThreadInfo> infoList = threadMap.get(info.getKey());
                if (infoList != null && !infoList.isEmpty()) {
                    long downloaded = 0;
                    long length = 0;
                    Map<Integer, Float> percents = new TreeMap<Integer, Float>();
                    for (ThreadInfo threadInfo : infoList) {
                        downloaded += threadInfo.getFinished();
                        length += threadInfo.getLength();
                        // Each thread's fraction is finished over length, and a thread with zero
                        // length counts as 0 rather than dividing by zero. For example, threads 0
                        // and 1 at 300 of 1000 and 200 of 1000 give {0=0.3, 1=0.2}.
                        percents.put(threadInfo.getId(), (threadInfo.getLength() > 0 ? ((float) threadInfo.getFinished() / threadInfo.getLength()) : 0f));
                    }
                    // The multiplication happens in long before the division, so large byte counts
                    // do not overflow int. With 500 of 2000 bytes summed, progress is 100 * 500 /
                    // 2000 = 25. Integer division rounds down, so 1999 of 2000 gives 99.
                    int progress = (length > 0 ? ((int) ((100 * downloaded) / length)) : 0);
                    info.setDownloaded(downloaded);
                    info.setLength(length);
                    info.setProgress(progress);
                    info.setPercents(percents);
                    // Only exactly equal sums count as complete. For example, 2000 of 2000 sets
                    // state 105 in memory even when the stored state is different, while 0 of 0
                    // does not.
                    if (length > 0 && downloaded == length) {
                        info.setState(105);
                    }
                } else {
                    // With no thread rows, length comes from the download row's own column.
                    // Downloaded bytes, progress and percents stay at whatever DownloadInfo holds
                    // by default.
                    info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                }
                // Rows stored with state 105 were already excluded by the query. This check also
                // drops rows that DownloadInfo reports as completed after the thread sums above,
                // such as a row just set to 105 because its sums match.
                if (!info.isCompleted()) {
                    list.add(info);
                }
            }
            cursor.close();
        } catch (Exception e) {
        }

        return list;
    }

    /**
     * Loads every download row, newest addedon first, with the same thread aggregation as
     * getDownloads. Nothing is filtered by state or completion, and stored busy states are
     * returned as they are.
     */
    public List<DownloadInfo> getDownloadList() {
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();

        try {
            SQLiteDatabase db = getReadableDatabase();

            Map<String, List<ThreadInfo>> threadMap = new HashMap<String, List<ThreadInfo>>();
            Cursor cursor = db.rawQuery("select * from threads order by _id asc", null);
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setThreadUrl(cursor.getString(cursor.getColumnIndex("uri")));
                info.setLastPosition(cursor.getLong(cursor.getColumnIndex("position")));
                if (threadMap.containsKey(info.getKey())) {
                    threadMap.get(info.getKey()).add(info);
                } else {
                    List<ThreadInfo> infoList = new ArrayList<ThreadInfo>();
                    infoList.add(info);
                    threadMap.put(info.getKey(), infoList);
                }
            }
            cursor.close();
            
            // addedon is a text column, so the order is by string comparison of the stored text.
            cursor = db.rawQuery("select * from downloads order by addedon desc", null);
            while (cursor.moveToNext()) {
                DownloadInfo info = new DownloadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                info.setState(cursor.getInt(cursor.getColumnIndex("state")));
                info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setDir(cursor.getString(cursor.getColumnIndex("path")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setThreadCount(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                info.setResumeFromCode(cursor.getInt(cursor.getColumnIndex("resume")));
                info.setAcceptRanges(info.getResume() == TriState.YES);
                info.setCredentials(
                        cursor.getString(cursor.getColumnIndex("user")),
                        AppUtils.decrypt(cursor.getString(cursor.getColumnIndex("pass"))));
                info.setType(cursor.getInt(cursor.getColumnIndex("type")));
                info.setAddedOnText(cursor.getString(cursor.getColumnIndex("addedon")));
                info.setCompletedOnText(cursor.getString(cursor.getColumnIndex("completedon")));
                info.setScannable(cursor.getInt(cursor.getColumnIndex("scannable")) == 1);
                info.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                info.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                info.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                info.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                info.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                info.setUseDocumentFile(cursor.getInt(cursor.getColumnIndex("usesaf")) == 1);
                info.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                info.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                info.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                info.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                info.setM3u8ThreadCount(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                info.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
                List<ThreadInfo> infoList = threadMap.get(info.getKey());
                if (infoList != null && !infoList.isEmpty()) {
                    long downloaded = 0;
                    long length = 0;
                    Map<Integer, Float> percents = new TreeMap<Integer, Float>();
                    for (ThreadInfo threadInfo : infoList) {
                        downloaded += threadInfo.getFinished();
                        length += threadInfo.getLength();
                        percents.put(threadInfo.getId(), (threadInfo.getLength() > 0 ? ((float) threadInfo.getFinished() / threadInfo.getLength()) : 0f));
                    }
                    int progress = (length > 0 ? ((int) ((100 * downloaded) / length)) : 0);
                    info.setDownloaded(downloaded);
                    info.setLength(length);
                    info.setProgress(progress);
                    info.setPercents(percents);
                    if (length > 0 && downloaded == length) {
                        info.setState(105);
                    }
                } else {
                    info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                }
                list.add(info);
            }
            cursor.close();
        } catch (Exception e) {
        }

        return list;
    }

    /**
     * Like getDownloadList, except that a download that DownloadInfo reports as busy has its state
     * set to 0 in the returned object. The stored row is not changed.
     */
    public List<DownloadInfo> getDownloadListReset() {
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();

        try {
            SQLiteDatabase db = getReadableDatabase();

            Map<String, List<ThreadInfo>> threadMap = new HashMap<String, List<ThreadInfo>>();
            Cursor cursor = db.rawQuery("select * from threads order by _id asc", null);
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setThreadUrl(cursor.getString(cursor.getColumnIndex("uri")));
                info.setLastPosition(cursor.getLong(cursor.getColumnIndex("position")));
                if (threadMap.containsKey(info.getKey())) {
                    threadMap.get(info.getKey()).add(info);
                } else {
                    List<ThreadInfo> infoList = new ArrayList<ThreadInfo>();
                    infoList.add(info);
                    threadMap.put(info.getKey(), infoList);
                }
            }
            cursor.close();
            
            cursor = db.rawQuery("select * from downloads order by addedon desc", null);
            while (cursor.moveToNext()) {
                DownloadInfo info = new DownloadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setDir(cursor.getString(cursor.getColumnIndex("path")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setThreadCount(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                info.setResumeFromCode(cursor.getInt(cursor.getColumnIndex("resume")));
                info.setAcceptRanges(info.getResume() == TriState.YES);
                info.setState(cursor.getInt(cursor.getColumnIndex("state")));
                info.setCredentials(
                        cursor.getString(cursor.getColumnIndex("user")),
                        AppUtils.decrypt(cursor.getString(cursor.getColumnIndex("pass"))));
                info.setType(cursor.getInt(cursor.getColumnIndex("type")));
                info.setAddedOnText(cursor.getString(cursor.getColumnIndex("addedon")));
                info.setCompletedOnText(cursor.getString(cursor.getColumnIndex("completedon")));
                info.setScannable(cursor.getInt(cursor.getColumnIndex("scannable")) == 1);
                info.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                info.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                info.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                info.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                info.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                info.setUseDocumentFile(cursor.getInt(cursor.getColumnIndex("usesaf")) == 1);
                info.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                info.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                info.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                info.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                info.setM3u8ThreadCount(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                info.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));

                // The reset runs before the thread sums. A busy download whose threads all
                // finished therefore still ends with state 105 rather than 0.
                if (info.isBusy()) {
                    info.setState(0);
                }

                List<ThreadInfo> infoList = threadMap.get(info.getKey());
                if (infoList != null && !infoList.isEmpty()) {
                    long downloaded = 0;
                    long length = 0;
                    Map<Integer, Float> percents = new TreeMap<Integer, Float>();
                    for (ThreadInfo threadInfo : infoList) {
                        downloaded += threadInfo.getFinished();
                        length += threadInfo.getLength();
                        percents.put(threadInfo.getId(), (threadInfo.getLength() > 0 ? ((float) threadInfo.getFinished() / threadInfo.getLength()) : 0f));
                    }
                    int progress = (length > 0 ? ((int) ((100 * downloaded) / length)) : 0);
                    info.setDownloaded(downloaded);
                    info.setLength(length);
                    info.setProgress(progress);
                    info.setPercents(percents);
                    if (length > 0 && downloaded == length) {
                        info.setState(105);
                    }
                } else {
                    info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                }

                list.add(info);
            }
            cursor.close();
        } catch (Exception e) {
        }

        return list;
    }

    //
    // query
    //

    public int getDownloadId(String tag) {
        // An empty tag returns -1 without touching the database, and a tag with no row also gives
        // -1.
        if (AppUtils.isEmpty(tag)) {
            return -1;
        }
        // id starts at 0, so an exception while opening the database or querying returns 0, not
        // -1.
        int id = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select _id from downloads where tag = ?", new String[] {tag});
            if (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            } else {
                id = -1;
            }
            cursor.close();
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Returns null for an empty tag or an unknown tag. Otherwise it builds one DownloadInfo with
     * the same column mapping, busy reset and thread aggregation as getDownloadListReset.
     */
    public DownloadInfo getDownload(String tag) {
        if (AppUtils.isEmpty(tag)) {
            return null;
        }
        DownloadInfo info = null;
        // There is no try here. A database error reaches the caller, and the cursor is then left
        // open.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from downloads where tag = ?", new String[] {tag});
        if (cursor.moveToNext()) {
            info = new DownloadInfo();
            info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
            info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
            info.setDir(cursor.getString(cursor.getColumnIndex("path")));
            info.setName(cursor.getString(cursor.getColumnIndex("name")));
            info.setThreadCount(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
            info.setResumeFromCode(cursor.getInt(cursor.getColumnIndex("resume")));
            info.setAcceptRanges(info.getResume() == TriState.YES);
            info.setState(cursor.getInt(cursor.getColumnIndex("state")));
            info.setCredentials(
                    cursor.getString(cursor.getColumnIndex("user")),
                    AppUtils.decrypt(cursor.getString(cursor.getColumnIndex("pass"))));
            info.setType(cursor.getInt(cursor.getColumnIndex("type")));
            info.setAddedOnText(cursor.getString(cursor.getColumnIndex("addedon")));
            info.setCompletedOnText(cursor.getString(cursor.getColumnIndex("completedon")));
            info.setScannable(cursor.getInt(cursor.getColumnIndex("scannable")) == 1);
            info.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
            info.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
            info.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
            info.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
            info.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
            info.setUseDocumentFile(cursor.getInt(cursor.getColumnIndex("usesaf")) == 1);
            info.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
            info.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
            info.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
            info.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
            info.setM3u8ThreadCount(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
            info.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));

            if (info.isBusy()) {
                info.setState(0);
            }

            // Threads are loaded only for this tag, through queryThreads on the same handle,
            // instead of reading the whole threads table as the list loaders do.
            List<ThreadInfo> infoList = queryThreads(tag, db);
            if (infoList != null && !infoList.isEmpty()) {
                long downloaded = 0;
                long length = 0;
                Map<Integer, Float> percents = new TreeMap<Integer, Float>();
                for (ThreadInfo threadInfo : infoList) {
                    downloaded += threadInfo.getFinished();
                    length += threadInfo.getLength();
                    percents.put(threadInfo.getId(), (threadInfo.getLength() > 0 ? ((float) threadInfo.getFinished() / threadInfo.getLength()) : 0f));
                }
                int progress = (length > 0 ? ((int) ((100 * downloaded) / length)) : 0);
                info.setDownloaded(downloaded);
                info.setLength(length);
                info.setProgress(progress);
                info.setPercents(percents);
                if (length > 0 && downloaded == length) {
                    info.setState(105);
                }
                infoList.clear();
            } else {
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
            }
        }
        cursor.close();

        return info;
    }

    //
    // threads
    //

    public boolean hasThread(String tag, int threadId) {
        // rawQuery takes only string arguments, so the id is passed as text. SQLite applies the id
        // column's integer affinity to the comparison, so 3 and "3" match.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from threads where tag = ? and id = ?", new String[] {tag, threadId + "" });
        boolean ret = cursor.getCount() > 0;
        cursor.close();
        return ret;
    }
    
    public boolean hasThreadWithUri(String tag) {
        SQLiteDatabase db = getReadableDatabase();
        // length(uri) > 0 excludes both null and empty strings, so only thread rows with a stored
        // thread address count.
        Cursor cursor = db.rawQuery("select * from threads where tag = ? and length(uri) > 0", new String[] {tag });
        boolean ret = cursor.getCount() > 0;
        cursor.close();
        return ret;
    }
    
    //
    // credentials
    //

    public AuthInfo getCredentials(String domain) {
        // Always returns an AuthInfo, never null. Empty strings in all three fields stand for no
        // stored credentials, an empty domain or a database error.
        AuthInfo authInfo;
        Cursor cursor = null;
        try {
            if (AppUtils.isEmpty(domain)) {
                // Returning inside the try still runs the finally block. cursor is null at this
                // point, so nothing is closed.
                return new AuthInfo("", "", "");
            }
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("select username, password from credentials where domain = ?", new String[] {domain});
            if (cursor.moveToNext()) {
                // The returned AuthInfo carries the domain as passed in, and it decrypts both
                // stored fields.
                authInfo = new AuthInfo(
                    domain,
                    AppUtils.decrypt(cursor.getString(cursor.getColumnIndex("username"))),
                    AppUtils.decrypt(cursor.getString(cursor.getColumnIndex("password"))));
             } else {
                 authInfo = new AuthInfo("", "", "");
             }
        } catch (Exception e) {
            authInfo = new AuthInfo("", "", "");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return authInfo;
    }

    /**
     * Keys the map by domain. The domain column is unique, so no entry overwrites another. If an
     * exception occurs partway through, the map holds the rows read before it, and the finally
     * block still closes the cursor.
     */
    public Map<String, AuthInfo> getAllCredentials() {
        Cursor cursor = null;
        Map<String, AuthInfo> retval = new HashMap<String, AuthInfo>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("select domain, username, password from credentials", null);
            while(cursor.moveToNext()) {
                retval.put(cursor.getString(cursor.getColumnIndex("domain")),  new AuthInfo(
                    cursor.getString(cursor.getColumnIndex("domain")),
                    AppUtils.decrypt(cursor.getString(cursor.getColumnIndex("username"))),
                    AppUtils.decrypt(cursor.getString(cursor.getColumnIndex("password")))));
             }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retval;
    }
    
    /**
     * Returns false for an empty domain without a query. A database error is not caught here and
     * reaches the caller.
     */
    public boolean hasCredentials(String domain) {
        boolean hasMatch = false;
        if (!AppUtils.isEmpty(domain)) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select username from credentials where domain = ?", new String[] {domain});
            hasMatch = cursor.getCount() > 0;
            cursor.close();
        }
        return hasMatch;
    }
    
    /**
     * Returns early for an empty domain, before the notification at the end runs.
     */
    public void saveCredentials(String domain, String username, String password) {
        try {
            if (AppUtils.isEmpty(domain)) {
                return;
            }
            SQLiteDatabase db = getWritableDatabase();
            // An existing row is updated even when username or password is empty. Those empty
            // values are encrypted and stored as they are.
            if (hasCredentials(domain)) {
                db.execSQL("update credentials set username = ?, password = ? where domain = ?", new Object[] { AppUtils.encrypt(username), AppUtils.encrypt(password), domain });
            } else {
                // A new row needs a non-empty username and password. Otherwise the method returns,
                // and the notification below is skipped.
                if (AppUtils.isEmpty(username) || AppUtils.isEmpty(password)) {
                    return;
                }
                db.execSQL("insert into credentials(domain, username, password) values(?, ?, ?)", new Object[] { domain, AppUtils.encrypt(username), AppUtils.encrypt(password) });
            }
        } catch (Exception e) {
        }
        // This runs after a successful write and also after a swallowed exception. It is skipped
        // only by the early returns above.
        AppUtils.notifyCredentialsChanged(true);
    }

    public void deleteCredentials(String domain) {
        try {
            if (AppUtils.isEmpty(domain)) {
                return;
            }
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from credentials where domain = ?", new Object[] {domain});
        } catch (Exception e) {
        }
        AppUtils.notifyCredentialsChanged(true);
    }

    /**
     * An error from getWritableDatabase or the delete propagates before the notification. Only the
     * sequence reset below is allowed to fail silently.
     */
    public void clearCredentials() throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("credentials", null, null);
        AppUtils.notifyCredentialsChanged(true);
        try {
            // Removing the credentials entry from sqlite_sequence restarts the autoincrement
            // counter, so the next inserted row gets _id 1.
            db.execSQL("delete from sqlite_sequence where name='credentials'");
        } catch (Exception ignore) { }
    }

    //
    // check new version
    //

    public boolean hasNewerVersion(int currVersion) {
        // Returns false when the table is empty, when the stored version is equal to or lower than
        // currVersion, or on any Throwable.
        boolean retval = false;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Reads the newest row by _id. saveAppVersion keeps only one row, so this is normally
            // the only row.
            Cursor cursor = db.rawQuery("select version from app_version order by _id desc", null);
            if (cursor.moveToNext()) {
                retval = cursor.getInt(cursor.getColumnIndex("version")) > currVersion;
            }
            cursor.close();
       } catch (Throwable ignore) { }
       return retval;
    }

    public boolean isNewDay() {
        // With no row this stays 0. DAY_OF_YEAR is at least 1, so the result is true, and only a
        // stored day equal to today gives false, so a day stored late last year counts as new.
        int dayOfYear = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select day from app_version order by _id desc", null);
            if (cursor.moveToNext()) {
                dayOfYear = cursor.getInt(cursor.getColumnIndex("day"));
            }
            cursor.close();
       } catch (Throwable ignore) { }
       // Calendar.getInstance uses the device's default time zone, so the day changes at local
       // midnight.
       Calendar calendar = Calendar.getInstance();
       return dayOfYear != calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Deletes every row and then inserts one, with no transaction. If the insert throws, the table
     * is left empty, so hasNewerVersion returns false and isNewDay returns true until the next
     * save.
     */
    public void saveAppVersion(int version, int day) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("app_version", null, null);
            db.execSQL("insert into app_version(version, day) values(?, ?)", new Object[] {version, day});
        } catch (Throwable ignore) { }
    }

    /**
     * The aggregate query always returns exactly one row, even when downloads is empty. Its single
     * column is aliased to ordernum so it can be looked up by that name. Any Throwable leaves the
     * result at 0.
     */
    public int getMaxOrder() {
        int retval = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select max(ordernum) as ordernum from downloads", null);
            if (cursor.moveToNext()) {
                retval = cursor.getInt(cursor.getColumnIndex("ordernum"));
            }
            cursor.close();
       } catch (Throwable ignore) { }
       return retval;
    }

}
