package com.OBDELIN.android.PBGM.model;

/**
 * Plain data holder with public fields and no validation, so url may be null and version zero.
 */
public class Library {

    /**
     * Both fields are public and set from outside this class.
     */
    public String url;
    public long version;
}
