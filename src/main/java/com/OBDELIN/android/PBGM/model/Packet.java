package com.OBDELIN.android.PBGM.model;

import com.common.core.Client;

/**
 * Couples a client with its payload; both fields are public and unset by default.
 */
public class Packet {
    public Client client;
    public SampleHolder payload;

}
