/*
 * Lets the user edit a song's title, album and artist, writes them into the audio file's tags with
 * jaudiotagger, and returns the new values to the caller. The Song arrives as a Parcelable extra,
 * and the done menu item starts SaveTagTask. SaveTagTask calls writeTags on a background thread,
 * then waits on the volatile scanCompleted flag, which is set when the media scan of the file
 * finishes. On Lollipop and later, a file outside primary external storage is reached through a
 * persisted document-tree permission, and the user is asked for one through
 * ACTION_OPEN_DOCUMENT_TREE if none exists. That file is edited as a local copy, which then
 * replaces the original document.
 */
package com.zennerix.musiclight.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.model.Song;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class TagEditActivity extends AppCompatActivity {
	Song song;
	private AppCompatEditText titleEdit, albumEdit, artistEdit;
	/**
	 * Set on the media scanner's callback thread or by SaveTagTask's failure path, and read in
	 * SaveTagTask's wait loop; volatile makes the write visible across those threads.
	 */
	volatile boolean scanCompleted;
	ProgressDialog progressDialog;
	boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_screen);
		// The index comes from the same "theme_index" preference that ThemeAdapter writes,
		// defaulting to 0, and the same drawable is applied to the window background and the
		// toolbar.
		SharedPreferences themePrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int index = themePrefs.getInt("theme_index", 0);
		MainActivity.themeIndex = index;
		TypedArray themes = getResources().obtainTypedArray(R.array.theme_array);
		getWindow().getDecorView().setBackgroundResource(themes.getResourceId(index, 0));
		// Callers must put the Song under the "SONG" extra; an intent with no extras gives a null
		// bundle, and onCreate fails on the next line.
		Bundle extras = this.getIntent().getExtras();
		song = extras.getParcelable("SONG");
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundResource(themes.getResourceId(index, 0));
		// Recycled only after both lookups of the same index have been done.
		themes.recycle();
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("Edit track");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		titleEdit = (AppCompatEditText)findViewById(R.id.title_edit);
		albumEdit = (AppCompatEditText)findViewById(R.id.album_edit);
		artistEdit = (AppCompatEditText)findViewById(R.id.artist_edit);
		titleEdit.setText(song.getTitle());
		albumEdit.setText(song.getAlbum());
		artistEdit.setText(song.getArtist());
		AppCompatButton button = (AppCompatButton)findViewById(R.id.cancel_tag);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Discarding asks for confirmation: OK closes the screen without saving, and
				// CANCEL only closes the dialog.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TagEditActivity.this);
				dialogBuilder.setTitle("Confirm ?").setMessage("Are you sure you want to discard the changes?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
						finish();
					}
				}).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
					}
				}).create().show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tag_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			// Up navigation leaves without saving and without the confirmation that the cancel
			// button shows.
			finish();
			handled = true;
		} else if (item.getItemId() == R.id.action_done) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// With no persisted tree permission yet, the user picks a folder first, and the
				// save runs later from onActivityResult under request code 92.
				if(getContentResolver().getPersistedUriPermissions().isEmpty()) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					startActivityForResult(intent, 92);
				} else {
					SaveTagTask saveTagTask = new SaveTagTask();
					// Arguments are passed in the order title, album, artist, which doInBackground
					// reads as strings[0] to strings[2].
					saveTagTask.execute(titleEdit.getText().toString(), albumEdit.getText().toString(), artistEdit.getText().toString());
				}
			} else {
				// Before Lollipop the save starts at once, and writeTags takes its plain-file
				// branch.
				SaveTagTask saveTagTask = new SaveTagTask();
				saveTagTask.execute(titleEdit.getText().toString(), albumEdit.getText().toString(), artistEdit.getText().toString());
			}
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestcode, int resultcode, Intent data) {
		// A cancelled picker does nothing, so no save happens and the screen stays open.
		if (resultcode == Activity.RESULT_OK) {
			if(requestcode == 92) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Uri treeUri = data.getData();
					DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
					grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
							Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// Persisting the permission makes getPersistedUriPermissions non-empty, so
					// later saves skip the picker and writeTags can take the tree from its first
					// entry.
					getContentResolver().takePersistableUriPermission(treeUri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					SaveTagTask saveTagTask = new SaveTagTask();
					saveTagTask.execute(titleEdit.getText().toString(), albumEdit.getText().toString(), artistEdit.getText().toString());
				}
			}
			super.onActivityResult(requestcode, resultcode, data);
		}
	}

	/**
	 * Writes the three tags, then starts a media scan. The scan's completion sets scanCompleted,
	 * which SaveTagTask waits on. A failed read or write throws IllegalStateException instead.
	 */
	private void writeTags(Song song, String title, String album, String artist) {
		// Files outside the primary external storage are edited through the granted document tree
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !song.getPath().contains(Environment.getExternalStorageDirectory().toString())) {
			// Only the first persisted tree is used; a save reaches this branch only after
			// onOptionsItemSelected or onActivityResult has seen that one exists.
			Uri treeUri = getContentResolver().getPersistedUriPermissions().get(0).getUri();
			DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
			String[] folders = song.getPath().split("\\/");
			// Path segments 0 to 2 are skipped, and the rest are looked up one level at a time
			// from the tree root. For "/storage/card/Music/a.mp3" the split gives "", "storage",
			// "card", "Music", "a.mp3", so the walk finds "Music" and then "a.mp3". A missing
			// segment leaves pickedDir null and stops further lookups, and the
			// NullPointerException that follows is one of the failures SaveTagTask catches.
			for (int i = 3; i < folders.length; i++) {
				if (pickedDir != null)
					pickedDir = pickedDir.findFile(folders[i]);
			}
			// jaudiotagger works on a java.io.File, so the document is edited as a copy in a local
			// folder.
			File file = MediaUtils.copyToLocalFolder(this, pickedDir);
			// The parent is taken before the original document is deleted, because the edited copy
			// is written back into it.
			DocumentFile parentDir = pickedDir.getParentFile();
			boolean written = false;
			try {
				AudioFile audioFile = AudioFileIO.read(file);
				Tag tag = audioFile.getTag();
				tag.setField(FieldKey.TITLE, title);
				tag.setField(FieldKey.ALBUM, album);
				tag.setField(FieldKey.ARTIST, artist);
				audioFile.commit();
				written = true;
			} catch (CannotReadException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TagException e) {
				e.printStackTrace();
			} catch (ReadOnlyFileException e) {
				e.printStackTrace();
			} catch (InvalidAudioFrameException e) {
				e.printStackTrace();
			} catch (CannotWriteException e) {
				e.printStackTrace();
			}
			// A failed edit leaves the document alone; SaveTagTask then updates the database only.
			if (!written) {
				file.delete();
				throw new IllegalStateException("Tags not written: " + song.getPath());
			}
			// Only after a successful commit is the original document deleted and replaced by the
			// edited copy, and the local copy then removed.
			pickedDir.delete();
			MediaUtils.copyFileToDocument(this, file, parentDir);
			file.delete();
			// The scan lets the media store pick up the new tags, and its callback ends
			// SaveTagTask's wait.
			MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					scanCompleted = true;
				}
			};

			// method for actual scanning
			MediaScannerConnection.scanFile(this, new String[]{song.getPath()}, null, onScanCompletedListener);
		} else {
			// A file on primary external storage, or any file before Lollipop, is edited in place
			// through its path.
			boolean written = false;
			try {
				File file = new File(song.getPath());
				AudioFile audioFile = AudioFileIO.read(file);
				Tag tag = audioFile.getTag();
				tag.setField(FieldKey.TITLE, title);
				tag.setField(FieldKey.ALBUM, album);
				tag.setField(FieldKey.ARTIST, artist);
				audioFile.commit();
				written = true;
			} catch (CannotReadException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TagException e) {
				e.printStackTrace();
			} catch (ReadOnlyFileException e) {
				e.printStackTrace();
			} catch (InvalidAudioFrameException e) {
				e.printStackTrace();
			} catch (CannotWriteException e) {
				e.printStackTrace();
			}
			// Unlike the document branch, there is no local copy to clean up, so a failure only
			// throws.
			if (!written) {
				throw new IllegalStateException("Tags not written: " + song.getPath());
			}
			MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					scanCompleted = true;
				}
			};

			// method for actual scanning
			MediaScannerConnection.scanFile(this, new String[]{song.getPath()}, null, onScanCompletedListener);
		}
	}

	/**
	 * Runs writeTags off the UI thread and finishes the activity once the tags are saved and
	 * scanned, or once the database fallback has run.
	 */
	private class SaveTagTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread, so the dialog is showing before any file work
			// starts.
			showProgress();
		}

		@Override
		protected Void doInBackground(String... strings) {
			try {
				writeTags(song, strings[0], strings[1], strings[2]);
			} catch(NullPointerException | IllegalStateException e) {
				// If the file could not be written (a NullPointerException, or writeTags' own
				// exception after a failed read or commit), only the app's own song info is
				// updated. scanCompleted is set so the wait below ends.
				MediaUtils.updateSongInfo(TagEditActivity.this, song, strings[0], strings[1], strings[2]);
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(TagEditActivity.this, "Failed to update music file. Successfully updated the database."
								, Toast.LENGTH_SHORT).show();
					}
				});
				scanCompleted = true;
			}
			// Wait until the media scan has finished
			do {
				// Each pass re-reads the volatile flag and logs it, and doInBackground returns
				// only once the flag is true.
				Log.d("TagEditActivity", "doInBackground: bool " + scanCompleted);
			} while(!scanCompleted);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			this.finishWithResult(v);
		}

		/**
		 * Returns the edit fields' current text, not the strings passed to execute, under TITLE,
		 * ALBUM and ARTIST with result code 96, then closes the screen.
		 */
		protected void finishWithResult(Void v) {
			super.onPostExecute(v);
			hideProgress();
			Intent returnIntent = new Intent();
			returnIntent.putExtra("TITLE", titleEdit.getText().toString());
			returnIntent.putExtra("ALBUM", albumEdit.getText().toString());
			returnIntent.putExtra("ARTIST", artistEdit.getText().toString());
			setResult(96, returnIntent);
			finish();
		}
	}

	private void showProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user cannot dismiss it while the save is running.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void hideProgress() {
		// The dialog exists only after a save has started, hence the null check; onDestroy also
		// calls this, so a dialog still showing is dismissed before the activity's window goes
		// away.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		hideProgress();
		destroyed = true;
		super.onDestroy();
	}
}
