/*
 * Holds a fixed map from numeric meter codes to a model name and description, filled once in a
 * static block, along with an enum of meter states. Code 255 maps to an NA entry, which matches
 * the default meter code in AppPrefs.
 */
package com.OBDELIN.android.PBGM;

import java.util.HashMap;

public class MeterModelTable {
	
	public enum MeterState {
		WAIT,
		HAND_SHAKE,
		GET_METER_INFO,
		DOWNLOAD_RECORD,
		WAIT_STRIP,
		STRIP_MODE,
		CODECARD_MODE,
		RESPONSE_MODE
	}
	
	public static class MeterModel {
		public String name;
		public String description;
		
		MeterModel(String n, String d) {
			name = n;
			description = d;
		}
	}
	
	public static final HashMap<Integer, MeterModel> models = new HashMap<Integer, MeterModel>();
	static {
		models.put(255, new MeterModel("NA", "NA"));		
		
		models.put(0, new MeterModel("PBGM", "PBGM Strip"));
		
		
		models.put(10, new MeterModel("iCONNECT", "OK-2"));		
		
		models.put(11, new MeterModel("Smart BGM", "OK-14C"));		
	}
}
