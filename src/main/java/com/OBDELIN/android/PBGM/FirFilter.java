package com.OBDELIN.android.PBGM;

/**
 * A 17-tap symmetric FIR. The taps sum to about 4.35, so the output can exceed the input range.
 */
public class FirFilter {

    private final static float[] fir_coeffs = {
            0.03628901F, 0.070615545F, 0.1264706F, 0.1966909F,
            0.27506095F, 0.3523352F, 0.4179033F, 0.46193394F, 0.47742796F,
            0.46193394F, 0.4179033F, 0.3523352F, 0.27506095F, 0.1966909F,
            0.1264706F, 0.070615545F, 0.03628901F
    };

    //History of the latest input samples
    private static short[] history = new short[17];

    /**
     * Filters the first signalLength samples in place. The history is static, so buffers continue
     * one stream and all callers share it.
     */
    public static void filter(short[] signal, int signalLength) {
        //For each sample
        for (int i = 0; i < signalLength; i++) {
            //Shift history down one sample, and add new input sample
            System.arraycopy(history, 1, history, 0, 16);
            history[16] = signal[i];

            //Multiply the filter coefficients by the history samples, and sum them
            float acc = 0;

            for (int c = 0; c < 17; c++) {
                // A steady input above about 7530 (32767 / 4.35) reaches the clamp below.
                acc += fir_coeffs[c] * history[c];
            }

            //Guard against clipping
            if (acc < Short.MIN_VALUE) {
                acc = Short.MIN_VALUE;
            } else if (acc > Short.MAX_VALUE) {
                acc = Short.MAX_VALUE;
            }

            //Update output sample
            signal[i] = (short) acc;
        }
    }
}
