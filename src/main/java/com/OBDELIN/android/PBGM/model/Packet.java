package com.OBDELIN.android.PBGM.model;

import com.google.gson.JsonElement;

/**
 * Couples a client with its payload; both fields are public and unset by default.
 */
public class Packet {
    public JsonElement client;
    public SampleHolder payload;

}
