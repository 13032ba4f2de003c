package com.OBDELIN.android.PBGM;

/**
 * Takes the microphone's samples and reports what it decodes from them to its callback.
 */
public interface AudioDecoder {

    void setCallback(DecoderCallback callback);

    /**
     * CommandProtocol passes at most 441 samples per call, with sampleCount equal to the array
     * length.
     */
    void processSamples(short[] samples, int sampleCount);
}
