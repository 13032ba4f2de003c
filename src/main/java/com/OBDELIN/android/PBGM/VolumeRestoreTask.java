/*
 * Sets the music stream to its maximum volume, then sends the meter plug-in signal only when the
 * activity is in the foreground. The volume change happens even when it is not.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.media.AudioManager;

class VolumeRestoreTask implements Runnable {
    final HeadsetPlugReceiver receiver;

    VolumeRestoreTask(HeadsetPlugReceiver pg) {
        receiver = pg;
    }

    @Override
    public void run() {
        AudioManager audioManager = (AudioManager) receiver.activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Flags of 0 change the volume without showing a volume panel or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        if (PbgmActivity.isForeground) {
            receiver.activity.meterConnection.sendPlugin();
        }
    }
}
