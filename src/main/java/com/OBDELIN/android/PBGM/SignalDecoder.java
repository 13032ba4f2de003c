/*
 * Decodes a short burst in audio buffers into an index value reported through a DecoderCallback.
 * processSamples filters each buffer, queues raw and filtered copies for a writer thread while
 * recording, and waits for a sample above the high threshold; it then collects a fixed 483-sample
 * clip and hands it to parseClip. parseClip cuts the clip into alternating sections with
 * splitSections, merges noise, trims the ends, marks the widest sections long and calls
 * tryAssignment until the long/short pattern gives a valid value. Static fields carry the
 * recording switch, the refractory countdown and the saved file names across buffers and
 * instances.
 */
package com.OBDELIN.android.PBGM;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignalDecoder implements AudioDecoder {

    private static final String TAG = "SignalDecoder";

    /**
     * Shared switch read on every buffer; while true, buffers and clips are queued as CSV files
     * and messages carry the clip name.
     */
    public static boolean recording = false;
    /**
     * Samples still to skip after a clip; being static, the countdown runs on across buffers.
     */
    public static int refractorySamples = 0;
    /**
     * Points at the most recently constructed decoder.
     */
    public static SignalDecoder instance;
    /**
     * Names of every CSV queued in the current recording run; stopRecording deletes these files
     * and clears the list.
     */
    private static ArrayList<String> savedFiles = new ArrayList<>();
    boolean autoSave;
    /**
     * Unfiltered copy of the latest buffer, made only while recording.
     */
    short[] rawSamples;
    /**
     * Filtered copy of the latest buffer; all detection reads this array, never the caller's.
     */
    short[] firSamples;
    DecoderCallback callback;
    /**
     * True when the trigger sample was negative; splitSections takes the polarity of the first
     * section from it.
     */
    boolean lowFirst;
    /**
     * A fresh array per clip, so a clip already queued for writing is not overwritten by the next
     * one.
     */
    short[] clipBuffer;
    boolean holding;
    int clipIndex;
    short peakLevel;
    /**
     * Numbers clip names; unlike fileCount it has no cap.
     */
    int clipCount;
    /**
     * Counts buffer files in a run; once it reaches 100, neither buffers nor clips are stored.
     */
    int fileCount;
    FileUtils.RecordingThread writer;
    /**
     * 8000: splitSections ends a section only when a sample passes this level with the opposite
     * sign.
     */
    private int lowThreshold;
    private String clipName;
    /**
     * 11000: an absolute filtered sample above this starts a clip.
     */
    private int highThreshold;
    boolean idle;
    int counter;
    String lastFileName;
    boolean flagged;


    public SignalDecoder() {
        this.highThreshold = 11000;
        this.lowThreshold = 8000;
        this.idle = true;
        this.holding = false;
        this.clipIndex = 0;
        this.peakLevel = 0;
        this.clipCount = 0;
        this.fileCount = 0;
        this.writer = null;
        this.autoSave = true;
        this.counter = 0;
        this.lastFileName = null;
        this.flagged = false;
        instance = this;
    }

    /**
     * Both forward to the callback, so setCallback must run before the first clip is parsed.
     */
    void reportIndex(int data) {
        callback.reportIndex(data);
    }

    void reportMessage(String msg) {
        callback.reportMessage(msg);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (recording && this.writer != null) {
            /* Stop writer thread */
            this.writer.interrupt();
        }
    }

    @Override
    public void setCallback(DecoderCallback callback) {
        this.callback = callback;
    }

    /**
     * Acts only when a run has queued at least one file: under the queue lock the writer is
     * interrupted and dropped, its files deleted and the counters reset. The recording flag is
     * left as it is, so a later buffer with recording still true starts a new writer.
     */
    public boolean stopRecording() {
        boolean result = false;
        if (recording && this.writer != null && this.writer.queue != null && savedFiles.size() != 0) {
            synchronized (this.writer.queue) {
                this.writer.interrupt();
                this.writer = null;
                FileUtils.deleteFiles(savedFiles);
                this.clipCount = 0;
                this.fileCount = 0;
                savedFiles.clear();
                result = true;
            }
        }
        return result;
    }

    @Override
    public void processSamples(short[] samples, int sampleCount) {
        // The copy is needed because FirFilter.filter works in place; FirFilter keeps its history
        // in a static array, so filter state carries into the next buffer.
        this.firSamples = Arrays.copyOf(samples, sampleCount);

        if (recording) {

            // The first buffer of a recording run starts the writer thread and resets the run's
            // counters and file list.
            if (this.writer == null) {
                this.writer = new FileUtils.RecordingThread();
                this.writer.start();
                this.clipCount = 0;
                this.fileCount = 0;
                savedFiles.clear();

                AppPrefs.initLogTimestamp();
            }

            this.rawSamples = Arrays.copyOf(samples, sampleCount);
        }

        FirFilter.filter(this.firSamples, sampleCount);

        // While recording, each buffer becomes one CSV with raw and filtered samples; with make
        // "Some Maker" and model "Model 2" the first is SomeMaker_Model2_FIR_0.csv. After the
        // 100th, flushRecordings runs and storing stops.
        if (recording && this.fileCount < 100) {
            // Entries are added while holding the queue's lock, the same lock stopRecording takes,
            // and the writer's monitor is notified afterwards.
            synchronized (writer.queue) {
                FileUtils.RecordingThread.CsvEntry entry = new FileUtils.RecordingThread.CsvEntry();
                entry.fileName = String.format("%s_%s_FIR_%d.csv", Build.MANUFACTURER, Build.MODEL, this.fileCount)
                        .replace(" ", "");
                entry.samples = this.rawSamples;
                entry.filtered = this.firSamples;
                writer.queue.add(entry);
                savedFiles.add(entry.fileName);
                this.fileCount++;

                if (this.fileCount >= 100) {
                    FileUtils.flushRecordings();
                }
                AppLog.info(TAG, "FIR  file :" + entry.fileName);
            }

            synchronized (writer.monitor) {
                writer.monitor.notify();
            }
        }

        for (int i = 0; i < sampleCount; i++) {
            // After a clip, 840 samples are skipped before detection resumes, even across buffer
            // boundaries.
            if (refractorySamples > 0) { // complete refractory period first
                refractorySamples--;
            } else {

                int sample = Math.abs(this.firSamples[i]);

                if (idle) {

                    // E.g. -12000 starts a clip with lowFirst true. The trigger sample itself is
                    // not stored; the clip begins with the next sample.
                    if (sample > this.highThreshold) {
                        AppLog.info(TAG, "Data comming. TH:" + this.highThreshold);
                        this.lowFirst = this.firSamples[i] < (-this.highThreshold);
                        this.idle = false;
                        this.clipIndex = 0;
                        this.clipBuffer = new short[483];
                    }
                    else
                    {
                        this.flagged = false;
                    }

                } else if (this.holding) {
                    /* FIR filter is used directly */
                    short level = (short) Math.abs(this.firSamples[i]);
                    // Holding ends when the level falls below the last peak and under 200, or
                    // rises more than 1000 above it; otherwise the level becomes the new peak.
                    if ((level < this.peakLevel && level < 200) || (level - this.peakLevel > 1000)) {
                        this.holding = false;
                        this.idle = true;
                    } else {
                        this.peakLevel = level;
                    }
                } else {
                    this.clipBuffer[this.clipIndex] = this.firSamples[i];
                    // The 483 samples of a clip may span several buffers.
                    if (++this.clipIndex >= 483) {

                        clipName = String.format("%s_%s_CLP_%d", Build.MANUFACTURER, Build.MODEL, this.clipCount++)
                                .replace(" ", "");


                        /* Store the clip while recording */
                        if (recording && this.fileCount < 100) {
                            // Clip files carry only the filtered samples and do not advance
                            // fileCount, so clips are stored as long as fileCount is under 100.
                            synchronized (writer.queue) {

                                FileUtils.RecordingThread.CsvEntry entry = new FileUtils.RecordingThread.CsvEntry();
                                entry.fileName = clipName + ".csv";
                                entry.samples = this.clipBuffer;
                                entry.filtered = null;
                                writer.queue.add(entry);
                                savedFiles.add(entry.fileName);
                            }

                            synchronized (writer.monitor) {
                                writer.monitor.notify();
                            }
                            AppLog.info(TAG, "Store Clip  file :" + clipName);
                        }

                        // Parsing runs on the caller's thread inside the sample loop, before the
                        // rest of the buffer is examined.
                        this.parseClip(this.clipBuffer);


                        holding = true;
                        this.clipIndex = 0;
                        this.peakLevel = (short) Math.abs(this.firSamples[i]);

                        holding = false;
                        idle = true;

                        // The next 840 samples, including any left in this buffer, are skipped.
                        refractorySamples = 840;
                    }
                }
            }
        }
    }

    /**
     * Starts a new section each time the signal passes the low threshold in the direction opposite
     * to the current section: above +8000 ends a low section, below -8000 ends a high one. The
     * crossing sample counts in the new section, so new sections start at 1. E.g. with lowFirst
     * true, samples 0, 9000, 9000, -9000 give counts 1, 2, 1. More than 26 crossings return an
     * empty list.
     */
    List<Section> splitSections(short[] signal, int length) {
        boolean lowSection;
        int transitions = 0;

        AppLog.debug(TAG, "mLowFirst: " + this.lowFirst);

        lowSection = this.lowFirst;

        Section section = new Section(!lowSection);
        /* The first section starts without samples */
        section.sampleCount = 0;

        List<Section> sections = new ArrayList<>();
        sections.add(section);

        for (int i = 0; i < length; i++) {

            if (lowSection) {
                if (signal[i] > this.lowThreshold) {
                    AppLog.verbose(TAG, "Section" + sections.size() + ": " + section.sampleCount);
                    section = new Section(false);
                    sections.add(section);
                    lowSection = false;
                    transitions++;
                    if (transitions > 26) {
                        /* too many sections */
                        sections.clear();
                        return sections;
                    }
                } else {
                    section.sampleCount++;
                }
            } else {
                if (signal[i] < -this.lowThreshold) {
                    AppLog.verbose(TAG, "Section" + sections.size() + ": " + section.sampleCount);
                    section = new Section(false);
                    sections.add(section);
                    lowSection = true;
                    transitions++;
                    if (transitions > 26) {
                        /* too many sections */
                        sections.clear();
                        return sections;
                    }
                } else {
                    section.sampleCount++;
                }
            }
        }
        return sections;
    }

    /**
     * Messages carry the clip name only while recording, and the counts in the too-few messages
     * already subtract the three edge sections removed later.
     */
    void parseClip(short[] clip) {
        List<Section> sections;
        int sectionCount;
        int i;

        sections = this.splitSections(clip, 483);

        sectionCount = sections.size();

        // A size of 0 means too many crossings, 1 means no crossing at all.
        if (sectionCount <= 1) {
            if (recording) {
                AppLog.error(TAG, "No any sections, " + this.clipName);
                reportMessage("No any sections, " + this.clipName);
            } else {
                AppLog.error(TAG, "No any sections");
                reportMessage("No any sections");
            }
        } else if (sectionCount < 12) {
            if (recording) {
                AppLog.error(TAG, "Sections too few: " + (sectionCount - 3) + ", " + this.clipName);
                reportMessage("Sections too few, " + this.clipName);
            } else {
                AppLog.error(TAG, "Sections too few: " + (sectionCount - 3));
                reportMessage("Sections too few");
            }
        } else {
            boolean isNormalLevel;
            int largestSize;

            // De-niose
            if (sections.get(1).sampleCount < 10) {
                // A first inner section under 10 samples absorbs section 2, and section 3 too when
                // its flag matches section 1's; at least 12 sections exist here, so indices 1 to 3
                // are present.
                AppLog.verbose(TAG, "Force first wave de-noise function");

                // Section 1 : add Section 2
                sections.get(1).sampleCount += sections.get(2).sampleCount;

                if (sections.get(3).lowSection == sections.get(1).lowSection) {
                    // Section 1 : add Section 3
                    sections.get(1).sampleCount += sections.get(3).sampleCount;

                    // Section 1 : remove Section 3
                    sections.remove(3);
                }

                // Index 3 goes before index 2 so that index 2 still names the intended section.
                sections.remove(2);

                sectionCount = sections.size();
            }

            AppLog.debug(TAG, "Try to merge small nises");
            int noise = 0;
            // De-niose
            for (i = sectionCount - 2; i > 0; i--) {
                // Scanning from the second-to-last section down to 1, a section of at most 2
                // samples is noise and is removed with its predecessor, keeping the alternation: a
                // tiny predecessor (not section 0) joins the section before it and the noise joins
                // the next one, otherwise both join the next one. E.g. counts 20, 15, 2, 30 at i =
                // 2 become 20, 47. The extra i-- skips the removed predecessor.
                if (sections.get(i).sampleCount <= 2) {
                    noise++;
                    if (sections.get(i - 1).sampleCount <= 2 && i > 1) {
                        sections.get(i - 2).sampleCount += sections.get(i - 1).sampleCount;
                        AppLog.info(TAG, "Section" + (i - 1) + " merge to Section" + (i - 2));

                        sections.get(i + 1).sampleCount += sections.get(i).sampleCount;
                        AppLog.info(TAG, "Section" + (i) + " merge to Section" + (i + 1));
                        sections.remove(i);
                        sections.remove(i - 1);
                        i--;
                        sectionCount -= 2;
                    } else {
                        sections.get(i + 1).sampleCount += sections.get(i).sampleCount + sections.get(i - 1).sampleCount;
                        sections.remove(i);
                        sections.remove(i - 1);
                        i--;
                        AppLog.info(TAG, "Section" + (i) + " merge to Section" + (i + 1));
                        sectionCount -= 2;
                    }
                }
            }

            AppLog.debug(TAG, "Merge " + noise + " small nises");

            // Merging can drop the count below 12 again.
            if (sectionCount < 12) {
                if (recording) {
                    AppLog.error(TAG, "Sections too few: " + (sectionCount - 3) + ", " + this.clipName);
                    reportMessage("Sections too few, " + this.clipName);
                } else {
                    AppLog.error(TAG, "Sections too few: " + (sectionCount - 3));
                    reportMessage("Sections too few");
                }
                return;
            }

            /* remove last section */
            sections.remove(sectionCount - 1);
            /* remove the section before the last one */
            sections.remove(sectionCount - 2);
            /* remove first section */
            sections.remove(0);

            /* minus 3 sections : 2 last and first section */
            sectionCount = sectionCount - 3;

            /* Check whether the count of wide sections fits the count of long sections */
            isNormalLevel = isNormalLevel(sections);
            AppLog.info(TAG, "S/L flag is normal : " + isNormalLevel);

            // When more sections exceed 30 samples than there are long slots, section 1 is removed
            // and the count drops by one.
            if (!isNormalLevel) {
                sections.remove(1);
                sectionCount--;
            }

            // After trimming, the count lies between 8 and 17 once this check passes.
            if (sectionCount > 17) {
                if (recording) {
                    AppLog.error(TAG, "Sections too many: " + sectionCount + ", " + this.clipName);
                    reportMessage("Sections too many, " + this.clipName);
                } else {
                    AppLog.error(TAG, "Sections too many: " + sectionCount);
                    reportMessage("Sections too many");
                }
                return;
            }

            //Mark sections as lean or long until one assignment decodes
            Section[] sx = sections.toArray(new Section[sectionCount]);

            AppLog.error(TAG, "Total sections: " + sectionCount);

            int largest;

            // The count of long sections needed is 18 minus the count: 12 sections need 6 long
            // ones.
            int longSections = 18 - sectionCount;

            // Exactly 9 sections are reported as 0xAA without any assignment.
            if (longSections == 9) {
                if (recording) {
                    AppLog.debug(TAG, "AA, " + this.clipName);
                } else {
                    AppLog.debug(TAG, "AA");
                }

                reportIndex(0xAA);

            } else {
                // Initial guess: the widest sections become long one by one, the earliest winning
                // ties and already-long sections being skipped.
                for (i = 0; i < longSections; i++) {
                    largest = 0;
                    largestSize = 0;
                    for (int j = 0; j < sectionCount; j++) {
                        if (sx[j].sampleCount > largestSize && !sx[j].isLong) {
                            largest = j;
                            largestSize = sx[j].sampleCount;
                        }
                    }
                    sx[largest].isLong = true;
                }
                // Sections dropped by tryAssignment are never promoted again; when no candidate is
                // left the clip ends with a parser-failure message.
                while (!tryAssignment(sx)) {

                    logRetry(sx);

                    AppLog.info(TAG, "retry");

                    largestSize = 0;
                    largest = -1;
                    for (i = 0; i < sectionCount; i++) {
                        if (sx[i].sampleCount > largestSize && !sx[i].isLong && !sx[i].dropped) {
                            largestSize = sx[i].sampleCount;
                            largest = i;
                        }
                    }
                    if (largest == -1) {
                        if (recording) {
                            AppLog.error(TAG, "Parser fail, " + this.clipName);
                            reportMessage("Parser fail, " + this.clipName);
                        } else {
                            AppLog.error(TAG, "Parser fail");
                            reportMessage("Parser fail");
                        }
                        return;
                    }
                    sx[largest].isLong = true;
                }
            }
        }
    }

    /**
     * The level is normal when the sections wider than 30 samples fit the 18-minus-size long
     * slots; 12 sections allow at most 6.
     */
    boolean isNormalLevel(List<Section> sections) {

        int largeCount = 0;

        for (Section section : sections) {

            if (section.sampleCount > 30) {
                largeCount++;
            }
        }

        return largeCount <= (18 - sections.size());
    }


    /**
     * Lean starts true and flips at each long section; every section that takes a position sets
     * that bit if lean is true after its flip. A short section must be followed by another short,
     * which is consumed without a bit; a long one there is reset, marked dropped, and false is
     * returned. E.g. L, S, S, S, S sets bits 1 and 2, giving 6.
     */
    boolean tryAssignment(Section[] sections) {
        logRetry(sections);
        long sum = 0;

        boolean lean = true;
        boolean done = false;
        int index = 0;
        for (Section section : sections) {
            if (!done) {
                if (section.isLong) {
                    lean = !lean;
                } else {
                    done = true;
                }

                if (lean) {
                    sum += 1 << index;
                }
                index++;
            } else {
                if (section.isLong) {
                    section.isLong = false;
                    section.dropped = true;
                    return false;
                }
                done = false;
            }
        }

        boolean success = false;
        // The result is valid only while bit 8 is clear
        if (((sum >> 8) & 1) == 0) {
            reportIndex((int) sum);

            success = true;

            if (recording) {
                AppLog.debug(TAG, String.format("%02X", sum) + ", " + this.clipName);
            }
        }

        return success;
    }

    /**
     * Builds one letter per section in order, e.g. LSSLS; tryAssignment and the retry loop both
     * call it, so a failed try is reported twice.
     */
    void logRetry(Section[] sections) {
        String resultStr = "";
        for (Section section : sections) {
            if (section.isLong) {
                resultStr += "L";
            } else {
                resultStr += "S";

            }
        }

        reportMessage("Retry result: " + resultStr);

        AppLog.verbose(TAG, resultStr);
    }

    /**
     * sampleCount starts at 1 for the crossing sample that opens the section; dropped keeps a
     * section from being promoted again.
     */
    static class Section {
        int sampleCount;
        boolean lowSection;
        boolean isLong;
        boolean dropped;

        Section(boolean value) {
            this.sampleCount = 1;
            this.lowSection = value;
            this.isLong = false;
            this.dropped = false;
        }
    }
}
