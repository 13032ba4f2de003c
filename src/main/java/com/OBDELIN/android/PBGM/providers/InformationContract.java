package com.OBDELIN.android.PBGM.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class InformationContract implements BaseColumns{
	public final static String 
		AUTHORITY  = "com.OBDELIN.android.SmartPBGM.smartpbgm",
		TABLE_NAME = "information";
	/**
	 * UriMatcher codes: ITEMS matches the table URI, ITEM matches the table URI followed by a
	 * numeric id.
	 */
	public final static int ITEMS = 1,
						    ITEM  = 2;
	public final static Uri
	 	CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
	
}
