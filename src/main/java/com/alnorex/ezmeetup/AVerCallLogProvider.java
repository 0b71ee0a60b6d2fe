/*
 * Binds the generic table provider to the call-log table and builds its helper inline: schema
 * version 1, an autoincrement id plus account id, date, time, status and user name, all stored as
 * text.
 */
package com.alnorex.ezmeetup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * content://com.solravan.AVerCallLogList/CallLogTable: the call log, newest first.
 */
public class AVerCallLogProvider extends AVerTableProvider {

	public AVerCallLogProvider() {
		super(AVerCallLogTable.TABLE_NAME, AVerCallLogTable.CONTENT_URI, AVerCallLogTable.DEFAULT_SORT_ORDER,
				AVerCallLogTable.CONTENT_TYPE, AVerCallLogTable.CONTENT_ITEM_TYPE);
	}

	@Override
	SQLiteOpenHelper createHelper(Context context) {
		// Created once, in the provider's onCreate; SQLiteOpenHelper opens the database file only
		// on the first query or write.
		return new SQLiteOpenHelper(context, AVerCallLogTable.DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + AVerCallLogTable.TABLE_NAME + " ("
						+ AVerCallLogTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ AVerCallLogTable.KEY_ACCOUNT_ID + " TEXT, "
						+ AVerCallLogTable.KEY_DATE + " TEXT, "
						+ AVerCallLogTable.KEY_TIME + " TEXT, "
						+ AVerCallLogTable.KEY_STATUS + " TEXT, "
						+ AVerCallLogTable.KEY_USERNAME + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}
}
