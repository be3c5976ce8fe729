/*
 * Drives the folder browser screen with Robolectric and reads what it shows from its RecyclerView
 * rows, telling folders from files by the icon each row carries. The browsing position is held in
 * the static FileBrowserFragment.currentPath, so the @Before step clears it and opens a fresh
 * screen. tap() and menu() idle the main looper after each action so the list has redrawn before
 * rows() reads it again. Playback effects are checked on the running AudioPlayService, while the
 * menu, mini player and sleep-timer tests check the intents the screen starts and the state the
 * timer dialog keeps.
 */
package com.zennerix.musiclight.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.FileBrowserFragment;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.DeviceApplication;
import device.Services;

/** The folder browser that home tile 5 opens, on the stand-in device's storage. */
@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

	/**
	 * Expected listing of the Music folder: its one subfolder first, then the mp3 files.
	 */
	private static final List<String> MUSIC = Arrays.asList("Night/", "afternoon.mp3", "morning.mp3", "river_bend.mp3", "stone_bridge.mp3");

	private FileActivity activity;

	@Before
	public void openFromHomeTile() {
		// The folder outlives the screen but not the app: each test is a new start of the app.
		FileBrowserFragment.currentPath = null;
		// setup() runs create through resume; the idle that follows lets the first listing appear.
		activity = Robolectric.buildActivity(FileActivity.class, new Intent(RuntimeEnvironment.getApplication(), FileActivity.class)).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows shown, a folder's name ending in "/". */
	private List<String> rows() {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.file_recycler_view);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Name and icon are both read from each attached child, so only rows laid out on
			// screen are seen.
			String name = ((TextView) list.getChildAt(i).findViewById(R.id.artistText)).getText().toString();
			ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.artistThumbnail);
			// A row counts as a folder only when its drawable was created from the folder icon
			// resource; any other icon leaves the name unchanged.
			rows.add(shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_folder_white_36dp ? name + "/" : name);
		}
		return rows;
	}

	private void tap(String name) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.file_recycler_view);
		// The index into rows() doubles as the child index, which holds because rows() walks the
		// same children in the same order; a missing name fails with the current listing in the
		// message.
		int i = rows().indexOf(name);
		assertTrue(name + " in " + rows(), i >= 0);
		list.getChildAt(i).performClick();
		idle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private static AudioPlayService service() {
		// Each call fetches the running service anew, so the playback tests read the playlist and
		// player after the tap has started playback.
		return Services.running(AudioPlayService.class);
	}

	private static List<String> titles(List<Song> songs) {
		List<String> titles = new ArrayList<String>();
		for (Song s : songs) {
			titles.add(s.getTitle());
		}
		return titles;
	}

	@Test
	public void listingStartsAtStorageWithTheFoldersThatHoldMusic() {
		assertEquals("File browser", activity.getSupportActionBar().getTitle());
		// At start only Music is listed, the one folder here that holds music.
		assertEquals(Arrays.asList("Music/"), rows());
	}

	@Test
	public void tappingAFolderOpensIt() {
		tap("Music/");
		assertEquals(MUSIC, rows());
		tap("Night/");
		assertEquals(Arrays.asList("moonrise.mp3", "starfall.mp3"), rows());
	}

	@Test
	public void tappingASongPlaysItsFolderFromThatSong() {
		tap("Music/");
		// Tapping a song queues every song of its folder in list order and starts at the tapped
		// one; titles and artist come from the tags, so river_bend.mp3 plays as River Bend by Bo
		// Rivers, shown in the mini player's two text views.
		tap("river_bend.mp3");
		AudioPlayService service = service();
		assertEquals(Arrays.asList("Afternoon", "Morning Light", "River Bend", "Stone Bridge"), titles(service.getPlaylist()));
		assertEquals("River Bend", service.getPlaylist().get(service.getCurrentIndex()).getTitle());
		assertTrue(service.getMediaPlayer().isPlaying());
		assertEquals("River Bend", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());
		assertEquals("Bo Rivers", ((TextView) activity.findViewById(R.id.textView5)).getText().toString());
	}

	@Test
	public void tappingASongWithShuffleOnShufflesItsFolder() {
		// Shuffle is turned on before the tap, so the queue is the Night folder in an unknown
		// order: only its size, members and current song are checked.
		service().shuffleQueue();
		tap("Music/");
		tap("Night/");
		tap("starfall.mp3");
		AudioPlayService service = service();
		assertTrue(service.isShuffleEnabled());
		assertEquals(2, service.getPlaylist().size());
		assertTrue(titles(service.getPlaylist()).containsAll(Arrays.asList("Moonrise", "Starfall")));
		assertEquals("Starfall", service.getPlaylist().get(service.getCurrentIndex()).getTitle());
		assertTrue(service.getMediaPlayer().isPlaying());
	}

	@Test
	public void upAndBackWalkUpToTheStorageRootAndBackThereLeaves() {
		tap("Music/");
		tap("Night/");
		// Up from Night returns to Music; back from Music goes up to the storage root without
		// finishing, and back at the root finishes the screen.
		menu(R.id.action_up);
		assertEquals(MUSIC, rows());
		activity.onBackPressed();
		idle();
		assertEquals(Arrays.asList("Music/"), rows());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listsOnlyVisibleFoldersAndMp3sTheMediaStoreKnowsFoldersFirst() throws Exception {
		// Four copies of morning.mp3 cover four cases: a scanned song in a new folder, a scanned
		// song in a dot folder, a folder holding only a text file, and an mp3 the media store
		// never scanned.
		File music = DeviceApplication.musicFolder();
		for (String name : new String[] {"jazz/blue.mp3", ".hidden/secret.mp3", "Zzz/notes.txt", "unscanned.mp3"}) {
			File file = new File(music, name);
			file.getParentFile().mkdirs();
			Files.copy(new File(music, "morning.mp3").toPath(), file.toPath());
		}
		MediaScannerConnection.scanFile(activity, new String[] {new File(music, "jazz/blue.mp3").getPath(), new File(music, ".hidden/secret.mp3").getPath()}, null, null);
		tap("Music/");
		// Only jazz/ is added: the dot folder, the text-only folder and the unscanned file stay
		// hidden, and the new folder sits with the other folder ahead of the files.
		assertEquals(Arrays.asList("Night/", "jazz/", "afternoon.mp3", "morning.mp3", "river_bend.mp3", "stone_bridge.mp3"), rows());
	}

	@Test
	public void upPassesTheStorageRootAndStopsAtTheTopFolder() {
		String storage = Environment.getExternalStorageDirectory().getPath();
		// From the storage root, one step up shows the root's parent, which lists only the storage
		// folder itself.
		menu(R.id.action_up);
		assertEquals(Arrays.asList(new File(storage).getName() + "/"), rows());
		// Walks up until the static path reaches the file system root; one more up there keeps the
		// path at / and the listing unchanged.
		while (!FileBrowserFragment.currentPath.equals("/")) {
			menu(R.id.action_up);
		}
		List<String> top = rows();
		menu(R.id.action_up);
		assertEquals("/", FileBrowserFragment.currentPath);
		assertEquals(top, rows());
		// At the top folder, back finishes the screen instead of going up.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingTheMiniPlayerOpensTheNowPlayingScreen() {
		activity.findViewById(R.id.include).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayScreenActivity.class.getName(), started.getComponent().getClassName());
		// The flags must equal FLAG_ACTIVITY_FORWARD_RESULT exactly, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, started.getFlags());
	}

	@Test
	public void menuOpensShareFeedbackEqualizerAndSearchAndHomeLeaves() {
		menu(R.id.action_share);
		// Share starts a plain-text intent; feedback wraps a message/rfc822 intent in a chooser,
		// read back from EXTRA_INTENT.
		assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
		menu(R.id.action_feedback);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		menu(R.id.action_equalizer);
		assertEquals(EqualizerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.action_search);
		assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The toolbar's home item finishes the screen.
		menu(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sleepTimerEnablesAndDisableStopsIt() {
		menu(R.id.action_sleep_timer);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.time_seekBar)).setProgress(30);
		Button status = (Button) dialog.findViewById(R.id.time_button_status);
		status.performClick();
		// The slider is set to 30 before Enable is pressed, and the idle lets the start reach the
		// service.
		idle();
		assertTrue(service().isSleepTimerActive());
		assertEquals("Disable", status.getText().toString());
		// A second press on the same button, now labelled Disable, stops the timer.
		status.performClick();
		assertFalse(service().isSleepTimerActive());
		dialog.dismiss();
		menu(R.id.action_sleep_timer);
		// A reopened dialog shows Enable again but keeps the last slider value, 30.
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("Enable", ((Button) again.findViewById(R.id.time_button_status)).getText().toString());
		assertEquals(30, ((SeekBar) again.findViewById(R.id.time_seekBar)).getProgress());
	}
}
