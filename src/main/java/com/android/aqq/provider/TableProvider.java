/*
 * Serves one table of the shared database to content resolvers. Each operation asks the helper
 * from DatabaseFactory for a database at call time.
 */
package com.android.aqq.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A content provider over one table of the shared aqq.db, as the message providers are: the uri
 * is ignored, and selections and sort orders pass straight to SQLite.
 */
abstract class TableProvider extends ContentProvider {
	/**
	 * Fixed by the subclass's constructor.
	 */
	private final String table;
	private SQLiteOpenHelper mOpenHelper;

	TableProvider(String table) {
		this.table = table;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = DatabaseFactory.getDatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Following SQLiteDatabase.delete, a null where deletes every row of the table.
		return mOpenHelper.getWritableDatabase().delete(table, where, whereArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row's id, or -1 on failure, is discarded, and callers always get null back.
		mOpenHelper.getWritableDatabase().insert(table, null, values);
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Grouping and having are not supported; they are passed as null.
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return mOpenHelper.getWritableDatabase().update(table, values, where, whereArgs);
	}
}
