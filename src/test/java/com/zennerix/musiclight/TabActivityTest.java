/*
 * Robolectric tests of TabActivity's four library pages (tracks, albums, artists, recent) over a
 * library of six songs in three albums by two artists. The tests drive the screen with clicks,
 * long clicks, popup picks and menu items, then check views, saved preferences, playlists, files
 * on disk and the playback service. Every helper reads the tab field, so open (or a direct build)
 * must come first. Calling open again replaces the activity, while preferences and library changes
 * made earlier in the test stay. The main looper is drained after each action, so posted work
 * lands before the asserts run.
 */
package com.zennerix.musiclight;

import static com.zennerix.musiclight.MediaUtilsTest.file;
import static com.zennerix.musiclight.MediaUtilsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennerix.musiclight.activities.AlbumActivity;
import com.zennerix.musiclight.activities.ArtistActivity;
import com.zennerix.musiclight.activities.EqualizerActivity;
import com.zennerix.musiclight.activities.MainActivity;
import com.zennerix.musiclight.activities.PlayScreenActivity;
import com.zennerix.musiclight.activities.SearchActivity;
import com.zennerix.musiclight.activities.TabActivity;
import com.zennerix.musiclight.activities.TagAlbumEditActivity;
import com.zennerix.musiclight.activities.TagEditActivity;
import com.zennerix.musiclight.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.Services;

/** The jobs of TabActivity's four library pages, opened as the home screen opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class TabActivityTest {

	/**
	 * This application context is used for preferences, MediaUtils lookups and content-resolver
	 * updates.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The activity under test, set by open and by the home-screen test. It is replaced each time a
	 * test reopens a page.
	 */
	private TabActivity tab;

	/**
	 * Runs the tasks queued on the main looper, so effects that a click only posts are visible to
	 * the next assert.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts TabActivity on a page with the intent the home screen sends for it. */
	private void open(int page) {
		// The SELECT_TAB extra picks the page by index, from 0 to 3, matching the pager item that
		// the home-screen test checks.
		tab = Robolectric.buildActivity(TabActivity.class, new Intent(context, TabActivity.class).putExtra("SELECT_TAB", page)).setup().get();
		idle();
	}

	private RecyclerView list() {
		// Each page's fragment uses the same recycler id, so list always reads whichever page is
		// current.
		return (RecyclerView) tab.currentFragment.getView().findViewById(R.id.my_recycler_view);
	}

	private View row(int position) {
		// findViewHolderForAdapterPosition has no holder for a row that isn't bound, so only rows
		// on screen can be used here. The tall screen set on the class keeps the short lists fully
		// laid out.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private void select(int position) {
		// A long click starts selection mode, with this row as the first selected item.
		row(position).performLongClick();
		idle();
	}

	private void click(int id) {
		tab.findViewById(id).performClick();
		idle();
	}

	private int heart(int position) {
		// getCreatedFromResId reports which drawable resource the view was given. Tests use it to
		// tell the filled heart from the outlined one, and real art from the placeholder.
		return shadowOf(((ImageView) row(position).findViewById(R.id.imageButton_favorite)).getDrawable()).getCreatedFromResId();
	}

	private int albumArt(int position) {
		return shadowOf(((ImageView) row(position).findViewById(R.id.albumThumbnail)).getDrawable()).getCreatedFromResId();
	}

	private List<String> shown(int textId) {
		List<String> texts = new ArrayList<String>();
		// Reads only the attached child views, in screen order, not every item in the adapter.
		for (int i = 0; i < list().getChildCount(); i++) {
			texts.add(((TextView) list().getChildAt(i).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	private static AudioPlayService service() {
		// The running playback service, which the tests read and change directly, for example by
		// clearing its queue.
		return Services.running(AudioPlayService.class);
	}

	/** The titles of the popup menu on screen, the checked one marked with a star. */
	private List<String> popup() {
		// Reads the most recent popup window of the whole application, so it shows whichever menu
		// opened last: a sort, view-mode, playlist or overflow menu.
		ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			MenuItem item = (MenuItem) items.getAdapter().getItem(i);
			// The checked item gets a star, for example "Title A-Z*".
			titles.add(item.getTitle() + (item.isChecked() ? "*" : ""));
		}
		return titles;
	}

	private void pick(String title) {
		ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The position comes from popup titles, which put a star on a checked item, so a checked
		// item can't be picked by its plain title.
		items.performItemClick(null, popup().indexOf(title), 0);
		idle();
	}

	private ActionBarContextView modeBar() {
		// The appcompat action-mode bar, which holds the selection title and overflow menu.
		return (ActionBarContextView) tab.findViewById(android.support.v7.appcompat.R.id.action_mode_bar);
	}

	private List<String> modeItems() {
		// The overflow is opened to read its items and then closed again, so a later modeItem call
		// finds it shut and opens it fresh.
		modeBar().showOverflowMenu();
		idle();
		List<String> items = popup();
		modeBar().hideOverflowMenu();
		return items;
	}

	private void modeItem(String title) {
		modeBar().showOverflowMenu();
		idle();
		pick(title);
	}

	/** Confirms the delete; answers the document-tree picker with a grant when it opens, returning its request. */
	private ShadowActivity.IntentForResult delete() {
		// Picks Delete from the selection overflow, then accepts the confirmation dialog.
		modeItem("Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The folder picker is started only when no grant is held yet. A second delete in the same
		// test gets null here and deletes without asking.
		ShadowActivity.IntentForResult picker = shadowOf(tab).getNextStartedActivityForResult();
		if (picker != null) {
			// Sends the picker's result back with RESULT_OK and a tree Uri, which lets the pending
			// delete go ahead.
			shadowOf(tab).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
					Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")));
			idle();
		}
		return picker;
	}

	private void page(int index) {
		((TabLayout) tab.findViewById(R.id.tab_layout)).getTabAt(index).select();
		idle();
	}

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	private String started() {
		// Needs an activity to have been started, because getNextStartedActivity returns null when
		// none was.
		return shadowOf(tab).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void homeEntriesOpenTheirPagesWithFabAndMenuItemsOfThatPage() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		RecyclerView grid = (RecyclerView) home.findViewById(R.id.main_recycler_view);
		// The home-grid positions 0, 1, 2 and 6 open pages 0 to 3, in that order.
		int[] entries = {0, 1, 2, 6};
		for (int page = 0; page < 4; page++) {
			grid.findViewHolderForAdapterPosition(entries[page]).itemView.performClick();
			ShadowActivity.IntentForResult sent = shadowOf(home).getNextStartedActivityForResult();
			// Each entry starts TabActivity for a result, always with request code 147.
			assertEquals(147, sent.requestCode);
			// TabActivity is built from the intent that home actually sent, so the page extra is
			// exactly the one home uses.
			tab = Robolectric.buildActivity(TabActivity.class, sent.intent).setup().get();
			idle();
			assertEquals(page, ((ViewPager) tab.findViewById(R.id.pager)).getCurrentItem());
			assertEquals(page, ((TabLayout) tab.findViewById(R.id.tab_layout)).getSelectedTabPosition());
			// The fab shows only on the tracks and recent pages. Sorting is offered on the first
			// two pages, and the view mode only on albums.
			assertEquals(page == 0 || page == 3, tab.findViewById(R.id.fab).isShown());
			Menu menu = ((Toolbar) tab.findViewById(R.id.tool_bar)).getMenu();
			assertEquals(page < 2, menu.findItem(R.id.action_sorting).isVisible());
			assertEquals(page == 1, menu.findItem(R.id.action_view_mode).isVisible());
		}
		// After the loop this is the recent-page activity, and picking tab 1 from there must swap
		// in the album fragment and hide the fab.
		page(1);
		assertEquals(1, ((ViewPager) tab.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(tab.currentFragment instanceof AlbumListFragment);
		assertFalse(tab.findViewById(R.id.fab).isShown());
	}

	@Test
	public void tracksPageSortIsKeptAndATapThereOrOnTheRecentPagePlaysThatSong() {
		open(0);
		// The default order is by title, A to Z.
		assertEquals(Arrays.asList("Afternoon", "Moonrise", "Morning Light", "River Bend", "Starfall", "Stone Bridge"), shown(R.id.songTitleText));
		click(R.id.action_sorting);
		assertEquals("Title A-Z*", popup().get(0));
		pick("Artist Z-A");
		// Artist Z-A puts Bo Rivers' two songs first.
		assertEquals(Arrays.asList("Bo Rivers", "Bo Rivers", "Ana Sol", "Ana Sol", "Ana Sol", "Ana Sol"), shown(R.id.songArtistText));

		// A fresh activity reads the saved sort, so the order and the checked entry survive the
		// reopen.
		open(0);
		assertEquals("Bo Rivers", shown(R.id.songArtistText).get(0));
		click(R.id.action_sorting);
		assertEquals("Artist Z-A*", popup().get(5));
		// Tapping the second row queues the whole list of six in its shown order and starts at
		// index 1.
		row(1).performClick();
		idle();
		assertEquals(6, service().getPlaylist().size());
		assertEquals(1, service().getCurrentIndex());
		assertTrue(service().getMediaPlayer().isPlaying());
		// The mini player shows the title in textView4 and the artist in textView5.
		assertEquals(shown(R.id.songTitleText).get(1), text(R.id.textView4));
		assertEquals(service().getPlaylist().get(1).getTitle(), text(R.id.textView4));
		assertEquals("Bo Rivers", text(R.id.textView5));

		// The recent page's list in another order replaces that queue of the same size.
		page(3);
		row(0).performClick();
		idle();
		assertEquals(shown(R.id.songTitleText).get(0), text(R.id.textView4));
	}

	@Test
	public void heartTogglesFavoritesAndTellsTheHomeScreen() {
		open(0);
		// Tapping the heart on Afternoon adds it to the Favorites playlist.
		row(0).findViewById(R.id.imageButton_favorite).performClick();
		idle();
		long favorites = MediaUtils.getPlaylistIdByName(context, "Favorites");
		assertEquals(Arrays.asList("Afternoon"), titles(MediaUtils.getPlaylistSongs(context, favorites)));
		assertEquals(R.drawable.ic_favorite_white_24dp, heart(0));
		// The result code 147 and the FAV_CHANGE extra are what the home screen receives when this
		// activity finishes.
		assertEquals(147, shadowOf(tab).getResultCode());
		assertTrue(shadowOf(tab).getResultIntent().getBooleanExtra("FAV_CHANGE", false));

		// The first row of the recent page is the same song, so its heart is already filled, and a
		// second tap empties the playlist.
		open(3);
		assertEquals(R.drawable.ic_favorite_white_24dp, heart(0));
		row(0).findViewById(R.id.imageButton_favorite).performClick();
		idle();
		assertTrue(MediaUtils.getPlaylistSongs(context, favorites).isEmpty());
		assertEquals(R.drawable.ic_favorite_border_white_24dp, heart(0));
	}

	@Test
	public void albumViewModeAndSortAreKept() {
		// Only Daylight is given art, so its row shows a picture while Night Sky keeps the
		// placeholder.
		AlbumScreenTest.giveArt(context, "Daylight");
		open(1);
		assertEquals(Arrays.asList("Daylight", "Night Sky"), shown(R.id.albumText).subList(0, 2));
		assertTrue(albumArt(0) != R.drawable.ic_album_white_48dp);
		assertEquals(R.drawable.ic_album_white_48dp, albumArt(1));
		assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
		shadowOf(tab).clickMenuItem(R.id.action_view_mode);
		idle();
		// The view-mode popup stars the current mode.
		assertEquals(Arrays.asList("Card view", "List view*"), popup());
		pick("Card view");
		click(R.id.action_sorting);
		pick("Year descending");
		// In card view the albumTextNum field holds each album's artist.
		assertEquals(Arrays.asList("River Songs", "Night Sky", "Daylight"), shown(R.id.albumText));
		assertEquals(Arrays.asList("Bo Rivers", "Ana Sol", "Ana Sol"), shown(R.id.albumTextNum));

		open(1);
		// Card view lays the albums out in two columns, and the reopened page keeps both the mode
		// and the year sort.
		assertEquals(2, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
		assertEquals(Arrays.asList("River Songs", "Night Sky", "Daylight"), shown(R.id.albumText));
		click(R.id.action_sorting);
		assertEquals("Year descending*", popup().get(5));

		// Writing the grid mode straight into ALBUM_VIEW_MODE is enough for the page to open in
		// that mode with all three albums.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ALBUM_VIEW_MODE", AlbumAdapter.VIEW_TYPE_GRID).apply();
		open(1);
		assertEquals(3, shown(R.id.albumText).size());
	}

	@Test
	public void tappingAnAlbumOrAnArtistOpensItsScreen() {
		open(1);
		row(0).performClick();
		Intent album = shadowOf(tab).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("Daylight", album.getStringExtra("ALBUM_NAME"));
		// The album is opened by both name and id, and the id must match the library's own id for
		// Daylight.
		assertEquals(MediaUtils.findAlbumByName(context, "Daylight").getAlbumId().longValue(), album.getLongExtra("ALBUM_ID", 0));

		open(2);
		// With the default order, row 1 is Bo Rivers.
		row(1).performClick();
		Intent artist = shadowOf(tab).getNextStartedActivity();
		assertEquals(ArtistActivity.class.getName(), artist.getComponent().getClassName());
		assertEquals("Bo Rivers", artist.getStringExtra("ARTIST_NAME"));
		// The passed artist id must resolve to exactly Bo Rivers' two songs.
		assertEquals(Arrays.asList("River Bend", "Stone Bridge"), titles(MediaUtils.getArtistSongs(context, artist.getLongExtra("ARTIST_ID", 0))));
	}

	@Test
	public void recentPageListsNewSongsAndTheFabPlaysThemShuffled() {
		open(3);
		List<String> recent = shown(R.id.songTitleText);
		assertEquals(6, recent.size());
		// The queue is emptied first, so everything in it afterwards came from the fab. The lists
		// are compared as sets because shuffle changes the order.
		service().getPlaylist().clear();
		click(R.id.fab);
		assertTrue(service().isShuffleEnabled());
		assertTrue(service().getMediaPlayer().isPlaying());
		List<String> queue = titles(service().getPlaylist());
		assertTrue(queue.containsAll(recent) && recent.containsAll(queue));
	}

	@Test
	public void miniPlayerPlaysPausesSkipsAndOpensThePlayScreen() {
		open(0);
		row(0).performClick();
		idle();
		// The play button toggles between pause and play.
		click(R.id.imageButton_play);
		assertFalse(service().getMediaPlayer().isPlaying());
		click(R.id.imageButton_play);
		assertTrue(service().getMediaPlayer().isPlaying());
		// Next and previous step through the queue, which is built in title order here.
		click(R.id.imageButton_next);
		assertEquals("Moonrise", text(R.id.textView4));
		click(R.id.imageButton_previous);
		assertEquals("Afternoon", text(R.id.textView4));
		click(R.id.include);
		assertEquals(PlayScreenActivity.class.getName(), started());

		// With an empty queue the mini player shows a toast and starts nothing.
		service().getPlaylist().clear();
		click(R.id.include);
		assertEquals("Queue is Empty", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tab).getNextStartedActivity());
	}

	@Test
	public void longPressSelectsTapsCountAndTheModeEndsAtZeroOrOnAnotherPage() {
		open(0);
		select(0);
		// The mode title counts the selected rows, and each selected row shows its overlay.
		assertEquals("1 item(s) selected", modeBar().getTitle().toString());
		assertTrue(row(0).findViewById(R.id.selected_overlay).isShown());
		assertEquals(Arrays.asList("Play next", "Add to queue", "Add to playlist", "Share", "Delete", "Edit tags"), modeItems());
		row(2).performClick();
		idle();
		assertEquals("2 item(s) selected", modeBar().getTitle().toString());
		// Edit tags is offered only while exactly one item is selected.
		assertFalse(modeItems().contains("Edit tags"));
		// Deselecting every row brings the count to zero, which ends the mode and clears the
		// overlays.
		row(0).performClick();
		row(2).performClick();
		idle();
		assertFalse(modeBar().isShown());
		assertFalse(row(0).findViewById(R.id.selected_overlay).isShown());

		// The artist page never offers Edit tags, and switching to another page ends the
		// selection.
		page(2);
		select(0);
		assertFalse(modeItems().contains("Edit tags"));
		page(3);
		assertFalse(modeBar().isShown());
	}

	@Test
	public void editTagsIsLeftOutOfTheSelectionOnTheAlbumScreenOpenedFromHere() {
		open(1);
		row(0).performClick();
		// The album screen is built from the intent this page started, so it runs with exactly the
		// extras sent from here.
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		idle();
		((RecyclerView) album.findViewById(R.id.album_recycler_view)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
		idle();
		((ActionBarContextView) album.findViewById(android.support.v7.appcompat.R.id.action_mode_bar)).showOverflowMenu();
		idle();
		assertEquals(Arrays.asList("Play next", "Add to queue", "Add to playlist", "Share", "Delete"), popup());
	}

	@Test
	public void selectedAlbumsArtistsAndSongsArePlayedNextQueuedAndShared() {
		open(1);
		select(0);
		// Play next on Daylight grows the queue by the album's two songs to eight. They are placed
		// right after the first entry, at positions 1 and 2.
		modeItem("Play next");
		List<String> queue = titles(service().getPlaylist());
		assertEquals(8, queue.size());
		assertEquals(Arrays.asList("Morning Light", "Afternoon"), queue.subList(1, 3));

		page(2);
		select(1);
		modeItem("Add to queue");
		queue = titles(service().getPlaylist());
		// Add to queue appends Bo Rivers' two songs at the end, at positions 8 and 9.
		assertEquals(Arrays.asList("River Bend", "Stone Bridge"), queue.subList(8, 10));

		page(3);
		select(0);
		modeItem("Share");
		// Sharing starts a chooser whose inner intent sends the selected songs as a list of file
		// Uris.
		Intent share = shadowOf(tab).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		List<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList(Uri.parse("file://" + file("afternoon.mp3").getPath())), files);
	}

	@Test
	public void selectedSongsGoToAPlaylistOrANewOne() {
		long road = MediaUtils.createPlaylist(context, "Road");
		open(0);
		select(0);
		modeItem("Add to playlist");
		// The playlist popup puts New first, followed by the existing playlists.
		assertEquals(Arrays.asList("New", "Favorites", "Road"), popup());
		pick("Road");
		assertEquals(Arrays.asList("Afternoon"), titles(MediaUtils.getPlaylistSongs(context, road)));
		modeItem("Add to playlist");
		pick("New");
		// New opens a dialog for the playlist name, and the selection is added to that playlist
		// once it is created.
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.editText)).setText("Evening");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Afternoon"), titles(MediaUtils.getPlaylistSongs(context, MediaUtils.getPlaylistIdByName(context, "Evening"))));
	}

	@Test
	public void deleteAsksForTheFolderGrantOnceThenRemovesFilesAndRows() {
		open(0);
		select(0);
		ShadowActivity.IntentForResult picker = delete();
		// The first delete asks for folder access with request code 92.
		assertEquals(92, picker.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		assertFalse(file("afternoon.mp3").exists());
		assertEquals("1 songs deleted!", ShadowToast.getTextOfLatestToast());
		// After deleting, the list reloads without the song and selection mode ends.
		assertEquals("Moonrise", shown(R.id.songTitleText).get(0));
		assertFalse(modeBar().isShown());

		select(0);
		// The grant is kept, so the second delete opens no picker and still removes a file in a
		// subfolder.
		assertNull(delete());
		assertFalse(file("Night/moonrise.mp3").exists());
		assertEquals(Arrays.asList("Morning Light", "River Bend", "Starfall", "Stone Bridge"), shown(R.id.songTitleText));
	}

	@Test
	public void albumAndArtistRowsLeaveOnlyWhenAllTheirSongsWent() {
		open(1);
		// Removing one of Daylight's files beforehand makes that song fail to delete. The toast
		// reports the failure, while the album's other song is still deleted.
		assertTrue(file("morning.mp3").delete());
		select(0);
		delete();
		assertEquals("Sorry!! Some songs can't be deleted.", ShadowToast.getTextOfLatestToast());
		assertFalse(file("afternoon.mp3").exists());
		// An album row stays while any of its songs remain.
		assertEquals(Arrays.asList("Daylight", "Night Sky", "River Songs"), shown(R.id.albumText));

		page(2);
		select(1);
		delete();
		assertFalse(file("river_bend.mp3").exists() || file("stone_bridge.mp3").exists());
		// Deleting both of Bo Rivers' songs removes his row, leaving only Ana Sol.
		assertEquals(Arrays.asList("Ana Sol"), shown(R.id.artistText));
	}

	@Test
	public void editTagsStartsTheEditorsAndTheirResultUpdatesTheRow() {
		open(0);
		select(0);
		modeItem("Edit tags");
		ShadowActivity.IntentForResult editor = shadowOf(tab).getNextStartedActivityForResult();
		// The song editor gets request code 96 and receives the song as a parcelable.
		assertEquals(96, editor.requestCode);
		assertEquals(TagEditActivity.class.getName(), editor.intent.getComponent().getClassName());
		Song song = editor.intent.getParcelableExtra("SONG");
		assertEquals("Afternoon", song.getTitle());
		ContentValues tags = new ContentValues();
		tags.put(Media.TITLE, "Afternoon Tea");
		// The editor isn't run here, so the test writes the new title into the media store itself.
		// Then it hands back the result the editor would send, which the page uses to reload the
		// row.
		context.getContentResolver().update(Media.EXTERNAL_CONTENT_URI, tags, Media.DATA + "=?", new String[] {song.getPath()});
		shadowOf(tab).receiveResult(editor.intent, 96, new Intent().putExtra("TITLE", "Afternoon Tea"));
		idle();
		assertEquals("Afternoon Tea", shown(R.id.songTitleText).get(0));

		page(1);
		select(0);
		modeItem("Edit tags");
		editor = shadowOf(tab).getNextStartedActivityForResult();
		// The album editor gets request code 95, with the album's name and id under lower-case
		// keys.
		assertEquals(95, editor.requestCode);
		assertEquals(TagAlbumEditActivity.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals("Daylight", editor.intent.getStringExtra("album_name"));
		assertEquals(MediaUtils.findAlbumByName(context, "Daylight").getAlbumId().longValue(), editor.intent.getLongExtra("album_id", 0));
		// The returned _album_name is the new name, and it shows in the first album row.
		shadowOf(tab).receiveResult(editor.intent, 95, new Intent().putExtra("_album_name", "Daybreak"));
		idle();
		assertEquals("Daybreak", shown(R.id.albumText).get(0));
	}

	@Test
	public void menuSharesTheAppMailsFeedbackOpensEqualizerAndSearchAndGoesHome() {
		open(0);
		shadowOf(tab).clickMenuItem(R.id.action_share);
		// The share text must carry the app's store id.
		assertTrue(shadowOf(tab).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("id=com.zennerix.musiclight"));
		shadowOf(tab).clickMenuItem(R.id.action_feedback);
		// Feedback starts a chooser wrapping a mail intent, and the test checks its first
		// recipient.
		Intent mail = shadowOf(tab).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@zennerix.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		shadowOf(tab).clickMenuItem(R.id.action_equalizer);
		assertEquals(EqualizerActivity.class.getName(), started());
		click(R.id.action_search);
		assertEquals(SearchActivity.class.getName(), started());
		// The home (up) item finishes the activity.
		shadowOf(tab).clickMenuItem(android.R.id.home);
		assertTrue(tab.isFinishing());
	}

	@Test
	public void sleepTimerIsEnabledWithItsMinutesAndDisabled() {
		open(0);
		shadowOf(tab).clickMenuItem(R.id.action_sleep_timer);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.time_seekBar)).setProgress(30);
		assertEquals("Sleep after 30 minutes", ((TextView) dialog.findViewById(R.id.time_title)).getText().toString());
		// The status button starts the timer in the service and saves the minutes under
		// SLEEP_TIME.
		dialog.findViewById(R.id.time_button_status).performClick();
		idle();
		assertTrue(service().isSleepTimerActive());
		assertEquals(30, PreferenceManager.getDefaultSharedPreferences(context).getInt("SLEEP_TIME", 0));
		dialog.dismiss();

		// The reopened dialog shows Disable while the timer runs. A click stops the timer right
		// away, without draining the looper, and relabels the button Enable.
		shadowOf(tab).clickMenuItem(R.id.action_sleep_timer);
		dialog = ShadowDialog.getLatestDialog();
		TextView status = (TextView) dialog.findViewById(R.id.time_button_status);
		assertEquals("Disable", status.getText().toString());
		status.performClick();
		assertFalse(service().isSleepTimerActive());
		assertEquals("Enable", status.getText().toString());
	}

	@Test
	@Config(qualifiers = "h470dp")
	public void draggingTheFastScrollerMovesTheList() {
		open(0);
		LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
		assertTrue(layout.findLastCompletelyVisibleItemPosition() < 5);
		View scroller = tab.currentFragment.getView().findViewById(R.id.fastscroller);
		float x = scroller.findViewById(R.id.fastscroller_handle).getX();
		// The touch is placed at the handle's x and dragged down to the scroller's full height.
		scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
		scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, scroller.getHeight(), 0));
		scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, scroller.getHeight(), 0));
		idle();
		// Dragging to the bottom scrolls the list to its end, so the last item, position 5, is
		// fully visible.
		assertEquals(5, layout.findLastCompletelyVisibleItemPosition());
	}
}
