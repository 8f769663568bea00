/*
 * Stand-in for the device's microphone. Robolectric's own AudioRecord shadow reports a minimum
 * buffer that is no whole number of stereo frames, which the real AudioRecord then refuses. This
 * one reports 20 ms of frames and, like a microphone, hands out 20 ms of a 440 Hz tone per read.
 */
package com.ixdetro.screenrecorder.device;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioRecord.class)
public class ShadowMicrophone {
    private static final int SAMPLE_RATE = 44100;
    private long frames;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 50 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            Thread.sleep(sizeInBytes * 1000L / (SAMPLE_RATE * 4));
        } catch (InterruptedException e) {
            return 0;
        }
        for (int i = offsetInBytes; i + 3 < offsetInBytes + sizeInBytes; i += 4, frames++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frames / SAMPLE_RATE));
            audioData[i] = audioData[i + 2] = (byte) sample;
            audioData[i + 1] = audioData[i + 3] = (byte) (sample >> 8);
        }
        return sizeInBytes;
    }
}
