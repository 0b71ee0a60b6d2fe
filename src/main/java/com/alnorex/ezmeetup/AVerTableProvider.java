/*
 * Implements query, insert, update, delete and getType for one SQLite table whose names and helper
 * a subclass supplies. A URI with more than one path segment addresses one row, whose last segment
 * is ANDed in as _id=? with the caller's selection. Cursors watch the table URI and every write
 * notifies.
 */
package com.alnorex.ezmeetup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Serves one table as content://authority/table and content://authority/table/_id. Every change
 * notifies the table's URI, so the lists' loaders reload by themselves.
 */
abstract class AVerTableProvider extends ContentProvider {
	private final String mTable;
	private final Uri mContentUri;
	private final String mDefaultSortOrder;
	private final String mType;
	private final String mItemType;
	private SQLiteOpenHelper mHelper;

	AVerTableProvider(String table, Uri contentUri, String defaultSortOrder, String type, String itemType) {
		mTable = table;
		mContentUri = contentUri;
		mDefaultSortOrder = defaultSortOrder;
		mType = type;
		mItemType = itemType;
	}

	abstract SQLiteOpenHelper createHelper(Context context);

	@Override
	public boolean onCreate() {
		// The platform calls onCreate before any other provider method, so mHelper is set before
		// queries and writes use it.
		mHelper = createHelper(getContext());
		return true;
	}

	private static boolean isItem(Uri uri) {
		return uri.getPathSegments().size() > 1;
	}

	private static String where(Uri uri, String selection) {
		// concatenateWhere joins both parts with AND in parentheses; with a null selection only
		// the _id condition remains.
		return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?") : selection;
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		// The id is appended after the caller's arguments because its ? comes after the caller's
		// own placeholders in the joined clause.
		return isItem(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }) : selectionArgs;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query(mTable, projection, where(uri, selection), whereArgs(uri, selectionArgs),
				null, null, sortOrder == null ? mDefaultSortOrder : sortOrder);
		// setNotificationUri also listens for descendant URIs, so changes notified on a row URI or
		// on the table URI both refresh this cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), mContentUri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The row URI is built from mContentUri, not from the uri passed in; SQLiteDatabase.insert
		// returns -1 when no row was added, and that value then ends the URI.
		Uri row = ContentUris.withAppendedId(mContentUri, mHelper.getWritableDatabase().insert(mTable, null, values));
		notifyChange(row);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(mTable, values, where(uri, selection), whereArgs(uri, selectionArgs));
		// Notifies even when count is 0.
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(mTable, where(uri, selection), whereArgs(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return isItem(uri) ? mItemType : mType;
	}
}
