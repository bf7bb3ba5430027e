/*
 * Robolectric tests of how songs are loaded, merged with songs from the test server, listed,
 * edited and played. Songs are checked in two places: the in-memory list in DataManager, and
 * songs.json as read back through Gson. writeUserSong seeds songs.json with one song of the user's
 * own, which lets tests tell user songs, which can be edited and deleted, from server songs, which
 * cannot. Sound is checked through ToneRecorder, which catches what the app writes to AudioTrack.
 */
package com.sybeto.busybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.sybeto.busybaby.data.DataManager;
import com.sybeto.busybaby.models.Song;
import com.sybeto.busybaby.models.Songs;
import com.sybeto.busybaby.views.PianoView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ToneRecorder shadow takes the place of AudioTrack's native write, so each tone the app plays
 * lands in a queue that assertNextTone reads.
 */
@Config(shadows = ToneRecorder.class)
public class SongsTest extends AppTestBase {

    /**
     * Order is kept, so comparing with a list checks the order of the songs as well as their
     * names.
     */
    private static List<String> names(List<Song> songs) {
        List<String> names = new ArrayList<>();
        for (Song song : songs) {
            names.add(song.getName());
        }
        return names;
    }

    private static Songs songsIn(String json) {
        return new Gson().fromJson(json, Songs.class);
    }

    /** songs.json with one user song, "Hot Cross Buns", whose name the server also has. */
    private void writeUserSong() throws Exception {
        Song song = new Song();
        song.setName("Hot Cross Buns");
        song.setFrequencies("G4:G4", 220);
        song.setUser(true);
        song.setEnabled(true);
        writeFile("songs.json", new Gson().toJson(new Songs(new ArrayList<>(Arrays.asList(song)))));
    }

    @Test
    public void withoutFileOrServerTheBuiltInSongsLoadAndAreAnnounced() throws Exception {
        pointAt(1);
        MainActivity activity = launchMain();
        assertEquals(Arrays.asList("Itsy-Bitsy Spider", "Old MacDonald had a Farm", "Row Row Row Your Boat",
                "Twinkle Twingle Little Star", "I Love You (Barney)"), names(DataManager.getInstance().getSongs()));
        assertEquals(5, songsIn(readFile("songs.json")).getSongs().size());
        // The version message is answered before the new-songs dialog, and only after both is the
        // drawer expected to be open.
        clickDialog(string(R.string.version_message), DialogInterface.BUTTON_POSITIVE);
        clickDialog(string(R.string.new_songs_available), DialogInterface.BUTTON_POSITIVE);
        assertTrue(drawerOpened(activity));
    }

    @Test
    public void aServerErrorPageInsteadOfSongsLeavesTheBuiltInSongs() throws Exception {
        // The song server setting points at a path that the test server answers with an error
        // page, so loading keeps the five built-in songs.
        setPrefs(DataManager.PREF_SONG_SERVER, "127.0.0.1:" + server.getAddress().getPort() + "/missing");
        launchMain();
        assertEquals(5, DataManager.getInstance().getSongs().size());
    }

    @Test
    public void serverSongsWithNewNamesAreAddedAndWritten() throws Exception {
        // The server also lists "Hot Cross Buns". The user's song of that name stays first and
        // keeps its user flag, and only the two new names are added, both in memory and in the
        // file.
        writeUserSong();
        launchMain();
        assertEquals(Arrays.asList("Hot Cross Buns", "Mary Had a Little Lamb", "Frere Jacques"),
                names(DataManager.getInstance().getSongs()));
        assertTrue(DataManager.getInstance().getSongs().get(0).getUser());
        assertEquals(Arrays.asList("Hot Cross Buns", "Mary Had a Little Lamb", "Frere Jacques"),
                names(songsIn(readFile("songs.json")).getSongs()));
        assertNotNull(dialogShowing(string(R.string.new_songs_available)));

        // After a relaunch the list still holds three songs, so merging the server list into the
        // saved file again adds no duplicates.
        relaunchMain();
        assertEquals(3, DataManager.getInstance().getSongs().size());
    }

    @Test
    public void songListSwitchesDeletesAndUndoes() throws Exception {
        writeUserSong();
        SongSelectionActivity list = (SongSelectionActivity) openFromDrawer(launchMain(), R.id.nav_songs);
        RecyclerView recycler = list.findViewById(R.id.recycler_songs);
        assertEquals(3, recycler.getAdapter().getItemCount());

        // Row 0 is the user song and rows 1 and 2 are server songs. Row 1's switch turns that song
        // off, while swiping row 2 is refused with a snackbar and the row stays.
        row(recycler, 1).findViewById(R.id.switch_enabled).performClick();
        swipe(recycler, 2);
        assertEquals(string(R.string.snack_bar_cant_delete),
                ((TextView) list.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertEquals(3, recycler.getAdapter().getItemCount());

        // Swiping the user song removes it and the snackbar's undo puts it back. The second swipe
        // is left standing.
        swipe(recycler, 0);
        assertEquals(2, recycler.getAdapter().getItemCount());
        list.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(3, recycler.getAdapter().getItemCount());

        swipe(recycler, 0);
        // The checks follow leave(list): only Frere Jacques is still enabled, and the file keeps
        // the switched-off song with its enabled flag false but no longer holds the deleted one.
        leave(list);
        assertEquals(Arrays.asList("Frere Jacques"), names(DataManager.getInstance().getEnabledSongs()));
        List<Song> saved = songsIn(readFile("songs.json")).getSongs();
        assertEquals(Arrays.asList("Mary Had a Little Lamb", "Frere Jacques"), names(saved));
        assertFalse(saved.get(0).getEnabled());
    }

    @Test
    public void editorPlaysAndAppendsKeysAndPlaysTheSong() throws Exception {
        SongSelectionActivity list = (SongSelectionActivity) openFromDrawer(launchMain(), R.id.nav_songs);
        list.findViewById(R.id.fab_add_song).performClick();
        SongEditActivity editor = (SongEditActivity) follow(list);
        PianoView piano = editor.findViewById(R.id.pianoView);
        // The piano's width is split into NB equal key slots, so 0.5 and 1.5 key widths land in
        // the middle of the first and second slot, and 90% of the height is near the bottom of the
        // keys.
        float keyWidth = piano.getWidth() / (float) PianoView.NB;
        float whiteKeyY = piano.getHeight() * 0.9f;

        tap(piano, keyWidth * 0.5f, whiteKeyY);
        ToneRecorder.assertNextTone(130.81, 220);
        ((SeekBar) editor.findViewById(R.id.seekBarScale)).setProgress(3);
        tap(piano, keyWidth * 1.5f, whiteKeyY);
        // The first key sounded C3 at 130.81 Hz. After the scale bar is set to 3, the second key
        // sounds D4 at 293.66 Hz, each for 220 ms, and both notes are appended as "C3:D4".
        ToneRecorder.assertNextTone(293.66, 220);
        TextView notes = editor.findViewById(R.id.textNotes);
        assertEquals("C3:D4", notes.getText().toString());

        shadowOf(editor).clickMenuItem(R.id.menuPlay);
        idle();
        ToneRecorder.assertNextTone(130.81, 220);
        // Play sends the first note at once and the second only after the main looper is moved on
        // by 400 ms, so playback is timed on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ToneRecorder.assertNextTone(293.66, 220);
    }

    @Test
    public void editorSavesOnlyATitledSongWithAFreeName() throws Exception {
        SongSelectionActivity list = (SongSelectionActivity) openFromDrawer(launchMain(), R.id.nav_songs);
        list.findViewById(R.id.fab_add_song).performClick();
        SongEditActivity editor = (SongEditActivity) follow(list);
        ((TextView) editor.findViewById(R.id.textNotes)).setText("C4:Q9:E4:G4");

        // Going back without a title keeps the editor open and shows both the title request and
        // the abandon-changes question. A title that another song already uses is refused in the
        // same way.
        assertFalse(pressBack(editor, list));
        assertNotNull(dialogShowing(string(R.string.to_save_enter_title)));
        assertNotNull(dialogShowing(string(R.string.abandon_changes)));
        ((TextView) editor.findViewById(R.id.textName)).setText("Frere Jacques");
        assertFalse(pressBack(editor, list));
        assertNotNull(dialogShowing(string(R.string.song_title_in_use)));

        ((TextView) editor.findViewById(R.id.textName)).setText("Lullaby");
        // A free title saves the song: the editor closes and the new song becomes row 3, after the
        // three songs shown before it.
        assertTrue(pressBack(editor, list));
        RecyclerView recycler = list.findViewById(R.id.recycler_songs);
        assertEquals("Lullaby", ((TextView) row(recycler, 3).findViewById(R.id.text_name)).getText().toString());
        // Q9 is not a note, so of the four tokens only C4, E4 and G4 reach the saved frequencies:
        // 261.63, 329.63 and 392.0 Hz.
        Song saved = songsIn(readFile("songs.json")).getSongs().get(3);
        assertEquals("Lullaby", saved.getName());
        assertEquals(Arrays.asList(261.63, 329.63, 392.0), new ArrayList<>(saved.getFrequencies()));
    }

    @Test
    public void editingAUserSongSavesItAndCancelLeavesUnsaved() throws Exception {
        writeUserSong();
        SongSelectionActivity list = (SongSelectionActivity) openFromDrawer(launchMain(), R.id.nav_songs);
        RecyclerView recycler = list.findViewById(R.id.recycler_songs);
        // Row 2 is a server song, so tapping its name opens no editor. Row 0, the user song, opens
        // one filled with its name and notes.
        row(recycler, 2).findViewById(R.id.text_name).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        row(recycler, 0).findViewById(R.id.text_name).performClick();
        SongEditActivity editor = (SongEditActivity) follow(list);
        TextView name = editor.findViewById(R.id.textName);
        assertEquals("Hot Cross Buns", name.getText().toString());
        assertEquals("G4:G4", ((TextView) editor.findViewById(R.id.textNotes)).getText().toString());

        name.setText("Buns");
        // Going back saves the rename straight to songs.json.
        assertTrue(pressBack(editor, list));
        assertEquals("Buns", songsIn(readFile("songs.json")).getSongs().get(0).getName());

        row(recycler, 0).findViewById(R.id.text_name).performClick();
        editor = (SongEditActivity) follow(list);
        ((TextView) editor.findViewById(R.id.textName)).setText("Changed");
        // Cancel finishes the editor, and the file keeps the last saved name.
        shadowOf(editor).clickMenuItem(R.id.menuCancel);
        assertTrue(editor.isFinishing());
        assertEquals("Buns", songsIn(readFile("songs.json")).getSongs().get(0).getName());
    }
}
