package com.sybeto.busybaby;

import android.os.Bundle;
import android.widget.TextView;

import com.sybeto.busybaby.data.DataManager;
import com.sybeto.busybaby.data.TonePlayer;
import com.sybeto.busybaby.models.Song;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Full screen: each tap plays the next note of the song; when it ends, the next song starts.
 */
public class BabyModeActivity extends BackTapLockedActivity {
    public static final int RANDOM_SONG = -1;
    public static final String EXTRA_SONG_INDEX = "com.sybeto.busybaby.EXTRA_SONG_INDEX";

    private int mSongIndex;
    private TonePlayer mTonePlayer;
    private TextView mSongName;
    private Queue<Double> mFrequencies = new LinkedList<>();
    private Queue<Integer> mDelays = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_mode);
        mSongIndex = getIntent().getIntExtra(EXTRA_SONG_INDEX, RANDOM_SONG);
        mTonePlayer = new TonePlayer();
        mSongName = findViewById(R.id.text_song_name);
        findViewById(R.id.baby_mode_layout).setOnClickListener(v -> playNextNote());
        startNextSong();
    }

    private void startNextSong() {
        DataManager dataManager = DataManager.getInstance();
        Song song = mSongIndex == RANDOM_SONG ? dataManager.getRandomSong() : dataManager.getSong(mSongIndex);
        // Copies, so playing never uses up the song that DataManager holds.
        mFrequencies = new LinkedList<>(song.getFrequencies());
        mDelays = new LinkedList<>(song.getDelays());
        mSongName.setText(song.getName());
    }

    private void playNextNote() {
        if (mFrequencies.isEmpty()) {
            startNextSong();
        }
        Double frequency = mFrequencies.poll();
        Integer delay = mDelays.poll();
        // A song saved without notes gives no tone; the next tap moves on to another song.
        if (frequency != null && delay != null) {
            mTonePlayer.playTone(frequency, delay);
        }
    }
}
