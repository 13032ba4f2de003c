package com.OBDELIN.android.PBGM.model;

/**
 * Pairs a sample with a label; either field may be null since nothing sets them here.
 */
public class SampleHolder {
    public Sample sample;
    public String label;
}
