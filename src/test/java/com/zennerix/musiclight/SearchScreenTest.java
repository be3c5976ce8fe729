/*
 * Opens SearchActivity with a plain intent, finds the SearchView in its toolbar menu and the
 * results RecyclerView, then types queries and reads back the titles the adapter holds. By these
 * assertions, matching ignores case and covers title, artist and file path. Taps and long presses
 * on results are checked against the running AudioPlayService, the media store's playlists and the
 * share intent. The looper is run through SongScreenTest.idle.
 */
package com.zennerix.musiclight;

import static com.zennerix.musiclight.MediaUtilsTest.song;
import static com.zennerix.musiclight.MediaUtilsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zennerix.musiclight.activities.SearchActivity;
import com.zennerix.musiclight.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.Services;

/**
 * The search screen, started as the screens' menu item action_search starts it. Song paths hold the
 * test's temporary folder, named after the test, so the queries are words no test name holds.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private SearchActivity screen;
	private SearchView field;
	private RecyclerView list;

	@Before
	public void start() {
		// setup() runs through resume, so the toolbar menu and its action view exist when the
		// field is looked up.
		screen = Robolectric.buildActivity(SearchActivity.class, new Intent(context, SearchActivity.class)).setup().get();
		SongScreenTest.idle();
		field = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar_search)).getMenu().findItem(R.id.action_search_menu).getActionView();
		list = (RecyclerView) screen.findViewById(R.id.recycler_view);
	}

	private List<String> type(String query) {
		// Passing false filters as typing would, without submitting the query.
		field.setQuery(query, false);
		SongScreenTest.idle();
		List<String> shown = new ArrayList<String>();
		// A single holder of view type 0 is rebound for each position, so every match is read,
		// including rows not laid out. The cast expects the adapter to make FavSongViewHolder.
		RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.getAdapter().bindViewHolder(row, i);
			shown.add(((FavoriteSongAdapter.FavSongViewHolder) row).titleText.getText().toString());
		}
		return shown;
	}

	/** Long-presses the first result and picks an item of its dialog. */
	private void choose(int item) {
		// Position 0 must be laid out. The callers' query puts Stone Bridge first, which the title
		// check confirms.
		list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Stone Bridge", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
		// Item order as the tests use it: 0 play next, 1 add to queue, 2 add to playlist, 3 share.
		assertEquals("Play next", dialog.getListView().getAdapter().getItem(0).toString());
		dialog.getListView().performItemClick(null, item, item);
		SongScreenTest.idle();
	}

	@Test
	public void theFieldIsOpenAndTypingFiltersTheSongs() {
		// The screen opens with the field already expanded.
		assertFalse(field.isIconified());
		assertEquals(Arrays.asList("River Bend", "Stone Bridge"), type("RIVER")); // a title, and the artist Bo Rivers
	}

	@Test
	public void matchingTakesTheFilePathAndAnEmptyQueryShowsAll() {
		// The slashes make the query match the Night folder in the path, ignoring case; both songs
		// there are found.
		assertEquals(Arrays.asList("Moonrise", "Starfall"), type("/nIGHT/"));
		// An empty query lists all six songs, ordered by title.
		assertEquals(Arrays.asList("Afternoon", "Moonrise", "Morning Light", "River Bend", "Starfall", "Stone Bridge"), type(""));
	}

	@Test
	public void tapPlaysTheResultsFromThatSong() {
		List<String> results = type("sol");
		// Position 2 is the third match. The queue must become exactly the matches, with the index
		// on the tapped one.
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		SongScreenTest.idle();
		AudioPlayService service = Services.running(AudioPlayService.class);
		assertEquals(results, titles(service.getPlaylist()));
		assertEquals(2, service.getCurrentIndex());
		assertTrue(service.getMediaPlayer().isPlaying());
		// The queue's album and artist ids must add up to 0 for a queue loaded from search
		// results.
		assertEquals(0, service.getQueueAlbumId() + service.getQueueArtistId());
	}

	@Test
	public void longPressPlaysNextQueuesAddsToAPlaylistAndShares() {
		long road = MediaUtils.createPlaylist(context, "Road");
		type("stone");
		AudioPlayService service = Services.running(AudioPlayService.class);
		// A one-song queue makes each insertion easy to see.
		service.setPlaylist(new ArrayList<Song>(Arrays.asList(song(context, "morning.mp3"))));
		// Play next inserts Stone Bridge after the current song; add to queue then appends it at
		// the end.
		choose(0);
		assertEquals(Arrays.asList("Morning Light", "Stone Bridge"), titles(service.getPlaylist()));
		choose(1);
		assertEquals(Arrays.asList("Morning Light", "Stone Bridge", "Stone Bridge"), titles(service.getPlaylist()));
		// Add to playlist opens a second dialog of playlist names with "New" first. Picking item 1
		// puts the song in Road.
		choose(2);
		ListAdapter names = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		assertEquals(Arrays.asList("New", "Road"), Arrays.asList(names.getItem(0).toString(), names.getItem(1).toString()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("Stone Bridge"), titles(MediaUtils.getPlaylistSongs(context, road)));
		choose(3);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals("Share Sound File", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file:///" + song(context, "stone_bridge.mp3").getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void homeCloses() {
		// The toolbar's home item finishes the screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}
}
