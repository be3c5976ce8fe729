package com.zennerix.musiclight.model;

/**
 * Album entry with its song count. albumId is a boxed Long, so unlike a plain long it can be null.
 */
public class MediaItem{
    private String title;
    private String artist;
    private Long albumId;
    private int songCount;

    public MediaItem(String title, String artist, Long albumId, int songCount) {
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
        this.songCount = songCount;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns this so calls can be chained.
     */
    public MediaItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getArtist() {
        return artist;
    }

    public Long getAlbumId() {
        return albumId;
    }

    public int getSongCount() {
        return songCount;
    }
}
