/*
 * Builds the account table at schema version 1 from the column names in AVerAccountTable. It also
 * offers a one-row lookup by _id that returns a cursor already moved to that row.
 */
package com.alnorex.ezmeetup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The account database (AVerAccountTable). AVerAccountProvider serves it; the call-log
 * adapters read account names from it directly.
 */
public class AVerAccountDBHelper extends SQLiteOpenHelper {

	public AVerAccountDBHelper(Context context) {
		// With version 1 and an empty onUpgrade, the schema is only ever built by onCreate on a
		// new database file.
		super(context, AVerAccountTable.DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + AVerAccountTable.TABLE_NAME + " ("
				+ AVerAccountTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ AVerAccountTable.KEY_ACCOUNTNAME + " TEXT, "
				+ AVerAccountTable.KEY_PROTOCOL + " TEXT, "
				+ AVerAccountTable.KEY_PORT + " INTEGER, "
				+ AVerAccountTable.KEY_USERNAME + " TEXT, "
				+ AVerAccountTable.KEY_PASSWORD + " TEXT, "
				+ AVerAccountTable.KEY_REGISTERSERVER + " TEXT, "
				+ AVerAccountTable.KEY_PROXYSERVER + " TEXT, "
				+ AVerAccountTable.KEY_SERVERID + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The account row with that _id, already positioned on it. */
	public Cursor get(String rowId) {
		Cursor cursor = getReadableDatabase().query(AVerAccountTable.TABLE_NAME, AVerAccountTable.PROJECTION,
				AVerAccountTable._ID + "=?", new String[] { rowId }, null, null, null);
		// The result of moveToFirst is not checked: for an id with no row the cursor is empty and
		// sits on no row, so callers must check getCount before reading; the caller also closes
		// the cursor.
		cursor.moveToFirst();
		return cursor;
	}
}
