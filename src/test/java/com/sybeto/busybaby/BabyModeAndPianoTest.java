/*
 * Checks the two tap-driven play screens from the main screen onward: song mode must play the one
 * enabled song note by note and start it again when it ends, without using up DataManager's copy;
 * with no enabled song it must warn and open the drawer; piano keys, with one finger or two, must
 * play their pitches; and both screens must leave only after the set number of back presses in a
 * row. Tones are read back through ToneRecorder, which the Config installs as a shadow.
 */
package com.sybeto.busybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.sybeto.busybaby.data.DataManager;
import com.sybeto.busybaby.models.Song;
import com.sybeto.busybaby.models.Songs;
import com.sybeto.busybaby.views.PianoView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@Config(shadows = ToneRecorder.class)
public class BabyModeAndPianoTest extends AppTestBase {

    /** Offline, with songs.json holding one enabled tune (C4 300 ms, E4 600 ms, G4 300 ms, C5 100 ms) and one disabled. */
    private MainActivity launchWithOneEnabledSong(boolean enabled) throws Exception {
        Song tune = new Song();
        tune.setName("Tune");
        // Notes and delays are colon lists paired by position: C4 with 300, E4 with 600, G4 with
        // 300 and C5 with 100, which the song test hears as 261.63, 329.63, 392.0 and 523.25 Hz.
        tune.setFrequenciesAndDelays("C4:E4:G4:C5", "300:600:300:100");
        tune.setEnabled(enabled);
        Song off = new Song();
        off.setName("Off");
        off.setFrequencies("A4", 220);
        writeFile("songs.json", new Gson().toJson(new Songs(Arrays.asList(tune, off))));
        // Loopback port 1 is expected to answer nothing, so the songs come from the written file
        // only.
        pointAt(1);
        return launchMain();
    }

    private static void chooseMode(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        ((SwitchCompat) nav.getMenu().findItem(itemId).getActionView()).setChecked(true);
    }

    /**
     * For taps = 3: two presses must not leave and the third must.
     */
    private void assertBackTapsToLeave(Activity activity, int taps) {
        for (int i = 1; i < taps; i++) {
            assertFalse(pressBack(activity, null));
        }
        assertTrue(pressBack(activity, null));
    }

    /** Dispatches a touch with one finger at each x, on the keys' lower part, as the window would. */
    private static void touch(View view, int action, float... xs) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[xs.length];
        int[] location = new int[2];
        view.getLocationInWindow(location);
        for (int i = 0; i < xs.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = location[0] + xs[i];
            // Each finger's x is given in view terms and moved into window terms; y is 90% of the
            // view's height.
            places[i].y = location[1] + view.getHeight() * 0.9f;
        }
        long now = android.os.SystemClock.uptimeMillis();
        // One event carries every finger; with a pointer action, the action value must also hold
        // the index of the finger that changed.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, fingers, places,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        idle();
    }

    @Test
    public void songsModeTapsPlayTheSongNoteByNoteThenTheNextSong() throws Exception {
        MainActivity main = launchWithOneEnabledSong(true);
        chooseMode(main, R.id.nav_songs);
        main.findViewById(R.id.btn_start_baby_mode).performClick();
        Intent started = shadowOf(main).peekNextStartedActivity();
        // 0 as the default makes a missing extra fail here instead of matching RANDOM_SONG by
        // chance.
        assertEquals(BabyModeActivity.RANDOM_SONG, started.getIntExtra(BabyModeActivity.EXTRA_SONG_INDEX, 0));
        BabyModeActivity babyMode = (BabyModeActivity) follow(main);
        // Tune is the only enabled song, so the random pick has to be it.
        assertEquals("Tune", ((TextView) babyMode.findViewById(R.id.text_song_name)).getText().toString());

        TextView anywhere = babyMode.findViewById(R.id.text_song_name);
        tap(anywhere, 1, 1);
        ToneRecorder.assertNextTone(261.63, 300);
        tap(anywhere, 1, 1);
        ToneRecorder.assertNextTone(329.63, 600);
        tap(anywhere, 1, 1);
        ToneRecorder.assertNextTone(392.0, 300);
        tap(anywhere, 1, 1);
        ToneRecorder.assertNextTone(523.25, 100);
        // The fifth tap finds the queue empty, so startNextSong picks again and Tune restarts at
        // C4.
        tap(anywhere, 1, 1);
        ToneRecorder.assertNextTone(261.63, 300);
        // DataManager's song still holds all 4 notes, since BabyModeActivity polls its own copies.
        assertEquals(4, DataManager.getInstance().getSongs().get(0).getFrequencies().size());
    }

    @Test
    public void songsModeWithoutAnEnabledSongShowsTheSnackbarAndDrawer() throws Exception {
        MainActivity main = launchWithOneEnabledSong(false);
        chooseMode(main, R.id.nav_songs);
        main.findViewById(R.id.btn_start_baby_mode).performClick();
        idle();
        assertEquals(string(R.string.song_must_be_enabled),
                ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertTrue(drawerOpened(main));
    }

    @Test
    public void babyModeLeavesOnlyAfterTheSetNumberOfBackPressesInARow() throws Exception {
        MainActivity main = launchWithOneEnabledSong(true);
        chooseMode(main, R.id.nav_songs);
        main.findViewById(R.id.btn_start_baby_mode).performClick();
        BabyModeActivity babyMode = (BabyModeActivity) follow(main);
        // Seven presses stay under the default of 8; the tap then resets the count, so a full 8
        // are needed again.
        for (int i = 0; i < 7; i++) {
            assertFalse(pressBack(babyMode, null));
        }
        tap(babyMode.findViewById(R.id.text_song_name), 1, 1);
        ToneRecorder.assertNextTone(261.63, 300);
        assertBackTapsToLeave(babyMode, 8);
    }

    @Test
    public void pianoModeKeysPlayAndTheBackSettingIsObeyed() throws Exception {
        // Stored as a string because BackTapLockedActivity reads it with getString and parses it.
        setPrefs("consecutiveBackTaps", "3");
        MainActivity main = launchMain();
        chooseMode(main, R.id.nav_piano);
        main.findViewById(R.id.btn_start_baby_mode).performClick();
        PianoActivity piano = (PianoActivity) follow(main);
        PianoView keys = piano.findViewById(R.id.pianoView);
        // An x of 2.5 key widths is the middle of the third key from the left.
        tap(keys, keys.getWidth() / (float) PianoView.NB * 2.5f, keys.getHeight() * 0.9f);
        ToneRecorder.assertNextTone(164.81, 220);

        // A second finger plays its own key while the first holds another.
        float keyWidth = keys.getWidth() / (float) PianoView.NB;
        touch(keys, MotionEvent.ACTION_DOWN, keyWidth * 3.5f);
        ToneRecorder.assertNextTone(174.61, 220);
        // The second finger joins at index 1 while the first stays on the fourth key; the next
        // recorded tone is the fifth key's.
        touch(keys, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), keyWidth * 3.5f, keyWidth * 4.5f);
        ToneRecorder.assertNextTone(196.0, 220);
        assertBackTapsToLeave(piano, 3);
    }
}
