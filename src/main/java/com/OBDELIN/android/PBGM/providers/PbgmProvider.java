/*
 * Exposes the information table through a ContentProvider. A static UriMatcher sorts each URI into
 * a whole-table case or a single-row case, and every operation opens the database through the
 * helper. Single-row cases fold the id from the URI into the selection. Insert, update and delete
 * then broadcast a change on the content URI so observers can reload.
 */
package com.OBDELIN.android.PBGM.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class PbgmProvider extends ContentProvider {
	private PbgmDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private final static UriMatcher matcher;
	
	static{
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(InformationContract.AUTHORITY, InformationContract.TABLE_NAME,
					   InformationContract.ITEMS);
		matcher.addURI(InformationContract.AUTHORITY, InformationContract.TABLE_NAME + "/#",
					   InformationContract.ITEM);
	}
	@Override
	public boolean onCreate() {
		// Only the helper is built here; each operation opens the database itself when it runs.
		dbHelper = new PbgmDatabaseHelper(getContext());
		return true;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();
		int affects = -1;
		// Only the two matched codes act; any other URI leaves affects at -1, and the table change
		// is still broadcast.
		switch (matcher.match(uri)){
			case InformationContract.ITEMS:
				affects = database.delete(InformationContract.TABLE_NAME, selection, 
									      selectionArgs);
				break;
			case InformationContract.ITEM:
				// parseId reads the last path segment, so information/7 yields 7, which
				// buildSelection then ANDs with any caller selection.
				long id = ContentUris.parseId(uri);
				String where = buildSelection(selection, id);
				affects = database.delete(InformationContract.TABLE_NAME, where, selectionArgs);
				break;
		}
		notifyInformationChanged();
		return affects;
		
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		database = dbHelper.getWritableDatabase();
		long id = -1;
		// Only the whole-table URI inserts a row; SQLiteDatabase.insert returns the new row id, or
		// -1 if the insert fails.
		switch (matcher.match(uri)){
			case InformationContract.ITEMS:
				id = database.insert(InformationContract.TABLE_NAME, null, values);
				break;
		}
		Uri newUri = Uri.withAppendedPath(uri, String.valueOf(id));
		// Observers of the new row are notified first, then observers of the whole table.
		notifyUriChanged(newUri);
		notifyInformationChanged();
		return newUri;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, 
						String[] selectionArgs, String sortOrder){
		Cursor cursor = null;
		// Reads also go through the writable database handle.
		database = dbHelper.getWritableDatabase();
		switch (matcher.match(uri)){
			case InformationContract.ITEMS:
				cursor = database.query(InformationContract.TABLE_NAME, projection, selection,
										selectionArgs, null, null, sortOrder);
				break;
			case InformationContract.ITEM:
				long id = ContentUris.parseId(uri);
				String where = buildSelection(selection, id);
				cursor = database.query(InformationContract.TABLE_NAME, projection, where, 
										selectionArgs, null, null, sortOrder);
				break;
		}
		return cursor;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();
		int affects = -1;
		switch (matcher.match(uri)){
			case InformationContract.ITEMS:
				affects = database.update(InformationContract.TABLE_NAME, values, selection,
										  selectionArgs);
				break;
			case InformationContract.ITEM:
				long id = ContentUris.parseId(uri);
				String where = buildSelection(selection, id);
				affects = database.update(InformationContract.TABLE_NAME, values, where, 
										  selectionArgs);
				break;
		}
		// The change is reported on the table URI whether or not any rows matched.
		notifyInformationChanged();
		return affects;
	}
	
	/**
	 * With no selection the id alone selects the row; for example id 5 gives "_id = 5", or "(type =
	 * 1) and _id = 5" with a selection.
	 */
	private String buildSelection(String selection, long id){
		return selection == null ?	BaseColumns._ID + " = " + String.valueOf(id) :
								    "(" + selection + ") and " + BaseColumns._ID + " = "
								  + String.valueOf(id);
	}
	
	/**
	 * Passing false for syncToNetwork keeps the notification local to the device.
	 */
	protected void notifyInformationChanged(){
		getContext().getContentResolver().notifyChange(InformationContract.CONTENT_URI, 
													   null, false);
	}
	
	protected void notifyUriChanged(Uri uri){
		getContext().getContentResolver().notifyChange(uri, null, false);
	}
}
