package com.OBDELIN.android.PBGM.model;

/**
 * A document's version with its name, the URL of its zip; version defaults to zero until assigned.
 */
public class Doc {

    /**
     * Zero until set; nothing here checks either field.
     */
    public long version;
    public String name;
}
