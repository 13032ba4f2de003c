package com.OBDELIN.android.PBGM.model;

/**
 * A time value with a label; time defaults to zero until assigned.
 */
public class Stamp {

    public long time;
    public String label;
}
