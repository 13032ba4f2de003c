package com.OBDELIN.android.PBGM;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the blood-glucose meter, a device on the headset jack (not rebuilt). It hears the
 * app's audio through the Jack shadow of AudioTrack's short-array write (register it with
 * {@code @Config(shadows = StandInMeter.Jack.class)}) and answers through
 * ShadowAudioRecord.setSource. Its bytes go out as the frames SignalDecoder reads (11 Manchester
 * cells at 1000 bit/s: 1, data LSB first, 0, 1); it reads the app's words in the same frames, as
 * CommandProtocol writes them. It keeps its readings as records for download.
 */
public class StandInMeter implements ShadowAudioRecord.AudioRecordSource {

    public static final int ACK = 0x41535553, ERR = 0x41455252;
    private static final double CELL = 44.1;
    private static final int FRAME = (int) Math.round(11 * CELL);
    private static volatile StandInMeter plugged;

    /** AudioTrack's short-array write, which Robolectric drops, handed to the plugged meter. */
    @Implements(AudioTrack.class)
    public static class Jack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            StandInMeter meter = plugged;
            if (meter != null) {
                meter.hear(data, offset, size);
            }
            return size;
        }
    }

    /** Firmware 1.02, meter code 11, id 1234 and the serial number's halves, as sent on linking. */
    public int firmware = 102, meterCode = 11, meterId = 1234, serialHigh = 0xA1B2C3, serialLow = 0x0D0E0F;
    /** Answers ERR instead of ACK to the clock word and to erasing. */
    public boolean refusing;
    /** Unit the app set with the clock word: 0 mg/dL, 1 mmol/L, -1 none yet. */
    public int unit = -1;
    /** Records held: {year, month, day, hour, minute, mg/dL}. */
    public final List<int[]> records = new ArrayList<>();
    /** Every word heard from the app. */
    public final List<Integer> heard = Collections.synchronizedList(new ArrayList<Integer>());

    private final Context context;
    private final ArrayDeque<Integer> linkWords = new ArrayDeque<>();
    private short[] speech = new short[0];
    private int speechPos;
    private int word, wordBytes;

    public StandInMeter(Context context) {
        this.context = context;
    }

    public void plugIn() {
        plugged = this;
        ShadowAudioRecord.setSource(this);
        headset(1);
    }

    public void unplug() {
        headset(0);
        plugged = null;
    }

    private void headset(int state) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", state).putExtra("microphone", 1));
    }

    public void insertStrip() {
        say(0x42010000);
    }

    /** Blood on the strip: measuring, and 5 s later the reading, also kept as a record. */
    public void applyBlood(final int mgdl) {
        say(0x42110000);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Calendar c = Calendar.getInstance();
                addRecord(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), mgdl);
                say(0x48000000 | (mgdl & 0xFFFF) << 8);
            }
        }, 5000);
    }

    public void removeStrip() {
        say(0x42020000);
    }

    /** Strip status 3 valid, 4 invalid, 5 used, 8 not enough blood. */
    public void stripStatus(int status) {
        say(0x42000000 | status << 16);
    }

    public void lowBattery() {
        say(0x42060000);
    }

    public void overTemperature() {
        say(0x42070000);
    }

    /** Code card: 1 inserted, 2 removed, 4 invalid, 5 copying; 3 read with its number (0-9999). */
    public void codeCard(int event, int number) {
        say(0x4B000000 | event << 16 | (event == 3 ? number / 100 << 8 | number % 100 : 0));
    }

    public synchronized void addRecord(int year, int month, int day, int hour, int minute, int mgdl) {
        records.add(new int[]{year, month, day, hour, minute, mgdl});
    }

    private synchronized void act(int cmd) {
        heard.add(cmd);
        if (cmd == 0x41000000) {
            linkWords.clear();
            linkWords.addAll(Arrays.asList(0x43000000 | serialHigh, 0x44000000 | serialLow,
                    0x45000000 | firmware << 8 | meterCode,
                    0x46000000 | meterId / 100 << 16 | meterId % 100 << 8,
                    0x60000000));
            say(0x41000000);
        } else if (cmd == ACK) {
            if (!linkWords.isEmpty()) {
                say(linkWords.poll());
            }
        } else if ((cmd >>> 24) == 0x61) {
            unit = cmd & 0xFF;
            say(refusing ? ERR : ACK);
        } else if (cmd == 0x5200FFFF) {
            if (records.isEmpty()) {
                say(0x5200FF00);
            }
            for (int i = 0; i < records.size(); i++) {
                int[] r = records.get(i);
                say(0x52030000 | (r[0] - 2000) << 9 | r[1] << 5 | r[2]);
                say(0x52020000 | r[3] << 8 | r[4]);
                say(0x52010000 | r[5]);
                say(0x52000000 | (records.size() - 1 - i) << 8);
            }
        } else if (cmd == 0x52DDFFFF) {
            if (!refusing) {
                records.clear();
            }
            say(refusing ? ERR : ACK);
        }
    }

    /** Reads the app's words from its audio: each cell's direction is its two halves compared. */
    synchronized void hear(short[] d, int off, int size) {
        int end = off + size;
        for (int i = off; ; i += FRAME) {
            while (i < end && d[i] == 0) {
                i++;
            }
            if (i + FRAME > end) {
                return;
            }
            int bits = 0;
            for (int c = 0; c < 11; c++) {
                if (d[i + (int) ((c + 0.75) * CELL)] > d[i + (int) ((c + 0.25) * CELL)]) {
                    bits |= 1 << c;
                }
            }
            if ((bits & 0x601) != 0x401) {
                wordBytes = 0;
                continue;
            }
            word = word << 8 | (bits >> 1 & 0xFF);
            if (++wordBytes == 4) {
                wordBytes = 0;
                act(word);
            }
        }
    }

    /** Queues a word as audio: four frames, each followed by silence, then a longer silence. */
    public synchronized void say(int cmd) {
        short[] out = Arrays.copyOf(Arrays.copyOfRange(speech, speechPos, speech.length),
                speech.length - speechPos + 4 * (FRAME + 1000) + 6000);
        int start = speech.length - speechPos;
        for (int b = 3; b >= 0; b--, start += FRAME + 1000) {
            int bits = 1 | ((cmd >>> (8 * b)) & 0xFF) << 1 | 1 << 10;
            for (int c = 0; c < 11; c++) {
                short level = (short) (((bits >> c) & 1) == 1 ? 6000 : -6000);
                for (int s = (int) Math.round(c * CELL); s < Math.round((c + 1) * CELL); s++) {
                    out[start + s] = (short) (s < Math.round((c + 0.5) * CELL) ? -level : level);
                }
            }
        }
        speech = out;
        speechPos = 0;
        notifyAll();
    }

    /** The microphone: what the meter says, else silence after a short wait. */
    @Override
    public synchronized int readInShortArray(short[] buf, int off, int size, boolean blocking) {
        if (speechPos >= speech.length) {
            try {
                wait(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        int n = Math.min(size, speech.length - speechPos);
        System.arraycopy(speech, speechPos, buf, off, n);
        Arrays.fill(buf, off + n, off + size, (short) 0);
        speechPos += n;
        return size;
    }

    /** Runs the main looper and the clock in 20 ms steps until done holds; false after maxMs. */
    public static boolean runUntil(BooleanSupplier done, long maxMs) {
        for (long t = 0; t <= maxMs; t += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return false;
    }
}
