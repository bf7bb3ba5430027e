package com.sybeto.busybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Keeps the 16-bit stereo samples that the app writes to AudioTrack, to read back each tone's pitch and length. */
@Implements(AudioTrack.class)
public class ToneRecorder extends ShadowAudioTrack {
    static final BlockingQueue<short[]> tones = new LinkedBlockingQueue<>();

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        tones.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
        return sizeInShorts;
    }

    /** Waits for the next tone and checks its frequency (Hz, within 2%) and length (ms, within one period). */
    static void assertNextTone(double frequency, int lengthMillis) throws InterruptedException {
        short[] samples = tones.poll(10, TimeUnit.SECONDS);
        assertNotNull("no tone played", samples);
        double seconds = samples.length / 2 / 44100.0;
        int signChanges = 0;
        for (int i = 2; i < samples.length; i += 2) {
            if ((samples[i - 2] < 0) != (samples[i] < 0)) {
                signChanges++;
            }
        }
        assertEquals(frequency, signChanges / 2.0 / seconds, frequency / 50);
        assertEquals(lengthMillis, seconds * 1000, 1000 / frequency + 1);
    }
}
