package com.zennerix.musiclight.model;

/**
 * Playlist row with an id, a display name, a song count and a position. Only name, id and song
 * count have getters.
 */
public class Playlist {
    private long id;
    private String name;
    private int songCount;
    private int position;

    public Playlist(long id, String name, int songCount, int position) {
        this.id= id;
        this.name = name;
        this.songCount = songCount;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public int getSongCount() {
        return songCount;
    }
}
