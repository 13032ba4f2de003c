/*
 * Creates and versions the SQLite file that holds the information table read and written by the
 * provider.
 */
package com.OBDELIN.android.PBGM.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PbgmDatabaseHelper extends SQLiteOpenHelper{
	public static final String DB_FILE = "Pbgm.db";
	public static final int DB_VERSION = 1;
	
	public PbgmDatabaseHelper(Context context){
		super(context, DB_FILE, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){
		StringBuilder builder = new StringBuilder(60);
		builder.append("CREATE TABLE ").append(InformationContract.TABLE_NAME).append(" (")
			   .append(InformationContract._ID).append(" INTEGER PRIMARY KEY,")
			   .append("type INTEGER,")
			   .append("time STRING,")
			   .append("blood_sugar INTEGER )");
		// The resulting schema is _id INTEGER PRIMARY KEY, type INTEGER, time STRING, blood_sugar
		// INTEGER.
		db.execSQL(builder.toString());
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// Raising DB_VERSION triggers this path, which discards every stored row before recreating
		// the empty table.
		db.execSQL("DROP TABLE IF EXISTS " + InformationContract.TABLE_NAME);
		onCreate(db);
	}
}
