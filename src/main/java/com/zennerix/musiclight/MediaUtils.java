/*
 * Reads and writes the device's MediaStore audio tables through a ContentResolver and turns rows
 * into Song, MediaItem and Playlist objects, alongside helpers for formatting, sharing, dialogs
 * and file copying. Each query helper opens one cursor, copies the columns it needs into model
 * objects or counts, and closes the cursor before returning, so callers never hold a cursor. The
 * playlist helpers chain together: dialogs resolve a playlist by name, creating it if needed, then
 * insert member rows whose PLAY_ORDER continues after the current member count. Adding or removing
 * members, deleting playlists and deleting songs all call notifyChange on the media authority
 * afterwards so observers reload. All methods are static and the class keeps no fields.
 */
package com.zennerix.musiclight;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Files.FileColumns;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zennerix.musiclight.model.MediaItem;
import com.zennerix.musiclight.model.Playlist;
import com.zennerix.musiclight.model.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Static helpers over the MediaStore audio tables. Every Song built here carries the MediaStore
 * audio _ID in the slot read back by getAudioId(). The update, playlist and delete helpers below
 * use that value as the row key, so both sides must stay in step.
 */
public class MediaUtils {

	
	/**
	 * Returns one MediaItem per row of the albums table, ordered by songOrder, which goes straight
	 * in as the SQL sort clause, so null gives the provider's default order. An empty table or a
	 * failed query yields an empty list, never null.
	 */
	public static ArrayList<MediaItem> queryAlbums(Context context,
			String songOrder) {
		ArrayList<MediaItem> mMediaResults = new ArrayList<MediaItem>();

		ContentResolver mContentResolver = context.getContentResolver();

		// A null projection fetches every column, which is why each value below is located with
		// getColumnIndex by name rather than by position.
		Cursor mMediaCursor = mContentResolver
				.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null,
						null, null, songOrder);

		if (mMediaCursor != null && mMediaCursor.getCount() > 0) {
			while (mMediaCursor.moveToNext()) {
				String album = mMediaCursor.getString(mMediaCursor
						.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
				String artist = mMediaCursor.getString(mMediaCursor
						.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
				int numTracks = mMediaCursor.getInt(mMediaCursor
						.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS));
				
				// Media._ID names the same _id column as the albums table's own key, so this is
				// the album row id, the value getAlbumSongs and getAlbumLastModified take as
				// albumId.
				long albumId = mMediaCursor.getLong(mMediaCursor
						.getColumnIndex(MediaStore.Audio.Media._ID));
				
				MediaItem media = new MediaItem(album, artist, albumId,numTracks);
				
				mMediaResults.add(media);
			}
		}

		// The close sits in its own null check so a cursor that came back empty, and skipped the
		// loop above, is still closed.
		if (mMediaCursor != null) {
			mMediaCursor.close();
		}

		return mMediaResults;
	}
	
	/**
	 * Looks up an album by exact name and builds a MediaItem from the first matching row only. It
	 * returns null when no album has that name or the query gives no cursor; two albums sharing a
	 * name give whichever row the provider returns first.
	 */
	public static MediaItem findAlbumByName(Context mContext,String albumName) {
		MediaItem mMediaResults = null;

		ContentResolver mContentResolver = mContext.getContentResolver();
		String selection = MediaStore.Audio.AlbumColumns.ALBUM + "=?";

		Cursor mMediaCursor = mContentResolver
				.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null,
						selection, new String[] {albumName}, null);

		if (mMediaCursor != null && mMediaCursor.getCount() > 0) {
			mMediaCursor.moveToFirst();
			String album = mMediaCursor.getString(mMediaCursor
					.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
			String artist = mMediaCursor.getString(mMediaCursor
					.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
			int numTracks = mMediaCursor.getInt(mMediaCursor
					.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS));
			
			long albumId = mMediaCursor.getLong(mMediaCursor
					.getColumnIndex(MediaStore.Audio.Media._ID));
			
		    mMediaResults = new MediaItem(album, artist, albumId,numTracks);
		}

		if (mMediaCursor != null) {
			mMediaCursor.close();
		}
		
		return mMediaResults;
	}
	
	/**
	 * Renames an album by rewriting the ALBUM column of each of its tracks, one update per track
	 * keyed on the audio _ID. Tracks come from getAlbumSongs, so an albumId with no rows updates
	 * nothing.
	 */
	public static void setAlbumNameForTracks(Context context,long albumId,String newName) {
		ArrayList<Song> albumTracks = getAlbumSongs(context, albumId);
		
        ContentResolver contentResolver = context.getContentResolver();
        for (Song s:albumTracks) {
 
		ContentValues contentValues = new ContentValues();
		contentValues.put(
		                   Media.ALBUM, 
		                   newName);
		 
		String whereClause = Media._ID + " =? ";
		String[] whereArgs = new String[] {
		                             Long.toString(s.getAudioId())
		                         };
		contentResolver.update(
		    Media.EXTERNAL_CONTENT_URI, 
		    contentValues, 
		    whereClause, 
		    whereArgs);
		
		}
		
		
	}
	
	/**
	 * Writes title, album and artist for one track, matched on the _ID held by getAudioId().
	 */
	public static void updateSongInfo(Context context,Song s,String title,String album,String artist) {
		
		
        ContentResolver contentResolver = context.getContentResolver();
 
		ContentValues contentValues = new ContentValues();
	    contentValues.put(Media.TITLE, title);	
	    contentValues.put(Media.ALBUM, album);
	    contentValues.put(Media.ARTIST, artist);

		 
		// Matching on _ID, the table's primary key, limits each update to the single row of this
		// song, whatever its title or path.
		String whereClause = Media._ID + " =? ";
		String[] whereArgs = new String[] {
		                             Long.toString(s.getAudioId())
		                         };
		contentResolver.update(
		    Media.EXTERNAL_CONTENT_URI, 
		    contentValues, 
		    whereClause, 
		    whereArgs);
		
		}
	  

	  /**
	    *  Get Artist list
	    */
	   public static ArrayList<Playlist> getArtists(Context context) {
	      // Only these four columns are fetched, and the reads below use their positions: 0 id, 1
	      // name, 2 album count, 3 track count. Changing this array means changing those indexes
	      // too. Rows come sorted by ARTIST_KEY.
	      ContentResolver musicResolver = context.getContentResolver();

	      ArrayList<Playlist> artistList = new ArrayList<Playlist>();
	      String[] columns = { Audio.Artists._ID,
	                           Audio.Artists.ARTIST,
	                           Audio.Artists.NUMBER_OF_ALBUMS,
	                           Audio.Artists.NUMBER_OF_TRACKS };
	      Cursor artistCursor = musicResolver.query(Audio.Artists.EXTERNAL_CONTENT_URI,
	                                                columns,
	                                                null, null,
	                                                Audio.Artists.ARTIST_KEY);

	      if (artistCursor != null && artistCursor.getCount() > 0) {
	         while (artistCursor.moveToNext()) {
	            long id = artistCursor.getLong(0);
	            String name = artistCursor.getString(1);
	            int albumCount  = artistCursor.getInt(2);
	            int trackCount = artistCursor.getInt(3);
	            
	            // Artists reuse the Playlist model; note that track count is passed before album
	            // count, the reverse of the projection order.
	            artistList.add(new Playlist(id,name,trackCount,albumCount));
	         }
	      }

	      if (artistCursor != null) {
	         artistCursor.close();
	      }

	      return artistList;
	   }
	   
	
	/**
	 * Loads every audio row whose is_music column is nonzero, ordered by songOrder (a raw SQL sort
	 * clause, null for the provider default). Each row becomes a Song whose audio id is the row
	 * _ID, the key the update and playlist helpers rely on.
	 */
	public static ArrayList<Song> querySongs (Context context,String songOrder) {
		ArrayList<Song> mMediaResults = new ArrayList<Song>();
		
		ContentResolver mContentResolver = context.getContentResolver();
		
		Cursor mMediaCursor = mContentResolver.query(
		                          Media.EXTERNAL_CONTENT_URI, 
		                          null, 
		                          "is_music!= 0", 
		                          null, 
		                          songOrder);
		
	
		if(mMediaCursor != null && mMediaCursor.getCount() > 0) {
		    while(mMediaCursor.moveToNext()) {
		        long albumId = mMediaCursor.getLong(
		                                      mMediaCursor.getColumnIndex(
		                                      Media.ALBUM_ID));
		        String title = mMediaCursor.getString(
		                           mMediaCursor.getColumnIndex(
		                           Media.TITLE));
		        String artist = mMediaCursor.getString(
		                            mMediaCursor.getColumnIndex(
		                            Media.ARTIST));
		        String data = mMediaCursor.getString(
		                          mMediaCursor.getColumnIndex(
		                          Media.DATA));
		        long duration = mMediaCursor.getLong(
		                            mMediaCursor.getColumnIndex(
		                            Media.DURATION));
		        
		        long audio_id = mMediaCursor.getLong(
		                mMediaCursor.getColumnIndex(
		                Media._ID));
		        
		        long artist_id = mMediaCursor.getLong(
                        mMediaCursor.getColumnIndex(
                        Media.ARTIST_ID));
		        
		        String album = mMediaCursor.getString(
                          mMediaCursor.getColumnIndex(
                          Media.ALBUM));
		        
		        // DATE_MODIFIED fills the last Song slot here; getRecentlyAddedSongs puts
		        // DATE_ADDED in that same slot instead.
		        long date_modified = mMediaCursor.getLong(mMediaCursor.getColumnIndex(
				                FileColumns.DATE_MODIFIED));
		 
		        Song media = new Song(albumId, 
		                                title, 
		                                artist, 
		                                album, 
		                                duration, 
		                                audio_id, false,artist_id,data,date_modified);
		 
		        mMediaResults.add(media); 
		    }
		}
		
		if(mMediaCursor != null) {
		    mMediaCursor.close();
		}
		 
		return mMediaResults;
	
	}
	
	
	
	
	/**
	 * Returns the Unix time in seconds seven days before now, matching the seconds unit of
	 * MediaStore DATE_ADDED. Only the last factor is long, but 7*24*3600 fits in an int, so
	 * nothing overflows. Example: at 1,000,000,000,000 ms the result is (1,000,000,000,000 −
	 * 604,800,000) / 1000 = 999,395,200.
	 */
	private static Long getRecentThresholdSeconds () {
		// 7 days in milliseconds
		Long res = 7 * 24 * 3600 * 1000L;
		// now minus 7 days, in seconds
		res = ((System.currentTimeMillis() - res ) / 1000);
		return res;
	}
	
	/**
	 * Returns music rows added in the last seven days, sorted by title_key. The date filter runs
	 * in Java rather than in the selection, so every music row is read and compared, and the cost
	 * grows with the whole library, not with the result.
	 */
	public static ArrayList<Song> getRecentlyAddedSongs(Context context) {
		ArrayList<Song> mMediaResults = new ArrayList<Song>();
		
		ContentResolver mContentResolver = context.getContentResolver();
		
		Long recentThresholdSeconds = getRecentThresholdSeconds();
		
		Cursor mMediaCursor = mContentResolver.query(
		                          Media.EXTERNAL_CONTENT_URI, 
		                          null, 
		                          "is_music!= 0", 
		                          null, 
		                		  "title_key");
		
	
		if(mMediaCursor != null && mMediaCursor.getCount() > 0) {
		    while(mMediaCursor.moveToNext()) {
		    	
	    		 Long date_added = mMediaCursor.getLong(
	                     mMediaCursor.getColumnIndex(
	                     Media.DATE_ADDED));
		    	
		    	// A compareTo result of zero counts too, so a row added exactly at the threshold
		    	// second is kept.
		    	if (date_added.compareTo(recentThresholdSeconds) >= 0) {
		        long albumId = mMediaCursor.getLong(
		                                      mMediaCursor.getColumnIndex(
		                                      Media.ALBUM_ID));
		        String title = mMediaCursor.getString(
		                           mMediaCursor.getColumnIndex(
		                           Media.TITLE));
		        String artist = mMediaCursor.getString(
		                            mMediaCursor.getColumnIndex(
		                            Media.ARTIST));
		        String data = mMediaCursor.getString(
		                          mMediaCursor.getColumnIndex(
		                          Media.DATA));
		        long duration = mMediaCursor.getLong(
		                            mMediaCursor.getColumnIndex(
		                            Media.DURATION));
		        
		        long audio_id = mMediaCursor.getLong(
		                mMediaCursor.getColumnIndex(
		                Media._ID));
		        
		        long artist_id = mMediaCursor.getLong(
		                mMediaCursor.getColumnIndex(
		                Media.ARTIST_ID));
		        
		        String album = mMediaCursor.getString(
		                mMediaCursor.getColumnIndex(
		                Media.ALBUM));
		 
		        // DATE_ADDED goes into the slot other loaders fill with DATE_MODIFIED, so code
		        // reading that field on these songs gets the add time.
		        Song media = new Song(albumId, 
		                                title, 
		                                artist, 
		                                album, 
		                                duration, 
		                                audio_id, false,artist_id,data,date_added);
		 
		        mMediaResults.add(media); 
		    	}
		    }
		}
		
		if(mMediaCursor != null) {
		    mMediaCursor.close();
		}
		 
		return mMediaResults;
	
	}
	
	
	/**
	 * Returns the file-system modification time, in milliseconds, of the album's first track in
	 * TRACK order. It returns 0 when the album has no rows, the path is null or the file is
	 * absent, since File.lastModified gives 0 for a missing file. Only the DATA column is fetched.
	 */
	public static long getAlbumLastModified(Context context,long albumId) {
		long modifiedTime = 0;
		ContentResolver mContentResolver = context.getContentResolver();
		
		String query = Media.ALBUM_ID + "=?";
		
		Cursor mMediaCursor = mContentResolver.query(
		                          Media.EXTERNAL_CONTENT_URI, 
		                          new String[] { Media.DATA },
		                          query, 
		                          new String[]{String.valueOf(albumId)}, 
		                          Media.TRACK);
		if (mMediaCursor != null) {
			if (mMediaCursor.getCount() > 0) {
				mMediaCursor.moveToFirst();
				String path = mMediaCursor.getString(0);
				if (path != null) {
					File file = new File(path);
					modifiedTime = file.lastModified();
				}
			}
			
			mMediaCursor.close();
		}
		
		return modifiedTime;
	}
	
	/**
	 * Returns every row whose ALBUM_ID equals albumId, in TRACK order. There is no is_music filter
	 * here, so any audio row carrying that album id is included.
	 */
	public static ArrayList<Song> getAlbumSongs (Context context,long albumId) {
		ArrayList<Song> mMediaResults = new ArrayList<Song>();
		
		ContentResolver mContentResolver = context.getContentResolver();
		
		String query = Media.ALBUM_ID + "=?";
		
		Cursor mMediaCursor = mContentResolver.query(
		                          Media.EXTERNAL_CONTENT_URI, 
		                          null,
		                          query, 
		                          new String[]{String.valueOf(albumId)}, 
		                          Media.TRACK);
		
		
	
		if(mMediaCursor != null && mMediaCursor.getCount() > 0) {
		    while(mMediaCursor.moveToNext()) {
		    	
		    	
		        long album_id = mMediaCursor.getLong(
		                                      mMediaCursor.getColumnIndex(
		                                      Media.ALBUM_ID));
		        String title = mMediaCursor.getString(
		                           mMediaCursor.getColumnIndex(
		                           Media.TITLE));
		        String artist = mMediaCursor.getString(
		                            mMediaCursor.getColumnIndex(
		                            Media.ARTIST));
		        String data = mMediaCursor.getString(
		                          mMediaCursor.getColumnIndex(
		                          Media.DATA));
		        long duration = mMediaCursor.getLong(
		                            mMediaCursor.getColumnIndex(
		                            Media.DURATION));
		        
		        long audio_id = mMediaCursor.getLong(
                mMediaCursor.getColumnIndex(
                Media._ID));
				
		        long artist_id = mMediaCursor.getLong(
                        mMediaCursor.getColumnIndex(
                        Media.ARTIST_ID));
	        
			        String album = mMediaCursor.getString(
	                        mMediaCursor.getColumnIndex(
	                        Media.ALBUM));
				 
			        long date_modified = mMediaCursor.getLong(mMediaCursor.getColumnIndex(
					                FileColumns.DATE_MODIFIED));
			        
		 
		        Song media = new Song(album_id, 
		                                title, 
		                                artist, 
		                                album, 
		                                duration, 
		                                audio_id,false,artist_id,data,date_modified);
		        
		        
		 
		        mMediaResults.add(media); 
		    }
		}
		
		if(mMediaCursor != null) {
		    mMediaCursor.close();
		}
		 
		return mMediaResults;
	
	}
	
	
	/**
	 * Splits milliseconds into h:m:ss. The hour part appears only when nonzero, minutes are never
	 * zero-padded, and leftover milliseconds are dropped. Example: 3,725,000 ms gives hours 1,
	 * minutes 2, seconds 5, so "1:2:05"; 65,000 ms gives "1:05".
	 */
	public static String formatDuration(long ms)
    {
        int hours = (int)(ms / (1000 * 60 * 60));
        // Taking the remainder of an hour first keeps minutes below 60 however long the duration
        // is.
        int minutes = (int)(ms % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((ms % (1000 * 60 * 60)) % (1000 * 60) /1000);

        return (hours > 0 ? hours + ":" : "") + minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
    }
    
    /**
     * Both values are cut to whole seconds before dividing, so the percentage only moves on second
     * boundaries. Example: progress 30,900 ms of 120,000 ms gives 30 / 120 × 100 = 25.
     */
    public static int getProgressPercent (long progress, long duration) {
    	Double res=0.0;
    	res = ((double) ((int)(progress / 1000)) / ((int)(duration / 1000)) * 100.0);
    	return res.intValue();
    }
    
    /**
     * Inverse of getProgressPercent at whole-second precision: duration drops to seconds, is
     * scaled by the percent, truncated, and scaled back to milliseconds. Example: 50 percent of
     * 125,500 ms is 125 × 0.5 = 62.5, truncated to 62, giving 62,000.
     */
    public static int percentToMillis (int percent, int duration) {
    	return (int) ((duration / 1000) * (percent / 100.00)) * 1000;
    }
	
    /**
     * Reads the per-artist albums view sorted by ALBUM_KEY. The indexes read below follow the
     * projection order, and the album _ID becomes the MediaItem id, the same kind of id
     * queryAlbums produces.
     */
    public static ArrayList<MediaItem> getArtistAlbums (Context context,long artistId) {
		ArrayList<MediaItem> mMediaResults = new ArrayList<MediaItem>();

		ContentResolver mContentResolver = context.getContentResolver();

		final String[] mProjection = new String[] {
                Audio.Artists.Albums._ID,
                Audio.Artists.Albums.ALBUM,
                Audio.Artists.Albums.ARTIST,
                Audio.Artists.Albums.NUMBER_OF_SONGS,
                Audio.Artists.Albums.FIRST_YEAR
        };
		final String SORT_ORDER = Audio.Artists.Albums.ALBUM_KEY;
		
		final Uri mContentUri = Audio.Artists.Albums.getContentUri("external", artistId);

		Cursor mMediaCursor = mContentResolver
				.query(mContentUri, mProjection,
						null, null, SORT_ORDER);

		if (mMediaCursor != null && mMediaCursor.getCount() > 0) {
			while (mMediaCursor.moveToNext()) {
				long rowId = mMediaCursor.getLong(0);
				String album = mMediaCursor.getString(1);
				String artist = mMediaCursor.getString(2);
				int songCount = mMediaCursor.getInt(3);

				MediaItem media = new MediaItem(album, artist,rowId, songCount);
				
				mMediaResults.add(media);
			}
		}
		
		if (mMediaCursor != null) {
			mMediaCursor.close();
		}

		return mMediaResults;
	}
	
    public static ArrayList<Song> getArtistSongs (Context context,long artistId) {
		ArrayList<Song> mMediaResults = new ArrayList<Song>();
		
		ContentResolver mContentResolver = context.getContentResolver();
		
    	// Requires the music flag and a non-empty title; the artist filter is appended further
    	// down.
    	String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + "=1"
                + " AND " + MediaStore.Audio.AudioColumns.TITLE + " != ''";
    	
    	
    	  String[] mProjection = {
  		    Media._ID,
  		    Media.TITLE,
  		    Media.ARTIST,
  		    Media.ALBUM,
  		    Media.DATA,
  		    Media.ALBUM_ID,
  		    MediaStore.Audio.Media._ID,
  		    Media.DURATION,
  		    Media.ARTIST_ID,
  		    android.provider.MediaStore.Audio.Media.DATE_MODIFIED
  		};


        // artistId is a long, so concatenating it yields a plain number in the SQL and no
        // selection arguments are needed.
        selection += " AND " + MediaStore.Audio.Media.ARTIST_ID + "="
                 + artistId;


		Cursor mMediaCursor = mContentResolver.query(
		                          Media.EXTERNAL_CONTENT_URI, 
		                          mProjection, 
		                          selection, 
		                          null, 
		                          "title_key");
		
	
		if(mMediaCursor != null && mMediaCursor.getCount() > 0) {
		    while(mMediaCursor.moveToNext()) {
		        
		        // Index 0 is never read; audio_id comes from index 6, where _ID appears a second
		        // time, so it still equals the row _ID. Every index here depends on the projection
		        // order above.
		        String title = mMediaCursor.getString(1);
		        String artist = mMediaCursor.getString(2);
		        String album = mMediaCursor.getString(3);
		        String data = mMediaCursor.getString(4);
		        long album_id = mMediaCursor.getLong(5);
		        long audio_id = mMediaCursor.getLong(6);
		        long duration = mMediaCursor.getLong(7);
		        long artist_id = mMediaCursor.getLong(8);
		        long date_modified = mMediaCursor.getLong(9);
		        
		 

		        Song media = new Song(album_id, 
		                                title, 
		                                artist, 
		                                album, 
		                                duration, 
		                                audio_id, false,artist_id,data,date_modified);
		 
		        mMediaResults.add(media); 
		    }
		}
		
		if(mMediaCursor != null) {
		    mMediaCursor.close();
		}
		 
		return mMediaResults;
	}

    
    /**
     * Lists playlists sorted by name. For each row getPlaylistSize runs a second query to count
     * members, so one call issues one query per playlist plus the first.
     */
    public static ArrayList<Playlist> getPlaylists(Context context) {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();

        ContentResolver resolver = context.getContentResolver();
        
        final String[] columns = { MediaStore.Audio.Playlists._ID,
                                   MediaStore.Audio.Playlists.NAME };

        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                       columns,
                                       null,null,
                                       MediaStore.Audio.Playlists.NAME);

        if (cursor != null && cursor.getCount() > 0) {
           while (cursor.moveToNext()) {
              long id = cursor.getLong(0);
              String name = cursor.getString(1);
              int size = getPlaylistSize(id,context);
              // The fourth Playlist value is the row's position in this name-sorted cursor,
              // starting at 0.
              Playlist playlist = new Playlist(id,name,size,cursor.getPosition());

              playlists.add(playlist);
           }
        }
       
        
        if (cursor != null) {
        	cursor.close();
         }

        return playlists;
    }
    
    
    /**
     * Counts member rows of a playlist. A playlistId of -1, the not-found value returned by the
     * name lookups below, gives 0 without any query, and so does a query that returns no cursor.
     */
    public static int getPlaylistSize(long playlistId,Context context) {
    	int playlistSize=0;
    	if (playlistId != -1) {
            final ContentResolver resolver = context.getContentResolver();
            String[] mProjection = new String[] {
                   MediaStore.Audio.Playlists.Members.ALBUM_ID,
                   MediaStore.Audio.Media.TITLE,
                   MediaStore.Audio.Media.DATA
            };

            Uri contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            // Only the row count is used, so the projected columns have no effect on the result.
            Cursor localCursor = resolver.query(contentUri, mProjection,null, null, null);
            
            if(localCursor != null) {
            	
            	playlistSize=localCursor.getCount();
            	localCursor.close();
            	
            }


         }
    	
    	return playlistSize;
    	}
    
    /**
     * Matches the DATA column exactly against path and builds a Song from the first row, or
     * returns null when nothing matches. String.valueOf turns a null path into the text "null", so
     * the query still runs with that literal.
     */
    public static Song findSongByPath(Context context,String path) {
    	Song mMediaResults = null;
		
		ContentResolver mContentResolver = context.getContentResolver();
		
		String selection = MediaStore.Audio.AudioColumns.DATA + "=?";
		
		Cursor mMediaCursor = mContentResolver.query(
		                          Media.EXTERNAL_CONTENT_URI, 
		                          null, 
		                          selection, 
		                          new String[]{String.valueOf(path)}, 
		                          null);
		
	
		if(mMediaCursor != null && mMediaCursor.getCount() > 0) {
			
			mMediaCursor.moveToFirst();
		    
		        String data = mMediaCursor.getString(
		                          mMediaCursor.getColumnIndex(
		                          Media.DATA));
		        long album_id = mMediaCursor.getLong(
                        mMediaCursor.getColumnIndex(
                        Media.ALBUM_ID));
		        String title = mMediaCursor.getString(
		                           mMediaCursor.getColumnIndex(
		                           Media.TITLE));
		        String artist = mMediaCursor.getString(
		                            mMediaCursor.getColumnIndex(
		                            Media.ARTIST));
		        long duration = mMediaCursor.getLong(
		                            mMediaCursor.getColumnIndex(
		                            Media.DURATION));
		        
		        long audio_id = mMediaCursor.getLong(
		                mMediaCursor.getColumnIndex(
		                Media._ID));
		        
		        long artist_id = mMediaCursor.getLong(
                        mMediaCursor.getColumnIndex(
                        Media.ARTIST_ID));
                
                String album = mMediaCursor.getString(
                		mMediaCursor.getColumnIndex(
                        Media.ALBUM));
                
                long date_modified = mMediaCursor.getLong(
                		mMediaCursor.getColumnIndex(
                        android.provider.MediaStore.Audio.Media.DATE_MODIFIED));
		 
		        mMediaResults = new Song(album_id, 
		                                title, 
		                                artist, 
		                                album, 
		                                duration, 
		                                audio_id, false,artist_id,data,date_modified);
			        }

		if (mMediaCursor != null) {
			mMediaCursor.close();
		}
			
		
		return mMediaResults;
}
    
  /**
   * Returns audio rows whose DATA path lies under path, with no is_music filter. The LIKE pattern
   * matches every descendant; when childrenIncluded is false a separator-count check keeps only
   * files directly in the folder.
   */
  public static ArrayList<Song> getSongsInFolder(Context context,String path,boolean childrenIncluded) {
    	
    	int requiredLevel;
    	
    	// Depth is the number of '/' separators; the -1 limit keeps trailing empty pieces so the
    	// count stays exact. Example: "/storage/emulated/0/Music" splits into 5 pieces, depth 4,
    	// so a direct child must show 5 separators.
    	String [] fileStrings = path.split ("/", -1);
    	
    	int depth = fileStrings.length - 1 ;
    	
    	requiredLevel = depth + 1;
   	
    	ArrayList<Song> mMediaResults = new ArrayList<Song>();
    	
    	ContentResolver mContentResolver = context.getContentResolver();
    	
        // Single quotes are doubled so a quote in the folder name stays inside the SQL string
        // literal. The trailing "/%" means "/Music" matches "/Music/a.mp3" but not a sibling such
        // as "/Music2/a.mp3".
        String selection = MediaStore.Audio.AudioColumns.DATA + " LIKE '"
                + path.replace ("'", "''") + "/%'";
        
        Cursor mMediaCursor = mContentResolver.query(
                Media.EXTERNAL_CONTENT_URI, 
                null, 
                selection, 
                null, 
                null);
     
     if(mMediaCursor != null && mMediaCursor.getCount() > 0) {
     while(mMediaCursor.moveToNext()) {
    
          String data = mMediaCursor.getString(
                            mMediaCursor.getColumnIndex(
                           Media.DATA));
        
         // Both branches build the Song identically; they differ only in the depth check on the
         // path.
         if (childrenIncluded) {
        	 long album_id = mMediaCursor.getLong(
                     mMediaCursor.getColumnIndex(
                     Media.ALBUM_ID));
	         String title = mMediaCursor.getString(
	                            mMediaCursor.getColumnIndex(
	                            Media.TITLE));
	         String artist = mMediaCursor.getString(
	                             mMediaCursor.getColumnIndex(
	                             Media.ARTIST));
	         long duration = mMediaCursor.getLong(
	                             mMediaCursor.getColumnIndex(
	                             Media.DURATION));
	         long audio_id = mMediaCursor.getLong(
	                 mMediaCursor.getColumnIndex(
	                 Media._ID));
	         long artist_id = mMediaCursor.getLong(
	                       mMediaCursor.getColumnIndex(
	                       Media.ARTIST_ID));
	         String album = mMediaCursor.getString(
	                mMediaCursor.getColumnIndex(
	                Media.ALBUM));
		     long date_modified = mMediaCursor.getLong(mMediaCursor.getColumnIndex(
		             FileColumns.DATE_MODIFIED));
         
         Song song = new Song (album_id,title,artist,album,duration,audio_id, false,artist_id,data,date_modified);
         
         mMediaResults.add (song);
         
         } else {
        	 // only files directly inside the folder
        	 if (requiredLevel == data.split ("/", -1).length - 1) {
        		 // Continuing the example, "/storage/emulated/0/Music/a.mp3" has 5 separators and
        		 // is kept, while "/storage/emulated/0/Music/Live/b.mp3" has 6 and is skipped.
        		 long album_id = mMediaCursor.getLong(
	                     mMediaCursor.getColumnIndex(
	                     Media.ALBUM_ID));
	         String title = mMediaCursor.getString(
	                            mMediaCursor.getColumnIndex(
	                            Media.TITLE));
	         String artist = mMediaCursor.getString(
	                             mMediaCursor.getColumnIndex(
	                             Media.ARTIST));
	         long duration = mMediaCursor.getLong(
	                             mMediaCursor.getColumnIndex(
	                             Media.DURATION));
	         long audio_id = mMediaCursor.getLong(
	                 mMediaCursor.getColumnIndex(
	                 Media._ID));
	         long artist_id = mMediaCursor.getLong(
	                       mMediaCursor.getColumnIndex(
	                       Media.ARTIST_ID));
	         String album = mMediaCursor.getString(
	                mMediaCursor.getColumnIndex(
	                Media.ALBUM));
		     long date_modified = mMediaCursor.getLong(mMediaCursor.getColumnIndex(
		             FileColumns.DATE_MODIFIED));
		 
		 Song song = new Song (album_id,title,artist,album,duration,audio_id, false,artist_id,data,date_modified);
        	 mMediaResults.add (song);
        	 }
         }
         }
         }
          

        if(mMediaCursor != null) {
            mMediaCursor.close();
        }
         
         return mMediaResults;
    
    }   

/**
 * Get list of songs of specific playlist
 *
 * @return ArrayList<Song> object
 */
public static ArrayList<Song> getPlaylistSongs(Context context, long playlistId) {
    // Rows come in PLAY_ORDER. Reads below use projection positions, skipping index 5, the
    // membership row _ID.
    ArrayList<Song> mMediaResults = new ArrayList<Song>();

    final ContentResolver resolver = context.getContentResolver();

    final String[] mProjection = new String[] {
            MediaStore.Audio.Playlists.Members.ALBUM_ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Playlists.Members.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Playlists.Members.DURATION,
            MediaStore.Audio.Playlists.Members._ID,
            MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Playlists.Members.DATE_MODIFIED
    };

    final Uri contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

    Cursor mMediaCursor = resolver.query(contentUri, mProjection, null,
                                           null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);

    
    if(mMediaCursor != null && mMediaCursor.getCount() > 0) {
		    while(mMediaCursor.moveToNext()) {
		        
		        long album_id = mMediaCursor.getLong(0);
		        String title = mMediaCursor.getString(1);
		        String artist = mMediaCursor.getString(2);
		        String data = mMediaCursor.getString(3);
		        long duration = mMediaCursor.getLong(4);
		        // Index 6 is AUDIO_ID, so the Song carries the track's audio id rather than the
		        // membership row id, and update, delete and removal helpers key on the track.
		        long audio_id = mMediaCursor.getLong(6);
		        
		        long artist_id = mMediaCursor.getLong(7);
		        
		        String album = mMediaCursor.getString(8);
		        
		        long date_modified = mMediaCursor.getLong(9);
		 

		        Song media = new Song(album_id, 
		                                title, 
		                                artist, 
		                                album, 
		                                duration, 
		                                audio_id, false,artist_id,data,date_modified);
		 
		        mMediaResults.add(media); 
		    }
		}
		
		if(mMediaCursor != null) {
		    mMediaCursor.close();
		}

   return mMediaResults;
}
    
/**
 * Shows a dialog that creates a playlist with the entered name
 * and adds the given songs to it.
 *
 * @param selectedSongs songs to be added to the new playlist
 */
    
public static void showCreatePlaylistDialog(final Context context,final  ArrayList<Song> selectedSongs) {
	// The dialog uses the SleepTimerDialogTheme style, and its body comes from the playlist_dialog
	// layout, whose editText field holds the name.
	AlertDialog.Builder alert = new AlertDialog.Builder(context,R.style.SleepTimerDialogTheme);

 
    alert.setTitle("Create playlist");
    alert.setMessage("Enter playlist name:");
    alert.setCancelable(true);


    LayoutInflater mLayoutInflater = LayoutInflater.from(context);
    View mView = mLayoutInflater.inflate(R.layout.playlist_dialog, null);
    alert.setView(mView);

    final EditText nameInput = (EditText) mView.findViewById(R.id.editText);
    nameInput.setText("New Playlist"); 
    nameInput.setHint("Enter playlist name");

    // Focus plus a forced keyboard lets typing start at once; SHOW_FORCED keeps the keyboard up
    // until hidden explicitly, which is why both buttons hide it before dismissing.
    nameInput.requestFocus();

    final InputMethodManager inputManager = (InputMethodManager) context
              .getSystemService(Context.INPUT_METHOD_SERVICE); 
      inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
 

      alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            
            	String playlistName = nameInput.getText().toString();
            	// createPlaylist returns the id found by name, and the selected songs are then
            	// appended with PLAY_ORDER starting at 1 on the new, empty playlist.
            	long pID = createPlaylist(context, playlistName);
            	addSongsToPlaylist (context,pID,selectedSongs,"Added selected songs to " +playlistName);
            	inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                dialog.dismiss();
            
         }
     });

      alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
           public void onClick(DialogInterface dialog, int which) {
               inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
               dialog.dismiss();
            }
        });

    alert.show();
}


/**
 * The insert's returned URI is not read; the new id is recovered by searching playlists by name.
 * With duplicate names the first match in NAME order wins, and -1 comes back if no row with that
 * name is found.
 */
public static long createPlaylist(Context context, String playlistName) {
	
	Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
 
	ContentValues values = new ContentValues();
 
	ContentResolver resolver = context.getContentResolver();
 
	values.put(MediaStore.Audio.Playlists.NAME, playlistName);
	values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis());
	values.put(MediaStore.Audio.Playlists.DATA, playlistName);
	values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
	
	
	resolver.insert(uri, values);
	
    return getPlaylistIdByName (context, playlistName);
}


/**
 * Scans all playlists for an exact, case-sensitive name match and calls createPlaylist when none
 * exists, so asking for an id can add a playlist as a side effect.
 */
public static long getOrCreatePlaylistId (Context context,String playlistName) {
	long playlistId = -1;
	ContentResolver mContentResolver = context.getContentResolver();
	Cursor mMediaCursor = mContentResolver.query(
                          MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
                          new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, 
                          null,
                          null, 
                          MediaStore.Audio.Playlists.NAME);
	
	if(mMediaCursor != null && mMediaCursor.getCount() > 0) {
	    while(mMediaCursor.moveToNext()) {
	        long row_id = mMediaCursor.getLong(0);
            String name = mMediaCursor.getString(1);
            if (playlistName.equals(name)) {
            	playlistId = row_id;
            	break;
            }
	    }
	}
	
	if(mMediaCursor != null) {
	    mMediaCursor.close();
	}
	
	if (playlistId == -1) {
		playlistId = createPlaylist(context, playlistName);
	}
	
	return playlistId;
}

/**
 * Same scan as getOrCreatePlaylistId without the create step: returns the first exact match in
 * NAME order, or -1.
 */
public static long getPlaylistIdByName (Context context,String playlistName) {
	long playlistId = -1;
	ContentResolver mContentResolver = context.getContentResolver();
	Cursor mMediaCursor = mContentResolver.query(
                          MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
                          new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, 
                          null,
                          null, 
                          MediaStore.Audio.Playlists.NAME);
	
	if(mMediaCursor != null && mMediaCursor.getCount() > 0) {
	    while(mMediaCursor.moveToNext()) {
	        long row_id = mMediaCursor.getLong(0);
            String name = mMediaCursor.getString(1);
            if (playlistName.equals(name)) {
            	playlistId = row_id;
            	break;
            }
	    }
	}
	
	if(mMediaCursor != null) {
	    mMediaCursor.close();
	}
	
	return playlistId;
}

/**
 * Create an Intent to share application 
 *
 * @return Intent object.
 */

public static Intent createShareAppIntent() {
    // Plain-text ACTION_SEND with a fixed promotional message; the caller is responsible for
    // starting it.
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT,"Music Player Light with themes for FREE https://play.google.com/store/apps/details?id=com.zennerix.musiclight");

    return shareIntent;
}

/**
 * Recipients come from the mail_support string split on ", ", so a comma-separated resource yields
 * several addresses. The body puts blank lines and a "--" separator above the SupportInfo text.
 * The message/rfc822 type asks for apps that handle email.
 */
public static void sendSupportEmail(Context context) {
    Intent i = new Intent(Intent.ACTION_SEND);
    String emailText = SupportInfo
            .getSupportInfo(context);
    i.putExtra(Intent.EXTRA_EMAIL,
            context.getString(R.string.mail_support).split(", "));
    i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.mail_subject));
    i.putExtra(Intent.EXTRA_TEXT, "\n\n--\n" + emailText);
    i.setType("message/rfc822");

    context.startActivity(Intent.createChooser(i,
            context.getString(R.string.send_email_title)));
}


/**
 * Load bitmap from drawable
 *
 * @param drawable Bitmap source
 *@param w width
 * @param h height
 * @return Bitmap object
 */

public static Bitmap drawableToBitmap (Drawable drawable,int w,int h) {
	// RGB_565 has no alpha channel, so transparent parts of the drawable come out black in the
	// result.
	Bitmap bitmap = Bitmap.createBitmap(w,h, Bitmap.Config.RGB_565);
	Canvas canvas = new Canvas(bitmap);
	// setBounds changes the drawable's own bounds, and they stay at w by h after this returns for
	// anything else drawing the same Drawable.
	drawable.setBounds(0, 0, w, h);
	drawable.draw(canvas);
	
	return bitmap;
}


/**
 * Adds given song list to the specific playlist
 *
 *@param context App Context
 *@param playlistId playlist id
 *@param selectedSongs list of all songs to be added
 *@param message text shown when done
 */

public static void addSongsToPlaylist (Context context,final long playlistId,ArrayList<Song> selectedSongs,String message) {
    // New members go after the current count: with 3 members and 2 songs the PLAY_ORDER values are
    // 4 and 5. A playlistId of -1 yields a size of 0 here.
    int playlistSize = getPlaylistSize(playlistId,context);

    // One ContentValues per song, so the whole list goes in a single bulkInsert; an empty list
    // inserts nothing. AUDIO_ID takes the audio _ID held by getAudioId().
    final ContentValues[] mInserts = new ContentValues[selectedSongs.size()];
	 for(int i = 0; i < selectedSongs.size(); ++i) {
	    mInserts[i] = new ContentValues();
	    mInserts[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,
	                    playlistSize + 1 + i);
	    mInserts[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID,
	                    selectedSongs.get(i).getAudioId());
	 }
	  final Uri mUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
	  final ContentResolver resolver = context.getContentResolver();
	  resolver.bulkInsert(mUri, mInserts);

	  // Notifying the whole media authority reaches observers of any MediaStore URI, not only this
	  // playlist's member list.
	  resolver.notifyChange(Uri.parse("content://media"), null);
	  Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
}

/**
 * Add the given song to playlist
 *
 *@param context App Context
 *@param playlistId playlist id
 *@param song song to be added
 *@param message text shown when done
 */

public static boolean addSongToPlaylist (Context context,long playlistId,Song song,String message) {
	// Returns false and changes nothing when playlistId is -1. Otherwise it appends one member
	// with PLAY_ORDER one past the current count and returns true without reading the insert
	// result.
	boolean opSuccess = false;
	if (playlistId != -1) {
		
	    int playlistSize = getPlaylistSize(playlistId,context);

	    final ContentValues mInserts = new ContentValues();
	    
	    	mInserts.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playlistSize + 1);
	    	mInserts.put (MediaStore.Audio.Playlists.Members.AUDIO_ID,song.getAudioId());
	    
		  final Uri mUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		  final ContentResolver resolver = context.getContentResolver();
		  resolver.insert(mUri, mInserts);
	
		  resolver.notifyChange(Uri.parse("content://media"), null);
		  Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		  
		  opSuccess = true;
	  }
	
	return opSuccess;
}  

/**
 * Deletes every member row with this song's audio id, so a track added several times leaves the
 * playlist entirely. Returns false only for a playlistId of -1.
 */
public static boolean removeSongFromPlaylist (Context context,long playlistId,Song song,String message) {
	boolean opSuccess = false;
	
	if (playlistId != -1) {
		final Uri mUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		final ContentResolver resolver = context.getContentResolver();
		String selection = MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + song.getAudioId();
		resolver.delete(mUri,selection,null);
		
		resolver.notifyChange(Uri.parse("content://media"), null);
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		  
		opSuccess = true;
	}
	
	return opSuccess;
}

/**
 * Fills seven slots: title, artist, album, formatted duration, formatted size, year and genre.
 * When no row matches the song's audio id, every slot stays null.
 */
public static String[] getSongDetails (Context context,Song song) {
	ContentResolver mContentResolver = context.getContentResolver();
	String[] strings = new String[7];
	
	Cursor mMediaCursor = mContentResolver.query(
                          Media.EXTERNAL_CONTENT_URI, 
                          new String[]{Media.TITLE,Media.ARTIST,Media.ALBUM,Media.DURATION,Media.SIZE,Media.YEAR,Media._ID}, 
                          Media._ID + " =? ", 
                          new String[]{String.valueOf(song.getAudioId())}, 
                          null);
	

	// moveToFirst also serves as the emptiness check, returning false for an empty cursor.
	if(mMediaCursor != null && mMediaCursor.moveToFirst()) {
	    
	        strings[0] = mMediaCursor.getString(
	                           mMediaCursor.getColumnIndex(
	                    Media.TITLE));
	        strings[1] = mMediaCursor.getString(
                    mMediaCursor.getColumnIndex(
                     Media.ARTIST));
	        strings[2] = mMediaCursor.getString(
                    mMediaCursor.getColumnIndex(
                     Media.ALBUM));
	        strings[3] = formatDuration(mMediaCursor.getLong(mMediaCursor.getColumnIndex(Media.DURATION)));
	        strings[4] = formatFileSize(mMediaCursor.getLong(mMediaCursor.getColumnIndex(Media.SIZE)));
	        strings[5] = mMediaCursor.getString(
                    mMediaCursor.getColumnIndex(
                     Media.YEAR));
	        // The row _ID is read as an int because the genre lookup takes the audio id in that
	        // form.
	        strings[6] = getGenreName (context,mMediaCursor.getInt(mMediaCursor.getColumnIndex(Media._ID)));
	    }
	
	if(mMediaCursor != null) {
	    mMediaCursor.close();
	}
	 
	return strings;
}

/**
 * Returns the first genre the provider lists for the track, or a single space when the track has
 * none or the query gives no cursor.
 */
private static String getGenreName (Context context, int songId) {
	String genreName;
	ContentResolver mContentResolver = context.getContentResolver();
	Uri genreUri = MediaStore.Audio.Genres.getContentUriForAudioId("external", songId);
	Cursor mMediaCursor = mContentResolver.query(
                          genreUri, 
                          new String[] { MediaStore.Audio.Genres.NAME }, 
                          null,
                          null, 
                          null
                          );
	

	if (mMediaCursor != null) {
		if (mMediaCursor.getCount() > 0) {
			mMediaCursor.moveToFirst();
			genreName = mMediaCursor.getString(0);
		}
		else {
			genreName = " ";
		}
		
		mMediaCursor.close();
	}
	else {genreName = " ";}
	
	
	return genreName;
}


/**
 * Slot 0 holds "New" and slots 1 to n hold playlist names in NAME order, so a picked index i above
 * 0 maps to cursor row i − 1. Returns null only when the query gives no cursor.
 */
public static String[] getPlaylistNames(Context context) {
	String[] strings = null;
	ContentResolver mContentResolver = context.getContentResolver();
	Cursor mMediaCursor = mContentResolver.query(
                          MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
                          new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, 
                          null,
                          null, 
                          MediaStore.Audio.Playlists.NAME);

	if( mMediaCursor != null ) {
	    int index=1;
	    int count = mMediaCursor.getCount();
		// One extra element is reserved for the "New" entry ahead of the names.
		strings = new String[count+1];    
		strings[0] = "New";
	    if(count > 0) {
	        while(mMediaCursor.moveToNext()) {
	            long row_id = mMediaCursor.getLong(0);
	            String name = mMediaCursor.getString(1);
	            strings[index++] = name;
	         }
	       
	     } 
	    
	}
	
	if(mMediaCursor != null) {
	    mMediaCursor.close();
	}

	return strings;
}


/**
 * Picking slot 0 passes the name "New" to getOrCreatePlaylistId, which finds or creates a playlist
 * with that literal name; any other pick resolves the chosen name to its id before appending the
 * song.
 */
public static void showAddToPlaylistDialog (final Context context,final Song song) {
	final String names[] = getPlaylistNames(context);
	
	AlertDialog.Builder alert = new AlertDialog.Builder(context);
	
	alert.setTitle("Add to playlist");
	alert.setItems(names, new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
			  addSongToPlaylist (context,getOrCreatePlaylistId(context, names[which]), song,"Added to playlist");
		  	}
		});
	alert.show();
}



/**
 * The stream URI is the file path prefixed with a file scheme; the caller must start the intent.
 */
public static Intent createShareSongIntent(Song song) {
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.setType("audio/*");
    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"+song.getPath()));

    return shareIntent;
}

/**
 * Builds seven display strings: music count, album count, artist count, Favorites member count,
 * playlist count, an empty slot, and songs added in the last seven days. Slots 0, 1, 2, 4 and 6
 * stay null when their query gives no cursor.
 */
public static String[] getLibrarySummary (Context context) {
	String[] strings = new String[7];
	 ContentResolver mContentResolver = context.getContentResolver();
     
     Uri contentUri = Media.EXTERNAL_CONTENT_URI;
	 Cursor mMediaCursor = mContentResolver.query(
			 contentUri, 
	         null, 
	         MediaStore.Audio.AudioColumns.IS_MUSIC + "!= 0", 
	         null, 
	         "title_key");
	 
	 if (mMediaCursor != null) {
		 strings[0] = (mMediaCursor.getCount() + " \uD83C\uDFA7\uD83C\uDFB5");
		 mMediaCursor.close();
	 }
	 
	 
	 mMediaCursor = mContentResolver.query(
			 MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
             null,
             null,
             null, 
             MediaStore.Audio.Albums.ALBUM_KEY);
     
    if (mMediaCursor != null) {
    	strings[1] =  (mMediaCursor.getCount() + " Albums");
    	mMediaCursor.close();
    }
    

    mMediaCursor = mContentResolver.query(
         MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
         new String[] { MediaStore.Audio.Artists._ID,
        		        MediaStore.Audio.Artists.ARTIST }, 
         null,
         null, 
         MediaStore.Audio.Artists.ARTIST_KEY);
     
    if (mMediaCursor != null) {
    	strings[2] = ((mMediaCursor.getCount()) + " \uD83C\uDFA4\uD83D\uDC64");
    	mMediaCursor.close();
    }

    
    // getOrCreatePlaylistId creates a "Favorites" playlist when none exists, so building the
    // summary can add a playlist.
    strings[3] = (getPlaylistSize(getOrCreatePlaylistId(context, "Favorites"), context) + " \uD83C\uDFA7\uD83C\uDFB5");
    
    
    mMediaCursor = mContentResolver.query(
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
            new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, 
            null,
            null, 
            MediaStore.Audio.Playlists.NAME);
    
    if (mMediaCursor != null) {
    	strings[4] = (mMediaCursor.getCount() + " Playlist");
    	mMediaCursor.close();
    }
    

    strings[5] = ("");
    
    
    
    Long recentThresholdSeconds = getRecentThresholdSeconds();
    
    // Uses the same Java-side DATE_ADDED scan as getRecentlyAddedSongs, so slot 6 equals that
    // list's size when the library does not change between calls.
    mMediaCursor = mContentResolver.query(contentUri, null, MediaStore.Audio.AudioColumns.IS_MUSIC + "!= 0", null, "title_key");
    
    
    if (mMediaCursor != null) {
    	
    	 int songsCount = 0;
    	
    	
    	 if(mMediaCursor != null && mMediaCursor.getCount() > 0) {
 		    while(mMediaCursor.moveToNext()) {
 		        
 		    	
 		    	 Long date_added = mMediaCursor.getLong(
 	                     mMediaCursor.getColumnIndex(
 	                     Media.DATE_ADDED));
 	 		 
 		    	if (date_added.compareTo(recentThresholdSeconds) >= 0) {
  		    	 songsCount++;
 		    }
 		    }
    	 }
    		   
 	 strings[6] = (songsCount + " \uD83C\uDFA7\uD83C\uDFB5");
     mMediaCursor.close();
    }
    
    return strings;
}

/**
 * Picks the largest base-1024 unit the size stays under and formats two decimals. Example: 1,536
 * bytes gives "1.50 KB" and 5,242,880 gives "5.00 MB"; 0 gives "0.00 KB". Sizes of 1024 to the
 * fourth power or more pass every branch and return an empty string.
 */
public static String formatFileSize(Long size)
{
    DecimalFormat df = new DecimalFormat( "0.00" );
    float sizeKb = 1024.0f;
    float sizeMb = sizeKb * sizeKb;
    float sizeGb = sizeMb * sizeKb;
    String aSize = "";
    if (size < sizeMb)
    {
        aSize = df.format(size / sizeKb) + " KB";
    }
    else if(size < sizeGb)
    {
        aSize = df.format(size / sizeMb) + " MB";
    }
    else if(size < sizeGb * sizeKb)
    {
        aSize = df.format(size / sizeGb) + " GB";
    }
    return aSize;
}

/**
 * Updates NAME only on the row with this _ID, bound as a selection argument; no change
 * notification follows, unlike deletePlaylist.
 */
public static void renamePlaylist (Context context,String newTitle,long playlistId) {
	final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	final ContentResolver resolver = context.getContentResolver();
	final ContentValues values = new ContentValues();
	String selection = MediaStore.Audio.Playlists._ID + " =? ";
	String arg = Long.toString(playlistId);

	values.put(MediaStore.Audio.Playlists.NAME, newTitle);
	resolver.update(uri, values, selection, new String[] { arg });
}

public static void deletePlaylist(Context context, long playlistId) {
	final Uri mUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	final ContentResolver resolver = context.getContentResolver();
	// The playlist row is removed by _ID, and notifyChange then lets observers reload their
	// playlist lists.
	resolver.delete(mUri, MediaStore.Audio.Playlists._ID + " = " + playlistId, null);
	resolver.notifyChange(Uri.parse("content://media"), null);
}

/**
 * Returns the count followed by the fixed suffix also used in the library summary.
 */
public static String formatSongCount(int songCount) {
	String s = "";
	if (songCount > 1) {
		s = songCount +" \uD83C\uDFA7\uD83C\uDFB5";
	}
	else {
		s = songCount +" \uD83C\uDFA7\uD83C\uDFB5";
	}
	return s;
}

/**
 * An empty list shows a toast and starts nothing. Otherwise each song's path becomes a file URI,
 * and all of them travel in one ACTION_SEND_MULTIPLE intent shown through a chooser.
 */
public static void shareSongs (Context c,ArrayList<Song> songs) {
	if (songs.isEmpty()) {
		Toast.makeText(c, "please select App to share", Toast.LENGTH_SHORT).show();
	} else {
	  Intent intent = new Intent (Intent.ACTION_SEND_MULTIPLE);
      
      intent.setType("audio/*"); 

      ArrayList<Uri> files = new ArrayList<Uri>();

      for(Song s: songs) {
        Uri uri = Uri.parse("file://"+s.getPath());
        files.add(uri);
      }

      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
      c.startActivity(Intent.createChooser(intent, "Send File Using"));  
	}
    
}


/**
 * Copies the document's bytes into a fixed folder at the root of external storage, creating it
 * when absent, and returns the target File whether or not the copy succeeded; failures are only
 * printed. An existing file of the same name is overwritten, since FileOutputStream truncates it
 * on open.
 */
public static File copyToLocalFolder (Context context,DocumentFile file) {
	File folder = new File(Environment.getExternalStorageDirectory().toString()+"/Helloccc/");
	
	if (!folder.isDirectory()) {
	// The mkdirs result is only logged, so a failure surfaces later when the output stream cannot
	// open.
	Log.d("MediaUtil", "copyFile: make directory" + folder.mkdirs());
	}
	
	File copy = new File(folder.getPath()+"/"+file.getName());
	try {
		Log.d("MediaUtil", "copyFile: create new file " +copy.createNewFile());
	} catch (IOException e) {
		e.printStackTrace();
	}

	
	try (FileInputStream fis = (FileInputStream) context.getContentResolver().openInputStream(file.getUri());
        FileOutputStream fos = new FileOutputStream(copy)) {
        // Copies in 3 KB chunks until read reports no more bytes; try-with-resources closes both
        // streams even when a read or write throws.
        byte[] b = new byte[3 * 1024];
        int d = -1;
        long c = 0;
        while ((d = fis.read(b)) > 0) {
            c = c + d;
            fos.write(b, 0, d);
        }
        fis.close();
        fos.close();

        
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} 
	return copy;
	}
	
	/**
	 * Creates a new document in dir named after the source file and typed audio/mp3, then streams
	 * the file into it with the same chunked loop as copyToLocalFolder. The new document is
	 * returned even when copying fails.
	 */
	public static DocumentFile copyFileToDocument (Context context,File file,DocumentFile dir) {
		DocumentFile copy  = dir.createFile("audio/mp3", file.getName());
		try (FileInputStream fis = new FileInputStream(file);
			
			FileOutputStream fos = (FileOutputStream) context.getContentResolver().openOutputStream(copy.getUri())) {
			byte[] b = new byte[3 * 1024];
	        int d = -1;
	        long c = 0;
	        while ((d = fis.read(b)) > 0) {
	            c = c + d;
	            fos.write(b, 0, d);
	        }
	        fis.close();
			fos.close();
			Log.d("MediaUtil", "overWriteFile: fav done opening");
		} catch (FileNotFoundException e) {
			Log.d("MediaUtil", "overWriteFile: fav file not found");
			
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return copy;
		}
	
	/**
	 * Deletes each song's file and, only when that succeeds, its MediaStore row by audio _ID.
	 * Returns the songs actually deleted, in input order, and sends a single notifyChange after
	 * the whole loop.
	 */
	public static ArrayList<Song> deleteSongs (Context context,ArrayList<Song> songs) {
		ArrayList <Song> deletedSongs = new ArrayList();
		 for (Song s: songs) {
				boolean deleted = false;
				
				// files outside the primary storage are deleted through the persisted tree permission
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (!s.getPath().contains(Environment.getExternalStorageDirectory().toString()))) {
					// The first persisted URI permission serves as the root of the document tree
					// that is walked down to the file.
					DocumentFile documentFile = DocumentFile.fromTreeUri(context, context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
					// Segments from index 3 on are looked up below that root. Example:
					// "/storage/card/Music/a.mp3" splits into "", "storage", "card", "Music",
					// "a.mp3", so the walk finds Music, then a.mp3. A missing segment leaves
					// documentFile null and deleted false.
					String[] folderPath = s.getPath().split("\\/");
					for (int i=3;i<folderPath.length;i++){
						if (documentFile != null) {documentFile = documentFile.findFile(folderPath[i]);}
						
					}
					deleted = (documentFile != null) ? documentFile.delete():false;
					if (deleted) {
						context.getContentResolver().delete(Media.EXTERNAL_CONTENT_URI,  Media._ID + " = " + s.getAudioId(), null);
					}
				} else {
				
				File file=new File(s.getPath());
				deleted = file.delete();
	
				if (deleted) {
					 context.getContentResolver().delete(Media.EXTERNAL_CONTENT_URI,  MediaStore.Audio.Media._ID + " = " + s.getAudioId(), null);
						
					}
				
				}
			
					if (deleted) {
						deletedSongs.add(s);
						}	

		}
		 		// A single notification after the loop covers every row removed above, including
		 		// none when nothing was deleted.
		 		context.getContentResolver().notifyChange(Uri.parse("content://media"), null);

		return deletedSongs;
	}
}
