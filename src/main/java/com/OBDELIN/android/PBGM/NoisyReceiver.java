/*
 * Broadcast receiver that the playback thread registers for the audio-becoming-noisy action, which
 * Android sends when audio output is about to be rerouted. On that action it flushes the thread's
 * track and stops the thread.
 */
package com.OBDELIN.android.PBGM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

class NoisyReceiver extends BroadcastReceiver {

    final ProtocolHandler.PlaybackThread playback;

    NoisyReceiver(ProtocolHandler.PlaybackThread playback) {
        this.playback = playback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {

            AppLog.verbose("ProtocolHandler", "ACTION_AUDIO_BECOMING_NOISY");

            // The playback thread assigns track only after registering this receiver, so track may
            // still be null here.
            if (playback.track != null) {
                try {
                    // Flush audio track.
                    playback.track.flush();

                    // Stop playback thread.
                    playback.stopPlayback();

                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error("ProtocolHandler", "Cannot flush audio tracker.");
                }
            }
        }
    }
}
