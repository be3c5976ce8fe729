/*
 * Abstract base for the album and artist screens' tests. Each subclass supplies the activity
 * class, its launch intent, the floating button's id and the two marker values, and inherits every
 * test below. start() must come first in each test: it makes an AdManager, builds and sets up the
 * screen, idles, then fetches the running AudioPlayService and the album_recycler_view list. The
 * helpers read the list's songs from its FavoriteSongAdapter, tap or long-press rows, drive the
 * selection's action mode, which is read from the screen's actionMode field by reflection, and
 * pick up started activities. The tests compare the service's queue, index and player with that
 * list.
 */
package com.zennerix.musiclight;

import static com.zennerix.musiclight.MediaUtilsTest.song;
import static com.zennerix.musiclight.MediaUtilsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennerix.musiclight.activities.EqualizerActivity;
import com.zennerix.musiclight.activities.PlayScreenActivity;
import com.zennerix.musiclight.activities.SearchActivity;
import com.zennerix.musiclight.model.Song;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.Services;

/** The song jobs the album and artist screens share; each subclass starts its screen as the app does. */
public abstract class SongScreenTest {

	final Context context = RuntimeEnvironment.getApplication();
	AppCompatActivity screen;
	AudioPlayService service;
	RecyclerView list;

	/**
	 * The activity the subclass tests, built by start() with intent().
	 */
	abstract Class<? extends AppCompatActivity> screenClass();

	/** The intent the screen's caller starts it with. */
	abstract Intent intent();

	/**
	 * Id of the floating button that plays the list shuffled.
	 */
	abstract int fab();

	/** The service slot the screen marks its loaded list with, and the value it puts there. */
	abstract long marker();

	/**
	 * The value the marker slot should hold once a tap has loaded the screen's list into the
	 * queue; tapPlaysTheListFromThatSong compares the two.
	 */
	abstract long listMarker();

	void start() {
		new AdManager(context); // MainActivity makes it at start; the screens read its ad
		screen = Robolectric.buildActivity(screenClass(), intent()).setup().get();
		idle();
		service = Services.running(AudioPlayService.class);
		// Both screens lay out their songs under this id.
		list = (RecyclerView) screen.findViewById(R.id.album_recycler_view);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<Song> songs() {
		// The adapter's own list is read, so the tests see its order and any rows removed after a
		// delete.
		return ((FavoriteSongAdapter) list.getAdapter()).getSongs();
	}

	View row(int row) {
		// Throws if the row is not laid out; the tests use only the first rows.
		return list.findViewHolderForAdapterPosition(row).itemView;
	}

	void tap(int row) {
		row(row).performClick();
		idle();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	String playing() {
		return service.getPlaylist().get(service.getCurrentIndex()).getTitle();
	}

	ActionMode selection() throws Exception {
		// getDeclaredField sees only fields declared on the screen's exact class, so that class
		// must declare actionMode itself. The field is null until a long press starts a selection.
		Field field = screen.getClass().getDeclaredField("actionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(screen);
	}

	void select(int action) throws Exception {
		// Runs the action-mode item as if it were tapped; 0 passes no flags.
		selection().getMenu().performIdentifierAction(action, 0);
		idle();
	}

	void delete(int row) throws Exception {
		// The long press selects just this row, and the confirm dialog's positive button deletes
		// it.
		row(row).performLongClick();
		select(R.id.menu_mode_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	Intent next() {
		return shadowOf(screen).getNextStartedActivity();
	}

	ImageButton heart(int row) {
		return (ImageButton) row(row).findViewById(R.id.imageButton_favorite);
	}

	/**
	 * Reads the resource id the button's drawable was loaded from, so it can be compared with
	 * R.drawable constants.
	 */
	static int icon(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tapPlaysTheListFromThatSong() {
		start();
		tap(1);
		assertEquals(titles(songs()), titles(service.getPlaylist()));
		assertEquals(1, service.getCurrentIndex());
		assertTrue(service.getMediaPlayer().isPlaying());
		assertEquals(listMarker(), marker());
	}

	@Test
	public void theSameListQueuedOnlyReplaysAndAnotherReloads() {
		start();
		// The first tap loads the list. A second tap on the same list only moves the index, so the
		// queue must stay the same ArrayList object.
		tap(0);
		ArrayList<Song> loaded = service.getPlaylist();
		tap(1);
		assertSame(loaded, service.getPlaylist());
		assertEquals(songs().get(1).getTitle(), playing());
		// Adding a song keeps the mark but changes the size, so the next tap must load a new list.
		loaded.add(song(context, "river_bend.mp3")); // same mark, other size
		tap(0);
		assertNotSame(loaded, service.getPlaylist());
		assertEquals(titles(songs()), titles(service.getPlaylist()));
		service.shuffleQueue(); // clears the mark; a new load is shuffled around the tapped song
		tap(1);
		assertTrue(service.isShuffleEnabled());
		assertEquals(songs().get(1).getTitle(), playing());
		// Loading while shuffle is on leaves the slot at 0.
		assertEquals(0, marker());
	}

	@Test
	public void heartsShowAndToggleFavorites() {
		// Favorites is filled before start(), so the first bind already shows the filled heart.
		long favorites = MediaUtils.getOrCreatePlaylistId(context, "Favorites");
		MediaUtils.addSongToPlaylist(context, favorites, song(context, "morning.mp3"), "Added");
		start();
		int morning = titles(songs()).indexOf("Morning Light");
		// Any row other than Morning Light's does for the second heart.
		int other = morning == 0 ? 1 : 0;
		assertEquals(R.drawable.ic_favorite_white_24dp, icon(heart(morning)));
		// Tapping a filled heart removes the song from Favorites and shows the outline icon.
		// Tapping another row's heart adds that song.
		heart(morning).performClick();
		idle();
		assertEquals(R.drawable.ic_favorite_border_white_24dp, icon(heart(morning)));
		heart(other).performClick();
		idle();
		assertEquals(Arrays.asList(songs().get(other).getTitle()), titles(MediaUtils.getPlaylistSongs(context, favorites)));
		// The screen must set result code 147 with FAV_CHANGE true, so its caller learns the
		// favorites changed.
		assertEquals(147, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("FAV_CHANGE", false));
	}

	@Test
	public void fabPlaysTheListShuffledFromAnEmptyQueueToo() {
		start();
		// Even with an emptied queue, the floating button must load the list, turn shuffle on and
		// play from index 0.
		service.getPlaylist().clear();
		click(fab());
		assertTrue(service.isShuffleEnabled());
		assertEquals(0, service.getCurrentIndex());
		assertTrue(service.getMediaPlayer().isPlaying());
		// Same size and only the list's songs: the queue is the list reordered, as long as the
		// list has no repeated titles.
		assertEquals(titles(songs()).size(), service.getPlaylist().size());
		assertTrue(titles(songs()).containsAll(titles(service.getPlaylist())));
	}

	@Test
	public void selectedSongsPlayNextGoToTheQueueAndAreShared() throws Exception {
		start();
		service.setPlaylist(new ArrayList<Song>(Arrays.asList(song(context, "river_bend.mp3"))));
		// The long press starts a selection with row 0. The next tap adds row 1 instead of playing
		// it.
		row(0).performLongClick();
		tap(1);
		assertEquals("2 item(s) selected", selection().getTitle());
		String first = songs().get(0).getTitle(), second = songs().get(1).getTitle();
		// Play next inserts the selection after River Bend in list order; add to queue then
		// appends the same two again.
		select(R.id.menu_mode_play_next);
		assertEquals(Arrays.asList("River Bend", first, second), titles(service.getPlaylist()));
		select(R.id.menu_mode_add_to_queue);
		assertEquals(Arrays.asList("River Bend", first, second, first, second), titles(service.getPlaylist()));
		select(R.id.menu_mode_share_song);
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// The shared streams are file URIs of the selected rows, in row order.
		assertEquals(Arrays.asList(Uri.parse("file://" + songs().get(0).getPath()), Uri.parse("file://" + songs().get(1).getPath())),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void selectedSongsGoToThePlaylistPickedInThePopup() throws Exception {
		long road = MediaUtils.createPlaylist(context, "Road");
		start();
		row(1).performLongClick();
		select(R.id.menu_mode_add_to_playlist);
		// The playlist picker is a popup window, not a dialog, so it is read through the
		// application's latest popup. Item 0 is "New" and item 2 is Road.
		ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("New", popup.getAdapter().getItem(0).toString());
		assertEquals("Road", popup.getAdapter().getItem(2).toString());
		popup.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList(songs().get(1).getTitle()), titles(MediaUtils.getPlaylistSongs(context, road)));
	}

	@Test
	public void deleteAsksForTheTreeOnceThenDeletes() throws Exception {
		start();
		Song first = songs().get(0), second = songs().get(1);
		delete(0);
		// The first delete asks for access to a document tree and must not touch the file until
		// that access is granted.
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		assertTrue(new File(first.getPath()).exists());
		// Granting the primary storage tree lets the delete go ahead: the file is gone, the toast
		// counts one song and the row leaves the list.
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
		idle();
		assertFalse(new File(first.getPath()).exists());
		assertEquals("1 songs deleted!", ShadowToast.getTextOfLatestToast());
		assertFalse(songs().contains(first));
		// A second delete must not ask again and deletes straight away.
		delete(0);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		assertFalse(new File(second.getPath()).exists());
		assertFalse(songs().contains(second));
	}

	@Test
	public void miniPlayerFollowsTheMusicAndDrivesIt() {
		start();
		tap(0);
		// textView4 and textView5 are the mini player's title and artist; they must follow the
		// service after next and previous.
		TextView title = (TextView) screen.findViewById(R.id.textView4);
		assertEquals(songs().get(0).getTitle(), title.getText().toString());
		assertEquals(songs().get(0).getArtist(), ((TextView) screen.findViewById(R.id.textView5)).getText().toString());
		click(R.id.imageButton_next);
		assertEquals(songs().get(1).getTitle(), title.getText().toString());
		click(R.id.imageButton_previous);
		assertEquals(songs().get(0).getTitle(), title.getText().toString());
		ImageButton play = (ImageButton) screen.findViewById(R.id.imageButton_play);
		click(R.id.imageButton_play);
		assertFalse(service.getMediaPlayer().isPlaying());
		assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(play));
		click(R.id.imageButton_play);
		assertTrue(service.getMediaPlayer().isPlaying());
		assertEquals(R.drawable.ic_pause_white_36dp, icon(play));
		// Tapping the mini player's container opens PlayScreenActivity.
		click(R.id.include);
		assertEquals(PlayScreenActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void menuSharesMailsAndOpensTheEqualizerAndSearch() {
		start();
		// These screens' toolbar has no settings item.
		assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_setting));
		shadowOf(screen).clickMenuItem(R.id.action_share);
		assertEquals("text/plain", next().getType());
		shadowOf(screen).clickMenuItem(R.id.action_feedback);
		// Feedback starts a chooser whose wrapped intent has the mail type message/rfc822.
		assertEquals("message/rfc822", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(screen).clickMenuItem(R.id.action_equalizer);
		assertEquals(EqualizerActivity.class.getName(), next().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.action_search);
		assertEquals(SearchActivity.class.getName(), next().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sleepTimerStartsAndItsDisableStopsIt() {
		start();
		// The dialog opens titled disabled. Setting 30 and clicking the status button starts a
		// timer. A second click stops it and leaves the service with no timer object.
		shadowOf(screen).clickMenuItem(R.id.action_sleep_timer);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button status = (Button) dialog.findViewById(R.id.time_button_status);
		assertEquals("Sleep timer is disable", shadowOf(dialog).getTitle());
		((SeekBar) dialog.findViewById(R.id.time_seekBar)).setProgress(30);
		status.performClick();
		idle();
		assertTrue(service.isSleepTimerActive());
		status.performClick();
		assertFalse(service.isSleepTimerActive());
		assertNull(service.getSleepTimer());
		dialog.dismiss();
		// Reopened, the dialog shows disabled with an Enable button and keeps the 30 set before.
		shadowOf(screen).clickMenuItem(R.id.action_sleep_timer);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Sleep timer is disable", shadowOf(dialog).getTitle());
		assertEquals("Enable", ((Button) dialog.findViewById(R.id.time_button_status)).getText().toString());
		assertEquals(30, ((SeekBar) dialog.findViewById(R.id.time_seekBar)).getProgress());
	}
}
