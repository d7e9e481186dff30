/*
 * Keeps location JSON objects as rows in a SQLite database and turns rows back into LocationRecord
 * objects for the LocationStore interface. Each operation gets the handle through getDatabase,
 * which reopens it when needed, and then synchronizes on that handle so that queries, updates and
 * deletes made through it from different threads run one at a time. Writes run between
 * beginTransaction, setTransactionSuccessful and endTransaction. fetchAndMark and fetchFirst write
 * 1 into a column of the rows they hand out, the three mark methods write 0, and insert can trim
 * the table afterwards through deleteBeyond.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SqliteLocationStore implements LocationStore {

    private static final String logTag = StringDecryptor.decrypt("");

    private Context context;
    /**
     * Cached handle that getDatabase replaces when it is null or closed, so methods read it
     * through getDatabase rather than directly.
     */
    private SQLiteDatabase database;

    public SqliteLocationStore(Context context) {
        this.context = context;
        // Opens the database when the store is built, so a failure to open is logged at
        // construction.
        getDatabase();
    }

    /**
     * Returns the cached handle while it is open, and otherwise asks DatabaseHelper for a writable
     * one. If opening throws SQLiteCantOpenDatabaseException, the error is logged and the field is
     * returned unchanged.
     */
    private SQLiteDatabase getDatabase() {
        if ((database == null) || (!database.isOpen())) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logInfoTagged(StringDecryptor.decrypt(""));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logError(StringDecryptor.decrypt(""));
                e.printStackTrace();
            }
        }
        return database;
    }

    @Override
    public List getAll() {
        List locations = new ArrayList();
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        synchronized (db) {
            try {
                cursor = db.query(false, StringDecryptor.decrypt(""), null, null, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    locations.add(readRecord(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return locations;
    }

    @Override
    public List fetchAndMark(Integer maxBatchSize) {
        List locations = new ArrayList();
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        String limit = null;
        // A positive size becomes the LIMIT text, so 50 gives "50". Zero or a negative value
        // leaves limit null, and the query then returns every matching row.
        if (maxBatchSize > 0) {
            limit = maxBatchSize.toString();
        }
        synchronized (db) {
            try {
                cursor = db.query(false, StringDecryptor.decrypt(""), null, StringDecryptor.decrypt(""), null, null, null, null, limit);

                List<Integer> recordIds = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    // Column 0 is taken as the row id, because the query passes null for the
                    // columns and so returns all of them in table order.
                    recordIds.add(cursor.getInt(0));
                    locations.add(readRecord(cursor));
                }

                ContentValues values = new ContentValues();
                values.put(StringDecryptor.decrypt(""), 1);

                // Runs in the same synchronized block as the read, so no other caller of this
                // store can fetch the same rows before they are marked. The where clause is built
                // by joining the collected ids with a decoded separator between two decoded
                // fragments.
                int recordCount = db.update(StringDecryptor.decrypt(""), values, StringDecryptor.decrypt("") + TextUtils.join(StringDecryptor.decrypt(""), recordIds) + StringDecryptor.decrypt(""), null);
                TSLog.logInfoTagged(StringDecryptor.decrypt("") + recordCount + StringDecryptor.decrypt(""));

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return locations;
    }

    @Nullable
    @Override
    public LocationRecord fetchFirst() {
        LocationRecord location = null;

        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        synchronized (db) {
            try {
                cursor = db.query(false, StringDecryptor.decrypt(""), null, StringDecryptor.decrypt(""), null, null, null, StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                // The break means the loop body runs at most once.
                while (cursor.moveToFirst()) {
                    location = readRecord(cursor);
                    ContentValues values = new ContentValues();
                    values.put(StringDecryptor.decrypt(""), 1);
                    // The where clause is a decoded fragment followed directly by the record's id.
                    int result = db.update(StringDecryptor.decrypt(""), values, StringDecryptor.decrypt("") + location.id, null);
                    TSLog.logInfoTagged(StringDecryptor.decrypt("") + result + StringDecryptor.decrypt(""));
                    break;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return location;
    }

    @Override
    public boolean markUnprocessed(LocationRecord location) {
        boolean result = false;
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringDecryptor.decrypt(""), 0);
            int rowsUpdated = db.update(StringDecryptor.decrypt(""), values, StringDecryptor.decrypt(""), new String[]{ location.id.toString() });
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logInfoTagged(StringDecryptor.decrypt("") + location.uuid);
            result = (rowsUpdated == 1);
        }
        return result;
    }

    @Override
    public boolean markListUnprocessed(List list) {
        SQLiteDatabase db = getDatabase();

        List ids = new ArrayList();
        for (LocationRecord record : (List<LocationRecord>) list) {
            ids.add(record.id);
        }
        ContentValues values = new ContentValues();
        values.put(StringDecryptor.decrypt(""), 0);

        boolean success = false;
        synchronized (db) {
            db.beginTransaction();
            Integer rowsUpdated = db.update(StringDecryptor.decrypt(""), values, StringDecryptor.decrypt("") + TextUtils.join(StringDecryptor.decrypt(""), ids) + StringDecryptor.decrypt(""), null);
            success = rowsUpdated == list.size();
            if (success) {
                TSLog.logInfoTagged(StringDecryptor.decrypt("") + rowsUpdated + StringDecryptor.decrypt(""));
            } else {
                TSLog.logError(StringDecryptor.decrypt("") + rowsUpdated + StringDecryptor.decrypt(""));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return success;
    }

    @Override
    public boolean markAllUnprocessed() {
        SQLiteDatabase db = getDatabase();
        boolean success = false;
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringDecryptor.decrypt(""), 0);
            db.update(StringDecryptor.decrypt(""), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            success = true;
        }
        return success;
    }

    @Override
    public boolean insert(JSONObject location, int maxRecords) {

        SQLiteDatabase db = getDatabase();
        // The values are built before taking the lock, so the JSON work does not hold up other
        // threads.
        ContentValues values = toContentValues(location);

        long id = -1;
        synchronized (db) {
            db.beginTransaction();
            id = db.insert(StringDecryptor.decrypt(""), null, values);
            try {
                // The uuid is read only for the log line. A JSONException here is printed and does
                // not stop the commit.
                String uuid = location.getString(StringDecryptor.decrypt(""));
                TSLog.logInfoTagged(StringDecryptor.decrypt("") + uuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // SQLiteDatabase.insert returns -1 on failure, so trimming runs only after a row was
        // added. A negative maxRecords turns trimming off. deleteBeyond takes the lock and starts
        // a transaction of its own after this one has ended.
        if (id > -1) {
            if (maxRecords >= 0) {
                deleteBeyond(maxRecords);
            }
            return true;
        }
        return false;
    }

    /**
     * Public but not part of the interface. maxRecords is placed between two decoded fragments to
     * form the delete condition.
     */
    public void deleteBeyond(int maxRecords) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            TSLog.logInfoTagged(StringDecryptor.decrypt("") + maxRecords);
            String where = StringDecryptor.decrypt("") + maxRecords + StringDecryptor.decrypt("");
            db.delete(StringDecryptor.decrypt(""), where, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void deleteBefore(int days) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            TSLog.logInfoTagged(StringDecryptor.decrypt("") + days + StringDecryptor.decrypt(""));
            // days is placed between two decoded fragments to form the delete condition.
            db.delete(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + days + StringDecryptor.decrypt(""), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Destroy the supplied {@link LocationRecord}
     */
    @Override
    public boolean deleteRecord(LocationRecord location) {
        SQLiteDatabase db = getDatabase();
        boolean result = false;
        synchronized (db) {
            db.beginTransaction();
            // Deletes with the record id as a bound argument. If the count is not 1, a warning is
            // logged, the transaction is still committed and the method returns false.
            int rowsDeleted = db.delete(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), new String[]{ location.id.toString() });
            if (rowsDeleted == 1) {
                TSLog.logInfoTagged(StringDecryptor.decrypt("") + location.uuid);
            } else {
                TSLog.logWarning(StringDecryptor.decrypt("") + location.uuid);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            result = (rowsDeleted == 1);
        }
        return result;
    }

    @Override
    public void deleteRecords(List list) {
        SQLiteDatabase db = getDatabase();
        List ids = new ArrayList();
        for (LocationRecord record : (List<LocationRecord>) list) {
            ids.add(record.id);
        }
        synchronized (db) {
            db.beginTransaction();
            Integer rowsDeleted = db.delete(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + TextUtils.join(StringDecryptor.decrypt(""), ids) + StringDecryptor.decrypt(""), null);
            if (rowsDeleted == list.size()) {
                TSLog.logInfoTagged(StringDecryptor.decrypt("") + rowsDeleted + StringDecryptor.decrypt(""));
                for (LocationRecord location : (List<LocationRecord>) list) {
                    location.processed = true;
                }
            } else {
                TSLog.logWarning(StringDecryptor.decrypt("") + rowsDeleted + StringDecryptor.decrypt(""));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean deleteAll() {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            db.delete(StringDecryptor.decrypt(""), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return true;
    }

    @Override
    public int count() {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;

        int count = 0;
        String query = StringDecryptor.decrypt("");

        synchronized (db) {
            try {
                cursor = db.rawQuery(query, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return count;
    }

    @Override
    public void close() {
        if (database != null && database.isOpen()) {
            TSLog.logInfoPrefixed(StringDecryptor.decrypt(""));
            database.close();
        }
    }

    /**
     * Looks up its three columns by name, so the order of columns in the table does not matter
     * here. The store itself is passed to each record.
     */
    private LocationRecord readRecord(Cursor cursor) {
        return new LocationRecord(this,
                cursor.getInt(cursor.getColumnIndex(StringDecryptor.decrypt(""))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(""))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(""))));
    }

    /**
     * Puts the full JSON text, one string field taken from the JSON, and 0. If getString throws,
     * the entries put before it remain and the later ones are missing, and insert still receives
     * this partial set.
     */
    private ContentValues toContentValues(JSONObject location) {
        ContentValues values = new ContentValues();
        try {
            values.put(StringDecryptor.decrypt(""), location.toString());
            values.put(StringDecryptor.decrypt(""), location.getString(StringDecryptor.decrypt("")));
            values.put(StringDecryptor.decrypt(""), 0);
        } catch (JSONException e) {
            TSLog.logError(e.getMessage());
            e.printStackTrace();
        }
        return values;
    }
}
