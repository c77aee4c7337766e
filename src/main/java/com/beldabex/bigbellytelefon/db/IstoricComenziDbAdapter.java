/*
 * Wraps a separate SQLite database, "istoric", whose one table keeps order history rows of number,
 * address, date and status. open must run first, since addComanda, stergeToateComenzile and
 * incarcaComenzile use mDb without checking it. DatabaseHelper creates the table on first open and
 * drops it with its rows on a version change.
 */
package com.beldabex.bigbellytelefon.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class IstoricComenziDbAdapter {

    private static final String TAG = "IstoricComenziDbAdapter";

    public static final String KEY_ROWID = "_id";

    public static final String KEY_NUMAR_COMANDA = "nr_comanda";
    public static final String KEY_ADRESA = "adresa";
    public static final String KEY_DATA = "data";
    public static final String KEY_STATUS_COMANDA = "status";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private static final String DATABASE_NAME = "istoric";
    private static final String SQLITE_TABLE = "istoric_comenzi";

    /**
     * Raising this number makes onUpgrade drop the history table and every row in it.
     */
    private static final int DATABASE_VERSION = 1;

    private final Context mCtx;

    /**
     * No column is unique except _id, which addComanda never sets, so CONFLICT_REPLACE finds
     * nothing to replace and the same order can be stored more than once.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + SQLITE_TABLE + " ("
                    + KEY_ROWID + " integer PRIMARY KEY autoincrement,"
                    + KEY_DATA + ","
                    + KEY_STATUS_COMANDA + ","
                    + KEY_ADRESA + ","
                    + KEY_NUMAR_COMANDA +");";

    public IstoricComenziDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public IstoricComenziDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long addComanda(int nr_comanda, String adresa, String data, String status) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATA, data);
        initialValues.put(KEY_STATUS_COMANDA, status);
        initialValues.put(KEY_ADRESA, adresa);
        initialValues.put(KEY_NUMAR_COMANDA, nr_comanda);

        return mDb.insertWithOnConflict(SQLITE_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean stergeToateComenzile() {
        int doneDelete = mDb.delete(SQLITE_TABLE, null , null);
        Log.w(TAG, Integer.toString(doneDelete));
        return doneDelete > 0;
    }

    /**
     * Returns every history row in no set order. On an empty result, moveToFirst just returns
     * false and the cursor stays before its first row.
     */
    public Cursor incarcaComenzile() {
        Cursor c = mDb.query(SQLITE_TABLE, new String[] {KEY_ROWID, KEY_DATA,
                        KEY_STATUS_COMANDA, KEY_ADRESA, KEY_NUMAR_COMANDA},
                null, null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public boolean isDatabaseOpen() {
        return mDb != null && mDb.isOpen();
    }

    public void insertSomeComenzi() {

    }


    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.w(TAG, DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE);
            onCreate(db);
        }
    }
}
