/*
 * Stores and loads DownloadObject and BookmarkObject records in the SQLite tables created by
 * DatabaseHelper. The constructor opens a writable database once, and every call uses that handle
 * until close. Download objects are flattened column by column, with header maps and part lists
 * turned into strings by DatabaseUtils on write and parsed back on read. The find methods build
 * fresh objects from every row. The only write operations are single-row insert and delete-all,
 * with no update or single delete.
 */
package com.cyvirix.easydownloader.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyvirix.easydownloader.common.BookmarkObject;
import com.cyvirix.easydownloader.common.DownloadObject;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

	// private
	
	private static final String TAG = DatabaseManager.class.getName();
	
	private DatabaseHelper helper;
	private SQLiteDatabase database;

	// constructor
	
	public DatabaseManager(Context context) {
		Log.d(TAG, "init");
		helper = new DatabaseHelper(context);
		// Opens the database once, creating or upgrading it if needed; every method then uses this
		// handle, and opening can throw here if it fails.
		database = helper.getWritableDatabase();
	}
	
	// methods
	
	public void addDownloadObject(DownloadObject object) {

		Log.d(TAG, "addDownloadObject");
		
		ContentValues values = new ContentValues();
		
		values.put("_id", object.getId());
		
		values.put("state", object.getState());
		values.put("url", object.getUrl());
		values.put("directory", object.getDirectory());
		values.put("filename", object.getFilename());
		// Stored as 1 or 0; the read side treats only 1 as true.
		values.put("overwrite", object.isOverwrite() ? 1 : 0);
		values.put("username", object.getUsername());
		values.put("password", object.getPassword());
		values.put("cookie", object.getCookie());

		values.put("checksum", object.getChecksum());		
		values.put("version", object.getVersion());
		values.put("status", object.getStatus());
		values.put("message", object.getMessage());
		// An empty or null map is stored as an empty string, which parseHeaders returns as null,
		// so it reads back as null rather than as an empty map.
		values.put("headers", DatabaseUtils.formatHeaders(object.getHeaders()));

		values.put("transferred", object.getTransferred());		
		values.put("expected", object.getExpected());		
		// Likewise, an empty or null part list reads back as null.
		values.put("parts", DatabaseUtils.formatParts(object.getParts()));		
		values.put("start", object.getStart());
		values.put("end", object.getEnd());
				
		// insert returns the new row ID, or -1 without throwing when it fails, for example when
		// the _id is already present.
		long count = database.insert("download", null, values);
		Log.d(TAG, "added download object with id " + object.getId() + " (affected rows = " + count + ")");
		
	}
	
	public void addBookmarkObject(BookmarkObject object) {
		
		Log.d(TAG, "addBookmark");
		
		ContentValues values = new ContentValues();
		
		values.put("_id", object.getId());
		values.put("title", object.getTitle());
		values.put("url", object.getUrl());
				
		long count = database.insert("bookmark", null, values);
		Log.d(TAG, "added bookmark with id" + object.getId() + " (affected rows = " + count + ")");
		
	}
	
	public long removeAllDownloadObjects() {
		
		Log.d(TAG, "removeAllDownloadObjects");
		
		// A null where clause deletes every row and returns how many were removed.
		long count = database.delete("download", null, null);
		Log.d(TAG, "deleted " + count + " rows from download");
		
		return count;
		
	}
	
	public long removeAllBookmarkObjects() {
		
		Log.d(TAG, "removeAllBookmarkObjects");
		
		long count = database.delete("bookmark", null, null);
		Log.d(TAG, "deleted " + count + " rows from bookmark");
		
		return count;
		
	}

	public List<DownloadObject> findAllDownloadObjects() {
		
		Log.d(TAG, "findAllDownloadObjects");

		// The getter indexes below follow this array's order, so the two must change together.
		String columns[] = new String[] {
				"_id",				
				"state",
				"url", "directory", "filename", "overwrite", "username", "password", "cookie", "checksum", "version",
				"status", "message", "headers",
				"transferred", "expected", "parts", "start", "end"
		};
		Cursor cursor = database.query(true, "download", columns, null, null, null, null, null, null);
		
		// A fresh list, possibly empty, is returned whenever a cursor is obtained; null is
		// returned only when the query gives no cursor.
		if (cursor != null) {

			List<DownloadObject> list = new ArrayList<DownloadObject>();
			
			while (cursor.moveToNext()) {
				
				DownloadObject object = new DownloadObject(); 
				
				object.setId(cursor.getString(0));
				object.setState(cursor.getInt(1));

				object.setUrl(cursor.getString(2));
				object.setDirectory(cursor.getString(3));
				object.setFilename(cursor.getString(4));
				object.setOverwrite(cursor.getInt(5) == 1);
				object.setUsername(cursor.getString(6));
				object.setPassword(cursor.getString(7));
				object.setCookie(cursor.getString(8));
				
				object.setChecksum(cursor.getString(9));
				object.setVersion(cursor.getString(10));				
				object.setStatus(cursor.getInt(11));
				object.setMessage(cursor.getString(12));
				object.setHeaders(DatabaseUtils.parseHeaders(cursor.getString(13)));
				
				object.setTransferred(cursor.getLong(14));
				object.setExpected(cursor.getLong(15));		
				object.setParts(DatabaseUtils.parseParts(cursor.getString(16)));		
				object.setStart(cursor.getLong(17));
				object.setEnd(cursor.getLong(18));

				list.add(object);
				
			}
			
			cursor.close();
			
			return list;
			
		}
		
		return null;
		
	}
	
	public List<BookmarkObject> findAllBookmarkObjects() {
		
		Log.d(TAG, "findAllBookmarks");

		String columns[] = new String[] {
				"_id",				
				"title", "url"
		};
		Cursor cursor = database.query(true, "bookmark", columns, null, null, null, null, null, null);
		
		if (cursor != null) {

			List<BookmarkObject> list = new ArrayList<BookmarkObject>();
			
			while (cursor.moveToNext()) {
				
				BookmarkObject object = new BookmarkObject(); 
				
				object.setId(cursor.getString(0));
				object.setTitle(cursor.getString(1));
				object.setUrl(cursor.getString(2));

				list.add(object);
				
			}
			
			cursor.close();
			
			return list;
			
		}
		
		return null;
		
	}

	/**
	 * The handle is not reopened, so no other method of this manager can be used afterwards.
	 */
	public void close() {
		Log.d(TAG, "close");
		database.close();
	}
	
}
