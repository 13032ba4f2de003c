package com.OBDELIN.android.PBGM;

import java.util.Arrays;

/**
 * The meter link over the headset jack. Heard audio goes through a SignalDecoder, whose bytes are
 * gathered, most significant first, into 32-bit words for the listener. Sent words become audio:
 * each byte is a Manchester frame of 11 bit cells (start 1, data bits LSB first, 0, 1) at the
 * profile's clock, the frame the decoder reads.
 */
public class CommandProtocol {

    public interface CommandListener {
        void dispatchCommands(CommandPacket cmds);
    }

    public interface AudioSink {
        boolean writeSamples(short[] samples, int len);
    }

    private static final String TAG = "CommandProtocol";
    private static final short AMPLITUDE = 20000;
    // A silence this long (about 0.1 s) ends any word begun before it.
    private static final int WORD_GAP_SAMPLES = 4410;

    /** Samples of one sent word, the playback buffer's size. */
    public int bufferSamples;

    private CommandListener listener;
    private AudioSink audioSink;
    private SignalDecoder decoder;
    private int sampleRate = 44100;
    private int clock = 1000;
    private int customClock;
    private int gapBetweenBytes;
    private int prefix;
    private int postfix;
    private int word;
    private int byteCount;
    private int silentSamples;

    public CommandProtocol() {
        decoder = new SignalDecoder();
        decoder.setCallback(new DecoderCallback() {
            @Override
            public void reportIndex(int data) {
                addByte(data);
            }

            @Override
            public void reportMessage(String msg) {
                // A clip that could not be read loses a byte, so the word begun is dropped.
                if (!msg.startsWith("Retry")) {
                    byteCount = 0;
                }
            }
        });
        // Sizes the buffer with the defaults (44100 Hz, clock 1000, no gaps): a cell is 44.1
        // samples, a frame round(485.1) = 485, so a word is 4 * 485 = 1940 samples.
        bufferSamples = encode(0).length;
    }

    public void setListener(CommandListener listener) {
        this.listener = listener;
    }

    public synchronized void setCustomClock(int clock) {
        customClock = clock;
        this.clock = clock;
    }

    public synchronized void setProfile(ProfileManager.Profile profile) {
        sampleRate = profile.sampleRate > 0 ? profile.sampleRate : 44100;
        // A custom clock set earlier wins over the profile's clock; zero or less counts as no
        // custom clock.
        if (customClock <= 0 && profile.clock > 0) {
            clock = profile.clock;
        }
        gapBetweenBytes = msToSamples(profile.intervalBetweenBytes);
        prefix = msToSamples(profile.intervalPrefixCmd);
        postfix = msToSamples(profile.intervalPostfixCmd);
        // Recomputed because the sample rate, the clock and the gaps all change the length of a
        // word.
        bufferSamples = encode(0).length;
    }

    public synchronized void setAudioSink(AudioSink sink) {
        audioSink = sink;
    }

    public void start() {
        byteCount = 0;
        silentSamples = 0;
    }

    public void stop() {
        byteCount = 0;
    }

    /** Feeds heard samples to the decoder, 10 ms at a time so that gaps are timed closely. */
    public void decode(short[] data, int len) {
        // A byte reported inside a chunk resets silentSamples to zero, and the chunk's own samples
        // are then added on top.
        for (int from = 0; from < len; from += 441) {
            int n = Math.min(441, len - from);
            decoder.processSamples(Arrays.copyOfRange(data, from, from + n), n);
            silentSamples += n;
        }
    }

    private void addByte(int data) {
        // A byte after a long silence starts a new word instead of completing a stale one.
        if (silentSamples > WORD_GAP_SAMPLES) {
            byteCount = 0;
        }
        silentSamples = 0;
        // Bytes shift in from the right, so the first of four ends on top: 0x12, 0x34, 0x56, 0x78
        // gives 0x12345678.
        word = (word << 8) | (data & 0xFF);
        if (++byteCount == 4) {
            byteCount = 0;
            AppLog.debug(TAG, "Received 0x" + Integer.toHexString(word));
            // Every meter word has a command byte on top; others would pass as internal messages.
            if ((word >>> 24) != 0 && listener != null) {
                listener.dispatchCommands(CommandPacket.fromCommand(word));
            }
        }
    }

    public synchronized void send(CommandPacket packet) {
        for (int cmd : packet.getCommands()) {
            short[] samples = encode(cmd);
            if (audioSink != null) {
                // With no sink set, the word is still encoded but not played.
                audioSink.writeSamples(samples, samples.length);
            }
        }
    }

    private int msToSamples(int ms) {
        // Example: 5 ms at 44100 Hz gives 220 samples, since integer division drops the 0.5; zero
        // or negative gives no gap.
        return ms > 0 ? ms * sampleRate / 1000 : 0;
    }

    private short[] encode(int cmd) {
        double cell = (double) sampleRate / clock;
        int frame = (int) Math.round(11 * cell);
        // A new array is all zeros, so the prefix, the gaps between bytes and the postfix are
        // silence.
        short[] out = new short[prefix + 4 * frame + 3 * gapBetweenBytes + postfix];
        int start = prefix;
        // Bytes go out most significant first, the order addByte assembles them in.
        for (int b = 3; b >= 0; b--) {
            // Bit 0 is the start 1, bits 1 to 8 the data LSB first, bit 9 a 0 and bit 10 a 1.
            // Example: byte 0x01 gives 0b10000000011.
            int bits = 1 | ((cmd >>> (8 * b)) & 0xFF) << 1 | 1 << 10;
            for (int i = 0; i < 11; i++) {
                // Cell edges are rounded from the fractional width, so cells are 44 or 45 samples
                // at 44.1 and the frame does not drift.
                int from = start + (int) Math.round(i * cell);
                int mid = start + (int) Math.round((i + 0.5) * cell);
                int to = start + (int) Math.round((i + 1) * cell);
                // A 1 rises in the middle of its cell, a 0 falls.
                short level = ((bits >> i) & 1) == 1 ? AMPLITUDE : -AMPLITUDE;
                for (int s = from; s < to; s++) {
                    out[s] = (short) (s < mid ? -level : level);
                }
            }
            start += frame + gapBetweenBytes;
        }
        return out;
    }
}
