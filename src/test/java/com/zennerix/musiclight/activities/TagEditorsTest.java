/*
 * Runs the song and album tag editors end to end: each test starts TabActivity on a page,
 * long-presses its first row, picks Edit tags from the selection mode and builds the editor from
 * the intent started for result. Saving needs storage write access, so doneWithGrant() presses
 * done, answers the document-tree picker with the primary storage tree and then runs the editor's
 * AsyncTask. Tasks wait in a PausedExecutorService until runTask(), so a test controls when the
 * write happens. Tests then check the MP3 tags read with jaudiotagger, the MediaStore rows, the
 * toast, the editor's result code and the TabActivity row once that result is fed back.
 */
package com.zennerix.musiclight.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.zennerix.musiclight.AlbumListFragment;
import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.TrackListFragment;
import com.zennerix.musiclight.model.Song;
import com.zennerix.musiclight.recent.RecentSongsFragment;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import device.DeviceApplication;
import device.MediaScanner;

/** The tag editors as TabActivity starts them from one selected row, on the stand-in device's songs. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorsTest {

	/**
	 * Tree URI returned from the picker in doneWithGrant(), and granted up front in the last test.
	 */
	private static final Uri TREE = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
	/**
	 * Album art content URI; appending an album id addresses that album's art row, or its image
	 * when opened as a stream.
	 */
	private static final Uri ART = Uri.parse("content://media/external/audio/albumart");

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds submitted tasks until runAll(), so tests can look at state before and after the
	 * background work.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private TabActivity tab;
	private IntentForResult started;

	@Before
	public void runTasksInBackground() {
		// Runs before any editor is built, so their AsyncTasks queue on the paused executor
		// instead of running on their own.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T> T find(View view, Class<T> type) {
		// Depth-first: the view itself if it matches, else the first match among its children in
		// order, or null when nothing matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first row of a page of TabActivity. */
	private View firstRow(Class<? extends Fragment> pageClass) {
		for (Fragment fragment : tab.getSupportFragmentManager().getFragments()) {
			if (pageClass.isInstance(fragment)) {
				// First laid-out child of the page's list; null is returned below when no fragment
				// of that class exists.
				return ((RecyclerView) fragment.getView().findViewById(R.id.my_recycler_view)).getChildAt(0);
			}
		}
		return null;
	}

	/**
	 * Starts TabActivity on a page as the home grid starts it, long-presses the page's first row and
	 * picks "Edit tags" in the selection mode.
	 */
	private <T extends Activity> T editFirstRow(int page, Class<? extends Fragment> pageClass, Class<T> editor) {
		// SELECT_TAB picks the page; the tests pair 0 with tracks, 1 with albums and 3 with recent
		// songs.
		tab = Robolectric.buildActivity(TabActivity.class,
				new Intent(context, TabActivity.class).putExtra("SELECT_TAB", page)).setup().get();
		idle();
		firstRow(pageClass).performLongClick();
		// The selection mode's menu is found by searching the window for the ActionMenuView inside
		// the ActionBarContextView.
		find(find(tab.getWindow().getDecorView(), ActionBarContextView.class), ActionMenuView.class)
				.getMenu().performIdentifierAction(R.id.menu_edit_tag, 0);
		// Kept so tests can check its request code and later feed the editor's result back to
		// TabActivity with the same intent.
		started = shadowOf(tab).getNextStartedActivityForResult();
		return Robolectric.buildActivity(editor, started.intent).setup().get();
	}

	/** Presses "done"; the tree picker asked for hands back the primary storage's tree. */
	private void doneWithGrant(Activity editor) {
		shadowOf(editor).clickMenuItem(R.id.action_done);
		IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		// The editor asks for the tree with request code 92; any other code fails here.
		assertEquals(92, picker.requestCode);
		shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TREE));
		runTask();
	}

	/** Runs the screen's AsyncTask on the executor's own thread, then its posts on the main looper. */
	private void runTask() {
		// The first idle lets the main looper submit the task, runAll runs its background work,
		// and the last idle delivers what it posts back.
		idle();
		background.runAll();
		idle();
	}

	private static void type(Activity editor, int field, String text) {
		((EditText) editor.findViewById(field)).setText(text);
	}

	private static String text(Activity editor, int field) {
		return ((TextView) editor.findViewById(field)).getText().toString();
	}

	private static Tag tag(String name) throws Exception {
		// Reads the tag from disk each call, so it sees what the editor wrote.
		return AudioFileIO.read(new File(DeviceApplication.musicFolder(), name)).getTag();
	}

	/** Picks Pictures/cover.png in the album editor, handed back as the image picker hands it. */
	private File pickCover(TagAlbumEditActivity editor) {
		// cover.png sits in Pictures beside the music folder.
		File cover = new File(DeviceApplication.musicFolder().getParentFile(), "Pictures/cover.png");
		Cursor row = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {"_id"}, "_data = ?", new String[] {cover.getPath()}, null);
		// Expects the store to have a row for that path; with none, getLong fails.
		row.moveToFirst();
		Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
		row.close();
		editor.findViewById(R.id.photo_fab).performClick();
		IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		// The image picker is asked with ACTION_PICK and request code 93; the answer carries the
		// image's MediaStore URI.
		assertEquals(93, picker.requestCode);
		shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		return cover;
	}

	private String artRow(long albumId) {
		Cursor row = context.getContentResolver().query(ContentUris.withAppendedId(ART, albumId),
				new String[] {"_data"}, null, null, null);
		// Null when the album has no art row.
		String path = row.moveToFirst() ? row.getString(0) : null;
		row.close();
		return path;
	}

	@Test
	public void editingASongWritesTheTypedTagsAfterTheTreeGrantAndTheRowFollows() throws Exception {
		TagEditActivity editor = editFirstRow(0, TrackListFragment.class, TagEditActivity.class);
		// The song editor is started with request code 96 and opens showing the row's current
		// title, album and artist.
		assertEquals(96, started.requestCode);
		assertEquals("Afternoon|Daylight|Ana Sol", text(editor, R.id.title_edit) + "|"
				+ text(editor, R.id.album_edit) + "|" + text(editor, R.id.artist_edit));
		type(editor, R.id.title_edit, "Tea Time");
		type(editor, R.id.album_edit, "Teatime");
		type(editor, R.id.artist_edit, "Ana Sun");
		doneWithGrant(editor);

		// After the grant the typed values are in the file's tag, in the MediaStore row found by
		// path and in the result extras.
		Tag tag = tag("afternoon.mp3");
		assertEquals("Tea Time|Teatime|Ana Sun", tag.getFirst(FieldKey.TITLE) + "|" + tag.getFirst(FieldKey.ALBUM)
				+ "|" + tag.getFirst(FieldKey.ARTIST));
		Song stored = MediaUtils.findSongByPath(context, new File(DeviceApplication.musicFolder(), "afternoon.mp3").getPath());
		assertEquals("Tea Time|Teatime|Ana Sun", stored.getTitle() + "|" + stored.getAlbum() + "|" + stored.getArtist());
		assertTrue(editor.isFinishing());
		// The result code equals the request code 96 rather than RESULT_OK.
		assertEquals(96, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals("Tea Time|Teatime|Ana Sun", result.getStringExtra("TITLE") + "|"
				+ result.getStringExtra("ALBUM") + "|" + result.getStringExtra("ARTIST"));

		// Feeding that result to TabActivity updates the tracks row's title and artist.
		shadowOf(tab).receiveResult(started.intent, 96, result);
		idle();
		View row = firstRow(TrackListFragment.class);
		assertEquals("Tea Time", ((TextView) row.findViewById(R.id.songTitleText)).getText().toString());
		assertEquals("Ana Sun", ((TextView) row.findViewById(R.id.songArtistText)).getText().toString());
	}

	@Test
	public void aSongEditorLeftThroughThePickerOrCancelWritesNothing() throws Exception {
		// Opened from the recent page; cancelling the tree picker writes nothing and leaves the
		// editor open.
		TagEditActivity editor = editFirstRow(3, RecentSongsFragment.class, TagEditActivity.class);
		assertEquals(96, started.requestCode);
		type(editor, R.id.title_edit, "Tea Time");
		shadowOf(editor).clickMenuItem(R.id.action_done);
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		runTask();
		assertFalse(editor.isFinishing());

		// Cancel asks first; only the positive button finishes, with RESULT_CANCELED and the tag
		// untouched.
		editor.findViewById(R.id.cancel_tag).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals("Afternoon", tag("afternoon.mp3").getFirst(FieldKey.TITLE));

		// With a cancelled result the recent row keeps its old title.
		shadowOf(tab).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("Afternoon", ((TextView) firstRow(RecentSongsFragment.class).findViewById(R.id.songTitleText)).getText().toString());
	}

	@Test
	public void aSongFileTheTagLibraryCannotReadGetsItsTagsInTheStoreOnlyAndSaysSo() throws Exception {
		File broken = new File(DeviceApplication.musicFolder(), "A Broken Song.mp3");
		Files.write(broken.toPath(), new byte[4096]); // no audio in it, as a download cut short
		MediaScanner.scan(context, broken);
		// The new file must be the first row of the tracks page for editFirstRow to pick it.
		TagEditActivity editor = editFirstRow(0, TrackListFragment.class, TagEditActivity.class);
		type(editor, R.id.title_edit, "Mended");
		doneWithGrant(editor);
		// The tag write fails but the MediaStore title is still updated, and the result code is 96
		// just as on success.
		assertEquals("Failed to update music file. Successfully updated the database.", ShadowToast.getTextOfLatestToast());
		assertEquals("Mended", MediaUtils.findSongByPath(context, broken.getPath()).getTitle());
		assertEquals(96, shadowOf(editor).getResultCode());
	}

	@Test
	public void editingAnAlbumWritesTheNameAndPickedArtIntoEverySongAndTheRowAndArtFollow() throws Exception {
		TagAlbumEditActivity editor = editFirstRow(1, AlbumListFragment.class, TagAlbumEditActivity.class);
		// The album editor uses request code 95 and carries the album id in the album_id extra,
		// read with -1 as the fallback.
		assertEquals(95, started.requestCode);
		long albumId = started.intent.getLongExtra("album_id", -1);
		assertEquals("Daylight", text(editor, R.id.album_edit));
		File cover = pickCover(editor);
		type(editor, R.id.album_edit, "Daylight Hours");
		doneWithGrant(editor);

		byte[] picture = Files.readAllBytes(cover.toPath());
		// Both songs of the album get the new name and exactly the cover's bytes as artwork.
		for (String name : new String[] {"morning.mp3", "afternoon.mp3"}) {
			assertEquals("Daylight Hours", tag(name).getFirst(FieldKey.ALBUM));
			assertArrayEquals(picture, tag(name).getFirstArtwork().getBinaryData());
		}
		// The store lists both songs under the new name and none under the old, and the old album
		// id's art row points at the cover file.
		assertEquals(2, MediaUtils.findAlbumByName(context, "Daylight Hours").getSongCount());
		assertNull(MediaUtils.findAlbumByName(context, "Daylight"));
		assertEquals(cover.getPath(), artRow(albumId));
		assertEquals(95, shadowOf(editor).getResultCode());
		assertTrue(editor.isFinishing());

		shadowOf(tab).receiveResult(started.intent, 95, shadowOf(editor).getResultIntent());
		idle();
		// Feeding the result back renames the first row of the albums page.
		assertEquals("Daylight Hours", ((TextView) firstRow(AlbumListFragment.class).findViewById(R.id.albumText)).getText().toString());
		// The rename moved the songs to a new album id with no art row: its art is the songs' picture.
		long renamed = MediaUtils.findAlbumByName(context, "Daylight Hours").getAlbumId();
		assertArrayEquals(picture, ByteStreams.toByteArray(context.getContentResolver().openInputStream(ContentUris.withAppendedId(ART, renamed))));
	}

	@Test(timeout = 30000)
	public void renamingAnAlbumWhoseSongsLeftTheDeviceFinishes() throws Exception {
		// The timeout turns a hang into a failure: the album's songs are deleted and rescanned
		// after the page listed them, yet the rename must still finish with result 95.
		TagAlbumEditActivity editor = editFirstRow(1, AlbumListFragment.class, TagAlbumEditActivity.class);
		for (String name : new String[] {"morning.mp3", "afternoon.mp3"}) {
			File song = new File(DeviceApplication.musicFolder(), name);
			song.delete(); // by another app, while the albums page showed them
			MediaScanner.scan(context, song);
		}
		type(editor, R.id.album_edit, "Daylight Hours");
		doneWithGrant(editor);
		assertTrue(editor.isFinishing());
		assertEquals(95, shadowOf(editor).getResultCode());
	}

	@Test
	public void anAlbumEditorWithNothingChangedDoesNothingAndCancelConfirms() {
		TagAlbumEditActivity editor = editFirstRow(1, AlbumListFragment.class, TagAlbumEditActivity.class);
		File song = new File(DeviceApplication.musicFolder(), "morning.mp3");
		// Modification time before done; the same value at the end shows the file was never
		// rewritten.
		long modified = song.lastModified();
		shadowOf(editor).clickMenuItem(R.id.action_done);
		runTask();
		// With nothing changed, done neither asks for the tree nor finishes the editor.
		assertNull(shadowOf(editor).getNextStartedActivityForResult());
		assertFalse(editor.isFinishing());

		editor.findViewById(R.id.cancel_tag).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(modified, song.lastModified());
	}

	@Test
	public void newArtAloneReplacesTheAlbumsArtRowAndSavesAtOnceWithAGrantHeld() throws Exception {
		// A persisted tree grant taken before the editor opens, so done saves at once without the
		// picker.
		context.getContentResolver().takePersistableUriPermission(TREE,
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		TagAlbumEditActivity editor = editFirstRow(1, AlbumListFragment.class, TagAlbumEditActivity.class);
		long albumId = started.intent.getLongExtra("album_id", -1);
		// An art row already present for the album, which the picked cover must replace.
		ContentValues old = new ContentValues();
		old.put("album_id", albumId);
		old.put("_data", "/old/art.png");
		context.getContentResolver().insert(ART, old);
		File cover = pickCover(editor);
		shadowOf(editor).clickMenuItem(R.id.action_done);
		assertNull(shadowOf(editor).getNextStartedActivityForResult());
		runTask();

		// Only the art changed: the art row points at the cover and the toast reads UPDATED, while
		// the album name in the tags and the album id stay the same.
		assertEquals(cover.getPath(), artRow(albumId));
		assertEquals("UPDATED", ShadowToast.getTextOfLatestToast());
		assertEquals("Daylight", tag("morning.mp3").getFirst(FieldKey.ALBUM));
		assertEquals(albumId, MediaUtils.findAlbumByName(context, "Daylight").getAlbumId().longValue());
		assertEquals(95, shadowOf(editor).getResultCode());
	}
}
