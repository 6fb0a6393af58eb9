/*
 * Wraps one SQLite database, app4pda.db, as a process-wide singleton that stores installed apps,
 * download records, serialized market data, pending update notices and chart positions. Callers
 * reach it through getInstance, which opens the database through the nested open helper; that
 * helper creates the five tables on first run and walks upgrades one version at a time. Several
 * read methods turn cursor rows into item objects, catch any exception and return whatever was
 * collected so far. The upsert methods try an UPDATE first and INSERT only when no row matched,
 * while update notices and chart entries rely on UNIQUE columns with conflict replacement.
 * Download lookups by URL can be redirected through a weakly held DownloadResolver set with
 * setListener.
 */
package ru.pelnetia.app4pda.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.app.net.http.SyncFolder;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.pelnetia.app4pda.auth.AppInfoMapper;
import ru.pelnetia.app4pda.items.AppInfo;
import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.items.DownloadItem;

public class AppDatabase {

    /**
     * Shared instance created lazily by getInstance; the public constructor can still build
     * separate instances that each open their own helper.
     */
    private static AppDatabase instance;
    private SQLiteDatabase database;
    /**
     * Checked by the data methods, which return -1, null or an empty map while it is true; nothing
     * shown here sets it.
     */
    private boolean closed = false;
    /**
     * Held weakly so the resolver can be garbage collected; getDownloadByUrl checks get() before
     * each use.
     */
    private WeakReference<DownloadResolver> listener;

    /**
     * Создание базы данных на основе контекста
     */
    public AppDatabase(Context context) {
        // getWritableDatabase opens or creates the file and runs the helper's onCreate or
        // onUpgrade when the stored schema version differs from 24.
        database = new AppDatabase.DatabaseOpenHelper(context).getWritableDatabase();
    }

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context means the singleton does not hold on to whichever
            // Activity or Service first asked for it.
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public SparseArray<String> getUpdatesSummary(String header) {
        SparseArray<String> uArray = new SparseArray<String>();
        // GROUP_CONCAT joins every row as "name [version]" using the header argument as the
        // separator, so rows ("Foo","1.0") and ("Bar","2.1") with header ", " give key 2 mapped to
        // "Foo [1.0], Bar [2.1]", in whatever order SQLite returns them. An empty table still
        // yields one row, so the array gets key 0 mapped to null.
        Cursor db_cursor = database.rawQuery("SELECT COUNT(_ID) count, GROUP_CONCAT(name || ' ['" +
                " || version || ']', ?) apps FROM app_updates", new String[]{String.valueOf(header)});
        if (db_cursor.moveToFirst()) {
            uArray.put(db_cursor.getInt(db_cursor.getColumnIndex("count")),
                    db_cursor.getString(db_cursor.getColumnIndex("apps")));
        }
        db_cursor.close();
        return uArray;
    }

    public String getLatestVersion(int topicId){
        String version = null;
        // topic_id is UNIQUE in app_updates, so at most one row matches; the method returns null
        // when the topic has no stored update.
        Cursor db_cursor = database.rawQuery("SELECT version FROM app_updates WHERE topic_id = " + topicId, null);
        if (db_cursor.moveToFirst()) {
            version = db_cursor.getString(db_cursor.getColumnIndex("version"));
        }
        db_cursor.close();
        return version;
    }

    public void clearUpdates() {
        database.execSQL("DELETE FROM app_updates");
        // VACUUM rebuilds the database file so the space freed by the delete is given back.
        database.execSQL("VACUUM");
    }

    // Inserts or replaces a row in the updates table
    public void saveUpdate(int topicId, String version, String name, int hiddenUpdate) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("topic_id", topicId);
        updateValues.put("version", version);
        updateValues.put("name", name);
        updateValues.put("status", hiddenUpdate);
        // The conflict that triggers replacement comes from the UNIQUE topic_id column, so saving
        // the same topic twice leaves one row with the newer version, name and status. The
        // hiddenUpdate flag is stored in the status column.
        database.insertWithOnConflict("app_updates", null, updateValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Maps one app_download_list row back to a DownloadItem, mirroring insertDownload: topic_id
     * and post_id were written from getCount() and getType(), cookie holds the note, and
     * download_id holds the item's date in milliseconds. The cursor must already be positioned on
     * a row.
     */
    private  DownloadItem readDownload(Cursor db_cursor){
        String file_path = db_cursor.getString(db_cursor.getColumnIndex("full_path"));
        String file_name = db_cursor.getString(db_cursor.getColumnIndex("file_name"));
        String url = db_cursor.getString(db_cursor.getColumnIndex("url"));
        int topic_id = db_cursor.getInt(db_cursor.getColumnIndex("topic_id"));
        int post_id = db_cursor.getInt(db_cursor.getColumnIndex("post_id"));
        long full_size = db_cursor.getLong(db_cursor.getColumnIndex("full_size"));
        String cookie = db_cursor.getString(db_cursor.getColumnIndex("cookie"));
        int status = db_cursor.getInt(db_cursor.getColumnIndex("status"));
        long dateMillis = db_cursor.getLong(db_cursor.getColumnIndex("download_id"));
        File file = new File(file_path);
        DownloadItem download = new DownloadItem(url, file, topic_id, post_id);
        download.setLabel(file_name);
        download.setNote(cookie);
        download.setSize(full_size);
        download.setStatus(status);
        download.setDate(new Date(dateMillis));
        return download;
    }

    /**
     * Returns null when the table is closed, no row matches or the query throws.
     */
    public DownloadItem getDownloadByUrl(String url) {
        DownloadItem download = null;
        if (!closed) {
            try {
                String query = "SELECT * FROM app_download_list WHERE url=?";
                Cursor db_cursor = database.rawQuery(query, new String[]{String.valueOf(url)});
                try {
                    if (db_cursor.moveToFirst()) {
                        // If several rows share the URL, the loop keeps the last one read.
                        do {
                            download = readDownload(db_cursor);
                        } while (db_cursor.moveToNext());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (db_cursor != null)
                        db_cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (download != null){
                // When a live resolver is registered, the row only supplies the describe() key and
                // the resolver's own object is returned instead, which may be null if the resolver
                // does not know that key.
                if ( listener!= null && listener.get() != null)
                    download = listener.get().findDownload(download.describe());
            }
        }
        return download;
    }

    /**
     * Builds a map keyed by describe(), so rows that describe the same way overwrite each other
     * and only the last survives.
     */
    private HashMap<String, DownloadItem> queryDownloads(String query){
        HashMap<String, DownloadItem> list = new HashMap<String, DownloadItem>();
        if (!closed) {
            try {

                Cursor db_cursor = database.rawQuery(query, null);
                try {
                    if (db_cursor.moveToFirst()) {
                        do {
                            DownloadItem download = readDownload(db_cursor);
                            File file = download.getFile();
                            // A COMPLETED download whose file is gone is deleted from the table
                            // during this read and left out of the result; unfinished downloads
                            // stay even without a file.
                            if (!file.exists()&&(download.isStatus(DownloadItem.COMPLETED))) {
                                deleteDownload(download);
                            } else {
                                list.put(download.describe(), download);
                            }
                        } while (db_cursor.moveToNext());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (db_cursor != null)
                        db_cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return list;
    }

    public HashMap<String, DownloadItem> getDownloads(){
        String query = "SELECT * FROM app_download_list";
        return queryDownloads(query);
    }

    /**
     * updateInstalledApp returns the number of rows changed, so 0 means no row with this package
     * name exists and an insert follows. A -1 from a closed database is passed back without
     * inserting.
     */
    public long upsertInstalledApp(AppInfo2 app) {
        long result = updateInstalledApp(app);
        if (result == 0) {
            result = insertInstalledApp(app);
        }
        return result;
    }

    private long updateInstalledApp(AppInfo2 app) {
        long result;
        if (closed) {
            result = -1;
        } else {
            ContentValues installedValues = new ContentValues();

            // Each map entry becomes a column of the same name; Integer and Long keep their types
            // and every other value goes through a String cast.
            Map<String, Object> map = app.toMap();
            for (String key : map.keySet()) {
                Object o = map.get(key);
                if (o instanceof Integer) {
                    installedValues.put(key, (Integer) o);
                } else if (o instanceof Long) {
                    installedValues.put(key, (Long) o);
                } else {
                    installedValues.put(key, (String) o);
                }
            }
            // package_name is the WHERE key, so it is dropped from the values being set. The
            // column is not UNIQUE, so every row with that name is updated.
            installedValues.remove("package_name");
            String where = "package_name = ?";
            result = database.update("app_install_list", installedValues, where,
                    new String[]{String.valueOf(app.getPackageName())});
        }
        return result;
    }

    public Map<String, AppInfo2> getInstalledApps() {
        // Keys are package names, since the order column passed is package_name itself.
        return loadInstalledApps("SELECT * FROM app_install_list ORDER BY forum_upd DESC, " +
                "date_upd DESC", "package_name");
    }

    public Map<String, AppInfo2> getInstalledAppsByUpdate(String order) {
        // The LEFT JOIN keeps installed apps that have no market row. The order argument names the
        // column whose value becomes the map key, falling back to package_name when that value is
        // null or empty.
        return loadInstalledApps("SELECT A.* FROM app_install_list A LEFT JOIN app_market_list B " +
                "ON A.package_name = B.package_name ORDER BY B.data_update", order);
    }

    /**
     * Returns the number of rows removed for the package, or -1 when closed.
     */
    public long deleteInstalledApp(AppInfo2 app) {
        long result;
        if (closed) {
            result = -1;
        } else {
            String where = "package_name = ?";
            result = database.delete("app_install_list", where,
                    new String[]{String.valueOf(app.getPackageName())});
        }
        return result;
    }

    /**
     * Same contract as deleteInstalledApp, but against app_market_list.
     */
    public long deleteMarketInfo(AppInfo2 app) {
        long result;
        if (closed) {
            result = -1;
        } else {
            String where = "package_name = ?";
            result = database.delete("app_market_list", where,
                    new String[]{String.valueOf(app.getPackageName())});
        }
        return result;
    }

    /**
     * Uses the same value copying as updateInstalledApp but keeps package_name; the result is the
     * new row id, or -1 on failure or when closed.
     */
    private long insertInstalledApp(AppInfo2 app) {
        long result;
        if (closed) {
            result = -1;
        } else {
            ContentValues installedValues = new ContentValues();
            Map<String, Object> map = app.toMap();
            for (String key : map.keySet()) {
                Object object = map.get(key);
                if (object instanceof Integer) {
                    installedValues.put(key, (Integer) object);
                } else if (object instanceof Long) {
                    installedValues.put(key, (Long) object);
                } else {
                    installedValues.put(key, (String) object);
                }
            }
            result = database.insert("app_install_list", null, installedValues);
        }
        return result;
    }

    /**
     * data_update is always set, while the data blob is only replaced when non-null, so a null
     * keeps the blob already stored.
     */
    private long updateMarketInfo(String name, Date updateDate, byte[] data) {
        long result;
        if (closed) {
            result = -1;
        } else {
            ContentValues updateAppValues = new ContentValues();
            updateAppValues.put("data_update", updateDate.getTime());
            if (data != null)
                updateAppValues.put("data", data);
            String where = "package_name = ?";
            result = database.update("app_market_list", updateAppValues, where,
                    new String[]{String.valueOf(name)});
        }
        return result;
    }

    /**
     * A null data leaves the blob column NULL, and getMarketInfos skips such rows.
     */
    private long insertMarketInfo(String name, Date updateDate, byte[] data) {
        long result;
        if (closed) {
            result = -1;
        } else {
            ContentValues updateAppValues = new ContentValues();
            updateAppValues.put("package_name", name);
            updateAppValues.put("data_update", updateDate.getTime());
            if (data != null)
                updateAppValues.put("data", data);
            result = database.insert("app_market_list", null, updateAppValues);
        }
        return result;
    }

    /**
     * Downloads are keyed by getUrl(), which is stored in the url column; update never
     * rewrites url.
     */
    public long upsertDownload(DownloadItem download) {
        // Returns -1 without inserting when the database is closed or the download is null; only a
        // 0-row update falls through to the insert.
        long result = updateDownload(download);
        if (result == 0) {
            result = insertDownload(download);
        }
        return result;
    }

    private long insertDownload(DownloadItem download) {
        long result = -1;
        if (!closed && download != null) {
            ContentValues updateAppValues = new ContentValues();
            updateAppValues.put("full_path", download.getFilePath());
            updateAppValues.put("file_name", download.getLabel2());
            updateAppValues.put("url", download.getUrl());
            // These column names do not match the getters: topic_id is filled from getCount() and
            // post_id from getType(), and readDownload passes them back into the DownloadItem
            // constructor in that order.
            updateAppValues.put("topic_id", download.getCount());
            updateAppValues.put("post_id", download.getType());
            updateAppValues.put("full_size", download.getSize());
            updateAppValues.put("status", download.getStatus());
            updateAppValues.put("cookie", download.getNote());
            // download_id stores the item's date in milliseconds, which readDownload turns back
            // into a Date; getDate() must not be null here.
            updateAppValues.put("download_id", download.getDate().getTime());
            result = database.insert("app_download_list", null, updateAppValues);
        }
        return result;
    }

    private long updateDownload(DownloadItem download) {
        long result = -1;
        if (!closed && download != null) {
            ContentValues updateAppValues = new ContentValues();
            updateAppValues.put("full_path", download.getFilePath());
            updateAppValues.put("file_name", download.getLabel2());
            updateAppValues.put("topic_id", download.getCount());
            updateAppValues.put("post_id", download.getType());
            updateAppValues.put("full_size", download.getSize());
            updateAppValues.put("status", download.getStatus());
            updateAppValues.put("cookie", download.getNote());
            updateAppValues.put("download_id", download.getDate().getTime());
            // url is left out of the values, so a matched row keeps its URL and only the other
            // columns change.
            String where = "url = ?";
            result = database.update("app_download_list", updateAppValues, where,
                    new String[]{String.valueOf(download.getUrl())});
        }
        return result;
    }

    public long upsertMarketInfo(String name, Date updateDate, byte[] data) {
        // Same update-then-insert pattern as upsertDownload, keyed by package name;
        // app_market_list has no UNIQUE constraint, so this pattern is what keeps one row per
        // package.
        long result = updateMarketInfo(name, updateDate, data);
        if (result == 0) {
            result = insertMarketInfo(name, updateDate, data);
        }
        return result;
    }

    /**
     * Also called from queryDownloads while its cursor is still open, to drop completed downloads
     * whose file is missing.
     */
    public long deleteDownload(DownloadItem download) {
        long result = -1;
        if (!closed && download != null) {
            String where = "url = ?";
            result = database.delete("app_download_list", where,
                    new String[]{String.valueOf(download.getUrl())});
        }
        return result;
    }

    /**
     * The order argument must name a column in the query's result; any failure while reading stops
     * the loop, and the rows read so far are still returned.
     */
    private Map<String, AppInfo2> loadInstalledApps(String query, String order) {
        Map<String, AppInfo2> list = new HashMap<String, AppInfo2>();
        if (!closed) {
            try {
                Cursor db_cursor = database.rawQuery(query, null);
                try {
                    if (db_cursor.moveToFirst()) {
                        do {
                            String key = db_cursor.getString(db_cursor.getColumnIndex(order));
                            if (key == null || key.length() == 0) {
                                key = db_cursor.getString(db_cursor.getColumnIndex("package_name"));
                            }
                            // A negative status marks the app's updates as hidden: hidden_updates
                            // is forced to 3 and the status passed on is its absolute value, so
                            // status -2 becomes status 2 with hidden_updates 3, while status 2
                            // keeps the stored hidden_updates.
                            int hidden_updates = db_cursor.getInt(db_cursor.getColumnIndex("status")) < 0 ? 3 :
                                    db_cursor.getInt(db_cursor.getColumnIndex("hidden_updates"));
                            list.put(key, new AppInfo2(db_cursor.getString(db_cursor.getColumnIndex("package_name")),
                                    db_cursor.getString(db_cursor.getColumnIndex("name")),
                                    db_cursor.getInt(db_cursor.getColumnIndex("topic_id")),
                                    db_cursor.getString(db_cursor.getColumnIndex("version")),
                                    db_cursor.getString(db_cursor.getColumnIndex("forum_version")),
                                    db_cursor.getInt(db_cursor.getColumnIndex("version_code")),
                                    Math.abs(db_cursor.getInt(db_cursor.getColumnIndex("status"))),
                                    db_cursor.getInt(db_cursor.getColumnIndex("flags")),
                                    db_cursor.getString(db_cursor.getColumnIndex("description")),
                                    new Date(db_cursor.getLong(db_cursor.getColumnIndex("forum_upd"))),
                                    new Date(db_cursor.getLong(db_cursor.getColumnIndex("date_upd"))),
                                    new Date(db_cursor.getLong(db_cursor.getColumnIndex("install_date"))),
                                    hidden_updates,
                                    db_cursor.getInt(db_cursor.getColumnIndex("min_sdk")),
                                    db_cursor.getInt(db_cursor.getColumnIndex("arch_flags"))));
                        } while (db_cursor.moveToNext());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (db_cursor != null)
                        db_cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    public Map<String, AppInfo> getMarketInfos() {
        // A TreeMap, so the result is sorted by package name.
        Map<String, AppInfo> list = new TreeMap<String, AppInfo>();
        if (!closed) {
            try {
                String query = "SELECT * FROM app_market_list";
                Cursor db_cursor = database.rawQuery(query, null);
                try {
                    if (db_cursor.moveToFirst()) {
                        do {
                            byte[] data = db_cursor.getBlob(db_cursor.getColumnIndex("data"));
                            String pId = db_cursor.getString(db_cursor.getColumnIndex("package_name"));
                            // Inside a do-while, continue jumps to the moveToNext() condition, so
                            // rows without data are skipped without ending the loop.
                            if (data == null)
                                continue;
                            try {
                                // The blob is parsed as a SyncFolder protocol buffer and converted
                                // by AppInfoMapper; the row's data_update time is then attached as
                                // the update date.
                                AppInfo appInfo = AppInfoMapper
                                        .toAppInfo(SyncFolder.parseFrom(data));
                                appInfo.setUpdateDate(new Date(db_cursor
                                        .getLong(db_cursor.getColumnIndex("data_update"))));
                                list.put(pId, appInfo);
                            } catch (InvalidProtocolBufferException e) {
                                // A blob that fails to parse is logged with its package name and
                                // left out, and the remaining rows are still read.
                                Log.w("parseMarketInfo", pId + ": " + e.getMessage());
                            }
                        } while (db_cursor.moveToNext());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (db_cursor != null)
                        db_cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Returns the app's previous chart position, or 0 when it had none, and then stores the new
     * one. For example, if app 42 was at position 5 and is now saved at 3, the call returns 5 and
     * the row holds 3. The replace works because app_id is UNIQUE.
     */
    public int replaceChartEntry(int topic_id, int position, long dateCreate) {
        Cursor cursor = database.rawQuery("SELECT position FROM app_chart WHERE app_id = " + topic_id, null);
        int oldPosition = 0;
        if (cursor.moveToFirst())
            oldPosition = cursor.getInt(cursor.getColumnIndex("position"));
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("app_id", topic_id);
        values.put("position", position);
        values.put("date_create", dateCreate);
        database.insertWithOnConflict("app_chart", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return oldPosition;
    }

    public void clearOldCharts() {
        // entries older than 30 days
        long timeline = new Date().getTime() - (30L * 24 * 3600 * 1000);
        // The cutoff is now minus 2,592,000,000 ms; the 30L literal keeps the product in long
        // arithmetic, since as an int it would exceed 2,147,483,647.
        database.execSQL("DELETE FROM app_chart WHERE date_create < " + String.valueOf(timeline));
    }

    /**
     * Replaces any earlier resolver; passing null leaves a reference whose get() returns null, so
     * lookups fall back to the stored row.
     */
    public void setListener(DownloadResolver listener) {
        this.listener = new WeakReference<DownloadResolver>(listener);
    }

    public void release() {
    }

    /**
     * Lets the owner of live download objects supply its own instance for a describe() key, so
     * getDownloadByUrl can return that instance instead of a fresh copy built from the database.
     */
    public interface DownloadResolver {
        DownloadItem findDownload(String id);
    }

    /**
     * Opens app4pda.db at schema version 24, building all tables on a fresh install and running
     * migrate for each version step on upgrade.
     */
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {
        DatabaseOpenHelper(Context context) {
            super(context, "app4pda.db", null, 24);
        }

        /**
         * Handles a single step from currentVersion to newVersion; oldVersion is the version the
         * whole upgrade started from, so later steps can tell whether the rebuild branch has
         * already run. Upgrading from 20 to 24, for example, runs the 20→21, 21→22, 22→23 and
         * 23→24 branches in turn.
         */
        private void migrate(SQLiteDatabase db, int currentVersion, int newVersion,
                             int oldVersion) {
            // Only the 23→24 step adds arch_flags, and only for upgrades that started at 16 or
            // later.
            if (newVersion == 24 && currentVersion == 23) {
                // Versions 15 and older pass through the rebuild branch, which already creates arch_flags.
                if (oldVersion >= 16)
                    db.execSQL("ALTER TABLE app_install_list ADD COLUMN arch_flags INTEGER DEFAULT -1");
            } else if (newVersion == 23 && currentVersion == 22) {
                // Market data is thrown away and the table recreated empty; getMarketInfos returns
                // nothing until it is refilled.
                db.execSQL("DROP TABLE IF EXISTS app_market_list");
                createMarketTable(db);
            } else if (newVersion == 22 && currentVersion == 21) {
                // createChartTable uses IF NOT EXISTS, so this step does nothing when an earlier
                // rebuild already created app_chart.
                createChartTable(db);
            } else if (newVersion == 21 && currentVersion == 20) {
                // Recreates app_chart empty, so stored chart positions are lost on this step.
                db.execSQL("DROP TABLE IF EXISTS app_chart");
                createChartTable(db);
            } else if (newVersion == 20 && currentVersion == 19) {
                // The 17→18, 18→19 and 19→20 steps each drop and recreate app_download_list, so
                // stored downloads do not survive any of them.
                db.execSQL("DROP TABLE IF EXISTS app_download_list");
                createDownloadTable(db);
            } else if (newVersion == 19 && currentVersion == 18) {
                db.execSQL("DROP TABLE IF EXISTS app_download_list");
                createDownloadTable(db);
            } else if (newVersion == 18 && currentVersion == 17) {
                db.execSQL("DROP TABLE IF EXISTS app_download_list");
                createDownloadTable(db);
            } else if (newVersion == 17 && currentVersion == 16) {
                // Update notices are discarded and the table recreated empty.
                db.execSQL("DROP TABLE IF EXISTS app_updates");
                createUpdatesTable(db);
            } else if (newVersion == 15 && currentVersion == 14) {
                // Versions 13 and older pass through the rebuild branch, which already creates app_updates.
                if (oldVersion >= 14)
                    createUpdatesTable(db);
            } else {
                // Any step without its own branch, such as 15→16 or any step from below 14, drops
                // four tables and rebuilds every table through onCreate. app_chart is not dropped,
                // and the IF NOT EXISTS in createChartTable keeps onCreate from failing on it.
                db.execSQL("DROP TABLE IF EXISTS app_install_list");
                db.execSQL("DROP TABLE IF EXISTS app_download_list");
                db.execSQL("DROP TABLE IF EXISTS app_market_list");
                db.execSQL("DROP TABLE IF EXISTS app_updates");
                onCreate(db);
            }
        }

        /**
         * topic_id is UNIQUE because saveUpdate's conflict replacement and getLatestVersion's
         * single-row read depend on it.
         */
        private void createUpdatesTable(SQLiteDatabase db) {
            String updatesTable =
                    "CREATE TABLE app_updates(" +
                            "_id INTEGER PRIMARY KEY, " +
                            "topic_id INTEGER UNIQUE, " +
                            "name TEXT DEFAULT '', " +
                            "version TEXT DEFAULT '', " +
                            "status INT " +
                            ")";

            db.execSQL(updatesTable);
        }

        /**
         * url carries no UNIQUE constraint; upsertDownload keeps one row per URL by updating first
         * and inserting only when nothing matched.
         */
        private void createDownloadTable(SQLiteDatabase db) {
            String downloadTable = "CREATE TABLE app_download_list(" +
                    "_id INTEGER PRIMARY KEY, " +
                    "full_path TEXT DEFAULT '', " +
                    "file_name TEXT DEFAULT ''," +
                    "url TEXT DEFAULT '', " +
                    "topic_id INTEGER DEFAULT '', " +
                    "post_id INTEGER DEFAULT '', " +
                    "status INTEGER DEFAULT '', " +
                    "download_id LONG DEFAULT 0, " +
                    "cookie TEXT DEFAULT '',"+
                    "full_size LONG DEFAULT 0" +
                    ")";
            db.execSQL(downloadTable);
        }

        /**
         * data holds the serialized SyncFolder blob and data_update its time in milliseconds.
         */
        private void createMarketTable(SQLiteDatabase db) {
            String marketTable = "CREATE TABLE app_market_list(" +
                    "_id INTEGER PRIMARY KEY, " +
                    "package_name TEXT DEFAULT '', " +
                    "data BLOB, " +
                    "data_update LONG DEFAULT 0" +
                    ") ";
            db.execSQL(marketTable);
        }

        /**
         * arch_flags defaults to -1 here, the same default the 23→24 migration gives it.
         */
        private void createInstalledTable(SQLiteDatabase db) {
            String installedTable = "CREATE TABLE app_install_list(" +
                    "_id INTEGER PRIMARY KEY, " +
                    "package_name TEXT DEFAULT '', " +
                    "name TEXT DEFAULT '', " +
                    "flags INTEGER DEFAULT 0, " +
                    "topic_id INTEGER DEFAULT 0, " +
                    "description TEXT DEFAULT '', " +
                    "version TEXT DEFAULT '', " +
                    "forum_version TEXT DEFAULT '', " +
                    "version_code INTEGER DEFAULT 0, " +
                    "forum_upd DATETIME DEFAULT 0, " +
                    "date_upd DATETIME DEFAULT 0, " +
                    "install_date DATETIME DEFAULT 0, " +
                    "status INTEGER DEFAULT 0, " +
                    "min_sdk INTEGER DEFAULT 0, " +
                    "arch_flags INTEGER DEFAULT -1, " +
                    "hidden_updates INTEGER DEFAULT 0)";
            db.execSQL(installedTable);
        }

        /**
         * app_id is UNIQUE so that replaceChartEntry's conflict replacement overwrites an app's
         * earlier position instead of adding a row.
         */
        private void createChartTable(SQLiteDatabase db) {
            String chartTable = "CREATE TABLE IF NOT EXISTS app_chart(" +
                    "_id INTEGER PRIMARY KEY, " +
                    "app_id INTEGER UNIQUE, " +
                    "position INTEGER," +
                    "date_create LONG " +
                    ")";
            db.execSQL(chartTable);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs on a fresh database and at the end of the rebuild branch of migrate, creating
            // the tables at the current schema.
            createInstalledTable(db);
            createDownloadTable(db);
            createMarketTable(db);
            createUpdatesTable(db);
            createChartTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Calls migrate once for each version between the stored and the target version,
            // passing the starting version along each time.
            for (int i = oldVersion; i < newVersion; i++) {
                migrate(db, i, i + 1, oldVersion);
            }
        }
    }
}
