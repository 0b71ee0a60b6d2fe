/*
 * Holds the names shared by the code that reads and writes the call log. These are the database
 * and table names, the five column keys, the provider URIs and MIME types, and a projection that
 * lists _id ahead of those five columns.
 */
package com.alnorex.ezmeetup;

import android.net.Uri;
import android.provider.BaseColumns;

public class AVerCallLogTable implements BaseColumns {	
	
	/** 
	 * 資料庫資訊的預設常數
	 */
	
	public static final String DATABASE_NAME = "CallLogDB";
	public static final String TABLE_NAME = "CallLogTable";
	
	public static final String KEY_ACCOUNT_ID = "CallAccountDB_ID";
	public static final String KEY_DATE = "CallDate";
	public static final String KEY_TIME = "CallTime";
	public static final String KEY_STATUS = "CallStatus";
	/**
	 * The column is named CallIP, and the list adapter shows its value in the user name view.
	 */
	public static final String KEY_USERNAME = "CallIP";
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir" + "/vnd.example.api-demos-throttle";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item" + "/vnd.example.api-demos-throttle";
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.solravan.AVerCallLogList" + "/CallLogTable");
	/**
	 * Differs from CONTENT_URI only by the trailing slash, so appending a row id gives that row's
	 * URI.
	 */
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.solravan.AVerCallLogList" + "/CallLogTable/");
	
	public static final String[] PROJECTION =new String[] { AVerCallLogTable._ID, 
		AVerCallLogTable.KEY_ACCOUNT_ID, 
		AVerCallLogTable.KEY_DATE,
		AVerCallLogTable.KEY_TIME,
		AVerCallLogTable.KEY_STATUS,
		AVerCallLogTable.KEY_USERNAME
	};
	
	/**
	 * Sorts by _id from largest to smallest, so the newest inserted rows come first.
	 */
	public static final String DEFAULT_SORT_ORDER = "_id COLLATE LOCALIZED DESC";

}
