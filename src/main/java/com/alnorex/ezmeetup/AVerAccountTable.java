/*
 * Holds the constants for the account table: the database name, content URIs, MIME types, column
 * names, a projection listing the id and all eight data columns in order, and the default sort
 * order by id. The private constructor stops the class from being instantiated.
 */
package com.alnorex.ezmeetup;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class AVerAccountTable implements BaseColumns {	    
	    public static final String  DATABASE_NAME = "AccountDB";
	    public static final Uri     CONTENT_URI = Uri.parse("content://com.solravan.meeting/AccountTable");
	    /**
	     * Same path as CONTENT_URI but with a trailing slash, so a row id can be appended
	     * directly.
	     */
	    public static final Uri     CONTENT_ID_URI_BASE = Uri.parse("content://com.solravan.meeting/AccountTable/");
	     
	    /**
	     * The content provider MIME types for this table
	     */
	    public static final String  CONTENT_TYPE = 
	    		ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.example.api-demos-throttle";
	    public static final String  CONTENT_ITEM_TYPE = 
	    		ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.example.api-demos-throttle";
	     
	    /**
	     * The schema for this table
	     */
	    public static final String TABLE_NAME		=	"AccountTable";
	    /**
	     * These column keys, together with _ID from BaseColumns, make up PROJECTION in this order.
	     */
	    public static final String KEY_ACCOUNTNAME	=	"AccountName";
	    public static final String KEY_PROTOCOL		=	"Protocol";
	    public static final String KEY_PORT			=	"Port";
	    public static final String KEY_USERNAME		=	"UserName";
	    public static final String KEY_PASSWORD		=	"Password";
	    public static final String KEY_REGISTERSERVER	=	"RegisterServer";
	    public static final String KEY_PROXYSERVER	=	"ProxyServer";
	    public static final String KEY_SERVERID		=	"ServerID";
	     
	    /**
	     * All of the columns that make up the table
	     */
	    public static final String[] PROJECTION = new String[] {
	                    _ID,
	                    KEY_ACCOUNTNAME,
	                    KEY_PROTOCOL,
	                    KEY_PORT,
	                    KEY_USERNAME,
	                    KEY_PASSWORD,
	                    KEY_REGISTERSERVER,
	                    KEY_PROXYSERVER,
	                    KEY_SERVERID,
	    };
	     
	    /**
	     * This class cannot be instantiated
	     */
	    private AVerAccountTable() {
	    }
	     
	    /**
	     * The default sort order
	     */
	    public static final String DEFAULT_SORT_ORDER = _ID + " COLLATE LOCALIZED ASC";

}
