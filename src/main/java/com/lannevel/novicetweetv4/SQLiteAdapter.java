/*
 * Opens the app's SQLite database of scheduled tweets, creating the tweets table on first open,
 * and offers a cursor over all rows, deletion by _id and closing. openToWrite must be called
 * before the other methods, because it sets the shared sqLiteDatabase field that they use.
 */
package com.lannevel.novicetweetv4;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The store of scheduled tweets, one row a tweet. */
public class SQLiteAdapter {

	static final String MYDATABASE_NAME = "novicetweet.db";
	static final String MYDATABASE_TABLE = "tweets";

	SQLiteDatabase sqLiteDatabase;
	private Context context;

	public SQLiteAdapter(Context c) {
		context = c;
	}

	public SQLiteAdapter openToWrite() {
		sqLiteDatabase = new SQLiteOpenHelper(context, MYDATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + MYDATABASE_TABLE + " (_id integer primary key autoincrement,"
						+ " Content1 text, Picture text, Minute integer, Hour integer, Year integer,"
						+ " Month integer, Day integer);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return this;
	}

	public Cursor queueAll() {
		return sqLiteDatabase.query(MYDATABASE_TABLE, null, null, null, null, null, null);
	}

	/**
	 * Returns the number of rows removed, which is 0 when no row has that id.
	 */
	public int delete_byID(int id) {
		return sqLiteDatabase.delete(MYDATABASE_TABLE, "_id=?", new String[] { String.valueOf(id) });
	}

	public void close() {
		sqLiteDatabase.close();
	}
}
