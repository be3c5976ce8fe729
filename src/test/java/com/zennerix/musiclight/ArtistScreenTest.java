package com.zennerix.musiclight;

import static com.zennerix.musiclight.MediaUtilsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zennerix.musiclight.activities.AlbumActivity;
import com.zennerix.musiclight.activities.ArtistActivity;
import com.zennerix.musiclight.model.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The artist screen, started as TabActivity's artists page starts it. */
@RunWith(RobolectricTestRunner.class)
public class ArtistScreenTest extends SongScreenTest {

	private long artistId() {
		for (Playlist artist : MediaUtils.getArtists(context)) {
			if (artist.getName().equals("Ana Sol")) {
				return artist.getId();
			}
		}
		return -1;
	}

	@Override
	Class<? extends AppCompatActivity> screenClass() {
		return ArtistActivity.class;
	}

	@Override
	Intent intent() {
		return new Intent(context, ArtistActivity.class).putExtra("ARTIST_NAME", "Ana Sol")
				.putExtra("ARTIST_ID", artistId()).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
	}

	@Override
	int fab() {
		return R.id.artist_fab;
	}

	@Override
	long marker() {
		return service.getQueueArtistId();
	}

	@Override
	long listMarker() {
		return artistId();
	}

	@Test
	public void albumStripOpensTheAlbumScreen() {
		start();
		assertEquals("Ana Sol", screen.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Afternoon", "Moonrise", "Morning Light", "Starfall"), titles(songs()));
		RecyclerView strip = (RecyclerView) screen.findViewById(R.id.toolbar_recycler_view);
		assertEquals(2, strip.getAdapter().getItemCount());
		View night = strip.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("Night Sky", ((TextView) night.findViewById(R.id.albumText)).getText().toString());
		night.performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, opened.getFlags());
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, opened).setup().get();
		idle();
		RecyclerView songs = (RecyclerView) album.findViewById(R.id.album_recycler_view);
		assertEquals("Night Sky", album.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Moonrise", "Starfall"), titles(((FavoriteSongAdapter) songs.getAdapter()).getSongs()));
	}
}
