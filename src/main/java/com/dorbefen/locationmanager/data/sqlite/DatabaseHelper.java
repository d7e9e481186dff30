/*
 * Opens one shared SQLite database file at schema version 1 and, on first creation, makes the
 * locations table that keeps each record's uuid and JSON text with an integer locked flag.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the location database and creates the store's table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "locationmanager.db";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper instance;

    /**
     * Synchronized so that concurrent first calls build a single helper; only the application
     * context is kept, so the static instance holds no shorter-lived context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeated run of this statement harmless, and locked defaults to 0
        // for new rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS locations (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, json TEXT, locked INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
