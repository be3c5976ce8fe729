// Stands in for the device's media store: the ContentProvider of authority "media", over SQLite.
// Its rows come only from MediaScanner indexing the files on the device's storage; albums,
// artists and genres are views over the songs.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Serves media-store URIs of authority "media" from one SQLite database. For query, update and
 * delete, the view and table methods map a URI to a table or view, and where turns it into a row
 * filter that is and-ed with the caller's selection. Insert picks its table by URI and sets
 * media_type for audio and images. Each insert and update passes through withKeys, which fills the
 * lower-cased *_key columns and the album, artist and genre ids keyed by name. Each stored insert,
 * update and delete notifies the URI's observers.
 */
public class MediaStoreProvider extends ContentProvider {

	private static final int AUDIO = 1, AUDIO_ID = 2, GENRES = 3, ALBUMS = 4, ARTISTS = 5, ARTIST_ALBUMS = 6,
			PLAYLISTS = 7, MEMBERS = 8, ALBUMART = 9, ALBUMART_ID = 10, IMAGES = 11, IMAGE_ID = 12, FILES = 13,
			THUMBNAILS = 14;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "*/audio/media", AUDIO);
		MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
		MATCHER.addURI("media", "*/audio/media/#/genres", GENRES);
		MATCHER.addURI("media", "*/audio/albums", ALBUMS);
		MATCHER.addURI("media", "*/audio/artists", ARTISTS);
		MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
		MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
		MATCHER.addURI("media", "*/audio/albumart", ALBUMART);
		MATCHER.addURI("media", "*/audio/albumart/#", ALBUMART_ID);
		MATCHER.addURI("media", "*/images/media", IMAGES);
		MATCHER.addURI("media", "*/images/media/#", IMAGE_ID);
		MATCHER.addURI("media", "*/file", FILES);
		MATCHER.addURI("media", "*/images/thumbnails", THUMBNAILS);
	}

	/** Audio and image files in one table, as in MediaStore; media_type 2 is audio, 1 an image. */
	private static final String[] FILE_COLUMNS = {"_data TEXT UNIQUE", "_display_name TEXT", "_size INTEGER",
			"media_type INTEGER", "date_added INTEGER", "date_modified INTEGER", "title TEXT", "title_key TEXT",
			"artist TEXT", "artist_id INTEGER", "artist_key TEXT", "album TEXT", "album_id INTEGER",
			"album_key TEXT", "duration INTEGER", "year INTEGER", "track INTEGER", "genre TEXT",
			"genre_id INTEGER", "genre_key TEXT", "is_music INTEGER"};

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "external.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				String names = "";
				for (String column : FILE_COLUMNS) {
					names += ", " + column.split(" ")[0];
				}
				db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ String.join(", ", FILE_COLUMNS) + ")");
				// album_id, artist_id and genre_id are keyed by name, as the device's scanner keys them
				db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
				db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
				db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
				db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
				// the store makes no thumbnails, so this table stays empty
				db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, kind INTEGER)");
				db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
						+ " date_added INTEGER, date_modified INTEGER)");
				db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
				db.execSQL("CREATE TRIGGER audio_gone AFTER DELETE ON files BEGIN"
						+ " DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
				db.execSQL("CREATE TRIGGER playlist_gone AFTER DELETE ON playlists BEGIN"
						+ " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");
				db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album, album_key,"
						+ " MIN(artist) AS artist, MIN(artist_id) AS artist_id, MIN(artist_key) AS artist_key,"
						+ " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear,"
						+ " (SELECT _data FROM album_art WHERE album_art.album_id = files.album_id) AS album_art"
						+ " FROM files WHERE media_type = 2 GROUP BY album_id");
				db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, artist_key,"
						+ " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
						+ " FROM files WHERE media_type = 2 GROUP BY artist_id");
				db.execSQL("CREATE VIEW audio_genres AS SELECT genre_id AS _id, genre AS name, _id AS audio_id"
						+ " FROM files WHERE media_type = 2 AND genre_id IS NOT NULL");
				db.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id, m.playlist_id,"
						+ " m.play_order" + names + " FROM audio_playlists_map m JOIN files ON files._id = m.audio_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(view(uri), projection, where(uri, selection),
				selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues row = new ContentValues(values);
		String table;
		switch (MATCHER.match(uri)) {
			case AUDIO:
				row.put("media_type", 2);
				table = "files";
				break;
			case IMAGES:
				row.put("media_type", 1);
				table = "files";
				break;
			case PLAYLISTS:
				table = "playlists";
				break;
			case MEMBERS:
				row.put("playlist_id", Long.parseLong(id(uri)));
				table = "audio_playlists_map";
				break;
			case ALBUMART:
				table = "album_art";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = db.insert(table, null, withKeys(db, row));
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = db.update(table(uri), withKeys(db, new ContentValues(values)), where(uri, selection),
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Opens the file a row names: an album's art (albumart/#), a song or an image. An album with no
	 * art row opens the picture embedded in one of its songs, as the device's media store does.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = null;
		Cursor cursor = query(uri, new String[] {"_data"}, null, null, null);
		if (cursor.moveToFirst()) {
			path = cursor.getString(0);
		}
		cursor.close();
		if (path == null && MATCHER.match(uri) == ALBUMART_ID) {
			return embeddedArt(id(uri));
		}
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	/** The first picture embedded in a song of the album, copied to a cache file to be opened. */
	private ParcelFileDescriptor embeddedArt(String albumId) throws FileNotFoundException {
		Cursor songs = helper.getReadableDatabase().query("files", new String[] {"_data"},
				"media_type = 2 AND album_id = ?", new String[] {albumId}, null, null, null);
		try {
			while (songs.moveToNext()) {
				Artwork artwork = null;
				try {
					Tag tag = AudioFileIO.read(new File(songs.getString(0))).getTag();
					artwork = tag == null ? null : tag.getFirstArtwork();
				} catch (Exception unreadable) {
					// a song the tagger can't read has no picture to give; the next one may
				}
				if (artwork != null) {
					File art = new File(getContext().getCacheDir(), "albumart_" + albumId);
					try {
						Files.write(art.toPath(), artwork.getBinaryData());
					} catch (IOException e) {
						throw new FileNotFoundException(e.toString());
					}
					return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
				}
			}
		} finally {
			songs.close();
		}
		throw new FileNotFoundException("No art for album " + albumId);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives a null type in this stub, unlike Android's media store, which returns a
		// MIME type for the media URIs it serves.
		return null;
	}

	/** The table or view a URI reads. */
	private static String view(Uri uri) {
		switch (MATCHER.match(uri)) {
			case AUDIO: case AUDIO_ID: case IMAGES: case IMAGE_ID: case FILES:
				return "files";
			case GENRES:
				return "audio_genres";
			case ALBUMS: case ARTIST_ALBUMS:
				return "album_info";
			case ARTISTS:
				return "artist_info";
			case PLAYLISTS:
				return "playlists";
			case MEMBERS:
				return "playlist_members";
			case ALBUMART: case ALBUMART_ID:
				return "album_art";
			case THUMBNAILS:
				return "thumbnails";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The table a URI writes. */
	private static String table(Uri uri) {
		return MATCHER.match(uri) == MEMBERS ? "audio_playlists_map" : view(uri);
	}

	/** The rows a URI stands for, and-ed with the caller's selection. */
	private static String where(Uri uri, String selection) {
		String id = id(uri);
		String where;
		switch (MATCHER.match(uri)) {
			case AUDIO: where = "media_type = 2"; break;
			case IMAGES: where = "media_type = 1"; break;
			case AUDIO_ID: case IMAGE_ID: where = "_id = " + id; break;
			case GENRES: where = "audio_id = " + id; break;
			case ARTIST_ALBUMS: where = "_id IN (SELECT album_id FROM files WHERE artist_id = " + id + ")"; break;
			case MEMBERS: where = "playlist_id = " + id; break;
			case ALBUMART_ID: where = "album_id = " + id; break;
			default: where = "1";
		}
		return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
	}

	/** The number in a URI such as external/audio/media/#, playlists/#/members or albumart/#. */
	private static String id(Uri uri) {
		return uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
	}

	/** Fills the keys and ids MediaStore derives from the title, album, artist and genre names. */
	private static ContentValues withKeys(SQLiteDatabase db, ContentValues row) {
		if (row.containsKey("title")) {
			row.put("title_key", key(row.getAsString("title")));
		}
		for (String column : new String[] {"album", "artist", "genre"}) {
			if (row.containsKey(column)) {
				String name = row.getAsString(column);
				row.put(column + "_key", key(name));
				row.put(column + "_id", name == null ? null : idFor(db, column + "s", name));
			}
		}
		return row;
	}

	private static String key(String name) {
		// Keys in this stub are only the lower-cased name, unlike Android's
		// MediaStore.Audio.keyFor, which also drops leading articles and punctuation and builds a
		// collation key, so ordering by a *_key column can differ from the device's.
		return name == null ? null : name.toLowerCase(Locale.ROOT);
	}

	private static long idFor(SQLiteDatabase db, String table, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		return DatabaseUtils.longForQuery(db, "SELECT _id FROM " + table + " WHERE name = ?", new String[] {name});
	}
}
