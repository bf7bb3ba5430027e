package com.sybeto.busybaby.models;

import java.util.List;

/**
 * The shape of songs.json: the whole song list under one key.
 */
public class Songs {
    List<Song> songs;

    public Songs(List<Song> songs) {
        this.songs = songs;
    }

    public List<Song> getSongs() {
        return songs;
    }
}
