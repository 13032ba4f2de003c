package com.OBDELIN.android.PBGM.model;

import com.google.gson.JsonElement;

/**
 * The download index: client maps "%03d" meter codes to resource info URLs, payload names the
 * profile library. Gson fills the fields by their names, which are the JSON keys.
 */
public class DownloadIndex {
    /**
     * Kept as a raw JsonElement, so the caller reads its keys.
     */
    public JsonElement client;
    public Payload payload;

}
