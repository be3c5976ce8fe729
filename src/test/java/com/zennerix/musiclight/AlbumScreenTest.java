package com.zennerix.musiclight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.zennerix.musiclight.activities.AlbumActivity;
import com.zennerix.musiclight.model.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** The album screen, started as TabActivity's albums page starts it. */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest extends SongScreenTest {

	static long albumId(Context context, String title) {
		for (MediaItem album : MediaUtils.queryAlbums(context, null)) {
			if (album.getTitle().equals(title)) {
				return album.getAlbumId();
			}
		}
		return -1;
	}

	/** Gives the album Pictures/cover.png as its art, as the album editor stores it. */
	static void giveArt(Context context, String title) {
		ContentValues art = new ContentValues();
		art.put("album_id", albumId(context, title));
		art.put("_data", new File(Environment.getExternalStorageDirectory(), "Pictures/cover.png").getPath());
		context.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), art);
	}

	@Override
	Class<? extends AppCompatActivity> screenClass() {
		return AlbumActivity.class;
	}

	@Override
	Intent intent() {
		return new Intent(context, AlbumActivity.class).putExtra("ALBUM_NAME", "Daylight")
				.putExtra("ALBUM_ID", albumId(context, "Daylight")).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
	}

	@Override
	int fab() {
		return R.id.album_fab;
	}

	@Override
	long marker() {
		return service.getQueueAlbumId();
	}

	@Override
	long listMarker() {
		return albumId(context, "Daylight");
	}

	@Test
	public void headerShowsTheAlbumNameAndArt() {
		giveArt(context, "Daylight");
		start();
		assertEquals("Daylight", ((CollapsingToolbarLayout) screen.findViewById(R.id.main_collapsing)).getTitle());
		assertEquals(Arrays.asList("Morning Light", "Afternoon"), MediaUtilsTest.titles(songs()));
		ImageView backdrop = (ImageView) screen.findViewById(R.id.main_backdrop);
		idle();
		assertNotNull(backdrop.getDrawable());
	}
}
