/*
 * Track record that travels between components as a Parcelable and is compared by value. Several
 * fields hold values other than their names suggest, and getAudioId and getArtistId read two of
 * them back. equals and hashCode cover every field except id, so the favorite flag takes part in
 * matching songs. The parcel carries every field except id, so a copy rebuilt from a parcel has id
 * 0.
 */
package com.zennerix.musiclight.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Song implements Parcelable {
    // The service saves the queue as JSON keyed by these field names, so they stay: dateAdded holds
    // the audio _ID, size the artist id and id the file's date stamp.
    private long albumId;
    private String title;
    private String artist;
    private String album;
    private long duration;
    private long size;
    private long dateAdded;
    private String path;
    private long id;
    private boolean favorite;

    /**
     * Argument order differs from field order; for example, audioId 55 comes back from getAudioId
     * and artistId 9 from getArtistId.
     */
    public Song(long albumId, String title, String artist, String album, long duration, long audioId,
                boolean favorite, long artistId, String path, long dateStamp) {
        this.albumId = albumId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.dateAdded = audioId;
        this.favorite = favorite;
        this.size = artistId;
        this.path = path;
        this.id = dateStamp;
    }

    public Song setTitle(String title) {
        this.title = title;
        return this;
    }

    public Song setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    public Song setPath(String path) {
        this.path = path;
        return this;
    }

    public Song setAlbum(String album) {
        this.album = album;
        return this;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public Song setFavorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    public long getAudioId() {
        return dateAdded;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getDuration() {
        return duration;
    }

    public long getArtistId() {
        return size;
    }

    public String getPath() {
        return path;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, so the two methods must change
     * together. id is not read and keeps its default of 0.
     */
    protected Song(Parcel in) {
        albumId = in.readLong();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        duration = in.readLong();
        dateAdded = in.readLong();
        // favorite travels as one byte, written as 1 or 0; any nonzero byte reads back as true.
        favorite = in.readByte() != 0;
        size = in.readLong();
        path = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR, which rebuilds a Song through the Parcel
     * constructor and sizes arrays for it.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(albumId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeLong(duration);
        dest.writeLong(dateAdded);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeLong(size);
        dest.writeString(path);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Song song = (Song) o;

        // Because favorite is compared, the same track with its flag flipped is not equal, which
        // affects indexOf and removeAll on Song lists.
        if (albumId != song.albumId) return false;
        if (duration != song.duration) return false;
        if (dateAdded != song.dateAdded) return false;
        if (favorite != song.favorite) return false;
        if (size != song.size) return false;
        if (title != null ? !title.equals(song.title) : song.title != null) return false;
        if (artist != null ? !artist.equals(song.artist) : song.artist != null) return false;
        if (album != null ? !album.equals(song.album) : song.album != null) return false;
        return path != null ? path.equals(song.path) : song.path == null;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal songs hash alike. Each long is folded to an int
        // by XOR-ing its high 32 bits into its low 32 bits.
        int result = (int) (albumId ^ (albumId >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (artist != null ? artist.hashCode() : 0);
        result = 31 * result + (album != null ? album.hashCode() : 0);
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        result = 31 * result + (int) (dateAdded ^ (dateAdded >>> 32));
        result = 31 * result + (favorite ? 1 : 0);
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }
}
