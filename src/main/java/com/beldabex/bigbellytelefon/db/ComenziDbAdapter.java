/*
 * Wraps the local SQLite database "bigbelly" and its single table of current orders, comenzi. open
 * must run first: it builds the helper and the writable handle that every other method uses.
 * addComanda and incarcaComenzi check isDatabaseOpen and return 0 or null when it is closed. The
 * two delete methods use mDb unchecked. DatabaseHelper creates the table on first open and drops
 * and recreates it on a version change.
 */
package com.beldabex.bigbellytelefon.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ComenziDbAdapter {

    private static final String TAG = "ComenziDbAdapter";

    /**
     * CursorAdapter needs a column named _id, which is why incarcaComenzi selects it.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_TIMP_PROMIS = "timp_promis";

    public static final String KEY_TELEFON_CLIENT = "telefon";
    public static final String KEY_NUMAR_COMANDA = "nr_comanda";
    public static final String KEY_NUMAR_PACHETE = "nr_pachete";
    public static final String KEY_NUME = "nume";
    public static final String KEY_ADRESA = "adresa";
    public static final String KEY_TOTAL_PLATA = "total_plata";
    public static final String KEY_LOCATIE = "locatie";
    public static final String KEY_DATA = "data";
    public static final String KEY_OBSERVATII = "observatii";
    public static final String KEY_TIP_PLATA = "tip_plata";
    public static final String KEY_SURSA_COMANDA = "sursa_comanda";
    public static final String KEY_ID_SLOT = "id_slot";
    public static final String KEY_ORDER_STATUS = "order_status";
    public static final String KEY_TIPS = "tips";

    public static final String KEY_ID_COMANDA = "id_comanda";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private static final String DATABASE_NAME = "bigbelly";
    private static final String SQLITE_TABLE = "comenzi";

    /**
     * Raising this number makes DatabaseHelper.onUpgrade drop and recreate the table, erasing
     * stored orders.
     */
    private static final int DATABASE_VERSION = 6;

    private final Context mCtx;

    /**
     * Columns other than _id have no declared type, so SQLite keeps each value in the type it was
     * stored with. The UNIQUE constraint on id_comanda lets addComanda replace an order instead of
     * adding a second copy.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + SQLITE_TABLE + " ("
                    + KEY_ROWID + " integer PRIMARY KEY autoincrement,"
                    + KEY_DATA + ","
                    + KEY_NUMAR_COMANDA + ","
                    + KEY_NUME + ","
                    + KEY_ADRESA + ","
                    + KEY_OBSERVATII + ","
                    + KEY_LOCATIE + ","
                    + KEY_TELEFON_CLIENT + ","
                    + KEY_TOTAL_PLATA + ","
                    + KEY_TIP_PLATA + ","
                    + KEY_SURSA_COMANDA + ","
                    + KEY_NUMAR_PACHETE + ","
                    + KEY_ID_SLOT + ","
                    + KEY_ID_COMANDA + ","
                    + KEY_TIMP_PROMIS + ","
                    + KEY_TIPS + ","
                    + KEY_ORDER_STATUS + ","
                    +" UNIQUE (" + KEY_ID_COMANDA +"));";

    public ComenziDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Must be called before any other method that touches mDb; getWritableDatabase creates the
     * file and table on first use, or runs onUpgrade when the version has changed.
     */
    public ComenziDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Does nothing if open was never called; after closing, isDatabaseOpen returns false.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * With CONFLICT_REPLACE, an order whose id_comanda is already stored replaces the old row, and
     * the new row gets a new _id. Returns the new row id, -1 if the insert fails, or 0 when the
     * database is not open.
     */
    public long addComanda(String data, int nr_comanda, String nume, String adresa, String observatii, String locatie, String telefon, String total_comanda, int type, int sursa_comanda, int nr_pachete, int id_comanda, int id_slot, int timp_promis, double tips, int order_status) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATA, data);
        initialValues.put(KEY_NUMAR_COMANDA, nr_comanda);
        initialValues.put(KEY_NUME, nume);
        initialValues.put(KEY_ADRESA, adresa);
        initialValues.put(KEY_OBSERVATII,observatii );
        initialValues.put(KEY_LOCATIE,locatie );
        initialValues.put(KEY_TELEFON_CLIENT, telefon);
        initialValues.put(KEY_TOTAL_PLATA, total_comanda);
        initialValues.put(KEY_TIP_PLATA, type);
        initialValues.put(KEY_SURSA_COMANDA, sursa_comanda);
        initialValues.put(KEY_NUMAR_PACHETE, nr_pachete);
        initialValues.put(KEY_ID_SLOT, id_slot);
        initialValues.put(KEY_ID_COMANDA, id_comanda);
        initialValues.put(KEY_TIMP_PROMIS, timp_promis);
        initialValues.put(KEY_TIPS, tips);
        initialValues.put(KEY_ORDER_STATUS, order_status);

        if (isDatabaseOpen())
            return mDb.insertWithOnConflict(SQLITE_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
        else return 0;
    }

    /**
     * Removes every row and logs the count; returns false for an already empty table. It does not
     * check isDatabaseOpen, so open must have been called.
     */
    public boolean stergeToateComenzile() {
        int doneDelete = mDb.delete(SQLITE_TABLE, null , null);
        Log.w(TAG, Integer.toString(doneDelete));
        return doneDelete > 0;
    }

    /**
     * Returns null when the database is not open; otherwise returns a cursor over every order in
     * no set order, moved to its first row when it has any. sursa_comanda is stored but not
     * selected.
     */
    public Cursor incarcaComenzi() {
        Cursor c;
        if (isDatabaseOpen())
            c = mDb.query(SQLITE_TABLE, new String[]{KEY_ROWID, KEY_DATA, KEY_NUMAR_COMANDA,
                    KEY_NUME, KEY_ADRESA, KEY_OBSERVATII, KEY_LOCATIE, KEY_TELEFON_CLIENT, KEY_TOTAL_PLATA, KEY_TIP_PLATA, KEY_NUMAR_PACHETE, KEY_ID_SLOT,
                    KEY_ID_COMANDA, KEY_TIMP_PROMIS, KEY_TIPS, KEY_ORDER_STATUS}, null,
                    null, null, null, null, null);
        else c = null;


        if (c != null && !c.isClosed()) {
            if (c.getCount() != 0) c.moveToFirst();
        }
        return c;
    }

    /**
     * Deletes by id_comanda, not by _id, and returns true when a row was removed; the int id is
     * placed in the where clause directly.
     */
    public boolean stergeComanda(int idcomanda) {
        return mDb.delete(SQLITE_TABLE, KEY_ID_COMANDA + "= " + idcomanda + " ", null) > 0;
    }

    public boolean isDatabaseOpen() {
        return mDb != null && mDb.isOpen();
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

        /**
         * Runs when DATABASE_VERSION is higher than the stored version; all rows go with the
         * dropped table.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE);
            onCreate(db);
        }
    }
}
