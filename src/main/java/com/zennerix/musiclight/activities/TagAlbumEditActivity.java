/*
 * Lets the user rename an album and replace its cover art, then writes the change into the album's
 * song files and into the MediaStore. onCreate shows the current name and art, and the image
 * picker result sets artworkPath. The done menu item either asks for a document tree permission
 * first or starts AlbumTagTask directly. The task runs updateAlbumTags off the UI thread; that
 * method calls writeTags for each song, calls updateMediaStoreArt when artwork was picked, and
 * otherwise waits on scanFinished, which media scan callbacks set. onTaskFinished returns result
 * 95 with the new name unless onDestroy has already set destroyed.
 */
package com.zennerix.musiclight.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.model.Song;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.datatype.Artwork;

public class TagAlbumEditActivity extends AppCompatActivity {

    /**
     * Read from the intent extras; albumName keeps the original name, which the done action
     * compares with the edit text to detect a rename.
     */
    long albumId;
    private AppCompatEditText albumEdit;
    String albumName;
    private ImageView albumImage;
    /**
     * File path of the picked image, taken from the MediaStore DATA column; null means no new art.
     * Both the done check and updateAlbumTags branch on it.
     */
    private String artworkPath = null;
    private String pickedImageUri = null;
    ProgressDialog progressDialog;
    /**
     * Set by a media scan callback or by the fallback in updateAlbumTags. When no artwork was
     * picked, the background task loops until this is true, or at once when the album has no
     * songs to scan. Volatile, as the callback may set it on another thread.
     */
    volatile boolean scanFinished;
    /**
     * Set in onDestroy and read by onTaskFinished, so a task that outlives the activity does
     * nothing with the UI.
     */
    boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_album);
        //set theme
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stores the index in the static MainActivity.themeIndex; it selects backgrounds from
        // theme_array and the button tint from theme_accent, and defaults to 0.
        MainActivity.themeIndex = prefs.getInt("theme_index", 0);
        TypedArray array = getResources().obtainTypedArray(R.array.theme_array);
        //set to the background window
        getWindow().getDecorView().setBackgroundResource(array.getResourceId(MainActivity.themeIndex,0));
        // getExtras() must not be null: the caller has to supply "album_name" and "album_id".
        albumName = getIntent().getExtras().getString("album_name");
        albumId = getIntent().getExtras().getLong("album_id");
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(array.getResourceId(MainActivity.themeIndex,0));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Edit Album");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        albumEdit = (AppCompatEditText) findViewById(R.id.album_edit);
        albumImage = (ImageView) findViewById(R.id.album_image);
        AppCompatButton cancelButton = (AppCompatButton) findViewById(R.id.cancel_tag);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discard confirmation: OK finishes without saving, while CANCEL only closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(TagAlbumEditActivity.this);
                builder.setTitle("Confirm ?");
                builder.setMessage("Are you sure you want to discard the changes?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.photo_fab);
        TypedArray accentStyle = getResources().obtainTypedArray(R.array.theme_accent);
        fab.setBackgroundTintList(android.support.v4.content.ContextCompat.getColorStateList(this, accentStyle.getResourceId(MainActivity.themeIndex, 0)));

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        frameLayout.setBackgroundResource(array.getResourceId(MainActivity.themeIndex,0));
        // Both typed arrays are recycled after their last lookups.
        array.recycle();
        accentStyle.recycle();
        albumEdit.setText(albumName);
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                albumId);
        // The signature is the album's last-modified value, so Glide's cache key changes once the
        // art is rewritten and an old cached cover is not reused.
        Glide.with(this)
                .load(uri)
                .signature(new StringSignature(String.valueOf(MediaUtils.getAlbumLastModified(this, albumId))))
                .placeholder(R.drawable.ic_audiotrack_white_48dp)
                .error(R.drawable.ic_audiotrack_white_48dp)
                .into(albumImage);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 93 comes back to onActivityResult as the picked image.
                startActivityForResult(intent, 93);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tag_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When nothing changed, the done item returns false and saves nothing.
        boolean consumed;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            consumed = true;
        }
        else if (id == R.id.action_done) {
            // Nothing changed: no new artwork and the same album name
            if (artworkPath == null && albumEdit.getText().toString().equals(albumName)) {
                consumed = false;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getContentResolver().getPersistedUriPermissions().isEmpty()) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 92);
                consumed = true;
            }
            else {
                // The edited name goes in as params[0], which updateAlbumTags uses for its
                // database-only fallback.
                new AlbumTagTask().execute(albumEdit.getText().toString());
                consumed = true;
            }
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent resultIntent) {
        // Results other than RESULT_OK are dropped, including the user backing out of a picker;
        // super is then not called either.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 92) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Uri treeUri = resultIntent.getData();
                    android.support.v4.provider.DocumentFile.fromTreeUri(this, treeUri);
                    grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Persisting the grant keeps getPersistedUriPermissions non-empty across
                    // restarts, so later saves skip the tree picker.
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    new AlbumTagTask().execute(albumEdit.getText().toString());
                }
            } else if (requestCode == 93) {
                // The preview switches to the picked image at once. Filling artworkPath from the
                // image row's DATA column makes the done action save even when the name is
                // unchanged.
                Uri selectedImage = resultIntent.getData();
                pickedImageUri = selectedImage.toString();
                Glide.with(this).load(selectedImage).placeholder(R.drawable.ic_audiotrack_white_48dp).error(R.drawable.ic_audiotrack_white_48dp).into(albumImage);
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Get the cursor
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // Move to first row
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                artworkPath = cursor.getString(columnIndex);
                cursor.close();
            }
            super.onActivityResult(requestCode, resultCode, resultIntent);
        }
    }


    /**
     * The single parameter is the new album name; no progress values are published.
     */
    private class AlbumTagTask extends AsyncTask<String, Integer, Void> {
        @Override
        protected Void doInBackground(String... params) {
            return updateAlbumTags(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onTaskFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner appears on the UI thread before any file work starts.
            showProgress();
        }

        protected Void updateAlbumTags(String... params) {
            // With an empty song list nothing is written and no scan wait happens.
            ArrayList<Song> songlist = MediaUtils.getAlbumSongs(TagAlbumEditActivity.this, albumId);
            Artwork artwork = null;
            if (artworkPath != null) {
                try {
                    // If reading the image fails, artwork stays null and no song gets new art.
                    // updateMediaStoreArt still runs below, because artworkPath is set.
                    artwork = Artwork.createArtworkFromFile(new File(artworkPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // writeTags throws IllegalStateException when a file cannot be tagged. The catch
                // ends the loop, so songs after the failing one are not tagged.
                for (Song song : songlist) {
                    writeTags(song, artwork);
                }
            } catch (NullPointerException | IllegalStateException e) {
                Log.d("TagAlbumEditActivity", "doInBackground: " + e.toString());
                // Fallback: the album is renamed in the MediaStore only, with the toast posted to
                // the UI thread. Setting scanFinished lets the wait below end even though no scan
                // was started for the failed song.
                MediaUtils.setAlbumNameForTracks(TagAlbumEditActivity.this, albumId,
                        params[0]);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TagAlbumEditActivity.this, "Successfully updated MediaStore, " +
                                "failed to update tag files!", Toast.LENGTH_SHORT).show();
                    }
                });
                scanFinished = true;
            }
            // With new artwork, the art row is replaced and there is no wait. Otherwise the loop
            // ends as soon as any scan callback or the fallback above sets scanFinished, or at once
            // when the album has no songs, as then no scan was started.
            if (artworkPath != null)
                updateMediaStoreArt(TagAlbumEditActivity.this, albumId, artworkPath);
            else {
                // Wait until the media scanner has picked up the changed files
                do {
                    // The body only logs; the loop spins on the volatile read of scanFinished.
                    Log.d("TagAlbumEditActivity", "doInBackground: bool " + scanFinished);
                } while (!scanFinished && !songlist.isEmpty());
            }
            return null;
        }

        protected void onTaskFinished(Void result) {
            super.onPostExecute(result);
            // The destroyed check keeps a task that finishes late from touching the dismissed
            // dialog or finishing the activity again.
            if (!destroyed) {
                hideProgress();
                // Result code 95 carries the edited name under "_album_name" for the caller.
                setResult(95, new Intent().putExtra("_album_name", albumEdit.getText().toString()));
                finish();
            }
        }
    }

    private void writeTags(Song song, Artwork artwork) {
        // On Lollipop and later, paths that do not contain the primary external storage directory
        // go through the Storage Access Framework; all other paths are edited in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !song.getPath().contains(Environment.getExternalStorageDirectory().toString())) {
            //SD-CARD
            android.support.v4.provider.DocumentFile documentFile = android.support.v4.provider.DocumentFile.fromTreeUri(this, getContentResolver().getPersistedUriPermissions().get(0).getUri());
            String[] relativePath = song.getPath().split("\\/");
            // The walk starts at split index 3. For example, "/storage/card/Music/a.mp3" splits
            // into "", "storage", "card", "Music", "a.mp3", so findFile looks up "Music" and then
            // "a.mp3". Once a lookup returns null, documentFile stays null, getParentFile below
            // throws NullPointerException, and updateAlbumTags catches it.
            for (int j = 3; j < relativePath.length; j++) {
                if (documentFile != null)
                    documentFile = documentFile.findFile(relativePath[j]);
            }
            // The tag library works on java.io.File, so the document is copied to a local file and
            // edited there.
            File workingMusicFile = MediaUtils.copyToLocalFolder(this, documentFile);
            // The parent is taken before documentFile.delete() runs, so the edited copy is written back
            // into the same folder.
            android.support.v4.provider.DocumentFile parentDoc = documentFile.getParentFile();
            boolean written = false;
            try {
                AudioFile audioFile = AudioFileIO.read(workingMusicFile);
                Tag tag = audioFile.getTag();
                // The ALBUM field is set only when the edited name differs from this song's
                // current album, so an art-only change leaves it untouched.
                if (!albumEdit.getText().toString().equals(song.getAlbum()))
                    tag.setField(FieldKey.ALBUM, albumEdit.getText().toString());

                if (artwork != null) {
                    try {
                        // Existing artwork is deleted first so the new picture replaces it rather
                        // than adding to it. Artwork errors are swallowed, so the name change is
                        // still committed.
                        tag.deleteArtworkField();
                        tag.setField(artwork);
                    } catch (Exception ignored) {
                    }
                }
                // This commit writes only the local copy; the card file is replaced further down.
                audioFile.commit();
                written = true;
            }
            catch (CannotReadException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (TagException e) {
                e.printStackTrace();
            }
            catch (ReadOnlyFileException e) {
                e.printStackTrace();
            }
            catch (InvalidAudioFrameException e) {
                e.printStackTrace();
            }
            catch (CannotWriteException e) {
                e.printStackTrace();
            }
            // A failed edit leaves the document alone; updateAlbumTags then renames in the
            // database only.
            if (!written) {
                // The local copy is removed before the exception passes to updateAlbumTags.
                workingMusicFile.delete();
                throw new IllegalStateException("Tags not written: " + song.getPath());
            }

            // Replaces the original with the edited copy, removes the local file, then rescans the
            // song path so the MediaStore re-reads its tags and the callback sets scanFinished.
            documentFile.delete();
            MediaUtils.copyFileToDocument(this, workingMusicFile, parentDoc);
            workingMusicFile.delete();
            MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    scanFinished = true;
                }
            };
            MediaScannerConnection.scanFile(this, new String[]{song.getPath()}, null, scanListener);
        } else {
            //Device storage
            boolean written = false;
            try {
                // On device storage the song file itself is read and committed in place.
                AudioFile audioFile = AudioFileIO.read(new File(song.getPath()));
                Tag tag = audioFile.getTag();
                if (!albumEdit.getText().toString().equals(song.getAlbum()))
                    tag.setField(FieldKey.ALBUM, albumEdit.getText().toString());

                if (artwork != null) {
                    try {
                        tag.deleteArtworkField();
                        tag.setField(artwork);
                    } catch (Exception ignored) {
                    }
                }
                audioFile.commit();
                written = true;
            }
            catch (CannotReadException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (TagException e) {
                e.printStackTrace();
            }
            catch (ReadOnlyFileException e) {
                e.printStackTrace();
            }
            catch (InvalidAudioFrameException e) {
                e.printStackTrace();
            }
            catch (CannotWriteException e) {
                e.printStackTrace();
            }
            if (!written) {
                // This throws the same exception type as the card branch, so updateAlbumTags falls
                // back the same way.
                throw new IllegalStateException("Tags not written: " + song.getPath());
            }
            MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    scanFinished = true;
                }
            };
            // The scan runs asynchronously; this method returns before the callback fires.
            MediaScannerConnection.scanFile(this, new String[]{song.getPath()}, null, scanListener);
        }
    }

    /**
     * Called from the background task, which is why both toasts are posted with runOnUiThread. The
     * albumId parameter shadows the field.
     */
    public void updateMediaStoreArt(final Context context, long albumId, String artworkPath) {
        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        final Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);

        // Deleting the album's existing art row before the insert leaves a single row pointing at
        // the new path.
        context.getContentResolver().delete(uri, null, null);

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Albums.ALBUM_ID, albumId);
        // The row points at the picked image file itself, as resolved in onActivityResult.
        values.put("_data", artworkPath);

        final Uri newUri = context.getContentResolver().insert(sArtworkUri,
                values);
        if (newUri != null) {
            // Notifying the media root tells observers of any media URI to reload, including the
            // album art.
            context.getContentResolver().notifyChange(Uri.parse("content://media"),
                    null);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(TagAlbumEditActivity.this, "UPDATED", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(TagAlbumEditActivity.this, "FAILED", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot dismiss it while the task is writing files.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        // Checked because both onTaskFinished and onDestroy call this method, and the dialog may
        // never have been created.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from staying attached to a destroyed activity.
        // destroyed then tells a task still running to skip its UI work.
        hideProgress();
        destroyed = true;
        super.onDestroy();
    }
}
