/*
 * Gson model for a server reply: the "SongArray" JSON field is read into a list of ServerSong
 * entries, with a getter and a setter.
 */
package com.sybeto.busybaby.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerSongs {

    @SerializedName("SongArray")
    List<ServerSong> mServerSongs;

    public List<ServerSong> getServerSongs() {
        return mServerSongs;
    }

    public void setServerSongs(List<ServerSong> serverSongs) {
        mServerSongs = serverSongs;
    }
}
