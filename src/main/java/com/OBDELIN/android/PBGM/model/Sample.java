package com.OBDELIN.android.PBGM.model;

/**
 * Plain data holder with public fields and no validation, so value may be null and timestamp zero.
 */
public class Sample {

    public String value;
    public long timestamp;
}
