/*
 * Drives the home screen through Robolectric. Each test launches it with a launcher intent and
 * drains the main looper so work posted at startup has run, then reads or clicks entries of its
 * grid by adapter position. Position 0 is the header and positions 1 to 6 are the tiles. The
 * assertions cover the counts for six songs, the request code 147 used for every screen a tile
 * opens, the toolbar menu targets, and the rate prompt, whose state lives in the "apprater"
 * preferences.
 */
package com.zennerix.musiclight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zennerix.musiclight.activities.EqualizerActivity;
import com.zennerix.musiclight.activities.FavoriteActivity;
import com.zennerix.musiclight.activities.FileActivity;
import com.zennerix.musiclight.activities.MainActivity;
import com.zennerix.musiclight.activities.PlaylistActivity;
import com.zennerix.musiclight.activities.SearchActivity;
import com.zennerix.musiclight.activities.SetActivity;
import com.zennerix.musiclight.activities.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen: the library counts, the screens its tiles open, its menu and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The suffix the app appends to song counts. Expected strings are built from it so that the
	 * number and the suffix are checked as one value, e.g. "6" + SONGS for six songs.
	 */
	private static final String SONGS = " \uD83C\uDFA7\uD83C\uDFB5";

	/**
	 * setup() takes the activity through create, start, resume and visible. The idle then runs
	 * whatever was posted to the main looper, such as filling the grid, before the test reads any
	 * views.
	 */
	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Scrolling and idling first makes sure the row is bound. For an unbound position,
	 * findViewHolderForAdapterPosition gives null and reading itemView would then throw.
	 */
	private static View tile(Activity activity, int position) {
		RecyclerView grid = (RecyclerView) activity.findViewById(R.id.main_recycler_view);
		grid.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return grid.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View tile, int id) {
		return ((TextView) tile.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTheLibraryCountsFromTheStore() {
		MainActivity activity = start();
		// The header at position 0 shows the total count of six songs.
		assertEquals("6" + SONGS, text(tile(activity, 0), R.id.header_count));
		List<String> tiles = new ArrayList<String>();
		// Each tile is read as "label: count" so that one list compares all six tiles. The Folders
		// tile has an empty count.
		for (int i = 1; i < 7; i++) {
			tiles.add(text(tile(activity, i), R.id.textView) + ": " + text(tile(activity, i), R.id.textView2));
		}
		assertEquals(Arrays.asList("Albums: 3 Albums", "Artists: 2 \uD83C\uDFA4\uD83D\uDC64", "Favorites: 0" + SONGS,
				"Playlists: 1 Playlist", "Folders: ", "Recently added: 6" + SONGS), tiles);
	}

	@Test
	public void headerAndTilesStartTheirScreensForResult147() {
		MainActivity activity = start();
		Class<?>[] screens = {TabActivity.class, TabActivity.class, TabActivity.class, FavoriteActivity.class,
				PlaylistActivity.class, FileActivity.class, TabActivity.class};
		// -1 is the default passed to getIntExtra, so it stands for "no SELECT_TAB extra". The
		// header and the Albums, Artists and Recently added tiles open TabActivity at tabs 0, 1, 2
		// and 3.
		int[] tabs = {0, 1, 2, -1, -1, -1, 3};
		for (int i = 0; i < 7; i++) {
			tile(activity, i).performClick();
			// getNextStartedActivityForResult takes the oldest recorded start, so each pass checks
			// the start caused by its own click.
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(147, started.requestCode);
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(tabs[i], started.intent.getIntExtra("SELECT_TAB", -1));
		}
	}

	@Test
	public void favoritesChangeAnsweredWith147RefreshesTheFavoritesCount() {
		MainActivity activity = start();
		Context context = RuntimeEnvironment.getApplication();
		// One song goes into the playlist named Favorites before the result arrives, so the
		// refreshed count differs from the 0 shown at startup.
		MediaUtils.addSongToPlaylist(context, MediaUtils.getPlaylistIdByName(context, "Favorites"),
				MediaUtilsTest.song(context, "morning.mp3"), "Added to favorite");
		tile(activity, 3).performClick();
		Intent favorites = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Delivers result code 147 with FAV_CHANGE set, as if the favorites screen had returned.
		// The idle that follows lets the refresh reach the tile.
		shadowOf(activity).receiveResult(favorites, 147, new Intent().putExtra("FAV_CHANGE", true));
		shadowOf(Looper.getMainLooper()).idle();
		// After the refresh the tile shows the plain text "1 Songs", not the SONGS suffix used at
		// startup.
		assertEquals("1 Songs", text(tile(activity, 3), R.id.textView2));
	}

	@Test
	public void menuOpensSettingsEqualizerSearchShareAndFeedbackWithoutSleepTimer() {
		MainActivity activity = start();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_toolbar);
		assertNull(toolbar.getMenu().findItem(R.id.action_sleep_timer));
		int[] items = {R.id.action_setting, R.id.action_equalizer, R.id.action_search, R.id.action_share, R.id.action_feedback};
		String[] started = {SetActivity.class.getName(), EqualizerActivity.class.getName(), SearchActivity.class.getName(),
				Intent.ACTION_SEND, Intent.ACTION_CHOOSER};
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(activity).clickMenuItem(items[i]));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// Settings, equalizer and search start explicit intents and are matched by class name.
			// Share and feedback start intents with no component, so their action is compared
			// instead; feedback gives ACTION_CHOOSER because the mail intent is wrapped in a
			// chooser.
			assertEquals(started[i], intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
		}
	}

	@Test
	public void rateDialogComesOnTheSeventhLaunchADayAfterTheFirstAndRateNowOpensTheStorePage() {
		start();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		// A first launch stores launch_count 1 and shows no dialog.
		assertEquals(1, prefs.getLong("launch_count", 0));
		assertNull(ShadowDialog.getLatestDialog());

		// Sets the count to 6 and the first launch 86400000 ms (one day) back, so the next start
		// counts as the seventh launch a day later. commit() writes synchronously, so start()
		// already sees these values.
		prefs.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 86400000L).commit();
		MainActivity activity = start();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The positive button opens the store page for the app's package, sets dontshowagain and
		// dismisses the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zennerix.musiclight", store.getDataString());
		assertTrue(prefs.getBoolean("dontshowagain", false));
		assertFalse(dialog.isShowing());
	}
}
