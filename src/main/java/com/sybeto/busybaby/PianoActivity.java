/*
 * Runs the piano screen: PianoView reports each pressed key by name, playNote looks that name up
 * in DataManager.noteMap and gives the frequency, as a string, to a TonePlayer with the fixed
 * length "220", and back presses are counted as in BackTapLockedActivity.
 */
package com.sybeto.busybaby;

import android.os.Bundle;

import com.sybeto.busybaby.data.DataManager;
import com.sybeto.busybaby.data.TonePlayer;
import com.sybeto.busybaby.views.PianoView;

/**
 * A full-screen piano whose keys play their notes.
 */
public class PianoActivity extends BackTapLockedActivity implements PianoView.NoteListener {
    private TonePlayer mTonePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piano);
        mTonePlayer = new TonePlayer();
        PianoView pianoView = findViewById(R.id.pianoView);
        pianoView.setNoteListener(this);
    }

    @Override
    public void playNote(String button) {
        mTonePlayer.playTone(DataManager.noteMap.get(button).toString(), "220");
    }
}
