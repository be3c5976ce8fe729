/*
 * Tests MediaUtils' playlist functions against the media store Robolectric gives the test
 * application: creating, listing, renaming, deleting, adding and removing members, find-or-create,
 * and the add and create dialogs. Songs come from MediaUtilsTest.song, which resolves a file name
 * to a Song. The ids returned by createPlaylist or getOrCreatePlaylistId are used to query the
 * store afterwards. The expected name arrays hold only playlists the test itself made, so each
 * test relies on starting with none.
 */
package com.zennerix.musiclight;

import static com.zennerix.musiclight.MediaUtilsTest.file;
import static com.zennerix.musiclight.MediaUtilsTest.song;
import static com.zennerix.musiclight.MediaUtilsTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.zennerix.musiclight.model.Playlist;
import com.zennerix.musiclight.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The playlist jobs of MediaUtils on the stand-in media store. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds one Song per file name in the given order, which is also the order they are added to
	 * a playlist.
	 */
	private ArrayList<Song> songs(String... names) {
		ArrayList<Song> songs = new ArrayList<Song>();
		for (String name : names) {
			songs.add(song(context, name));
		}
		return songs;
	}

	@Test
	public void createdPlaylistsAreListedByNameWithTheirSizes() {
		long road = MediaUtils.createPlaylist(context, "Road");
		long evening = MediaUtils.createPlaylist(context, "Evening");
		MediaUtils.addSongsToPlaylist(context, road, songs("morning.mp3"), "Added");
		// Listed by name: Evening comes before Road although it was created second. Each entry
		// carries its id and member count.
		ArrayList<Playlist> playlists = MediaUtils.getPlaylists(context);
		assertEquals(2, playlists.size());
		assertEquals("Evening", playlists.get(0).getName());
		assertEquals(evening, playlists.get(0).getId());
		assertEquals(0, playlists.get(0).getSongCount());
		assertEquals("Road", playlists.get(1).getName());
		assertEquals(road, playlists.get(1).getId());
		assertEquals(1, playlists.get(1).getSongCount());
		// getPlaylistNames puts a leading "New" choice before the same name-ordered list; the add
		// dialog shows these choices.
		assertArrayEquals(new String[] {"New", "Evening", "Road"}, MediaUtils.getPlaylistNames(context));
	}

	@Test
	public void aRenamedPlaylistKeepsItsIdAndSongs() {
		long road = MediaUtils.createPlaylist(context, "Road");
		MediaUtils.addSongsToPlaylist(context, road, songs("morning.mp3"), "Added");
		// The new name comes before the id. The id stays the same and only the name changes.
		MediaUtils.renamePlaylist(context, "Trip", road);
		assertEquals(road, MediaUtils.getPlaylistIdByName(context, "Trip"));
		// -1 is returned for a name no playlist has.
		assertEquals(-1, MediaUtils.getPlaylistIdByName(context, "Road"));
		assertEquals(Arrays.asList("Morning Light"), titles(MediaUtils.getPlaylistSongs(context, road)));
	}

	@Test
	public void aDeletedPlaylistIsGone() {
		long road = MediaUtils.createPlaylist(context, "Road");
		MediaUtils.createPlaylist(context, "Evening");
		MediaUtils.deletePlaylist(context, road);
		assertArrayEquals(new String[] {"New", "Evening"}, MediaUtils.getPlaylistNames(context));
	}

	@Test
	public void severalSongsAreAddedAndListedAsMembers() {
		long road = MediaUtils.createPlaylist(context, "Road");
		// The last argument is the toast text shown once the songs are added.
		MediaUtils.addSongsToPlaylist(context, road, songs("river_bend.mp3", "Night/starfall.mp3", "morning.mp3"), "Added to Road");
		assertEquals("Added to Road", ShadowToast.getTextOfLatestToast());
		assertEquals(3, MediaUtils.getPlaylistSize(road, context));
		ArrayList<Song> members = MediaUtils.getPlaylistSongs(context, road);
		// Members come back in the order they were added, not by title.
		assertEquals(Arrays.asList("River Bend", "Starfall", "Morning Light"), titles(members));
		// starfall.mp3 sits in the Night subfolder, and its member entry keeps that path and the
		// album read from the file.
		assertEquals(file("Night/starfall.mp3").getPath(), members.get(1).getPath());
		assertEquals("Night Sky", members.get(1).getAlbum());
	}

	@Test
	public void aRemovedSongLeavesThePlaylist() {
		long road = MediaUtils.createPlaylist(context, "Road");
		ArrayList<Song> songs = songs("river_bend.mp3", "Night/starfall.mp3", "morning.mp3");
		MediaUtils.addSongsToPlaylist(context, road, songs, "Added");
		// The call returns true on removal; the other members keep their order.
		assertTrue(MediaUtils.removeSongFromPlaylist(context, road, songs.get(1), "Removed"));
		assertEquals(Arrays.asList("River Bend", "Morning Light"), titles(MediaUtils.getPlaylistSongs(context, road)));
	}

	@Test
	public void favoritesIsCreatedOnce() {
		// The second call finds the existing playlist instead of creating another with the same
		// name.
		long favorites = MediaUtils.getOrCreatePlaylistId(context, "Favorites");
		assertEquals(favorites, MediaUtils.getOrCreatePlaylistId(context, "Favorites"));
		assertArrayEquals(new String[] {"New", "Favorites"}, MediaUtils.getPlaylistNames(context));
	}

	@Test
	public void pickingNewInTheAddDialogAddsTheSongToANewPlaylistNotASecondFavorites() {
		long favorites = MediaUtils.getOrCreatePlaylistId(context, "Favorites");
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		MediaUtils.showAddToPlaylistDialog(activity, song(context, "stone_bridge.mp3"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 is the leading "New" choice, and Favorites is item 1. The song must go to a newly
		// made playlist, leaving Favorites empty.
		dialog.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The list now shows the leading choice, Favorites, then the made playlist, which is
		// itself named "New".
		assertArrayEquals(new String[] {"New", "Favorites", "New"}, MediaUtils.getPlaylistNames(context));
		assertEquals(0, MediaUtils.getPlaylistSize(favorites, context));
		// Only the made playlist is stored under the name "New", so this lookup finds it.
		long added = MediaUtils.getPlaylistIdByName(context, "New");
		assertEquals(Arrays.asList("Stone Bridge"), titles(MediaUtils.getPlaylistSongs(context, added)));
	}

	@Test
	public void theCreateDialogMakesThePlaylistOfTheSelectedSongs() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		MediaUtils.showCreatePlaylistDialog(activity, songs("afternoon.mp3", "stone_bridge.mp3"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText("Road Trip");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] {"New", "Road Trip"}, MediaUtils.getPlaylistNames(context));
		long road = MediaUtils.getPlaylistIdByName(context, "Road Trip");
		assertEquals(Arrays.asList("Afternoon", "Stone Bridge"), titles(MediaUtils.getPlaylistSongs(context, road)));
		// The toast names the playlist that was typed in.
		assertEquals("Added selected songs to Road Trip", ShadowToast.getTextOfLatestToast());
	}
}
