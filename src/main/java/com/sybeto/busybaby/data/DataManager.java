/*
 * Singleton store for the app's songs and video search results: songs come from a private JSON
 * file, then an HTTP song server, then five built-in samples if both gave nothing. Video results
 * come only from their own JSON file, and entries older than 29 days are pruned. Notes are
 * colon-separated names such as "C4:C4#:D4", mapped to hertz through the static noteMap. The
 * Context passed to getInstance(Context) receives the ready callbacks, so that call must come
 * before loadSongs or loadVideos. loadSongs makes a synchronous network call and blocks its thread
 * until the server answers or fails.
 */
package com.sybeto.busybaby.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sybeto.busybaby.models.SearchResult;
import com.sybeto.busybaby.models.ServerSong;
import com.sybeto.busybaby.models.ServerSongs;
import com.sybeto.busybaby.models.Song;
import com.sybeto.busybaby.models.Songs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DataManager {
    /**
     * Lazily created instance shared by both getInstance overloads.
     */
    private static DataManager mInstance;
    /**
     * Names of files in the app's private storage, opened through openFileInput/openFileOutput.
     */
    private static String filename = "songs.json";
    private static String filenameVideos = "videos.json";
    /** Setting naming the song server's host[:port]. */
    public static final String PREF_SONG_SERVER = "songServerHost";
    /**
     * Every song, enabled or not; null until loadSongs runs, and replaced wholesale when
     * songs.json is read.
     */
    private List<Song> mSongs;
    /**
     * Enabled subset of mSongs in the same order, rebuilt as a new list by updateEnabledSongList.
     */
    private List<Song> mEnabledSongs;
    /**
     * Song names used by isNameAvailable and to skip server songs already held; this class adds to
     * it and never removes from it.
     */
    private static HashSet<String> songNameSet = new HashSet<>();
    /**
     * Static and overwritten on every getInstance(Context) call, so only the most recent Context
     * gets callbacks.
     */
    private static SongsReadyListener mSongsReadyListener;
    private static VideosReadyListener mVideosReadyListener;
    /**
     * Keys are the letter, the octave digit, then an optional '#', e.g. "C4#" rather than "C#4";
     * values are equal-tempered pitches with A4 = 440 Hz.
     */
    public static HashMap<String, Double> noteMap;
    /**
     * Results loaded from videos.json or appended by addVideo; each carries an enabled flag and a
     * fetchedDate in epoch milliseconds.
     */
    private List<SearchResult> mYouTubeSearchResultList;
    /**
     * Shuffled video ids of the enabled results.
     */
    private List<String> mVideos;
    /**
     * Sent as user_ID only on user-requested server loads.
     */
    private String mUserId;

    private DataManager() { };

    /**
     * The Context must implement both listener interfaces, or the casts throw ClassCastException.
     * The user id is set only when this overload creates the instance; if the no-arg overload
     * created it first, mUserId stays null until setUserId is called.
     */
    public static DataManager getInstance(Context context) {
        if (mInstance == null){
            mInstance = new DataManager();
            mInstance.setUserId(mInstance.getGUID(context));
        }

        mSongsReadyListener = (SongsReadyListener) context;
        mVideosReadyListener = (VideosReadyListener) context;

        return mInstance;
    }

    /**
     * Leaves the listeners and the user id untouched.
     */
    public static DataManager getInstance() {
        if (mInstance == null){
            mInstance = new DataManager();
        }

        return mInstance;
    }

    static {
        // 9 octaves of 12 names each gives 108 entries, C0 to B8.
        noteMap = new HashMap<>();

        noteMap.put("C0", 16.35);
        noteMap.put("C0#", 17.32);
        noteMap.put("D0", 18.35);
        noteMap.put("D0#", 19.45);
        noteMap.put("E0", 20.60);
        noteMap.put("F0", 21.83);
        noteMap.put("F0#", 23.12);
        noteMap.put("G0", 24.50);
        noteMap.put("G0#", 25.96);
        noteMap.put("A0", 27.50);
        noteMap.put("A0#", 29.14);
        noteMap.put("B0", 30.87);

        noteMap.put("C1", 32.70);
        noteMap.put("C1#", 34.65);
        noteMap.put("D1", 36.71);
        noteMap.put("D1#", 38.89);
        noteMap.put("E1", 41.20);
        noteMap.put("F1", 43.65);
        noteMap.put("F1#", 46.25);
        noteMap.put("G1", 49.0);
        noteMap.put("G1#", 51.91);
        noteMap.put("A1", 55.00);
        noteMap.put("A1#", 58.27);
        noteMap.put("B1", 61.74);

        noteMap.put("C2", 65.41);
        noteMap.put("C2#", 69.30);
        noteMap.put("D2", 73.42);
        noteMap.put("D2#", 77.78);
        noteMap.put("E2", 82.41);
        noteMap.put("F2", 87.31);
        noteMap.put("F2#", 92.5);
        noteMap.put("G2", 98.00);
        noteMap.put("G2#", 103.83);
        noteMap.put("A2", 110.00);
        noteMap.put("A2#", 116.54);
        noteMap.put("B2", 123.47);

        noteMap.put("C3", 130.81);
        noteMap.put("C3#", 138.59);
        noteMap.put("D3", 146.83);
        noteMap.put("D3#", 155.56);
        noteMap.put("E3", 164.81);
        noteMap.put("F3", 174.61);
        noteMap.put("F3#", 185.0);
        noteMap.put("G3", 196.0);
        noteMap.put("G3#", 207.65);
        noteMap.put("A3", 220.0);
        noteMap.put("A3#", 233.08);
        noteMap.put("B3", 246.94);

        noteMap.put("C4", 261.63);      //Middle C
        noteMap.put("C4#", 277.18);
        noteMap.put("D4", 293.66);
        noteMap.put("D4#", 311.13);
        noteMap.put("E4", 329.63);
        noteMap.put("F4", 349.23);
        noteMap.put("F4#", 369.99);
        noteMap.put("G4", 392.0);
        noteMap.put("G4#", 415.3);
        noteMap.put("A4", 440.0);
        noteMap.put("A4#", 466.16);
        noteMap.put("B4", 493.88);

        noteMap.put("C5", 523.25);
        noteMap.put("C5#", 554.37);
        noteMap.put("D5", 587.33);
        noteMap.put("D5#", 622.25);
        noteMap.put("E5", 659.25);
        noteMap.put("F5", 698.46);
        noteMap.put("F5#", 739.99);
        noteMap.put("G5", 783.99);
        noteMap.put("G5#", 830.61);
        noteMap.put("A5", 880.0);
        noteMap.put("A5#", 932.33);
        noteMap.put("B5", 987.77);

        noteMap.put("C6", 1046.50);
        noteMap.put("C6#", 1108.73);
        noteMap.put("D6", 1174.66);
        noteMap.put("D6#", 1244.51);
        noteMap.put("E6", 1318.51);
        noteMap.put("F6", 1396.91);
        noteMap.put("F6#", 1479.98);
        noteMap.put("G6", 1567.98);
        noteMap.put("G6#", 1661.22);
        noteMap.put("A6", 1760.00);
        noteMap.put("A6#", 1864.66);
        noteMap.put("B6", 1975.53);

        noteMap.put("C7", 2093.00);
        noteMap.put("C7#", 2217.46);
        noteMap.put("D7", 2349.32);
        noteMap.put("D7#", 2489.02);
        noteMap.put("E7", 2637.02);
        noteMap.put("F7", 2793.83);
        noteMap.put("F7#", 2959.96);
        noteMap.put("G7", 3135.96);
        noteMap.put("G7#", 3322.44);
        noteMap.put("A7", 3520.00);
        noteMap.put("A7#", 3729.31);
        noteMap.put("B7", 3951.07);

        noteMap.put("C8", 4186.01);
        noteMap.put("C8#", 4434.92);
        noteMap.put("D8", 4698.63);
        noteMap.put("D8#", 4978.03);
        noteMap.put("E8", 5274.04);
        noteMap.put("F8", 5587.65);
        noteMap.put("F8#", 5919.91);
        noteMap.put("G8", 6271.93);
        noteMap.put("G8#", 6644.88);
        noteMap.put("A8", 7040.00);
        noteMap.put("A8#", 7458.62);
        noteMap.put("B8", 7902.13);
    }

    //Verifies that all notes are in noteMap
    public boolean validateNotes (String csvFreq) {
        if (csvFreq != null && csvFreq.trim().length() != 0){
            String[] freq = csvFreq.split(":");
            for (String x : freq) {
                if (noteMap.get(x) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    //Strips the string of all invalid notes
    public String sanitizeNotes (String csvFreq) {
        if (csvFreq != null && csvFreq.trim().length() != 0) {
            String[] freq = csvFreq.split(":");
            StringBuilder sb = new StringBuilder();
            for (String x : freq) {
                if (noteMap.get(x) != null) {
                    sb.append(x + ":");
                }
            }
            String returnString = sb.toString();
            // Removes the trailing separator added after the last kept token.
            returnString = returnString.length() > 0 ? returnString.substring(0, returnString.length() - 1) : returnString;
            return returnString;
        }
        return "";
    }

    //Gets notes based on frequencies in a song object
    public String notesFromSong(Song song){
        StringBuilder sb = new StringBuilder();
        if (song.getFrequencies() == null){
            return "";
        }
        LinkedList<Double> frequencies = new LinkedList<>(song.getFrequencies());

        for (Double frequency : frequencies) {
            sb.append(noteForFreq(frequency) + ":");
        }

        String returnString = sb.toString();
        returnString = returnString.length() > 0 ? returnString.substring(0, returnString.length() - 1) : returnString;
        return returnString;
    }

    /**
     * Linear scan of all 108 entries comparing Double values exactly, so only frequencies stored
     * exactly as in the table are found.
     */
    private String noteForFreq (Double freq) {
        for (HashMap.Entry<String, Double> entry : noteMap.entrySet()) {
            if (freq.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * True only when at least one song is loaded.
     */
    public boolean songsReady() {
        if (mSongs == null || mSongs.size() < 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True once both lists exist, even if they are empty.
     */
    public boolean videosReady() {
        if (mYouTubeSearchResultList != null && mVideos != null) {
            return true;
        } else {
            return false;
        }
    }

    public List<Song> getSongs() {
        return mSongs;
    }

    /**
     * Returns the live list when built; callers holding it miss later rebuilds, which swap in a
     * new list.
     */
    public List<Song> getEnabledSongs(){
        if (mEnabledSongs == null){
            return new ArrayList<>();
        }
        return mEnabledSongs;
    }

    /**
     * Rebuilds the enabled list first so recent enable changes count. Math.random() is in [0,1),
     * so with 5 songs, 0.99 * 5 truncates to index 4.
     */
    public Song getRandomSong() {
        updateEnabledSongList();
        if (mEnabledSongs == null || mEnabledSongs.size() <= 0) {
            return null;
        }
        int x = (int) (Math.random() * mEnabledSongs.size());


        return mEnabledSongs.get(x);
    }

    public Song getSong(int index) {
        return mSongs.get(index);
    }

    /**
     * On a later call, listeners are told at once about the songs already in memory before the
     * file and server reloads run.
     */
    public void loadSongs(Context context){
        if (mSongs == null) {
            mSongs = new ArrayList<>();
        } else {
            mSongsReadyListener.onSongsReadyCallback();
        }
        loadSongsFromFile(context);
        loadSongsFromServer(context, false);
    }

    /**
     * Lines are joined without newlines, which leaves the JSON equivalent. A missing or unreadable
     * file leaves mSongs as it was.
     */
    private void loadSongsFromFile(Context context) {
        try {
            FileInputStream fio = context.openFileInput(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(fio);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            String jsonString = stringBuilder.toString();
            // Replaces the in-memory list, so songs added but not yet written to the file are
            // dropped.
            mSongs = new GsonBuilder().create().fromJson(jsonString, Songs.class).getSongs();
            updateSongNameSet();
            updateEnabledSongList();
            Log.d("DataManager", "Songs Read From File: " + jsonString);
            Log.d("DataManager", "mSongs size: " + mSongs.size());
        } catch (java.io.FileNotFoundException e) {
            Log.d("BusyBaby", "File not found exception");
        } catch (java.io.IOException e2) {
            Log.d("BusyBaby", "IO exception grabSettingsFromFile");
        }

        // Notifies only when songs exist; an exception thrown by a listener whose screen is gone
        // is caught and logged.
        try {
            if (mSongs == null || mSongs.size() <= 0) {
            } else {
                mSongsReadyListener.onSongsReadyCallback();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DataManager", "Listener no longer alive for callback");
        }
    }

    /**
     * Refreshes the name set from mSongs first, so mSongs must be non-null. The comparison is
     * exact and case-sensitive.
     */
    public boolean isNameAvailable (String name) {
        updateSongNameSet();
        if (songNameSet.contains(name)){
            return false;
        }
        return true;
    }

    private void updateSongNameSet () {
        for (Song x : mSongs){
            songNameSet.add(x.getName());
        }
    }

    //Writes songs to file
    public void writeSongsToFile(Context context) {

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Songs songs = new Songs(mSongs);

        String jsonInString = gson.toJson(songs, Songs.class);

        Log.d("BusyBaby", "writeSongsToFile:" + jsonInString);
        try {
            FileOutputStream fio = context.openFileOutput(filename, context.MODE_PRIVATE);
            fio.write(jsonInString.getBytes());
            fio.close();
        } catch (java.io.FileNotFoundException e) {
            Log.d("BusyBaby", "File not found exception");
        } catch (java.io.IOException e2) {
            Log.d("BusyBaby", "IO exception writeSettingsToFile");
        }
    }

    private void loadSongsFromServer(Context context, boolean userRequest) {
        int startingFileCount = mSongs == null ? 0 : mSongs.size();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .encodedAuthority(PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(PREF_SONG_SERVER, "www.songserver.example"))
                .appendPath("getSongs.php");
        if (userRequest) {
            builder.appendQueryParameter("user_ID", mUserId);
        }

        String myUrl = builder.build().toString();
        OkHttpClient client = new OkHttpClient();
        Request req = new Request.Builder().url(myUrl).build();
        String jsonData = null;

        try {
            // execute() is synchronous; any I/O failure leaves jsonData null and the server step
            // adds nothing.
            Response response = client.newCall(req).execute();
            jsonData = response.body().string();
        } catch (IOException x) {
            x.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        List<ServerSong> returnList = new ArrayList<>();

        if (jsonData != null) {
            ServerSongs serverSongs = null;
            try {
                serverSongs = new GsonBuilder().create().fromJson(jsonData, ServerSongs.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // An empty body or an answer that isn't a song list adds no songs.
            if (serverSongs != null && serverSongs.getServerSongs() != null) {
                returnList = serverSongs.getServerSongs();
            }

            for (ServerSong serverSong : returnList) {
                // Names come from songNameSet, which is filled only when songs.json was read, so
                // without that file every server song is added. Added songs are enabled.
                if (!songNameSet.contains(serverSong.getName())) {
                    Song localSong = new Song();
                    localSong.setFrequenciesAndDelays(serverSong.getNotes(), serverSong.getDelays());
                    localSong.setEnabled(true);
                    localSong.setName(serverSong.getName());
                    mSongs.add(localSong);
                }
            }
        }

        // Falls back to the built-in samples only when both file and server produced nothing.
        if (mSongs == null || mSongs.size() == 0) {
            getSampleSongsOffline();
        }

        // Persists only when the list grew: a file with 3 songs plus 2 new server songs gives 5 >
        // 3, so the file is written, the enabled list rebuilt and NEW_SONGS set true. The samples
        // also pass this check from a start of 0, so they are saved and read back from the file
        // next time.
        if (mSongs.size() > startingFileCount) {
            writeSongsToFile(context);
            updateEnabledSongList();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("NEW_SONGS", true);
            editor.apply();
        }

        // Always notifies at the end, even when nothing changed.
        try {
            mSongsReadyListener.onSongsReadyCallback();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DataManager", "Listener no longer alive for callback");
        }
    }

    /**
     * Always assigns a fresh list, leaving it empty when mSongs is null.
     */
    public void updateEnabledSongList() {
        mEnabledSongs = new ArrayList<>();
        if (mSongs == null) {
            return;
        }
        for (Song x : mSongs) {
            if (x.getEnabled()) {
                mEnabledSongs.add(x);
            }
        }
    }

    /**
     * Appends five enabled songs, each built from a note string and the same second argument to
     * setFrequencies.
     */
    private void getSampleSongsOffline() {
        Song song1 = new Song();
        song1.setName("Itsy-Bitsy Spider");
        song1.setFrequencies("G3:C4:C4:C4:D4:E4:E4:E4:D4:C4:D4:E4:C4:E4:E4:F4:G4:G4:F4:E4:F4:G4:E4:C4:C4:D4:E4:" +
                "E4:D4:C4:D4:E4:C4:G3:G3:C4:C4:C4:D4:E4:E4:E4:D4:C4:D4:E4:C4", 220);
        song1.setEnabled(true);
        mSongs.add(song1);

        Song song2 = new Song();
        song2.setName("Old MacDonald had a Farm");
        song2.setFrequencies("C4:C4:C4:G3:A3:A3:G3:E4:E4:D4:D4:C4:G3:C4:C4:C4:G3:A3:A3:G3:E4:E4:D4:D4:C4:G3:G3:C4:C4:" +
                "C4:G3:G3:C4:C4:C4:C4:C4:C4:C4:C4:C4:C4:C4:C4:C4:C4:C4:C4:C4:G3:A3:A3:G3:E4:E4:D4:D4:C4", 220);
        song2.setEnabled(true);
        mSongs.add(song2);

        Song song3 = new Song();
        song3.setName("Row Row Row Your Boat");
        song3.setFrequencies("D4:D4:D4:E4:F4#:F4#:E4:F4#:G4:A4:D5:D5:D5:A4:A4:A4:F4#:F4#:F4#:D4:D4:D4:A4:G4:F4#:E4:D4", 220);
        song3.setEnabled(true);
        mSongs.add(song3);

        Song song4 = new Song();
        song4.setName("Twinkle Twingle Little Star");
        song4.setFrequencies("E4:E4:B4:B4:C5#:C5#:B4:A4:A4:G4#:G4#:F4#:F4#:E4:B4:B4:A4:A4:G4#:G4#:F4#:E4:E4:B4:B4:C5#:" +
                "C5#:B4:A4:A4:G4#:G4#:F4#:F4#:E4", 220);
        song4.setEnabled(true);
        mSongs.add(song4);

        Song song5 = new Song();
        song5.setName("I Love You (Barney)");
        song5.setFrequencies("G4:E4:G4:G4:E4:G4:A4:G4:F4:E4:D4:E4:F4:E4:F4:G4:C4:C4:C4:C4:C4:D4:E4:F4:G4:G4:D4:D4:F4:E4:D4:C4:" +
                "G4:E4:G4:G4:E4:G4:A4:G4:F4:E4:D4:E4:F4:E4:F4:G4:C4:C4:C4:C4:C4:D4:E4:F4:G4:G4:D4:D4:F4:E4:D4:C4", 220);
        song5.setEnabled(true);
        mSongs.add(song5);
    }

    /**
     * indexOf relies on Song.equals and returns -1 when the song is absent.
     */
    public int getIndex(Song song){
        return mSongs.indexOf(song);
    }

    /**
     * Built once on first call; later calls return the same list until buildAndShuffleVideoList
     * runs again.
     */
    public List<String> getVideoIds(){
        if (mVideos == null){
            mVideos = new ArrayList<>();
            buildAndShuffleVideoList();
        }
        return mVideos;
    }

    /**
     * Collects ids of enabled results into a new list, skipping any item whose id lookup throws
     * NullPointerException, then shuffles it and replaces mVideos.
     */
    public void buildAndShuffleVideoList() {
        if (mVideos == null) {
            mVideos = new ArrayList<>();
        }
        List<String> tempVideoList = new ArrayList<>();
        if (mYouTubeSearchResultList != null) {
            for (SearchResult x : mYouTubeSearchResultList) {
                try {
                    if (x.enabled) {
                        tempVideoList.add(x.getId().getVideoId());
                    }
                } catch (NullPointerException e) {
                    Log.d("BusyBaby", "Unable to get ID for 1 item");
                }
            }
        }
        Collections.shuffle(tempVideoList);
        mVideos = tempVideoList;
    }

    /**
     * Only appends in memory; neither videos.json nor the shuffled id list is updated.
     */
    public void addVideo(SearchResult searchResult){
        if (mYouTubeSearchResultList == null){
            mYouTubeSearchResultList = new ArrayList<>();
        }
        mYouTubeSearchResultList.add(searchResult);
    }

    public List<SearchResult> getYouTubeSearchResultList(){
        return mYouTubeSearchResultList;
    }

    public void setYouTubeSearchResultList(List<SearchResult> searchList) {
        mYouTubeSearchResultList = searchList;
    }

    /**
     * Same pattern as loadSongs: a later call notifies at once with the results held, then the
     * file is reread.
     */
    public void loadVideos(Context context){
        if (mYouTubeSearchResultList == null){
            mYouTubeSearchResultList = new ArrayList<>();
        } else {
            mVideosReadyListener.onVideosReadyCallback();
        }
        loadVideosFromFile(context);
    }

    private void loadVideosFromFile(Context context) {
        try {
            FileInputStream fio = context.openFileInput(filenameVideos);
            InputStreamReader inputStreamReader = new InputStreamReader(fio);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            String jsonString = stringBuilder.toString();
            // Replaces the in-memory list with the file's contents.
            mYouTubeSearchResultList = new GsonBuilder().create().fromJson(jsonString, new TypeToken<ArrayList<SearchResult>>(){}.getType());
            long currentTime = System.currentTimeMillis();
            List<SearchResult> removeList = new ArrayList<>();
            // Drop results fetched more than 29 days ago
            for (SearchResult x : mYouTubeSearchResultList){
                // 29 days is 29 * 86,400,000 = 2,505,600,000 ms: a result fetched 30 days ago is
                // dropped, one fetched 28 days ago is kept.
                if (currentTime - 2505600000L > x.fetchedDate){
                    removeList.add(x);
                }
            }
            // Rewrites the file only when something was pruned.
            if (removeList.size() > 0){
                mYouTubeSearchResultList.removeAll(removeList);
                writeVideosToFile(context);
                Log.d("DataManager", "Stale Videos Removed: " + removeList.size());
            }
            buildAndShuffleVideoList();
            Log.d("DataManager", "Videos Read From File: " + jsonString);
            Log.d("DataManager", "mYouTubeSearchResultList size: " + mYouTubeSearchResultList.size());
        } catch (java.io.FileNotFoundException e) {
            Log.d("BusyBaby", "File not found exception");
        } catch (java.io.IOException e2) {
            Log.d("BusyBaby", "IO exception grabSettingsFromFile");
        }

        // Notifies only when results exist and a listener is set; listener failures are caught and
        // logged.
        try {
            if (mYouTubeSearchResultList == null || mYouTubeSearchResultList.size() <= 0) {
            } else {
                if (mVideosReadyListener != null){
                    mVideosReadyListener.onVideosReadyCallback();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DataManager", "Listener no longer alive for callback");
        }
    }

    /**
     * The TypeToken supplies the generic list type to Gson; the whole list overwrites videos.json.
     */
    public void writeVideosToFile(Context context) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Type videoListType = new TypeToken<ArrayList<SearchResult>>(){}.getType();
        String jsonInString = gson.toJson(mYouTubeSearchResultList, videoListType);

        Log.d("BusyBaby", "writeVideosToFile:" + jsonInString);
        try {
            FileOutputStream fio = context.openFileOutput(filenameVideos, context.MODE_PRIVATE);
            fio.write(jsonInString.getBytes());
            fio.close();
        } catch (java.io.FileNotFoundException e) {
            Log.d("BusyBaby", "File not found exception");
        } catch (java.io.IOException e2) {
            Log.d("BusyBaby", "IO exception writeSettingsToFile");
        }
    }

    public String getUserId(){
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    /**
     * "default" marks a missing value: a random UUID is generated and stored, and apply() writes
     * it asynchronously, so later calls return the same id.
     */
    public String getGUID (Context context){
        String returnVal;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        returnVal = preferences.getString("GUID", "default");
        if (returnVal.equals("default")) {
            returnVal = generateGUID();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("GUID", returnVal);
            editor.apply();
        }
        return returnVal;
    }

    private String generateGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Implemented by the Context given to getInstance; it is called on whichever thread ran the
     * load.
     */
    public interface SongsReadyListener {
        void onSongsReadyCallback();
    }

    public interface VideosReadyListener {
        void onVideosReadyCallback();
    }

    /**
     * Appends in memory only, and mSongs must be non-null; the name set, enabled list and file are
     * updated only when their own methods are called.
     */
    public void addSong(Song song) {
        mSongs.add(song);
    }
}
