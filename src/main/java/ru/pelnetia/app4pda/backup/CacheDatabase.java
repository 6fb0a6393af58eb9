/*
 * Keeps byte blobs in the SQLite file cache.db inside the folder returned by
 * ImageCache.getDiskCacheDir. There is one row per pair of an int key (stored in the url column)
 * and a data id, along with the blob's update time and size. put upserts a row after starting a
 * background trim that deletes the oldest rows until the total fits the size limit from
 * PrefHelper. getEntries returns every blob for a key, mapped by data id. The shared instance is
 * made only while the forum cache setting is on, and reads and writes go through isDatabaseReady,
 * which reopens the file when it has vanished or the connection is closed.
 */
package ru.pelnetia.app4pda.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.SparseArray;

import java.io.File;
import java.util.Date;

import ru.pelnetia.app4pda.icon.ImageCache;

public class CacheDatabase {
	private SQLiteDatabase database = null;
	private final File cacheDir;
    private PrefHelper settings;

	private static CacheDatabase instance = null;
	/**
	 * Returns null while the setting is off and no instance exists; an instance made earlier is
	 * still returned after the setting is turned off.
	 */
	public static CacheDatabase getInstance(Context context){
        if(instance == null & PrefHelper.getInstance(context).isForumCache()){
            instance = new CacheDatabase(context.getApplicationContext());
        }
        return instance;
	}

	/**
	 * Opens the database only when the forum cache setting is on; otherwise the object starts with
	 * no connection, and getTotalSize returns 0.
	 */
	public CacheDatabase(Context context){
        this.settings = PrefHelper.getInstance(context);
        this.cacheDir = ImageCache.getDiskCacheDir(context, "");
		if(settings.isForumCache()){
            ensureCacheDir();
            openDatabase();
        }
        else{
            finalize();
        }
    }

    /**
     * Replaces the blob, size and time of the row for key and linkId. The key is compared as
     * quoted text, which matches because the url column has TEXT affinity, so SQLite stores the
     * inserted int as text.
     */
    private void updateRow(int key, int linkId, byte[] data){
        ContentValues contentValues = new ContentValues();
        contentValues.put ("date_update", new Date().getTime());
        contentValues.put ("data_size", data.length);
        contentValues.put("data", data);
        if(isDatabaseReady())
            database.update("cache", contentValues, "url = '"+ key +"' AND data_id = "+linkId,null);
    }

    /**
     * Adds a new row; data must not be null, since its length is stored as data_size.
     */
    private void insertRow(int key, int linkId, byte[] data){
        ContentValues contentValues = new ContentValues();
        contentValues.put("url", key);
        contentValues.put("data_id", linkId);
        contentValues.put("date_update", new Date().getTime());
        contentValues.put ("data_size", data.length);
        contentValues.put("data", data);
        if(isDatabaseReady()){
            database.insert("cache", null, contentValues);
        }
    }

    private void ensureCacheDir() {
        if(cacheDir != null && !cacheDir.exists()){
            cacheDir.mkdirs();
        }
    }

    /**
     * Reopens when the file is gone or no connection exists, closing any old handle first. CREATE
     * TABLE IF NOT EXISTS runs every time, so a fresh file always gets its table. When storage is
     * not mounted, the connection is left as it was.
     */
    private void openDatabase(){

        if(cacheDir != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File cacheFile = new File(cacheDir + File.separator + "cache.db");
            if (!cacheFile.exists() || database == null) {
                if (database != null) {
                    database.close();
                    database = null;
                }
                // openOrCreateDatabase cannot create the file inside a missing folder, so the
                // folder is recreated first.
                ensureCacheDir();
                database = SQLiteDatabase.openOrCreateDatabase(cacheDir + File.separator + "cache.db", null);
            }

            database.execSQL("CREATE TABLE IF NOT EXISTS cache(" +
                    "_id INTEGER PRIMARY KEY, " +
                    "url TEXT DEFAULT '', " +
                    "data_id INTEGER DEFAULT 0, " +
                    "date_update LONG DEFAULT 0, " +
                    "data_size LONG DEFAULT 0, " +
                    "data BLOB) ");
        }
        else{
            finalize();
        }
    }

    /**
     * Returns true whenever cacheDir is non-null, the static instance is set and storage is
     * mounted, after reopening the connection if the file is missing or the connection is null or
     * closed.
     */
    private boolean isDatabaseReady(){
        if(cacheDir != null){
            File cacheFile = new File(cacheDir + File.separator + "cache.db");
            if(instance != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                if(!cacheFile.exists() | database == null){
                    openDatabase();
                } else if(database == null || !database.isOpen()){
                    openDatabase();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sum of stored blob sizes in bytes, or 0 without a connection; it reads the connection
     * directly, without the reopen that isDatabaseReady does.
     */
    public long getTotalSize(){
        if (database == null) return 0;
        Cursor cursor = database.rawQuery("SELECT SUM(data_size) AS totalSize FROM cache",null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("totalSize"));
            }
            return 0;
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Collects every row for key into a map from data_id to blob; if two rows share a data id, the
     * one read later wins. A row that fails to read is skipped, and an unready database gives an
     * empty array, never null.
     */
    public SparseArray<byte[]> getEntries(int key){
        SparseArray<byte[]> entries = new SparseArray<byte[]>();
        if(isDatabaseReady()){
            Cursor cursor = database.rawQuery("SELECT * FROM cache WHERE url = '"+key+"'",null);
            try {
                if(cursor.getCount() > 0){
                    if(cursor.moveToFirst()){
                        do{
                            try {
                                entries.put(cursor.getInt(cursor.getColumnIndex("data_id")), cursor.getBlob(cursor.getColumnIndex("data")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally{
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return entries;
    }

    /**
     * Upserts the blob for key and dataId: updates the matching row if there is one, otherwise
     * inserts a new row. The trim started first runs on its own thread and measures the size
     * before this write, so the cache can briefly exceed the limit.
     */
    public void put(int key, int dataId, byte[] data){
        trimCache();
        if(isDatabaseReady()){
            Cursor cursor = database.rawQuery("SELECT * FROM cache WHERE url = '"+ key +"' AND data_id = "+dataId, null);
            try {
                if(cursor.getCount() > 0){
                    updateRow(key, dataId, data);
                }
                else{
                    insertRow(key, dataId, data);
                }
            }
            finally{
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Runs on a new thread. Example: 12 MB stored with a 10 MB limit leaves 2 MB to free; walking
     * oldest first, rows of 1.5 MB and 0.8 MB bring that to -0.3 MB, so both ids go into one
     * DELETE.
     */
    public void trimCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long cacheSize = getTotalSize();
                // Size limit from settings is in megabytes; oldest rows go first
                long deleteCacheSize = cacheSize - settings.getForumCacheSize() * 1024 * 1024;
                if (deleteCacheSize > 0) {
                    String whereClause = "";
                    Cursor cursor = database.rawQuery("SELECT * FROM cache ORDER BY date_update", null);
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                final long size = cursor.getLong(cursor.getColumnIndex("data_size"));
                                final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                                deleteCacheSize -= size;
                                // Each id is added with a leading ", " that substring(2) strips
                                // later, e.g. ", 3, 7" becomes "_id IN (3, 7)".
                                whereClause += ", " + id;
                                if (deleteCacheSize <= 0) break;
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    if (whereClause.length() > 0) {
                        whereClause = "_id IN (" + whereClause.substring(2) + ")";
                        database.delete("cache", whereClause, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Deletes every row on a new thread but keeps the table and the file.
     */
    public void clearCache(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (database != null) database.delete("cache", null, null);
            }
        }).start();
    }

	/**
	 * Only delegates to Object.finalize and prints any Throwable, so it can be called directly
	 * without a handler; it neither closes the connection nor changes any field.
	 */
	@Override
	public void finalize(){
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
