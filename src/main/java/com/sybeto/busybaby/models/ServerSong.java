package com.sybeto.busybaby.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the song server's "SongArray": colon-separated note names such as "C4:E4:G4" and
 * colon-separated delays in milliseconds, one per note.
 */
public class ServerSong {

    @SerializedName("Name")
    String mName;

    @SerializedName("Notes")
    String mNotes;

    @SerializedName("Delays")
    String mDelays;

    public String getName() {
        return mName;
    }

    public String getNotes() {
        return mNotes;
    }

    public String getDelays() {
        return mDelays;
    }
}
