/*
 * Plays a stereo sine tone at a given frequency for about a given number of milliseconds, on a
 * background thread. Every playTone overload converts its string arguments and ends in the
 * double/int version, which starts a new PlayThread for each call, so calls that overlap play
 * together on separate AudioTracks. The thread trims the length to whole sine periods, builds the
 * buffer, and fades out its end. It then streams the buffer to an AudioTrack and sets a marker at
 * the last frame, whose listener stops and releases the track.
 */
package com.sybeto.busybaby.data;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class TonePlayer {

    public TonePlayer() { }

    // called as playTone(frequency, delay)
    public void playTone(String frequency, String delay) {
        // A non-numeric string throws NumberFormatException on the caller's thread, before any
        // thread is started.
        playTone(Double.parseDouble(frequency), Integer.parseInt(delay));
    }

    public void playTone(String frequency, int delay) {
        playTone(Double.parseDouble(frequency), delay);
    }

    public void playTone(double frequency, String delay) {
        playTone(frequency, Integer.parseInt(delay));
    }

    public void playTone(double frequency, int delay) {
        Thread play = new PlayThread(frequency, delay);
        play.start();
    }

    private class PlayThread extends Thread {

        double frequency;
        int delay;
        AudioTrack mAudioTrack;
        int mTrackLength;

        public PlayThread(double frequency, int delay) {
            super();
            this.frequency = frequency;
            this.delay = delay;
        }

        @Override
        public void run() {
            try {
                // generateTone creates and fills mAudioTrack, so it has to run before the marker
                // and listener are set on that track.
                generateTone(frequency, delay);

                //Set player to stop after a certain number of samples
                mAudioTrack.setNotificationMarkerPosition(mTrackLength);

                Log.d("TP", "Length = " + mTrackLength);
                // Stop player after set # of frames
                mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onMarkerReached(AudioTrack track) {
                        Log.d("TP", "Stop at " + System.currentTimeMillis());
                        // Stopping and releasing in the marker callback frees the track once its
                        // final frame has played.
                        track.stop();
                        track.release();
                    }

                    @Override
                    public void onPeriodicNotification(AudioTrack track) {

                    }
                });

                Log.d("TP", "Start at " + System.currentTimeMillis());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void generateTone(double frequency, int delay) {
            double duration = getNearestFullPeriod(frequency, delay);
            // Duration in seconds times 44100 frames times 2 channels gives the number of shorts,
            // and clearing the low bit keeps the count even so only whole stereo frames are
            // written. For example, 248.09 ms gives 21881.6, which becomes 21881 and then 21880
            // shorts, or 10940 frames.
            final int numSamples = ((int) (duration / 1000.0 * (44100 * 2))) & ~1;
            short buffer[] = new short[numSamples];
            for (int i = 0; i < numSamples; i += 2) { // Fill the sample array
                // i/2 is the frame index, so the phase steps by 2π·frequency/44100 for each frame.
                double sample = Math.sin((i / 2) * (2.0 * Math.PI) / (44100.0 / frequency)); // One sample per stereo frame
                short val = (short) ((sample) * Short.MAX_VALUE);
                // Left and right get the same value in each frame.
                buffer[i + 1] = buffer[i] = val; // Higher amplitude increases volume
            }
            // The last 13000 shorts (6500 frames, about 147 ms), or the whole of a shorter tone, fade
            // linearly to zero.
            rampDownEnd(buffer, 13000);
            Log.d("TonePlayer", "Sample Count: " + numSamples);
            // The buffer size in bytes matches the whole tone, so the single write below fits.
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, numSamples * (2/*2 bytes in 16bit format*/),
                    AudioTrack.MODE_STREAM);
            // Marker positions are counted in frames, so the short count is halved.
            mTrackLength = numSamples / 2;
            // In stream mode, playback starts as soon as the write below supplies data.
            mAudioTrack.play();
            mAudioTrack.write(buffer, 0, numSamples); //Write sine samples to the AudioTrack and begin playback

        }

        private void rampDownEnd(short[] samples, int rampLength) {
            int index = 0, cnt = 0;
            // The cap keeps the start index at zero or above. An empty buffer gives a ramp length
            // of -1 and a start of 0, so the loop does nothing.
            rampLength = Math.min(rampLength, samples.length - 1);
            index = samples.length - rampLength - 1;
            double multiplierD = 0;

            while (index < samples.length) {
                // The multiplier falls from 1 on the first ramped sample to 0 on the last one.
                // With a ramp length of 4, the five samples are scaled by 1, .75, .5, .25 and 0.
                multiplierD = (rampLength - cnt)/(double) rampLength;
                samples[index] = (short) (samples[index] * multiplierD);
                index++;
                cnt++;
            }
        }

        private double getNearestFullPeriod(double frequency, int duration) {
            // The period in milliseconds is 1000 divided by the frequency.
            double period = 1 / frequency * 1000;
            // The duration is truncated to whole periods so the wave stops at the end of a cycle.
            // For example, 262 Hz for 250 ms gives 65.5 periods, cut to 65, which is about 248.09
            // ms.
            int multiples = (int) (duration / period);
            return period * multiples; // Duration of a set of full sine waves
        }

    }

}
