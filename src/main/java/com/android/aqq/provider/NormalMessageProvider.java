/*
 * A content provider that passes queries, inserts, updates and deletes straight to the one-to-one
 * message table and ignores the Uri it is given. Its helper comes from DatabaseFactory in
 * onCreate, which Android runs before the other calls, so it shares one SQLiteOpenHelper with
 * GroupMessageProvider. Where clauses, arguments and sort order reach SQLite unchanged.
 */
package com.android.aqq.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * contentprovider, 提供单聊消息的持久化功能
 */
public class NormalMessageProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.aqq.message");

    private static final String TABLE_NAME = "message";
    private SQLiteOpenHelper mOpenHelper;

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        return db.delete(TABLE_NAME, where, whereArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// The row id from insert is not passed back, so callers receive null.
		db.insert(TABLE_NAME, null, contentvalues);

		return null;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = DatabaseFactory.getDatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        return db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Returns the number of rows SQLite reports as changed.
        return db.update(TABLE_NAME, contentvalues, where, whereArgs);
	}

}
