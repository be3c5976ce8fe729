/*
 * Opens the settings screen from the home screen's menu and checks its two preferences through the
 * dialogs they open. tapPreference() clicks a row of the preference ListView and returns the
 * newest dialog, which for row 0 holds the theme swatch grid and for row 1 is the album-view list.
 * Effects are checked in default SharedPreferences, in the background colors of windows and
 * toolbars, and on screens opened from home grid tiles after the change. The home activity is kept
 * in a controller so one test can run its restart once settings close.
 */
package com.zennerix.musiclight.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.zennerix.musiclight.AlbumListFragment;
import com.zennerix.musiclight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The settings screen as the home screen's menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

	/**
	 * Held so the home screen can be paused, stopped and restarted after the settings screen
	 * closes.
	 */
	private ActivityController<MainActivity> homeController;
	private MainActivity home;
	private SetActivity screen;

	private void open() {
		homeController = Robolectric.buildActivity(MainActivity.class).setup();
		home = homeController.get();
		shadowOf(home).clickMenuItem(R.id.action_setting);
		// The settings screen is built from the intent that the home menu click started.
		screen = Robolectric.buildActivity(SetActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView preferences() {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	private Dialog tapPreference(int position) {
		// The position doubles as the id, with no view passed; the idle lets the preference show
		// its dialog before the latest one is fetched.
		preferences().performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private RecyclerView chooseTheme() {
		// Row 0 is Choose theme, whose dialog holds the swatch RecyclerView.
		return (RecyclerView) tapPreference(0).findViewById(R.id.theme_recyclerView);
	}

	/** The screen the home grid's tile at that position opens. */
	private <T extends Activity> T openTile(Class<T> screenClass, int position) {
		RecyclerView grid = (RecyclerView) home.findViewById(R.id.main_recycler_view);
		// Uses the view holder at that adapter position, so the tile must already be laid out.
		grid.findViewHolderForAdapterPosition(position).itemView.performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(screenClass, intent).setup().get();
	}

	private int color(int res) {
		return ContextCompat.getColor(screen, res);
	}

	private static int colorOf(View view) {
		// The background must be a plain ColorDrawable, or the cast throws.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void theSettingsScreenListsThePreferencesAndItsBackArrowLeavesIt() {
		open();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.set_toolbar);
		assertEquals("Settings", toolbar.getTitle());
		assertEquals(2, preferences().getCount());
		assertEquals("Choose theme", ((Preference) preferences().getItemAtPosition(0)).getTitle());
		assertEquals("Album view", ((Preference) preferences().getItemAtPosition(1)).getTitle());
		ArrayList<View> back = new ArrayList<View>();
		// The back arrow is found by its Back content description rather than by id.
		toolbar.findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		back.get(0).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void choosingAThemeSavesItAndRepaintsTheScreen() {
		open();
		RecyclerView swatches = chooseTheme();
		// Six swatches: index 1 is teal, and clicking index 2 saves theme_index 2, repaints the
		// window and toolbar red and closes the dialog.
		assertEquals(6, swatches.getChildCount());
		assertEquals(color(R.color.theme_teal), colorOf(swatches.getChildAt(1).findViewById(R.id.theme_row_square)));
		swatches.getChildAt(2).performClick();
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(screen).getInt("theme_index", 0));
		assertEquals(color(R.color.theme_red), colorOf(screen.getWindow().getDecorView()));
		assertEquals(color(R.color.theme_red), colorOf(screen.findViewById(R.id.set_toolbar)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theAlbumViewChoiceIsSavedShownAndOpensTheAlbumsPage() {
		open();
		// The summary shows the saved mode, List before any choice is made.
		assertEquals("List", ((Preference) preferences().getItemAtPosition(1)).getSummary());
		ListView options = ((AlertDialog) tapPreference(1)).getListView();
		assertEquals("Card", options.getItemAtPosition(0));
		options.performItemClick(null, 0, 0);
		// Reading with default 1 proves the saved 0 was written, not defaulted.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(screen).getInt("ALBUM_VIEW_MODE", 1));
		assertEquals("Card", ((Preference) preferences().getItemAtPosition(1)).getSummary());
		TabActivity tabs = openTile(TabActivity.class, 1);
		shadowOf(Looper.getMainLooper()).idle();
		for (android.support.v4.app.Fragment page : tabs.getSupportFragmentManager().getFragments()) {
			if (page instanceof AlbumListFragment) {
				RecyclerView albums = (RecyclerView) page.getView().findViewById(R.id.my_recycler_view);
				// After choosing Card the albums page lays its albums out as a two-column grid.
				assertEquals(2, ((GridLayoutManager) albums.getLayoutManager()).getSpanCount());
				return;
			}
		}
		// Reached only when no fragment of TabActivity is an AlbumListFragment.
		throw new AssertionError("no albums page");
	}

	@Test
	public void theSwatchGridKeepsEqualGapsAndEdges() {
		open();
		RecyclerView swatches = chooseTheme();
		RecyclerView.LayoutManager grid = swatches.getLayoutManager();
		int[][] offsets = new int[6][];
		for (int i = 0; i < 6; i++) {
			View swatch = swatches.getChildAt(i);
			offsets[i] = new int[] {grid.getLeftDecorationWidth(swatch), grid.getTopDecorationHeight(swatch),
					grid.getRightDecorationWidth(swatch), grid.getBottomDecorationHeight(swatch)};
		}
		// Three columns in two rows: neighbouring offsets sum to 50, as 16 + 34 and 33 + 17,
		// matching the outer edges, and only the first row gets a top offset.
		assertArrayEquals(new int[][] {{50, 50, 16, 50}, {34, 50, 33, 50}, {17, 50, 50, 50},
				{50, 0, 16, 50}, {34, 0, 33, 50}, {17, 0, 50, 50}}, offsets);
	}

	@Test
	public void theSavedThemePaintsTheHomeScreenOnReturnAndTheScreensOpenedAfter() {
		open();
		chooseTheme().getChildAt(4).performClick();
		// Back closes settings; home then runs stop, restart and resume, and must show the chosen
		// grey afterwards.
		screen.onBackPressed();
		homeController.pause().stop().restart().resume();
		assertEquals(color(R.color.theme_grey), colorOf(home.getWindow().getDecorView()));
		// Tile 3 opens favorites, which takes grey for its window and toolbar, the tool shade for
		// the mini player and the accent shade for the button tint.
		FavoriteActivity favorites = openTile(FavoriteActivity.class, 3);
		assertEquals(color(R.color.theme_grey), colorOf(favorites.getWindow().getDecorView()));
		assertEquals(color(R.color.theme_grey), colorOf(favorites.findViewById(R.id.toolbar)));
		assertEquals(color(R.color.theme_grey_tool), colorOf(favorites.findViewById(R.id.include)));
		assertEquals(color(R.color.theme_grey_accent),
				((FloatingActionButton) favorites.findViewById(R.id.fav_fab)).getBackgroundTintList().getDefaultColor());
	}
}
