package com.OBDELIN.android.PBGM.model;

/**
 * Pairs the profile library with the helper file URL; either field may be null since nothing sets them here.
 */
public class Payload {
    /**
     * Reached as DownloadIndex.payload; holds the profile library's URL and version.
     */
    public Library library;
    public String helperUrl;
}
