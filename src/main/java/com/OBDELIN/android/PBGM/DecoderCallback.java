package com.OBDELIN.android.PBGM;

/**
 * Receives each byte a decoder reads from the audio, and its messages about clips it could not read.
 */
public interface DecoderCallback {

    void reportIndex(int data);

    void reportMessage(String msg);
}
