/*
 * Checks the library queries and helpers of MediaUtils against a sample library of six songs by
 * two artists in three albums of two tracks each. Four of the songs sit directly in the music
 * folder and two in its Night subfolder. Songs are located by file path through song(), and most
 * results are compared as title lists, so order matters in every list assertion. Several tests
 * change media store rows or delete files, yet each one expects the full six songs when it starts.
 * song() and titles() are also used by the home screen and now-playing tests.
 */
package com.zennerix.musiclight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.zennerix.musiclight.model.MediaItem;
import com.zennerix.musiclight.model.Playlist;
import com.zennerix.musiclight.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.DeviceApplication;

/** The library jobs of MediaUtils on the stand-in device's six sample songs. */
@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

	private static final String SONGS = " \uD83C\uDFA7\uD83C\uDFB5";

	/**
	 * The Robolectric application for the running test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Names are taken relative to the device's music folder and may include the subfolder, e.g.
	 * "Night/starfall.mp3".
	 */
	static File file(String name) {
		return new File(DeviceApplication.musicFolder(), name);
	}

	/**
	 * Gives null when no library row has that path, as the nowhere.mp3 check shows.
	 */
	static Song song(Context context, String name) {
		return MediaUtils.findSongByPath(context, file(name).getPath());
	}

	static List<String> titles(List<Song> songs) {
		List<String> titles = new ArrayList<String>();
		for (Song s : songs) {
			titles.add(s.getTitle());
		}
		return titles;
	}

	/**
	 * Joins title, artist and track count with slashes so that a whole album list compares in one
	 * assertEquals.
	 */
	private static List<String> albumTitles(List<MediaItem> albums) {
		List<String> titles = new ArrayList<String>();
		for (MediaItem m : albums) {
			titles.add(m.getTitle() + "/" + m.getArtist() + "/" + m.getSongCount());
		}
		return titles;
	}

	@Test
	public void songsComeInTheSortOrderWithFileInPathAndAlbumName() {
		// The second argument is the sort order, here title descending.
		ArrayList<Song> songs = MediaUtils.querySongs(context, "title DESC");
		assertEquals(Arrays.asList("Stone Bridge", "Starfall", "River Bend", "Morning Light", "Moonrise", "Afternoon"),
				titles(songs));
		// The path is the absolute file path, so it matches file() built on the same music folder.
		assertEquals(file("stone_bridge.mp3").getPath(), songs.get(0).getPath());
		assertEquals("River Songs", songs.get(0).getAlbum());
		assertEquals("Bo Rivers", songs.get(0).getArtist());
	}

	@Test
	public void albumsComeInTheSortOrderWithArtistAndTrackCount() {
		// Descending album order gives River Songs, Night Sky, Daylight, each with two tracks.
		assertEquals(Arrays.asList("River Songs/Bo Rivers/2", "Night Sky/Ana Sol/2", "Daylight/Ana Sol/2"),
				albumTitles(MediaUtils.queryAlbums(context, "album DESC")));
	}

	@Test
	public void artistsHaveTheirSongCounts() {
		// Artists come back as Playlist objects: Ana Sol with 4 songs comes before Bo Rivers with
		// 2.
		ArrayList<Playlist> artists = MediaUtils.getArtists(context);
		assertEquals(2, artists.size());
		assertEquals("Ana Sol", artists.get(0).getName());
		assertEquals(4, artists.get(0).getSongCount());
		assertEquals("Bo Rivers", artists.get(1).getName());
		assertEquals(2, artists.get(1).getSongCount());
	}

	@Test
	public void anArtistHasHisAlbumsAndSongs() {
		long anaSol = MediaUtils.getArtists(context).get(0).getId();
		assertEquals(Arrays.asList("Daylight/Ana Sol/2", "Night Sky/Ana Sol/2"),
				albumTitles(MediaUtils.getArtistAlbums(context, anaSol)));
		ArrayList<Song> songs = MediaUtils.getArtistSongs(context, anaSol);
		// Ana Sol's four songs span both of her albums and come in title order. Index 1, Moonrise,
		// lies in the Night subfolder.
		assertEquals(Arrays.asList("Afternoon", "Moonrise", "Morning Light", "Starfall"), titles(songs));
		assertEquals(file("Night/moonrise.mp3").getPath(), songs.get(1).getPath());
	}

	@Test
	public void anAlbumsSongsComeInTrackOrder() {
		// Ascending album order puts Daylight first.
		long daylight = MediaUtils.queryAlbums(context, "album").get(0).getAlbumId();
		ArrayList<Song> songs = MediaUtils.getAlbumSongs(context, daylight);
		// The songs come in track order rather than title order, so Morning Light comes before
		// Afternoon.
		assertEquals(Arrays.asList("Morning Light", "Afternoon"), titles(songs));
		assertEquals("Daylight", songs.get(0).getAlbum());
		assertEquals(file("morning.mp3").getPath(), songs.get(0).getPath());
	}

	@Test
	public void recentlyAddedLeavesOutASongAddedAMonthAgo() {
		ContentValues values = new ContentValues();
		// DATE_ADDED is in seconds, so milliseconds are divided by 1000 before subtracting 30 days
		// of 86400 seconds each.
		values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - 30 * 24 * 3600);
		context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
				"title = ?", new String[] {"Afternoon"});
		// Only the five untouched songs remain, in title order, so a song added thirty days ago
		// falls outside the recent list.
		assertEquals(Arrays.asList("Moonrise", "Morning Light", "River Bend", "Starfall", "Stone Bridge"),
				titles(MediaUtils.getRecentlyAddedSongs(context)));
	}

	@Test
	public void aFolderHasItsOwnSongsOrAlsoThoseOfItsSubFolders() {
		String music = DeviceApplication.musicFolder().getPath();
		// With false only the four files directly in the folder count; true adds the two under
		// Night, giving all six.
		assertEquals(Arrays.asList("Afternoon", "Morning Light", "River Bend", "Stone Bridge"),
				titles(MediaUtils.getSongsInFolder(context, music, false)));
		assertEquals(6, MediaUtils.getSongsInFolder(context, music, true).size());
		assertEquals(Arrays.asList("Moonrise", "Starfall"),
				titles(MediaUtils.getSongsInFolder(context, music + "/Night", false)));
	}

	@Test
	public void findsASongByPathAndAnAlbumByName() {
		Song song = song(context, "Night/starfall.mp3");
		assertEquals("Starfall", song.getTitle());
		assertEquals("Night Sky", song.getAlbum());
		assertEquals(file("Night/starfall.mp3").getPath(), song.getPath());
		assertNull(song(context, "nowhere.mp3"));
		MediaItem album = MediaUtils.findAlbumByName(context, "Night Sky");
		assertEquals("Ana Sol", album.getArtist());
		// The album found by name carries the same id as the song's album.
		assertEquals(song.getAlbumId(), (long) album.getAlbumId());
		assertNull(MediaUtils.findAlbumByName(context, "Nowhere"));
	}

	@Test
	public void songInfoAndAnAlbumsNameAreUpdated() {
		// The read-back shows the argument order as title, album, artist: Dawn is the title, First
		// Light the album and Ana Sun the artist.
		MediaUtils.updateSongInfo(context, song(context, "morning.mp3"), "Dawn", "First Light", "Ana Sun");
		Song song = song(context, "morning.mp3");
		assertEquals("Dawn / Ana Sun / First Light", song.getTitle() + " / " + song.getArtist() + " / " + song.getAlbum());

		// Renaming an album's tracks leaves no album under the old name, and both tracks appear
		// under the new one.
		MediaUtils.setAlbumNameForTracks(context, MediaUtils.findAlbumByName(context, "River Songs").getAlbumId(), "Rivers");
		assertNull(MediaUtils.findAlbumByName(context, "River Songs"));
		assertEquals(2, MediaUtils.findAlbumByName(context, "Rivers").getSongCount());
		assertEquals("Rivers", song(context, "river_bend.mp3").getAlbum());
	}

	@Test
	public void deletedSongsLoseFileAndRow() {
		ArrayList<Song> songs = new ArrayList<Song>(Arrays.asList(song(context, "afternoon.mp3"), song(context, "Night/moonrise.mp3")));
		// deleteSongs returns the songs it removed, here both. After that the files are gone and
		// the query no longer returns their rows.
		assertEquals(songs, MediaUtils.deleteSongs(context, songs));
		assertFalse(file("afternoon.mp3").exists());
		assertFalse(file("Night/moonrise.mp3").exists());
		assertEquals(Arrays.asList("Morning Light", "River Bend", "Starfall", "Stone Bridge"),
				titles(MediaUtils.querySongs(context, "title")));
	}

	@Test
	public void songDetailsHaveTagsLengthSizeYearAndGenre() {
		// The order is title, artist, album, length as m:ss, size in KB with two decimals, year
		// and genre.
		assertArrayEquals(new String[] {"River Bend", "Bo Rivers", "River Songs", "0:03", "3.45 KB", "2020", "Folk"},
				MediaUtils.getSongDetails(context, song(context, "river_bend.mp3")));
	}

	@Test
	public void librarySummaryCountsSongsAlbumsArtistsFavoritesPlaylistsAndRecent() {
		// These are the same seven strings the home screen shows: songs, albums, artists,
		// favorites, playlists, an empty folders entry and recently added.
		assertArrayEquals(new String[] {"6" + SONGS, "3 Albums", "2 \uD83C\uDFA4\uD83D\uDC64", "0" + SONGS, "1 Playlist", "", "6" + SONGS},
				MediaUtils.getLibrarySummary(context));
	}

	@Test
	public void shareIntentsCarryTheAppLinkAndTheSongFiles() {
		Intent app = MediaUtils.createShareAppIntent();
		assertEquals(Intent.ACTION_SEND, app.getAction());
		assertEquals("text/plain", app.getType());
		// Only the end of the shared text is checked, the app's package id.
		assertTrue(app.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.zennerix.musiclight"));

		Song song = song(context, "morning.mp3");
		// A single-song share carries a file Uri whose path is the song's file.
		Uri stream = MediaUtils.createShareSongIntent(song).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(file("morning.mp3"), new File(stream.getPath()));

		Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		MediaUtils.shareSongs(activity, new ArrayList<Song>(Arrays.asList(song, song(context, "river_bend.mp3"))));
		// shareSongs starts a chooser, so the ACTION_SEND_MULTIPLE intent is read from the
		// chooser's EXTRA_INTENT. Its file Uris keep the order of the songs passed in.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(file("morning.mp3")), Uri.fromFile(file("river_bend.mp3"))),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void supportMailGoesToSupportWithTheAppVersionBelow() {
		Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// The mail intent is started inside a chooser titled "Send feedback".
		MediaUtils.sendSupportEmail(activity);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Send feedback", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"support@zennerix.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Music Light feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body starts with two blank lines, then a "--" separator, then the app version,
		// device and Android release as the runner reports them.
		assertEquals("\n\n--\nApp version: 1.0\nDevice: robolectric\nAndroid: 15", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
