/*
 * Opens the database file at the given name and version.
 */
package com.calvitix.avachat.database.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Opens the database file; GDSqliteDatabase creates and refreshes its own tables.
public class GDSqliteHelper extends SQLiteOpenHelper {
    public GDSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Raising the version reaches only this empty method, so stored tables are left untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
