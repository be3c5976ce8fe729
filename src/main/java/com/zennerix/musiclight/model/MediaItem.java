package com.zennerix.musiclight.model;

/**
 * Track entry tied to an album. albumId is a boxed Long, so unlike a plain long it can be null.
 */
public class MediaItem{
    private String title;
    private String artist;
    private Long albumId;
    private int trackNumber;

    public MediaItem(String title, String artist, Long albumId, int trackNumber) {
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
        this.trackNumber = trackNumber;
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

    public int getTrackNumber() {
        return trackNumber;
    }
}
