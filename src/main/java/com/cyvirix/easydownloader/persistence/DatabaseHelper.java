/*
 * Creates and versions the SQLite database used by DatabaseManager, with one table for downloads
 * and one for bookmarks. onCreate builds both tables on first open. When the stored version is
 * lower than DATABASE_VERSION, onUpgrade drops and recreates them, so stored rows are discarded
 * rather than migrated.
 */
package com.cyvirix.easydownloader.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	// private
	
	private static final String TAG = DatabaseHelper.class.getName();
	
	private static final String DATABASE_NAME = "Downloader";
	/**
	 * Raising this sends existing databases through onUpgrade, which empties both tables.
	 */
	private static final int DATABASE_VERSION = 31;
	
	private static final String DOWNLOAD_DROP = "drop table if exists download";
	/**
	 * overwrite holds 1 or 0, and the headers and parts columns hold text in the formats produced
	 * by DatabaseUtils.
	 */
	private static final String DOWNLOAD_CREATE = "create table download (" + 
		"_id text primary key," +
		" state number," +
		" url text, directory text, filename text, overwrite boolean," +
		" username text, password text, cookie text, checksum text, version text," +
		" status number, message text, headers text," +
		" transferred number, expected number, parts text, start number, end number" +
		")";
	
	private static final String BOOKMARK_DROP = "drop table if exists bookmark";
	private static final String BOOKMARK_CREATE = "create table bookmark (" + 
		"_id text primary key," +
		" title text, url text" +
		")";

	// constructor
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.d(TAG, "init");
	}
	
	// methods
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate");
		db.execSQL(DOWNLOAD_CREATE);
		db.execSQL(BOOKMARK_CREATE);
		Log.d(TAG, "created database " + DATABASE_NAME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade");
		// SQLiteOpenHelper calls onUpgrade only for a higher version, so the else branch is
		// reached only by a direct call.
		if (newVersion > oldVersion) {
			Log.d(TAG, "upgrading database " + DATABASE_NAME + " (old = " + oldVersion + ", new = " + newVersion + ")");
			db.execSQL(DOWNLOAD_DROP);
			db.execSQL(BOOKMARK_DROP);
			Log.d(TAG, "dropped tables");
			db.execSQL(DOWNLOAD_CREATE);
			db.execSQL(BOOKMARK_CREATE);
			Log.d(TAG, "created tables");
		}
		else {
			Log.d(TAG, "no need to upgrade database (old = " + oldVersion + ", new = " + newVersion + ")");
		}
	}
	
}
