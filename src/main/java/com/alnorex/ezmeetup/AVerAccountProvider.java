/*
 * Binds the generic table provider to the account table's name, URIs, default sort order and MIME
 * types, and opens the table through AVerAccountDBHelper.
 */
package com.alnorex.ezmeetup;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * content://com.solravan.meeting/AccountTable: the stored accounts.
 */
public class AVerAccountProvider extends AVerTableProvider {

	public AVerAccountProvider() {
		super(AVerAccountTable.TABLE_NAME, AVerAccountTable.CONTENT_URI, AVerAccountTable.DEFAULT_SORT_ORDER,
				AVerAccountTable.CONTENT_TYPE, AVerAccountTable.CONTENT_ITEM_TYPE);
	}

	@Override
	SQLiteOpenHelper createHelper(Context context) {
		return new AVerAccountDBHelper(context);
	}
}
