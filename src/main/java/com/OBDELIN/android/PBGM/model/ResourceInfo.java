package com.OBDELIN.android.PBGM.model;

/**
 * Holds five document entries plus the meter and strip model, all public and possibly null.
 */
public class ResourceInfo {

    /**
     * Five Doc entries share one declaration; each is a separate reference that may be null.
     */
    public Doc agreement, meterAbout, appAbout, companyAbout, instruction;

    public String meterModel;

    public String stripModel;
}
