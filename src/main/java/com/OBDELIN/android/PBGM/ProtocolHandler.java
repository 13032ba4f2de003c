/*
 * Runs a request-and-acknowledge protocol with a meter over audio: a recording thread feeds 44.1
 * kHz mono 16-bit PCM to CommandProtocol.decode, and a playback thread plays the buffers the
 * protocol writes to its sink. Decoded packets reach dispatchCommands and, like the public
 * requests, are posted as integer messages to CommandHandler on its own HandlerThread. That
 * handler tracks meter state, acknowledges, retries on a timer, rebuilds downloaded records and
 * calls the listener. start must precede setEnabled and any request, since they use the handler
 * and audio objects it creates; setEnabled(false) and stop release the audio again.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Handle protocol workflow.
 * */
public class ProtocolHandler implements CommandProtocol.CommandListener {

    /**
     * Callbacks for meter events; every call is made from CommandHandler.handleMessage, so it runs
     * on the command HandlerThread rather than the caller's thread.
     */
    public interface MeterListener {
        enum StripStatus {
            VALID, INVALID, USED, BOOLD_NOT_ENOUGH
        }

        void onPluginDetected();

        void onHandshake();

        void onMeterReady();

        void onStripInserted();

        void onStripRemoved();

        void onStripMeasuring();

        void onGlucoseReading(int value);

        void onMeterInfo(String version, int meterCode);

        void onMeterId(String meterId);

        void onSerialNumber(String serialNumber);

        void onSyncStart();

        void onSyncFinish();

        void onSyncEnd();

        void onSyncAbort();

        void onSampleCount(int count);

        /**
         * remain is the count still to come as reported by the payload packet, or -1 when a pass
         * with lost indices ended and the download is being requested again.
         */
        void onRecordReceived(MeterRecord record, int remain);

        /**
         * Called in four cases. With the cached list and true, after the erase that ends a
         * complete download is acknowledged. With null and true, when the meter reports 0xFF
         * remaining. With the partial list and false, when indices are still missing after three
         * re-requests. With null and false, when the erase fails.
         */
        void onRecordsComplete(ArrayList<MeterRecord> records,
                               boolean success);

        void onDeleteResult(boolean success);

        void onUnitSetResult(boolean success);

        void onStripStatus(StripStatus status);

        void onRangeUpdate(int start, int loc);

        void onRangeRequest(int start, int end);
    }

    /**
     * Listener to get command results.
     */
    MeterListener listener;

    /**
     * One downloaded reading's timestamp and index, with each date part stored as a zero-padded
     * decimal string; it is built field by field from record packets in CommandHandler.
     */
    public static class MeterRecord {
        public String year;
        public String month;
        public String day;
        public String hour;
        public String minute;
        /**
         * No setter changes this, so getDateTime always ends in "00".
         */
        public String second = "00";
        public int index;

        public void setIndex(int idx) {
            index = idx;
        }

        public void setYear(int y) {
            year = String.format("%04d", y);
        }

        public void setMonth(int m) {
            month = String.format("%02d", m);
        }

        public void setDay(int d) {
            day = String.format("%02d", d);
        }

        public void setHour(int h) {
            hour = String.format("%02d", h);
        }

        public void setMinute(int m) {
            minute = String.format("%02d", m);
        }

        /**
         * Concatenates the four-digit year, then the two-digit month, day, hour and minute, then
         * the seconds, into a 14-character string; setHour(7) contributes "07", and a field never
         * set appears as "null".
         */
        public String getDateTime() {
            return year + month + day + hour + minute + second;
        }

        public int getIndex() {
            return index;
        }
    }

    private Context context;
    // Flag to show handler status.
    private boolean enabled = false;
    /**
     * Encodes outgoing packets to the audio sink and decodes recorded samples; attach registers
     * this handler as its command listener.
     */
    private CommandProtocol protocol = new CommandProtocol();

    /**
     * Record being assembled; the date packet creates it, and the time, index and payload packets
     * that follow fill it, so they need it to exist.
     */
    private MeterRecord currentRecord;
    private AudioInput audioInput;
    private AudioOutput audioOutput;

    /**
     * Handle commands.
     */
    private HandlerThread commandThread;
    /**
     * Handler on commandThread; it is null until start runs, and setEnabled and the request
     * methods post to it.
     */
    private CommandHandler commandHandler;

    /**
     * Static, so each constructor call sets the mode for all instances. CommandHandler treats 1 as
     * sending a repeating link request on plugin, and 2 as acknowledging the meter-ready packet.
     */
    private static int meterMode = 2;

    /**
     * Collects the two halves of the serial number across packets; it is cleared at each plugin
     * handshake, so halves from an earlier meter are dropped.
     */
    private SerialNumberBuilder serialBuilder = new SerialNumberBuilder();
    // Cache records
    private ArrayList<MeterRecord> records = new ArrayList<ProtocolHandler.MeterRecord>();
    /**
     * Estimated record total, taken as remain + 1 from the first payload of each pass; it is reset
     * to -1 when a download starts or is re-requested, and is only logged.
     */
    private int amount = -1;

    /**
     * The mode is stored before attach, because attach may build the ProfileManager with it.
     */
    public ProtocolHandler(Context context, int meterMode) {
        this.meterMode = meterMode;
        attach(context);
    }

    public void attach(Context context) {
        this.context = context;
        // Ensure profile be loaded.
        if (ProfileManager.getInstance() == null) {
            // Profiles are loaded only when no ProfileManager instance exists yet, so a second
            // attach reuses the loaded ones.
            new ProfileManager(context, meterMode).reloadProfiles();
        }
        protocol.setListener(this);
        // The context must implement MeterListener, or this cast throws ClassCastException;
        // setListener can replace the listener afterwards.
        setListener((MeterListener) context);
    }

    public void setListener(MeterListener listener) {
        this.listener = listener;
    }

    /**
     * Start handle the serial protocol.
     */
    public void start() {
        AppLog.debug("ProtocolHandler", "start()");

        // The audio objects are created only when missing, so a start after stop builds new ones
        // and a repeated start reuses them.
        if (audioOutput == null) {
            audioOutput = new AudioOutputImpl();
        }

        if (audioInput == null) {
            audioInput = new AudioInputImpl();
        }

        // Quits any earlier command thread, whose looper discards its pending retries and delayed
        // sends.
        if (commandThread != null) {
            commandThread.quit();
        }

        commandThread = new HandlerThread("CmdHandler");
        commandThread.start();
        commandHandler = new CommandHandler(commandThread);

        // Runs after commandHandler exists, since decoded packets are posted to it.
        protocol.start();
    }

    /**
     * Stop handle the serial protocol.
     */
    public void stop() {
        AppLog.debug("ProtocolHandler", "stop()");

        // Disabling first stops the audio threads through the audio objects, which must still be
        // set. They are nulled afterwards, so a later enable needs start to recreate them.
        setEnabled(false);
        protocol.stop();

        if (commandThread != null) {
            commandThread.quit();
        }

        audioInput = null;
        audioOutput = null;
    }


    public void setEnabled(boolean b) {
        // Calls that don't change the flag do nothing, so repeated calls neither restart nor
        // re-stop the audio.
        if (this.enabled != b) {
            AppLog.info("ProtocolHandler", "enable(" + b + ")");
            if (b == true) {
                // Start recorder.
                audioInput.startInput();

                // Custom sample clock
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // A stored clock of 0 or below, including the default for a missing key, leaves
                // the protocol's clock unchanged.
                int customClock = settings.getInt("pref_custom_clock", 0);
                if (customClock > 0) {
                    protocol.setCustomClock(customClock);
                }

                // With no current profile, the protocol keeps whatever profile it had.
                ProfileManager.Profile profile = ProfileManager.getInstance().getCurrentProfile();
                if (profile != null) {
                    protocol.setProfile(profile);
                }

                // The sink is attached only after its playback thread has started, since
                // AudioOutputImpl.writeSamples drops samples when no live thread exists.
                audioOutput.startOutput();
                protocol.setAudioSink(audioOutput);

                // Set before requestStripCheck, which posts nothing and returns false while
                // disabled.
                this.enabled = b;
                // Send the first packet to the module.
                requestStripCheck();
            } else {
                // Posts a reset, so the command thread returns to WAIT and drops pending handshake
                // messages. The reset is handled asynchronously, possibly after the audio below
                // has stopped.
                commandHandler.sendEmptyMessage(2);

                // Disable input device.
                audioInput.stopInput();
                audioOutput.stopOutput();

                // While disabled the protocol has no sink; writes before this line go to the
                // stopped output, which returns false.
                protocol.setAudioSink(null);

                this.enabled = b;
            }
        }
    }

    /**
     * Send plugin command.
     */
    public boolean sendPlugin() {
        // Returns false without posting when disabled; otherwise posts message 1, which runs the
        // plugin handshake on the command thread.
        boolean result = true;
        if (!enabled) {
            result = false;
        } else {
            commandHandler.sendEmptyMessage(1);
        }
        ;
        return result;
    }

    /**
     * Send reset command.
     */
    public boolean sendReset() {
        boolean result = true;
        if (!enabled) {
            result = false;
        } else {
            // Message 2 sets the state to WAIT and cancels pending handshake retries.
            commandHandler.sendEmptyMessage(2);
        }
        ;
        return result;
    }

    /**
     * Request meter downloads all records.
     */
    public boolean requestDownload() {
        boolean result = true;
        if (!enabled) {
            result = false;
        } else {
            // Clear cached records
            records.clear();
            // The request is posted after the cache is cleared; the command thread then sends it
            // and arms ten two-second repeats.
            commandHandler
                    .sendEmptyMessage(0x5200FFFF);
        }
        ;
        return result;
    }

    /**
     * Request meter remove all records.
     */
    public boolean requestDeleteAll() {
        boolean result = true;
        if (!enabled) {
            result = false;
        } else {
            // The command thread sends this with repeats; its acknowledgement outside a download
            // reaches onDeleteResult.
            commandHandler.sendEmptyMessage(0x52DDFFFF);
        }
        ;
        return result;
    }

    public boolean requestStripCheck() {
        boolean result = true;
        if (!enabled) {
            result = false;
        } else {
            // The command thread sends the strip check without recording it as the last command or
            // cancelling a pending repeat.
            commandHandler.sendEmptyMessage(0x01000001);
        }
        ;
        return result;
    }

    @Override
    public void dispatchCommands(CommandPacket cmds) {

        // Each decoded command becomes its own message, so handling stays serial on the command
        // thread and in arrival order.
        for (int cmd : cmds.getCommands()) {
            commandHandler.sendEmptyMessage(cmd);
        }
        ;
    }

    /**
     * Sink that can also be started and stopped; setEnabled starts it before attaching it to the
     * protocol.
     */
    interface AudioOutput extends CommandProtocol.AudioSink {
        public void startOutput();

        public void stopOutput();
    }

    interface AudioInput {
        public void startInput();

        public void stopInput();
    }

    /**
     * Owns at most one recording thread at a time; stopping only clears the thread's flag and
     * doesn't wait for it to exit.
     */
    class AudioInputImpl implements AudioInput {

        RecordingThread recording;

        public void startInput() {
            // The old thread ends after its current read returns, and it releases its own
            // recorder.
            if (recording != null) {
                recording.stopRecording();
            }

            recording = new RecordingThread();
            // Run with highest priority.
            recording.setPriority(Thread.MAX_PRIORITY);
            recording.start();
        }

        public void stopInput() {
            if (recording != null) {
                recording.stopRecording();
            }

            recording = null;
        }
    }

    /**
     * Reads PCM until stopped and hands every non-empty read to protocol.decode; the recorder is
     * created, used and released entirely on this thread.
     */
    class RecordingThread extends Thread {

        AudioRecord recorder;
        /**
         * Volatile because stopRecording sets it from another thread while run polls it between
         * reads.
         */
        volatile boolean running = true;

        public void run() {
            // The platform minimum is raised to 2048, and that same number sizes both the recorder
            // and the short read buffer.
            int buffsize = AudioRecord.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Log.i("ProtocolHandler", "buffsize=" + buffsize);

            // Use at least 2048 samples.
            buffsize = (buffsize > 2048) ? buffsize : 2048;

            // Apply the current profile.
            ProfileManager.Profile profile = ProfileManager.getInstance().getCurrentProfile();

            // The profile is applied again here, so a profile changed since setEnabled takes
            // effect on each new recording thread.
            if (profile != null) {
                protocol.setProfile(profile);
            }
            ;

            // Without a profile the default source is used.
            int source = (profile != null) ? profile.rres : 0;

            AppLog.debug("ProtocolHandler", "Resource: " + source);

            // Only these four sources are used as given; any other value, including 0 when there
            // is no profile, records from VOICE_RECOGNITION.
            switch (source) {
                case AudioSource.MIC:
                    recorder = new AudioRecord(AudioSource.MIC, 44100,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, buffsize);
                    break;
                case AudioSource.CAMCORDER:
                    recorder = new AudioRecord(AudioSource.CAMCORDER, 44100,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, buffsize);
                    break;
                case AudioSource.VOICE_RECOGNITION:
                    recorder = new AudioRecord(AudioSource.VOICE_RECOGNITION, 44100,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, buffsize);
                    break;
                case AudioSource.VOICE_COMMUNICATION:
                    recorder = new AudioRecord(AudioSource.VOICE_COMMUNICATION, 44100,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, buffsize);
                    break;
                default:
                    recorder = new AudioRecord(AudioSource.VOICE_RECOGNITION, 44100,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, buffsize);
                    break;
            }
            ;

            // If the recorder failed to initialize, reading is skipped, but the recorder is still
            // released below.
            AppLog.debug("ProtocolHandler", "FC:Resource: " + recorder.getAudioSource());

            // Check audio state
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {

                try {

                    AppLog.debug("ProtocolHandler", "StartRecording");
                    recorder.startRecording();

                    short data[] = new short[buffsize];
                    int len;

                    // Stops when the recorder leaves the recording state, the thread is
                    // interrupted, or stopRecording clears the flag; each read blocks until data
                    // or an error arrives.
                    while (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING
                            && !interrupted() && running) {
                        len = recorder.read(data, 0, buffsize);

                        // Zero and negative results, which are error codes, are not decoded.
                        if (len > 0) {
                            protocol.decode(data, len);
                        }
                    }
                    AppLog.debug("ProtocolHandler", "StoptRecording");
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    AppLog.error("ProtocolHandler", "Cannot start or stop recording.");
                }
            } else {
                AppLog.error("ProtocolHandler", "fail to recoding audio.");
            }

            // Release runs after every path, including a failed start or stop, freeing the input
            // for the next thread.
            recorder.release();
            AppLog.info("ProtocolHandler", "Recorder is released.");
        }

        void stopRecording() {
            running = false;
        }
    }

    /**
     * Owns the current playback thread and forwards protocol samples to it.
     */
    class AudioOutputImpl implements AudioOutput {

        PlaybackThread playback;

        public void startOutput() {
            if (playback != null) {
                playback.stopPlayback();
            }

            playback = new PlaybackThread();
            // Run with highest priority.
            playback.setPriority(Thread.MAX_PRIORITY);
            playback.start();
        }

        public void stopOutput() {
            if (playback != null) {
                playback.stopPlayback();
            }

            playback = null;
        }

        @Override
        public boolean writeSamples(short[] samples, int len) {
            // Samples are dropped when no thread exists or it has finished.
            // PlaybackThread.writeSamples queues them and returns false, so the result is false in
            // every case.
            return (playback != null && playback.isAlive()) ? playback.writeSamples(samples, len) : false;
        }
    }

    /**
     * Plays queued buffers on an AudioTrack that it creates and releases itself. Writers enqueue
     * buffers and notify it; a noisy-audio broadcast or stopPlayback ends it.
     */
    class PlaybackThread extends Thread implements CommandProtocol.AudioSink {

        /**
         * Set by stopPlayback, and checked between writes and before each wait.
         */
        boolean stopped = false;

        final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        // Player buffer size (unit:byte)
        int bufferSize;

        /**
         * FIFO of sample buffers, guarded by its own monitor and drained by run one buffer per
         * removal.
         */
        ArrayList<short[]> pendingBuffers = new ArrayList<short[]>();
        /**
         * Monitor used only for the wait and notify between writers and run.
         */
        private Object lock = new Object();
        /**
         * Null until run creates it; NoisyReceiver reads it to flush playback.
         */
        AudioTrack track = null;


        /**
         * Sizes the track for one protocol buffer of 16-bit samples at two bytes each: 1024
         * samples give 2048 bytes, raised to the platform minimum if smaller.
         */
        private void computeBufferSize() {

            // Get player buffer size.
            int minBufferSize = AudioTrack.getMinBufferSize(44100, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);
            AppLog.debug("ProtocolHandler", "AudioTrack min buffer: " + minBufferSize);

            // Compute actual data buffer size (unit:byte)
            bufferSize = protocol.bufferSamples * 2;

            AppLog.debug("ProtocolHandler", "AudioTrack actual buffer: " + bufferSize);

            if (bufferSize < minBufferSize) {
                bufferSize = minBufferSize;
            }
        }

        @Override
        public void run() {

            // Each queued buffer is written in split equal parts; a profile value of -1, or no
            // profile, means one part.
            ProfileManager.Profile profile = ProfileManager.getInstance().getCurrentProfile();
            int split = 1;
            if (profile != null && profile.splitCmd != -1) {
                split = profile.splitCmd;
            }

            IntentFilter filter = new IntentFilter(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            NoisyReceiver receiver = new NoisyReceiver(this);

            computeBufferSize();

            // The receiver is registered only while this thread runs and is unregistered after the
            // loop.
            context.registerReceiver(receiver, filter);

            // Playing back in 16 bit PCM Mono
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    AudioTrack.MODE_STREAM);

            // Mute the left channel, right channel at full volume.
            track.setStereoVolume(0.0f, AudioTrack.getMaxVolume());
            track.play();


            // Repeats drain-then-wait until the track isn't initialized, the thread is
            // interrupted, or stopPlayback sets stopped.
            while (track.getState() == AudioTrack.STATE_INITIALIZED
                    && !interrupted() && !stopped) {

                // Write all pending buffers.
                while (true) {
                    short bufferData[];

                    // Get buffer data.
                    synchronized (pendingBuffers) {
                        // Only the removal holds the list's monitor, so writers aren't blocked
                        // while track.write blocks.
                        if (pendingBuffers.size() > 0) {
                            bufferData = pendingBuffers.remove(0);
                        } else {
                            bufferData = null;
                        }
                    }

                    // Buffers still queued at a stop are abandoned; stopPlayback also clears them.
                    if (bufferData == null || stopped) {
                        break;
                    }

                    // A 1000-sample buffer with split 4 gives four writes of 250 samples; when the
                    // length isn't divisible by split, the last length % split samples are not
                    // written.
                    int partLen = bufferData.length / split;
                    short buffer[] = new short[partLen];

                    for (int idx = 0; idx < split; idx++) {
                        System.arraycopy(bufferData, idx * partLen, buffer, 0,
                                partLen);

                        track.write(buffer, 0, partLen);
                    }
                }

                if (stopped) {
                    break;
                }

                // Wait for pending buffer items.
                synchronized (lock) {
                    try {

                        // Will be notified if any buffer enqueued. A buffer queued or a stop
                        // since the check above has already notified, so it is not waited for.
                        if (pendingBuffers.isEmpty() && !stopped) {
                            // The 10-second timeout only bounds the wait; the loop then rechecks
                            // the track state and the queue.
                            lock.wait(10000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt ends the playback loop and goes straight to cleanup.
                        break;
                    }
                }
            }

            ;

            context.unregisterReceiver(receiver);

            // Flush discards samples not yet played before the track is released.
            track.flush();
            track.release();

            AppLog.info("ProtocolHandler", "Player is released.");
        }

        /**
         * Enqueues the caller's array itself and wakes run. lock is taken inside the list's
         * monitor here, and run never takes the two in the opposite order.
         */
        @Override
        public boolean writeSamples(short[] buffer, int len) {
            // Add data to cached list.
            synchronized (pendingBuffers) {
                pendingBuffers.add(buffer);

                synchronized (lock) {
                    // Notify there is an buffer arrived.
                    lock.notify();
                }
            }
            return false;
        }

        /**
         * Used by NoisyReceiver and AudioOutputImpl: marks the thread stopped, drops queued
         * buffers and wakes a waiting run so it exits without the 10-second timeout.
         */
        public void stopPlayback() {
            stopped = true;

            synchronized (pendingBuffers) {
                // Clear all pending buffers
                pendingBuffers.clear();
            }

            synchronized (lock) {
                lock.notify();
            }
        }

        ;
    }


    /**
     * A Handler to handle commands from protocol handler.
     */
    class CommandHandler extends Handler {

        /**
         * Meter state driven by received packets: WAIT after a reset, a strip removal or the end
         * of a download, and DOWNLOAD_RECORD during one.
         */
        MeterModelTable.MeterState state = MeterModelTable.MeterState.WAIT;
        HandlerThread thread;
        /**
         * Last command sent through dispatch. Repeats resend it and acknowledgements are
         * interpreted by it, so every dispatched acknowledgement also replaces it.
         */
        int lastCommand;

        // For download record retry.
        private int lastIndex = 0;
        /**
         * Indices found skipped in the first pass of a download; later passes cross each one off
         * as its payload arrives.
         */
        private ArrayList<Integer> lostIndices = new ArrayList<Integer>();
        /**
         * Number of re-requests made for the current download; a pass that still misses indices
         * after three re-requests ends with partial results.
         */
        private int retryCount = 0;

        public CommandHandler(HandlerThread thread) {
            super(thread.getLooper());

            this.thread = thread;
        }

        /**
         * Sends one command value as a packet on the calling thread; every send here, including
         * DelayedCommand and repeats, goes through this method.
         */
        void dispatch(int cmd) {

            // Excluding the strip check keeps a check sent mid-request from replacing the command
            // that repeats resend and that acknowledgements are matched against.
            if (cmd != 0x01000001) {
                // Do not cache CMD_STRIP_CHECK
                lastCommand = cmd;
            }

            protocol.send(CommandPacket.fromCommand(cmd));
        }

        /**
         * Arms a single repeat timer: any earlier one is cancelled, then message 3 carries count
         * in arg1 and fires after timeout ms. The method always returns true.
         */
        boolean scheduleRepeat(int count, int timeout) {
            removeMessages(3);

            Message msg = obtainMessage(3, count, 0);
            sendMessageDelayed(msg, timeout);

            return true;
        }

        /**
         * Message 1 is a plugin, 2 a reset and 3 the repeat timer; other values are commands from
         * the meter or from the request methods. Mask tests accept any value with at least those
         * bits set, so earlier branches take priority, and moving a branch changes which values
         * reach it.
         */
        @Override
        public void handleMessage(Message msg) {

            int cmd = msg.what;

            AppLog.debug("ProtocolHandler", "Current state: " + state + " Cmd: 0x"
                    + Integer.toHexString(cmd));

            // Remove all repeat timeout for other commands.
            if (cmd != 3
                    && cmd != 0x01000001) {
                // Any message except the timer itself and a strip check cancels the pending
                // repeat, so a reply or a new request stops the resends.
                removeMessages(3);
            }

            if (cmd == 2) {
                state = MeterModelTable.MeterState.WAIT;

                // Remove all handshake request when receiving a reset command.
                removeMessages(1);
                removeMessages(0x41000000);

            } else if (cmd == 0x42060000) {

                // A range request is reported and acknowledged; the range update at 0x42070000 is
                // only reported.
                if (listener != null) {
                    listener.onRangeRequest(0, 1);
                }
                ;

                dispatch(0x41535553);
            } else if (cmd == 0x42070000) {

                if (listener != null) {
                    listener.onRangeUpdate(0, 1);
                }
                ;
            } else if (cmd == 0x42010000) {
                state = MeterModelTable.MeterState.STRIP_MODE;
                AppLog.debug("ProtocolHandler", "CMD_STRIP_INSERTED");

                if (listener != null)
                    listener.onStripInserted();

                // Inserting a strip also cancels the handshake retries, as a reset does.
                removeMessages(1);
                removeMessages(0x41000000);

            } else if (cmd == 0x01000001) {

                // The strip check is only forwarded to the meter; no state changes.
                dispatch(cmd);

            } else {

                if (cmd == 3) {

                    int count = msg.arg1;

                    // With count at 0 the request has run out of repeats, and it is handled below
                    // as a failed acknowledgement.
                    if (count == 0) {
                        AppLog.debug("ProtocolHandler",
                                "Command repeat timeout. (0x"
                                        + Integer.toHexString(lastCommand) + ")");
                        // Simulate a timeout.
                        cmd = 0x41455252;
                    } else {
                        // Otherwise the command is resent and the timer rearmed with one fewer.
                        // scheduleRepeat(10, 2000) yields ten resends 2 s apart and a failure
                        // after about 22 s; -1 repeats until another message cancels it.
                        dispatch(lastCommand);

                        AppLog.info("ProtocolHandler",
                                "Repeat CMD: " + Integer.toHexString(lastCommand));
                        // -1 means a infinite counter.
                        count = (count > 0) ? count - 1 : count;
                        // Wait 2 sec. for timeout.
                        scheduleRepeat(count, 2000);
                        // Wait for repeat command, doesn't process now..
                        return;
                    }
                }

                /* Switch Sync */
                if ((cmd & 0x4B000000) == 0x4B000000) {
                    // Sync info
                    if (listener != null) {
                        // Meter synchronization
                        if (cmd == 0x4B010000) {
                            listener.onSyncStart();
                        } else if (cmd == 0x4B040000) {
                            listener.onSyncAbort();
                        } else if (cmd == 0x4B050000) {
                            listener.onSyncFinish();
                        } else if (cmd == 0x4B020000) {
                            listener.onSyncEnd();
                        } else if ((cmd & 0x4B030000) == 0x4B030000) {
                            // The low two bytes are digits in base 100: 0x4B030507 gives 7 + 5 *
                            // 100 = 507.
                            int count = (cmd & 0xFF)
                                    + ((cmd & 0xFF00) >> 8) * 100;
                            listener.onSampleCount(count);
                        }
                    }
                } else if (cmd == 1) {

                    // Skip if a handshake retry is already pending.
                    if (!hasMessages(1)) {

                        // Dropping both serial halves makes the serial number be rebuilt for the
                        // meter now being handshaken.
                        serialBuilder.clear();

                        AppLog.debug("ProtocolHandler", "CMD_METER_PLUGIN, start handshake");
                        // In mode 1 the link request is resent every 1.5 s, because the delayed
                        // message 1 re-enters this branch. This continues until the meter's link
                        // request, a reset or a strip insertion removes the message.
                        if (meterMode == 1) {
                            dispatch(0x41000000);
                            sendEmptyMessageDelayed(1,
                                    1500);
                        }
                        ;

                        // onPluginDetected fires on every attempt, including each 1.5 s retry.
                        if (listener != null) {
                            listener.onPluginDetected();
                        }
                    }

                } else if (cmd == 0x41000000) {

                    // The meter's link request ends the handshake retries and is acknowledged.
                    this.state = MeterModelTable.MeterState.HAND_SHAKE;
                    removeMessages(1);

                    Log.i("ProtocolHandler",
                            "Receive CMD_REQUIREST_TO_CREATE_LINK from Meter");
                    if (listener != null) {
                        listener.onHandshake();
                    }

                    dispatch(0x41535553);
                } else if (cmd == 0x42120000) {

                    AppLog.debug("ProtocolHandler", "CMD_METER_READY = " + cmd);
                    // Only mode 2 acknowledges meter ready.
                    if (meterMode == 2) {
                        dispatch(0x41535553);
                    }
                    ;

                    // onMeterReady fires only on entering WAIT_STRIP. Repeated ready messages,
                    // such as the one posted after a time-sync acknowledgement, don't report
                    // again.
                    if (state != MeterModelTable.MeterState.WAIT_STRIP) {
                        // Update state.
                        this.state = MeterModelTable.MeterState.WAIT_STRIP;

                        AppLog.debug("ProtocolHandler",
                                "Receive CMD_REQUIREST_TO_CREATE_LINK from Meter");
                        if (listener != null) {
                            listener.onMeterReady();
                        }
                    }

                } else if (cmd == 0x5200FFFF) {

                    AppLog.debug("ProtocolHandler",
                            "CMD_METER_PLUGIN, request download records.");

                    // DOWNLOAD_RECORD makes the later delete-all acknowledgement finish the
                    // download instead of reaching onDeleteResult.
                    this.state = MeterModelTable.MeterState.DOWNLOAD_RECORD;
                    dispatch(cmd);

                    // Cache transmitted state and count for retry.
                    retryCount = 0;
                    // Retry bookkeeping starts fresh; the cache itself was cleared by
                    // requestDownload before this message ran. The first record packet cancels the
                    // repeat timer.
                    lastIndex = 0;
                    amount = -1;
                    lostIndices.clear();

                    // Repeat download records...
                    scheduleRepeat(10, 2000);
                } else if (cmd == 0x52DDFFFF) {

                    AppLog.debug("ProtocolHandler", "Request delete all records.");
                    // Resent up to ten times 2 s apart until any message, normally the
                    // acknowledgement, cancels the timer.
                    dispatch(cmd);

                    // Repeat delete records..
                    scheduleRepeat(10, 2000);
                } else if (cmd == 0x68000000
                        || cmd == 0x68000001) {

                    AppLog.debug("ProtocolHandler", "Request set unit.");
                    // Both set-unit values use the same repeat scheme; their acknowledgement goes
                    // to onUnitSetResult.
                    dispatch(cmd);

                    // Repeat set unit...
                    scheduleRepeat(10, 2000);
                } else if ((cmd & 0x45000000) == 0x45000000) {

                    // unpack information
                    int ver = ((cmd & 0x00FF00) | (cmd & 0xFF0000)) >> 8;
                    // Set display format.
                    String verInfo = String.format("%d.%02d", ver / 100, ver % 100);

                    // The version is bits 8-23 read as one number and split into a major part and
                    // a two-digit minor; the low byte is the meter code. 0x45007B2A gives 123,
                    // shown as "1.23", with meter code 42.
                    int meterCode = cmd & 0xFF;
                    AppLog.debug("ProtocolHandler", "GET_METER_INFO, F/W ver: " + ver
                            + ", MeterCode: " + meterCode);

                    dispatch(0x41535553);

                    if (listener != null) {
                        listener.onMeterInfo(verInfo, meterCode);
                    }

                } else if ((cmd & 0x46000000) == 0x46000000) {
                    // Get Meter Id
                    int id = ((cmd & 0xFF00) >> 8) + ((cmd & 0x00FF0000) >> 16)
                            * 100;
                    // Bits 8-15 are added to 100 times bits 16-23: 0x460C2200 gives 34 + 12 * 100
                    // = 1234, padded to four digits as "1234".
                    String idInfo = String.format("%04d", id);

                    dispatch(0x41535553);

                    if (listener != null) {
                        listener.onMeterId(idInfo);
                    }
                } else if ((cmd & 0x43000000) == 0x43000000
                        || (cmd & 0x44000000) == 0x44000000
                ) {
                    // Get Meter Serial Number
                    if ((cmd & 0x43000000) == 0x43000000) {
                        // Packets with all 0x43 bits carry the upper half, the others the lower;
                        // each half is the low 24 bits and is acknowledged whether or not the
                        // number is complete.
                        serialBuilder.setUpperPart(cmd & 0x00FFFFFF);
                    } else {
                        serialBuilder.setLowerPart(cmd & 0x00FFFFFF);
                    }

                    dispatch(0x41535553);

                    // Reported once both halves are present; a later half packet reports again
                    // with the newer value.
                    if (serialBuilder.isComplete()) {
                        AppLog.debug("ProtocolHandler",
                                "Meter SN is completed: "
                                        + String.valueOf(serialBuilder));
                        if (listener != null) {
                            listener.onSerialNumber(serialBuilder.toString());
                        }
                    } else {
                        AppLog.debug("ProtocolHandler", "Meter SN is not completed yet.");
                    }

                } else if (cmd == 0x60000000) {

                    // Get and send current date time info.
                    Calendar now = Calendar.getInstance();

                    // The year is sent as an offset from 2000, and Calendar's 0-based month is
                    // converted to 1-12.
                    int year = now.get(Calendar.YEAR) - 2000;
                    int month = now.get(Calendar.MONTH) + 1;
                    int day = now.get(Calendar.DAY_OF_MONTH);

                    int hour = now.get(Calendar.HOUR_OF_DAY);
                    int minute = now.get(Calendar.MINUTE);
                    int second = now.get(Calendar.SECOND);

                    // Read the preference
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String unit = settings.getString("pref_glucose_unit",
                            "mgdl");

                    // Any stored unit other than "mgdl" selects flag 1.
                    int unitCmd = unit.equals("mgdl")
                            ? 0
                            : 1;

                    AppLog.debug("ProtocolHandler", "CMD_METER_SYNC Date: " + year + "/"
                            + month + "/" + day + " " + hour + ":" + minute + ":"
                            + second);

                    // First packet layout: year offset from bit 17, month from bit 13, day from
                    // bit 8, hour in the low byte; month 3 alone contributes 3 << 13 = 0x6000.
                    dispatch(0x60000000 | (year << 17)
                            | (month << 13) | (day << 8) | (hour));

                    // The second packet carries the minute at bits 16 and 8 and the unit flag in
                    // bit 0, and is posted 600 ms later on this handler. It goes through dispatch
                    // and so becomes lastCommand, which lets the acknowledgement below recognise
                    // the time sync.
                    postDelayed(new DelayedCommand(this,
                            unitCmd | (0x61000000 | (minute << 16)
                                    | (minute << 8))), 600);

                } else if (cmd == 0x41535553
                        || cmd == 0x41455252) {
                    // Response for transmit.

                    if ((lastCommand & 0x61000000) == 0x61000000) {
                        // Time sync ack
                        if (cmd == 0x41535553) {
                            // Continue as meter ready when the meter acknowledged.
                            commandHandler
                                    .sendEmptyMessage(0x42120000);
                        }
                    } else if (lastCommand == 0x52DDFFFF
                            && state != MeterModelTable.MeterState.DOWNLOAD_RECORD) {
                        // Response of delete records (the erase that ends a download is
                        // answered below)
                        if (listener != null) {
                            // Only 0x41535553 counts as success; 0x41455252, which is also
                            // produced when repeats run out, reports false.
                            listener.onDeleteResult(cmd == 0x41535553);
                        }

                        ;
                    } else if (lastCommand == 0x68000000
                            || lastCommand == 0x68000001) {
                        // Response of set unit.
                        if (listener != null) {
                            listener.onUnitSetResult(cmd == 0x41535553);
                        }

                        ;
                    } else {
                        // Reaching here with delete-all as the last command means it was the erase
                        // that ends a download. Acknowledgements for any other last command, and a
                        // failed time sync, are ignored.
                        if (lastCommand == 0x52DDFFFF) {
                            this.state = MeterModelTable.MeterState.WAIT;

                            if (cmd == 0x41535553) {
                                if (listener != null) {
                                    // On success the whole cached list is passed; on failure null
                                    // is passed, though the records stay cached until the next
                                    // download request.
                                    listener.onRecordsComplete(records,
                                            cmd == 0x41535553);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onRecordsComplete(null, false);
                                }
                            }
                        }
                    }
                } else if ((cmd & 0x52000000) == 0x52000000) {

                    // In record packets, byte 2 selects the field and the low 16 bits carry its
                    // value: 0x52000A05 is selector 0 with data 0x0A05.
                    int index = (cmd & 0xFF0000) >> 16;
                    int data = cmd & 0xFFFF;

                    AppLog.verbose("ProtocolHandler", "index: " + index + ", data: " + data);

                    // Packets must arrive as date (3) first, which creates currentRecord, then
                    // time (2), index (1) and payload (0), which commits it; other selectors are
                    // ignored.
                    switch (index) {
                        case 3: {
                            // Date
                            currentRecord = new MeterRecord();

                            // Date data packs a 7-bit year offset from 2000 from bit 9 up, a 4-bit
                            // month in bits 5-8 and a 5-bit day in bits 0-4.
                            int year = (data >> 9) + 2000;
                            int month = ((data >> 5) & 0x0F);
                            int day = (data & 0x1F);

                            currentRecord.setYear(year);
                            currentRecord.setMonth(month);
                            currentRecord.setDay(day);

                            AppLog.verbose("ProtocolHandler", "Date: " + year + "/"
                                    + month + "/" + day);
                        }
                        break;
                        case 2: {
                            // Time
                            int hour = data >> 8;
                            int minute = data & 0x00FF;

                            // Data 0x0E1E splits into hour 14 from the high byte and minute 30
                            // from the low byte.
                            currentRecord.setHour(hour);
                            currentRecord.setMinute(minute);

                            AppLog.verbose("ProtocolHandler", "Time: " + hour + ":"
                                    + minute);
                        }
                        break;
                        case 1: {
                            // Index
                            currentRecord.setIndex(data);
                        }
                        break;
                        case 0: {
                            // Payload
                            int remain = data >> 8;

                            // The payload's high byte is the count still to send, so data 0x0A05
                            // means 10 remain. The record is cached before any check, and the
                            // cache isn't cleared when a pass is re-requested.
                            records.add(currentRecord);

                            // Remains count down by one per packet. In the first pass only, a jump
                            // such as 5 then 3 records 4, the index just above the one received,
                            // as lost.
                            if (retryCount == 0 && lastIndex > 0
                                    && lastIndex != remain + 1) {
                                // Remember the missing index.
                                lostIndices.add(remain + 1);
                            }

                            lastIndex = remain;

                            // A lost index that arrives, in this pass or a later one, is crossed
                            // off.
                            if (lostIndices.contains(remain)) {
                                lostIndices.remove(lostIndices.indexOf(remain));
                            }


                            // Guess amount
                            if (amount == -1) {
                                // The first payload of a pass sets the estimate: remain 10 gives
                                // 11.
                                amount = remain + 1;
                            }
                            ;

                            AppLog.verbose("ProtocolHandler", "Remain: " + remain
                                    + ", Count: " + records.size() + " Amount: "
                                    + amount);

                            // A remain of 0xFF ends the download at once as successful, with no
                            // list.
                            if (remain == 0xFF) {
                                this.state = MeterModelTable.MeterState.WAIT;

                                if (listener != null) {
                                    listener.onRecordsComplete(null, true);
                                }

                            } else {

                                if (listener != null) {
                                    listener.onRecordReceived(currentRecord, remain);
                                }
                            }

                            // On the last payload with nothing lost, the meter is told to erase
                            // all records with the usual repeats, and the acknowledgement of that
                            // erase completes the download.
                            if (remain == 0) {

                                if (lostIndices.size() == 0) {
                                    // Remove all records now
                                    // Wait for success
                                    dispatch(0x52DDFFFF);
                                    scheduleRepeat(10, 2000);
                                } else {
                                    AppLog.warn("ProtocolHandler", "Lost idx: " + lostIndices.toString());

                                    // A pass that still ends with lost indices after three
                                    // re-requests gives up with the partial cache.
                                    if (retryCount == 3) {

                                        this.state = MeterModelTable.MeterState.WAIT;
                                        // Response partial results instead.
                                        if (listener != null) {
                                            listener.onRecordsComplete(records, false);
                                        }

                                        // This break leaves the switch, so no further request is
                                        // sent.
                                        break;
                                    }

                                    // -1 tells the listener that the download is being restarted.
                                    if (listener != null) {
                                        listener.onRecordReceived(
                                                currentRecord, -1);
                                    }

                                    // The whole download is requested again with fresh count
                                    // tracking; lostIndices and retryCount carry over, so only the
                                    // first pass records losses.
                                    dispatch(0x5200FFFF);

                                    amount = -1;
                                    lastIndex = 0;
                                    scheduleRepeat(10, 2000);
                                    retryCount++;
                                }
                            }
                        }
                        break;
                    }
                } else if ((cmd & 0x42110000) == 0x42110000) {

                    AppLog.debug("ProtocolHandler", "CMD_STRIP_MEASURING");
                    if (listener != null)
                        listener.onStripMeasuring();

                } else if ((cmd & 0x42030000) == 0x42030000) {

                    AppLog.debug("ProtocolHandler", "CMD_STRIP_VALID");
                    if (listener != null)
                        listener.onStripStatus(MeterListener.StripStatus.VALID);

                } else if ((cmd & 0xFFFF0000) == 0x42040000) {

                    // Unlike the neighbouring masks, this compares the whole upper 16 bits.
                    AppLog.debug("ProtocolHandler", "CMD_STRIP_INVALID");
                    if (listener != null)
                        listener.onStripStatus(MeterListener.StripStatus.INVALID);

                } else if ((cmd & 0x42050000) == 0x42050000) {

                    AppLog.debug("ProtocolHandler", "CMD_STRIP_USED");
                    if (listener != null)
                        listener.onStripStatus(MeterListener.StripStatus.USED);

                } else if (cmd == 0x42080000) {

                    AppLog.debug("ProtocolHandler", "CMD_BLOOD_NOT_ENOUGH");
                    if (listener != null)
                        listener.onStripStatus(MeterListener.StripStatus.BOOLD_NOT_ENOUGH);

                } else if ((cmd & 0x48000000) == 0x48000000) {

                    AppLog.debug("ProtocolHandler", "CMD_VALUE_GLUCOSE_PATTERN");

                    // The glucose reading is acknowledged before it is reported.
                    dispatch(0x41535553);

                    // The value is bits 8-23: 0x48007800 gives 0x0078 = 120.
                    int value = ((cmd & 0xFF0000) | (cmd & 0xFF00)) >> 8;

                    if (listener != null) {
                        listener.onGlucoseReading(value);
                    }
                } else if (cmd == 0x42020000) {

                    AppLog.debug("ProtocolHandler", "CMD_STRIP_REMOVED");
                    // Removing the strip returns to WAIT without any acknowledgement.
                    this.state = MeterModelTable.MeterState.WAIT;

                    if (listener != null)
                        listener.onStripRemoved();
                }
            }


        }
    }

    /**
     * Serial number builder.
     */
    class SerialNumberBuilder {

        /**
         * Each half is held as text and is null until set.
         */
        private String upperPart = null;
        private String lowerPart = null;

        private String formatHex(int v) {
            // Six upper-case hex digits, zero-padded, so 0xABC becomes "000ABC"; both callers pass
            // 24-bit values, so each half is six characters.
            return String.format("%06X", v);
        }

        public void setLowerPart(int serialNumber) {
            this.lowerPart = formatHex(serialNumber);
        }

        public void setUpperPart(int serialNumber) {
            this.upperPart = formatHex(serialNumber);
        }

        public boolean isComplete() {
            return lowerPart != null && upperPart != null;
        }

        public void clear() {
            lowerPart = null;
            upperPart = null;
        }

        @Override
        public String toString() {
            // The upper half comes first, giving twelve hex characters, or null while either half
            // is missing.
            return isComplete() ? upperPart + lowerPart : null;
        }
    }

}
