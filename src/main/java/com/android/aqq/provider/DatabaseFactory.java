/*
 * Lazily creates a single SQLiteOpenHelper for aqq.db at version 1 and hands the same instance to
 * every caller, including both message providers. onCreate builds the group, member, buddy,
 * buddy-group and two message tables. onUpgrade drops only qqgroup_member and buddy and then
 * reruns onCreate, so the tables created with IF NOT EXISTS keep their rows across an upgrade.
 */
package com.android.aqq.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseFactory {
	private static SQLiteOpenHelper databaseHelper;

	/**
	 * The first caller's context builds the helper, which lives for the rest of the process;
	 * contexts passed by later callers are ignored.
	 */
	public static SQLiteOpenHelper getDatabaseHelper(Context context) {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(context);
		}

		return databaseHelper;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "aqq" + ".db";

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * These two tables are created without IF NOT EXISTS, so onUpgrade must drop them before
		 * calling onCreate again, or their create statements would fail.
		 */
		private static final String[] TABLE_NAME = { "qqgroup_member",
				"buddy"};

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every table has a user column; qqgroup, qqgroup_member and buddy_group combine it
			// with the group or QQ number in their primary keys.
			String sql = "create table IF NOT EXISTS qqgroup (user integer,group_id integer, external_id     integer,group_name      text,type            short,creator         integer,auth_type       short,category        integer,old_category    integer,version_id      integer,description     text,notice          text,unknown_id      text,primary key(user, group_id));";
			db.execSQL(sql);
			sql = "create table qqgroup_member (user integer,qq integer, group_id     integer,nick         text,name         text,organization integer,role         integer,head         integer,age          integer,gender       short,user_flag    text,head_data    blob,primary key(user, qq, group_id));";
			db.execSQL(sql);
			/**
			 * create buddies table
			 */
			sql = "create table buddy (_id integer primary key autoincrement,user integer,qq integer, nick                 text,name                 text,group_seq            integer,signature            text,birthday             text,head                 integer,age                  integer,gender               short,user_flag            integer,mobile               text,telephone            text,address              text,email                text,zipcode              text,note                 text,country              text,province             text,city                 text,head_data            blob);";
			db.execSQL(sql);
			sql = "create table IF NOT EXISTS buddy_group  (user integer, group_seq integer, group_name text, primary key(user, group_seq));";
			db.execSQL(sql);
			// Both message tables get autoincrement _id keys and store send_time as long; the two
			// message providers read and write them.
			sql = "create table IF NOT EXISTS message  (_id integer primary key autoincrement, user      integer,buddy     integer,sender    integer, content   text, send_time long);";
			db.execSQL(sql);
			sql = "create table IF NOT EXISTS group_message  (_id integer primary key autoincrement, user      integer,group_id  integer,sender    integer, content   text, send_time long);";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			for (int i = 0; i < TABLE_NAME.length; i++) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME[i]);
			}
			// Recreates the dropped tables; the statements for tables that still exist do nothing.
			onCreate(db);
		}
	}
}
