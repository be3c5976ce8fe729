package com.zennerix.musiclight;

import static com.zennerix.musiclight.MediaUtilsTest.song;
import static com.zennerix.musiclight.MediaUtilsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennerix.musiclight.activities.AlbumActivity;
import com.zennerix.musiclight.activities.ArtistActivity;
import com.zennerix.musiclight.activities.EqualizerActivity;
import com.zennerix.musiclight.activities.FavoriteActivity;
import com.zennerix.musiclight.activities.FileActivity;
import com.zennerix.musiclight.activities.PlayScreenActivity;
import com.zennerix.musiclight.activities.PlaylistActivity;
import com.zennerix.musiclight.activities.PlaylistSongActivity;
import com.zennerix.musiclight.activities.QueueActivity;
import com.zennerix.musiclight.activities.RecentSongActivity;
import com.zennerix.musiclight.activities.SearchActivity;
import com.zennerix.musiclight.activities.TabActivity;
import com.zennerix.musiclight.model.Playlist;
import com.zennerix.musiclight.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import device.Services;

/** Favorites, Playlists, a playlist's songs and Recently added, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ListScreensTest {

	private static final int FAV_LIST = R.id.fav_recycler_view, LIST = R.id.recycler_view, RECENT_LIST = R.id.album_recycler_view;

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void homeScreenLoadsTheInterstitial() {
		new AdManager(context); // as MainActivity.onCreate does before it opens these screens
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	private static AudioPlayService service() {
		return Services.running(AudioPlayService.class);
	}

	private ArrayList<Song> songs(String... names) {
		ArrayList<Song> songs = new ArrayList<Song>();
		for (String name : names) {
			songs.add(song(context, name));
		}
		return songs;
	}

	private long playlist(String name, String... songs) {
		long id = MediaUtils.getOrCreatePlaylistId(context, name);
		MediaUtils.addSongsToPlaylist(context, id, songs(songs), "Added");
		return id;
	}

	/** The queue, which the service fills with every song at its start, took one next and one last. */
	private static void assertQueued(String next, String last) {
		ArrayList<Song> queue = service().getPlaylist();
		assertEquals(8, queue.size());
		assertEquals(next, queue.get(service().getCurrentIndex() + 1).getTitle());
		assertEquals(last, queue.get(7).getTitle());
	}

	private static void assertSharing(Activity activity, String name) {
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Music/" + name));
	}

	private static View row(Activity activity, int list, int position) {
		return ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The text of one view in each row of the list. */
	private static List<String> shown(Activity activity, int list, int text) {
		RecyclerView view = (RecyclerView) activity.findViewById(list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
			texts.add(((TextView) row(activity, list, i).findViewById(text)).getText().toString());
		}
		return texts;
	}

	private static List<String> songsShown(Activity activity, int list) {
		return shown(activity, list, R.id.songTitleText);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The result that has the home screen recount its Favorites tile. */
	private static void assertFavoritesChanged(Activity activity) {
		assertEquals(147, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("FAV_CHANGE", false));
	}

	private static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static void longPress(Activity activity, int list, int position, int which) {
		row(activity, list, position).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
		idle();
	}

	private void assertPlaying(List<String> queue, int index) {
		idle();
		assertEquals(queue, titles(service().getPlaylist()));
		assertEquals(index, service().getCurrentIndex());
		assertTrue(service().getMediaPlayer().isPlaying());
	}

	private static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
	}

	/** The mini player and the menu that the four screens share. */
	private void miniPlayerAndMenu(AppCompatActivity activity) {
		service().setPlaylist(songs("morning.mp3", "river_bend.mp3"));
		service().getMediaPlayer().reset();
		service().playTrackAt(0);
		idle();
		assertTrue(service().getMediaPlayer().isPlaying());
		assertEquals("Morning Light", text(activity, R.id.textView4));
		assertEquals("Ana Sol", text(activity, R.id.textView5));
		activity.findViewById(R.id.imageButton_play).performClick();
		assertFalse(service().getMediaPlayer().isPlaying());
		assertEquals(R.drawable.ic_play_arrow_white_36dp, image(activity.findViewById(R.id.imageButton_play)));
		activity.findViewById(R.id.imageButton_next).performClick();
		idle();
		assertEquals("River Bend", text(activity, R.id.textView4));
		activity.findViewById(R.id.imageButton_previous).performClick();
		idle();
		assertEquals("Morning Light", text(activity, R.id.textView4));
		activity.findViewById(R.id.include).performClick();
		assertEquals(PlayScreenActivity.class.getName(), started(activity));

		shadowOf(activity).clickMenuItem(R.id.action_search);
		assertEquals(SearchActivity.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(R.id.action_equalizer);
		assertEquals(EqualizerActivity.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(R.id.action_share);
		assertEquals(Intent.ACTION_SEND, started(activity));
		shadowOf(activity).clickMenuItem(R.id.action_feedback);
		assertEquals(Intent.ACTION_CHOOSER, started(activity));
		shadowOf(activity).clickMenuItem(R.id.action_sleep_timer);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.time_seekBar)).setProgress(10);
		dialog.findViewById(R.id.time_button_status).performClick();
		idle();
		assertTrue(service().isSleepTimerActive());
		dialog.findViewById(R.id.time_button_status).performClick();
		dialog.dismiss();
		shadowOf(activity).clickMenuItem(R.id.action_sleep_timer);
		assertEquals("Enable", ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.time_button_status)).getText());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	// Favorites

	private FavoriteActivity favorites() {
		return start(FavoriteActivity.class, new Intent(context, FavoriteActivity.class));
	}

	@Test
	public void favoritesListsItsSongsAndATapPlaysFromThatSong() {
		playlist("Favorites", "river_bend.mp3", "Night/moonrise.mp3", "morning.mp3");
		FavoriteActivity activity = favorites();
		assertEquals(asList("River Bend", "Moonrise", "Morning Light"), songsShown(activity, FAV_LIST));
		row(activity, FAV_LIST, 1).performClick();
		assertPlaying(asList("River Bend", "Moonrise", "Morning Light"), 1);
	}

	@Test
	public void favoritesButtonPlaysThemAllFromAnEmptyQueueToo() {
		playlist("Favorites", "river_bend.mp3", "morning.mp3");
		FavoriteActivity activity = favorites();
		service().getPlaylist().clear();
		activity.findViewById(R.id.fav_fab).performClick();
		assertPlaying(asList("River Bend", "Morning Light"), 0);
	}

	@Test
	public void favoritesLongPressPlaysNextQueuesAndShares() {
		playlist("Favorites", "river_bend.mp3", "morning.mp3");
		FavoriteActivity activity = favorites();
		longPress(activity, FAV_LIST, 1, 0);
		longPress(activity, FAV_LIST, 0, 1);
		assertQueued("Morning Light", "River Bend");
		longPress(activity, FAV_LIST, 0, 3);
		assertSharing(activity, "river_bend.mp3");
	}

	@Test
	public void removingAFavoriteDropsItsRowAndTellsTheHomeScreen() {
		long favorites = playlist("Favorites", "river_bend.mp3", "morning.mp3");
		FavoriteActivity activity = favorites();
		longPress(activity, FAV_LIST, 0, 2);
		assertEquals(asList("Morning Light"), songsShown(activity, FAV_LIST));
		assertEquals(asList("Morning Light"), titles(MediaUtils.getPlaylistSongs(context, favorites)));
		assertFavoritesChanged(activity);
	}

	@Test
	public void favoritesMiniPlayerAndMenu() {
		miniPlayerAndMenu(favorites());
	}

	// Playlists

	private PlaylistActivity playlists() {
		return start(PlaylistActivity.class, new Intent(context, PlaylistActivity.class));
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void save(String text, EditText name) {
		name.setText(text);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void playlistsShowTheirSongCountsAndATapOpensTheSongsUnderTheName() {
		long road = playlist("Road", "river_bend.mp3", "morning.mp3");
		MediaUtils.createPlaylist(context, "Evening");
		PlaylistActivity activity = playlists();
		assertEquals(asList("Evening", "Road"), shown(activity, LIST, R.id.albumText));
		assertEquals(asList("0 Tracks", "2 Tracks"), shown(activity, LIST, R.id.albumTextNum));
		row(activity, LIST, 1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, intent.getFlags());
		PlaylistSongActivity songs = start(PlaylistSongActivity.class, intent);
		assertEquals("Road", songs.getSupportActionBar().getTitle());
		assertEquals(asList("River Bend", "Morning Light"), songsShown(songs, LIST));
	}

	@Test
	public void aLongPressedPlaylistPlaysFromItsFirstSongUnlessItIsEmpty() {
		playlist("Road", "river_bend.mp3", "morning.mp3");
		MediaUtils.createPlaylist(context, "Evening");
		PlaylistActivity activity = playlists();
		longPress(activity, LIST, 0, 0);
		assertEquals("No Songs in Playlist", ShadowToast.getTextOfLatestToast());
		longPress(activity, LIST, 1, 0);
		assertPlaying(asList("River Bend", "Morning Light"), 0);
	}

	@Test
	public void renamingAndDeletingAPlaylistRefreshTheList() {
		long road = playlist("Road", "river_bend.mp3");
		MediaUtils.createPlaylist(context, "Evening");
		PlaylistActivity activity = playlists();
		longPress(activity, LIST, 1, 1);
		save("Trip", (EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0));
		assertEquals(asList("Evening", "Trip"), shown(activity, LIST, R.id.albumText));
		assertEquals(road, MediaUtils.getPlaylistIdByName(context, "Trip"));
		longPress(activity, LIST, 0, 2);
		assertEquals(asList("Trip"), shown(activity, LIST, R.id.albumText));
		assertEquals(-1, MediaUtils.getPlaylistIdByName(context, "Evening"));
	}

	@Test
	public void createPlaylistAsksForTheNameBeforeTheServiceConnectsAndWithTheQueueEmpty() {
		PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class,
				new Intent(context, PlaylistActivity.class)).create().start().resume().get();
		activity.findViewById(R.id.create_playlist_button).performClick();
		EditText name = (EditText) dialog().findViewById(R.id.editText);
		assertEquals("New Playlist", name.getText().toString());
		save("Road", name);
		service().getPlaylist().clear();
		activity.findViewById(R.id.create_playlist_button).performClick();
		save("Trip", (EditText) dialog().findViewById(R.id.editText));
		assertTrue(MediaUtils.getPlaylistIdByName(context, "Road") != -1 && MediaUtils.getPlaylistIdByName(context, "Trip") != -1);
	}

	@Test
	public void playlistsMiniPlayerAndMenu() {
		miniPlayerAndMenu(playlists());
	}

	// A playlist's songs, opened as a playlist row opens them

	private PlaylistSongActivity playlistSongs(String name, long id) {
		return start(PlaylistSongActivity.class, new Intent(context, PlaylistSongActivity.class).putExtra("PLAYLIST_NAME", name)
				.putExtra("PLAYLIST_ID", id).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
	}

	@Test
	public void aTapOnAPlaylistSongPlaysThePlaylistFromIt() {
		long road = playlist("Road", "river_bend.mp3", "Night/moonrise.mp3");
		row(playlistSongs("Road", road), LIST, 1).performClick();
		assertPlaying(asList("River Bend", "Moonrise"), 1);
	}

	@Test
	public void playlistSongLongPressPlaysNextQueuesAndShares() {
		long road = playlist("Road", "river_bend.mp3", "morning.mp3");
		PlaylistSongActivity activity = playlistSongs("Road", road);
		longPress(activity, LIST, 1, 0);
		longPress(activity, LIST, 0, 1);
		assertQueued("Morning Light", "River Bend");
		longPress(activity, LIST, 1, 3);
		assertSharing(activity, "morning.mp3");
	}

	@Test
	public void removingAPlaylistSongDropsItsRowAndOnlyFavoritesTellsTheHomeScreen() {
		long road = playlist("Road", "river_bend.mp3", "morning.mp3");
		PlaylistSongActivity activity = playlistSongs("Road", road);
		longPress(activity, LIST, 0, 2);
		assertEquals(asList("Morning Light"), songsShown(activity, LIST));
		assertEquals(asList("Morning Light"), titles(MediaUtils.getPlaylistSongs(context, road)));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		long favorites = playlist("Favorites", "stone_bridge.mp3");
		activity = playlistSongs("Favorites", favorites);
		longPress(activity, LIST, 0, 2);
		assertEquals(0, MediaUtils.getPlaylistSize(favorites, context));
		assertFavoritesChanged(activity);
	}

	@Test
	public void playlistSongsMiniPlayerAndMenu() {
		miniPlayerAndMenu(playlistSongs("Road", playlist("Road", "stone_bridge.mp3")));
	}

	// Recently added, started directly (it has no caller)

	private static final List<String> RECENT = asList("Afternoon", "Moonrise", "Morning Light", "River Bend", "Starfall", "Stone Bridge");

	private RecentSongActivity recent() {
		return start(RecentSongActivity.class, new Intent(context, RecentSongActivity.class));
	}

	private static List<Boolean> hearts(Activity activity) {
		List<Boolean> hearts = new ArrayList<Boolean>();
		for (int i = 0; i < RECENT.size(); i++) {
			hearts.add(image(row(activity, RECENT_LIST, i).findViewById(R.id.imageButton_favorite)) == R.drawable.ic_favorite_white_24dp);
		}
		return hearts;
	}

	@Test
	public void recentSongsShowAHeartOnFavoritesAndATapPlaysFromThatSong() {
		playlist("Favorites", "river_bend.mp3", "Night/moonrise.mp3");
		RecentSongActivity activity = recent();
		assertEquals(RECENT, songsShown(activity, RECENT_LIST));
		assertEquals(asList(false, true, false, true, false, false), hearts(activity));
		row(activity, RECENT_LIST, 2).performClick();
		assertPlaying(RECENT, 2);
	}

	@Test
	public void theHeartTogglesFavoritesAndTellsTheHomeScreen() {
		RecentSongActivity activity = recent();
		long favorites = MediaUtils.getPlaylistIdByName(context, "Favorites");
		row(activity, RECENT_LIST, 3).findViewById(R.id.imageButton_favorite).performClick();
		idle();
		assertEquals(asList("River Bend"), titles(MediaUtils.getPlaylistSongs(context, favorites)));
		assertEquals(asList(false, false, false, true, false, false), hearts(activity));
		assertFavoritesChanged(activity);
		row(activity, RECENT_LIST, 3).findViewById(R.id.imageButton_favorite).performClick();
		idle();
		assertEquals(0, MediaUtils.getPlaylistSize(favorites, context));
		assertEquals(asList(false, false, false, false, false, false), hearts(activity));
	}

	@Test
	public void recentButtonPlaysThemShuffledFromAnEmptyQueueToo() {
		RecentSongActivity activity = recent();
		service().getPlaylist().clear();
		activity.findViewById(R.id.album_fab).performClick();
		idle();
		assertTrue(service().isShuffleEnabled());
		assertEquals(0, service().getCurrentIndex());
		assertEquals(new HashSet<String>(RECENT), new HashSet<String>(titles(service().getPlaylist())));
		assertTrue(service().getMediaPlayer().isPlaying());
	}

	private static ActionMode select(Activity activity, int... rows) {
		row(activity, RECENT_LIST, rows[0]).performLongClick();
		for (int i = 1; i < rows.length; i++) {
			row(activity, RECENT_LIST, rows[i]).performClick();
		}
		return ReflectionHelpers.getField(activity, "actionMode");
	}

	@Test
	public void selectedSongsGoToAPlaylistTheQueueOrASharer() {
		long road = MediaUtils.createPlaylist(context, "Road");
		RecentSongActivity activity = recent();
		ActionMode mode = select(activity, 0, 3);
		assertEquals("2 item(s) selected", mode.getTitle());
		mode.getMenu().performIdentifierAction(R.id.menu_mode_add_to_queue, 0);
		mode.getMenu().performIdentifierAction(R.id.menu_mode_play_next, 0);
		List<String> queue = titles(service().getPlaylist());
		assertEquals(asList("Afternoon", "River Bend"), queue.subList(1, 3));
		assertEquals(asList("Afternoon", "River Bend"), queue.subList(8, 10));
		mode.getMenu().performIdentifierAction(R.id.menu_mode_add_to_playlist, 0);
		idle();
		((ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 2);
		assertEquals("Added selected songs to Road", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("Afternoon", "River Bend"), titles(MediaUtils.getPlaylistSongs(context, road)));
		mode.getMenu().performIdentifierAction(R.id.menu_mode_share_song, 0);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		row(activity, RECENT_LIST, 0).performClick();
		row(activity, RECENT_LIST, 3).performClick();
		assertEquals(null, ReflectionHelpers.getField(activity, "actionMode"));
	}

	@Test
	public void deletingSelectedSongsAsksForTheFolderGrantOnce() {
		RecentSongActivity activity = recent();
		select(activity, 0).getMenu().performIdentifierAction(R.id.menu_mode_delete, 0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
		idle();
		assertEquals("1 songs deleted!", ShadowToast.getTextOfLatestToast());
		assertFalse(MediaUtilsTest.file("afternoon.mp3").exists());
		assertEquals(RECENT.subList(1, 6), songsShown(activity, RECENT_LIST));
		select(activity, 0).getMenu().performIdentifierAction(R.id.menu_mode_delete, 0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(RECENT.subList(2, 6), songsShown(activity, RECENT_LIST));
	}

	@Test
	public void recentMiniPlayerAndMenu() {
		miniPlayerAndMenu(recent());
	}

	// Every screen that binds the service, started or returned to before its connection arrives

	/** The eight screens with the sleep timer first, then the four without. */
	private Intent[] bindingScreens() {
		Playlist artist = MediaUtils.getArtists(context).get(0);
		return new Intent[] {new Intent(context, FavoriteActivity.class), new Intent(context, PlaylistActivity.class),
				new Intent(context, RecentSongActivity.class), new Intent(context, FileActivity.class),
				new Intent(context, TabActivity.class).putExtra("SELECT_TAB", 0),
				new Intent(context, PlaylistSongActivity.class).putExtra("PLAYLIST_NAME", "Road").putExtra("PLAYLIST_ID", playlist("Road", "morning.mp3")),
				new Intent(context, AlbumActivity.class).putExtra("ALBUM_NAME", "Daylight").putExtra("ALBUM_ID", AlbumScreenTest.albumId(context, "Daylight")),
				new Intent(context, ArtistActivity.class).putExtra("ARTIST_NAME", artist.getName()).putExtra("ARTIST_ID", artist.getId()),
				new Intent(context, SearchActivity.class), new Intent(context, QueueActivity.class),
				new Intent(context, PlayScreenActivity.class), new Intent(context, EqualizerActivity.class)};
	}

	private static ActivityController<? extends Activity> build(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	@Test
	public void beforeTheServiceConnectsTheSleepTimerDoesNothingAndLeavingUnbinds() throws Exception {
		Intent[] screens = bindingScreens();
		for (int i = 0; i < screens.length; i++) {
			ActivityController<? extends Activity> screen = build(screens[i]).create().start().resume();
			if (i < 8) {
				shadowOf(screen.get()).clickMenuItem(R.id.action_sleep_timer);
			}
			screen.pause();
		}
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void backOnAScreenBeforeTheServiceConnectsPlayNextAndQueueDoNothingAndASortDoesNotCrash() throws Exception {
		playlist("Favorites", "morning.mp3");
		Intent[] screens = bindingScreens();
		int[] bars = {RECENT_LIST, RECENT_LIST, RECENT_LIST, R.id.my_recycler_view};
		Intent[] selecting = {screens[2], screens[6], screens[7], screens[4]}; // the selection bar
		for (int i = 0; i < selecting.length; i++) {
			ActivityController<? extends Activity> screen = build(selecting[i]).setup();
			idle();
			row(screen.get(), bars[i], 0).performLongClick();
			screen.pause().resume();
			ActionMode mode = ReflectionHelpers.getField(screen.get(), "actionMode");
			mode.getMenu().performIdentifierAction(R.id.menu_mode_play_next, 0);
			mode.getMenu().performIdentifierAction(R.id.menu_mode_add_to_queue, 0);
		}
		ActivityController<? extends Activity> tracks = build(screens[4]).setup(); // a sort picked on the tracks page
		tracks.get().findViewById(R.id.action_sorting).performClick();
		idle();
		tracks.pause().resume();
		((ListView) shadowOf(tracks.get().getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
		int[] lists = {FAV_LIST, LIST, LIST};
		Intent[] pressed = {screens[0], screens[5], screens[8]}; // the long-press menu
		for (int i = 0; i < pressed.length; i++) {
			ActivityController<? extends Activity> screen = build(pressed[i]).setup();
			for (int which = 0; which < 2; which++) {
				idle();
				screen.pause().resume();
				longPress(screen.get(), lists[i], 0, which);
			}
		}
		assertEquals(RECENT.size(), service().getPlaylist().size()); // every song, as the service starts
	}
}
