// Stands in for the device's media scanner. As a shadow of MediaScannerConnection it reads each
// scanned file into the stand-in media store (MediaStoreProvider) and calls back, which
// Robolectric's own shadow never does; it also tells Robolectric's MediaPlayer each song's length.
package device;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

@Implements(MediaScannerConnection.class)
public class MediaScanner {

	/** jaudiotagger logs every frame it reads; kept here so the level holds. */
	private static final Logger TAG_LOG = Logger.getLogger("org.jaudiotagger");
	static {
		TAG_LOG.setLevel(Level.WARNING);
	}

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String path : paths) {
			Uri uri = scan(context, new File(path));
			if (callback != null) {
				callback.onScanCompleted(path, uri);
			}
		}
	}

	/** Scans every file in folder and its sub-folders, in name order. */
	public static void scanFolder(Context context, File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					scanFolder(context, file);
				} else {
					scan(context, file);
				}
			}
		}
	}

	/**
	 * Puts one audio (mp3, m4a, ogg, flac, wav) or image (png, jpg) file into the media store, or
	 * updates its row, and returns the row's URI; a file that is gone loses its row. Gives null
	 * for a gone file and for any other kind of file.
	 */
	public static Uri scan(Context context, File file) {
		ContentResolver resolver = context.getContentResolver();
		String[] path = {file.getAbsolutePath()};
		if (!file.exists()) {
			resolver.delete(MediaStore.Files.getContentUri("external"), "_data = ?", path);
			return null;
		}
		String name = file.getName();
		String type = name.toLowerCase(Locale.ROOT).replaceAll(".*\\.", "");
		boolean audio = type.matches("mp3|m4a|ogg|flac|wav");
		Uri table = audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
				: type.matches("png|jpe?g") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : null;
		if (table == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("_data", path[0]);
		values.put("_display_name", name);
		values.put("_size", file.length());
		values.put("date_modified", file.lastModified() / 1000);
		values.put("title", name.replaceAll("\\.[^.]*$", ""));
		if (audio) {
			values.put("is_music", 1);
			values.put("artist", MediaStore.UNKNOWN_STRING);
			values.put("album", file.getParentFile().getName());
			values.put("duration", 0L);
			values.putNull("genre");
			readTags(file, values);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path[0]),
					new ShadowMediaPlayer.MediaInfo(values.getAsInteger("duration"), 0));
		}
		Cursor cursor = resolver.query(table, new String[] {"_id"}, "_data = ?", path, null);
		long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();
		if (id == -1) {
			values.put("date_added", file.lastModified() / 1000);
			return resolver.insert(table, values);
		}
		Uri uri = ContentUris.withAppendedId(table, id);
		resolver.update(uri, values, null, null);
		return uri;
	}

	/** Title, artist, album, year, track, genre and length, where the file has them. */
	private static void readTags(File file, ContentValues values) {
		try {
			AudioFile audioFile = AudioFileIO.read(file);
			AudioHeader header = audioFile.getAudioHeader();
			values.put("duration", header instanceof MP3AudioHeader
					? Math.round(((MP3AudioHeader) header).getPreciseTrackLength() * 1000)
					: header.getTrackLength() * 1000L);
			Tag tag = audioFile.getTag();
			if (tag != null) {
				putText(values, "title", tag.getFirst(FieldKey.TITLE));
				putText(values, "artist", tag.getFirst(FieldKey.ARTIST));
				putText(values, "album", tag.getFirst(FieldKey.ALBUM));
				putText(values, "genre", tag.getFirst(FieldKey.GENRE));
				values.put("year", number(tag.getFirst(FieldKey.YEAR)));
				values.put("track", number(tag.getFirst(FieldKey.TRACK)));
			}
		} catch (Exception e) {
			// an unreadable file is still listed, by its name, as the device's scanner lists it
		}
	}

	private static void putText(ContentValues values, String column, String text) {
		if (text != null && !text.isEmpty()) {
			values.put(column, text);
		}
	}

	/** The leading number of a tag such as "2015" or "3/12"; null when there is none. */
	private static Integer number(String text) {
		String digits = text == null ? "" : text.replaceAll("^(\\d*).*$", "$1");
		return digits.isEmpty() ? null : Integer.valueOf(digits);
	}
}
