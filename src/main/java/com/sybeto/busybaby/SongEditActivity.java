/*
 * Lets the user compose a new song or edit a saved one by tapping a piano view. Each tap plays the
 * note's tone and appends the note name to a colon-separated text field. In edit mode the song is
 * loaded by index from the shared DataManager; save() validates the title and notes, then either
 * updates that song or adds a new one, and writes the whole list to file. Pressing back tries to
 * save first. Playback turns the note text into frequencies and plays them one every 400 ms
 * through a Handler, and the pending runnable is kept in fields so the next playback or onDestroy
 * can cancel it.
 */
package com.sybeto.busybaby;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.sybeto.busybaby.data.DataManager;
import com.sybeto.busybaby.data.TonePlayer;
import com.sybeto.busybaby.models.Song;
import com.sybeto.busybaby.views.PianoView;

import java.util.LinkedList;
import java.util.Queue;

public class SongEditActivity extends AppCompatActivity implements PianoView.NoteListener {
    public static final String EXTRA_MODE = "com.sybeto.busybaby.SongEditActivity.MODE";
    public static final String EDIT_MODE = "com.sybeto.busybaby.SongEditActivity.EDIT_MODE";
    public static final String EXTRA_SONG_INDEX = "com.sybeto.busybaby.SongEditActivity.EXTRA_SONG_INDEX";

    PianoView mPianoView;
    TonePlayer mTonePlayer;
    Song mSong;
    TextView mNotesText;
    TextView mSongName;
    DataManager mDataManager;

    private boolean saved = true;
    /**
     * True only when the intent carries EDIT_MODE. It decides whether save() updates mSong or
     * creates a new song, and whether the title must be unused.
     */
    boolean mEditing = false;
    /**
     * Handler and runnable of the most recent playback, kept so it can be cancelled.
     */
    Handler mHandler;
    Runnable mRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_edit);

        mDataManager = DataManager.getInstance();
        // Must run before the text fields are filled below, since it is what loads mSong in edit
        // mode.
        checkIntent();

        mPianoView = findViewById(R.id.pianoView);
        mPianoView.setNoteListener(this);
        mTonePlayer = new TonePlayer();

        mNotesText = findViewById(R.id.textNotes);
        mSongName = findViewById(R.id.textName);
        // In create mode mSong is still null here, so both fields start empty.
        if (mSong != null) {
            mNotesText.setText(mDataManager.notesFromSong(mSong));
            mSongName.setText(mSong.getName());
        }

        SeekBar seekBarScale = findViewById(R.id.seekBarScale);
        seekBarScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // SeekBar progress starts at 0 while the piano scale starts at 1, so progress 0
                // gives scale 1.
                mPianoView.setScale(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void checkIntent() {
        Intent intent = getIntent();
        String intentString = intent.getStringExtra(EXTRA_MODE);
        // Calling equals on the constant also handles a missing extra, which yields create mode.
        mEditing = EDIT_MODE.equals(intentString);
        if (mEditing) {
            // A missing index extra falls back to song 0.
            int songIndex = intent.getIntExtra(EXTRA_SONG_INDEX, 0);
            mSong = mDataManager.getSong(songIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.song_edit, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // save() runs first. If it succeeds the activity closes; if it fails, a dialog asks
        // whether to leave without saving, where "don't save" closes the activity and "stay here"
        // only dismisses the dialog.
        if (!save()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.abandon_changes)).setCancelable(false).setPositiveButton(getResources().getString(R.string.dont_save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The qualified super call is needed inside the anonymous listener to reach
                    // the activity's own back handling instead of re-entering the override that
                    // saves.
                    SongEditActivity.super.onBackPressed();
                }
            }).setNegativeButton(getResources().getString(R.string.stay_here), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Dismiss dialog
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending note post so playback does not keep running after the activity is
        // destroyed.
        if (mHandler != null) {
            try {
                mHandler.removeCallbacks(mRunnable);
            } catch (Exception e) {
                Log.e("BusyBaby", "Unable to remove handler callbacks");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menuCancel) {
            // Cancel closes the activity directly and skips the save attempt made on back press.
            finish();
            return true;
        } else if (id == R.id.menuPlay) {
            playSong();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean save() {
        String notes = mNotesText.getText().toString();
        // Invalid notes are replaced by their sanitized form and shown, so the saved text matches
        // what the user sees.
        if (!mDataManager.validateNotes(notes)) {
            notes = mDataManager.sanitizeNotes(notes);
            mNotesText.setText(notes);
        }

        // Only the empty and uniqueness checks use the trimmed title; the name stored below is the
        // untrimmed text.
        String songName = mSongName.getText().toString().trim();
        if (songName.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.to_save_enter_title)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Dismiss dialog
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            return false;
        } else if (mEditing == false && mDataManager.isNameAvailable(songName) == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.song_title_in_use)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Dismiss dialog
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            return false;
        }

        if (mEditing) {
            mSong.setName(mSongName.getText().toString());
            mSong.setFrequencies(mNotesText.getText().toString(), 220);

            //Update file
            mDataManager.writeSongsToFile(this);
        } else {
            mSong = new Song();
            mSong.setName(mSongName.getText().toString());
            mSong.setFrequencies(mNotesText.getText().toString(), 220);
            // New songs are flagged as user songs; the list adapter lets only these be edited or
            // deleted.
            mSong.setUser(true);
            mDataManager.addSong(mSong);

            //Save to file
            mDataManager.writeSongsToFile(this);
        }

        // The confirmation snackbar anchors to the piano view.
        Snackbar.make(mPianoView, R.string.snack_bar_song_saved, Snackbar.LENGTH_SHORT). show();
        return true;
    }

    public void playSong() {
        // A playback still running stops, so it never overlaps the new one.
        if (mHandler != null) {
            // Cancels any playback still running so it never overlaps the new one.
            mHandler.removeCallbacks(mRunnable);
        }
        Song song = new Song();
        String notes = mNotesText.getText().toString();
        if (!mDataManager.validateNotes(notes)) {
            notes = mDataManager.sanitizeNotes(notes);
            mNotesText.setText(notes);
        }

        song.setFrequencies(notes, 220);
        // Copying into a queue lets each run consume one frequency without changing the song's own
        // list.
        final Queue<Double> freqs = new LinkedList<>(song.getFrequencies());

        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // When the queue is empty, poll returns null and unboxing it throws; the catch
                    // then stops the loop without posting again. With three frequencies, tones
                    // play at 0, 400 and 800 ms, and the run at 1200 ms ends playback.
                    double currentNote = freqs.poll();
                    mTonePlayer.playTone(currentNote, 220);
                    // The runnable reposts itself, so notes are spaced 400 ms apart.
                    handler.postDelayed(this, 400);
                } catch (Exception e) {
                    handler.removeCallbacks(this);
                }
            }
        };

        // onDestroy and the next playback cancel the runnable stored here.
        mHandler = handler;
        mRunnable = runnable;

        // The first note is posted with no delay.
        handler.post(mRunnable);
    }

    @Override
    public void playNote(String button) {
        try {
            Log.d("BusyBaby", "Note Played : " + button);
            // An unknown button name has no entry in noteMap, so the lookup throws, the catch
            // below runs, and nothing is appended.
            mTonePlayer.playTone(DataManager.noteMap.get(button).toString(), "220");

            String existingValue = mNotesText.getText().toString();
            String outString = button;
            // A colon is added only when there is already text, so existing "C" followed by a tap
            // on "E" gives "C:E", while an empty field just gets "E".
            if (existingValue.trim().length() != 0) {
                outString = existingValue + ":" + button;
            }

            // The combined text is sanitized before display whenever it fails validation.
            if (!mDataManager.validateNotes(outString)) {
                mNotesText.setText(mDataManager.sanitizeNotes(outString));
            } else {
                mNotesText.setText(outString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
