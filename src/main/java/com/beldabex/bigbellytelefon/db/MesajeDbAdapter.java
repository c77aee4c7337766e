/*
 * Stores chat messages in a local SQLite table and keeps a "last message id" in SharedPreferences,
 * so that callers can count unseen messages. open() must run before any other method, because
 * every query uses mDb, which only open() sets. Rows arrive one at a time through addMesaj, or as
 * a whole batch through addMesaje, which first empties the table. Only rows whose type is "1" move
 * the stored last id.
 */
package com.beldabex.bigbellytelefon.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MesajeDbAdapter {
	
	  public static final String KEY_TIP_MESAJ = "tip";
	  public static final String KEY_ORA = "ora";
      public static final String KEY_CONTINUT_MESAJ = "continut_mesaj";
	  public static final String KEY_ROWID = "_id";
	  public static final String KEY_ID_MESAJ = "id_mesaj";
	  private static final String TAG = "MesajeDbAdapter";
	 
	  private DatabaseHelper mDbHelper;
	  private SQLiteDatabase mDb;	 
	  private static final String DATABASE_NAME = "lista_mesaje";
	  private static final String SQLITE_TABLE = "mesaje";
	  private static final int DATABASE_VERSION = 9;	 
	  private final Context mCtx;
	 
	  /**
	   * Only _id has a type and a key. The other columns are untyped, so SQLite keeps values as
	   * they are bound, and id_mesaj is stored as text when it is passed as a String.
	   */
	  private static final String DATABASE_CREATE =
	      "CREATE TABLE IF NOT EXISTS " + SQLITE_TABLE + " (" +
	      KEY_ROWID + " integer PRIMARY KEY autoincrement," +
	      KEY_TIP_MESAJ + "," +
	      KEY_ORA + "," + 
	      KEY_ID_MESAJ + "," +
	      KEY_CONTINUT_MESAJ + ");";
	 
	  public MesajeDbAdapter(Context ctx) {
	    this.mCtx = ctx;
	  }
	 
	  /**
	   * The helper creates or upgrades the database as needed. The method returns this so that it
	   * can be chained after the constructor.
	   */
	  public MesajeDbAdapter open() throws SQLException {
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
	   * Returns the new row id, or -1 if the insert fails. tip must not be null. When tip is "1",
	   * id_mesaj must parse as a long, or a NumberFormatException is thrown before anything is
	   * inserted.
	   */
	  public long addMesaj(final SharedPreferences prefs, String tip, String ora, String continut_mesaj,
					   String id_mesaj) {
	 
	      ContentValues initialValues = new ContentValues();
	      initialValues.put(KEY_TIP_MESAJ, tip);
	      initialValues.put(KEY_ORA, ora);
	      initialValues.put(KEY_CONTINUT_MESAJ, continut_mesaj);
	      initialValues.put(KEY_ID_MESAJ, id_mesaj);
	 
	      // Because this id is stored as the last one seen, a later getNumarMesajeNoi does not
	      // count this row as new.
	      if(tip.equals("1")) {
			  Editor editor = prefs.edit();

			  editor.putLong("prefLastIdMesaj", Long.parseLong(id_mesaj));

			  editor.apply();
			  editor.commit();
		  }
	      
	      return mDb.insertWithOnConflict(SQLITE_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
	  }
	  
	  /**
	   * The text is pasted after VALUES as it stands, minus its last two characters, so it must
	   * already hold ready-made value tuples. Input shorter than two characters throws
	   * StringIndexOutOfBoundsException.
	   */
	  public void addMesaje(String mesaje) {
		  // elimina separatorul de la final (ultimele doua caractere)
		  mesaje = mesaje.substring(0, mesaje.length()-2);
		  String query_adauga_mesaje = "INSERT INTO '" + SQLITE_TABLE + "' ('" + KEY_TIP_MESAJ + "', '" + KEY_ORA +
									   "', '" + KEY_CONTINUT_MESAJ + "', '" + KEY_ID_MESAJ + "') VALUES " +
									   mesaje + ";";

		  // The table is cleared before the insert, so afterwards it holds only this batch, and it
		  // stays empty if execSQL throws.
		  this.stergeMesajele();
		  mDb.execSQL(query_adauga_mesaje);
	  }
	  
	  /**
	   * Returns false when the table was already empty.
	   */
	  public boolean stergeMesajele() {
		  int nr = mDb.delete(SQLITE_TABLE, null, null);
		  Log.w(TAG, "Am sters " + Integer.toString(nr) + " inregistrari");
		  return nr > 0;
	  }
	 
	  /**
	   * Returns all rows with the oldest _id first, positioned on the first row. The caller owns
	   * the cursor and must close it.
	   */
	  public Cursor incarcaMesajele() {
	    Cursor mCursor = mDb.query(SQLITE_TABLE, new String[] {
	      KEY_ROWID,
	      KEY_TIP_MESAJ,
	      KEY_ORA,
	      KEY_CONTINUT_MESAJ,
	      KEY_ID_MESAJ}, null, null, null, null, KEY_ROWID + " asc", null);
	    
	    if (mCursor != null) {
	      mCursor.moveToFirst();
	    }
	    
	    return mCursor;
	  }
	  
	  public boolean isDatabaseOpen() {
		  return mDb != null && mDb.isOpen();
	  }

	  /**
	   * Counts type "1" rows newer than the stored last id (0 if none), then raises the stored id
	   * to the current maximum. The old value is read before the new one is written. Example: with
	   * 5 stored and type "1" ids 4, 6 and 7, the method stores 7 and returns 2; a repeat call
	   * with no new rows returns 0.
	   */
	  public long getNumarMesajeNoi(final SharedPreferences prefs) {
		  Editor editor = prefs.edit();
		  long lastidmesaj = prefs.getLong("prefLastIdMesaj", 0);
		  // The ids are stored as text, so they are compared as numbers, e.g. 10 after 9.
		  editor.putLong("prefLastIdMesaj", DatabaseUtils.longForQuery(mDb, "SELECT MAX(CAST(" + KEY_ID_MESAJ + " AS INTEGER)) FROM " +
														    SQLITE_TABLE + " WHERE " + KEY_TIP_MESAJ + "='1'; ", null));


		  String query = "select count(*) from " + 
					     SQLITE_TABLE + " where " + KEY_TIP_MESAJ + "='1' " + 
						 "AND CAST(" + KEY_ID_MESAJ + " AS INTEGER) > ?; ";
		 
		  editor.apply();
		  editor.commit();

		  return DatabaseUtils.longForQuery(mDb, query, new String[] {String.valueOf(lastidmesaj)});
	  }


	  
	  /**
	   * Creates the table on first use. An upgrade to a higher DATABASE_VERSION drops and
	   * recreates the table, which loses all stored messages.
	   */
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
		    public void onUpgrade(SQLiteDatabase db, int oldVersion, 
		                          int newVersion) {
		      Log.w(TAG, "Upgrading database from version " + oldVersion 
		          + " to " + newVersion + ", which will destroy all old data");
		 
		      db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE);
		      onCreate(db);
		    }
		  }
	  
}
