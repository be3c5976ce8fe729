/*
 * Shows one album's songs under a collapsing toolbar, with a now-playing bar and a shuffle button,
 * and drives a bound AudioPlayService. onCreate reads ALBUM_NAME and ALBUM_ID from the launching
 * intent, loads the album's songs, marks the ones already in favorites and hands the list to a
 * FavoriteSongAdapter, whose tap callbacks come back to this activity. The service is bound in
 * onResume and unbound in onPause, so audioService is null outside that window and every service
 * action checks it first. While resumed, local broadcasts refresh the now-playing bar and play
 * icon. A long press starts a selection mode whose chosen songs feed the play-next, queue,
 * playlist, share and delete actions.
 */
package com.zennerix.musiclight.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.InterstitialAd;
import com.zennerix.musiclight.AdManager;
import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.FavoriteSongAdapter;
import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's song listener and as the click listener for the now-playing controls, the
 * bar itself and the FAB.
 */
public class AlbumActivity extends AppCompatActivity implements View.OnClickListener, FavoriteSongAdapter.SongActionListener{

    /**
     * Non-null only while the selection mode is on screen. onSongClick uses it to choose between
     * toggling a row and playing the song, and onDestroyActionMode resets it to null.
     */
    private android.support.v7.view.ActionMode actionMode;
    /**
     * One callback instance is reused every time the selection mode starts.
     */
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    private TextView titleView;
    private TextView artistView;
    private ImageView artView;
    private ImageButton playButton;

    /**
     * Set in onServiceConnected and cleared in onPause, so it is null whenever the activity is not
     * bound.
     */
    private AudioPlayService audioService;
    /**
     * Taken from AdManager when the activity is constructed and shown only from onSongClick.
     */
    InterstitialAd interstitialAd = AdManager.getInterstitialAd();

    FavoriteSongAdapter adapter;
    /**
     * The album's songs loaded in onCreate. The same list is given to the adapter and, on a FAB
     * press, to the service as the new queue.
     */
    private ArrayList<Song> songs;


    /**
     * Registered in onResume and unregistered in onPause through LocalBroadcastManager, so it only
     * touches views while the activity is in the foreground.
     */
    private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zennerix.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying();
            } else if ("com.zennerix.activity_update_play_button_broadcast".equals(intent.getAction())) {
                // A missing extra counts as not playing, which shows the play icon.
                boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                if (isPlaying) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };

    /**
     * Fills the bar from the queue entry at getCurrentIndex, which must be a valid index into the
     * playlist. It does nothing while unbound or when the queue is empty. It always sets the pause
     * icon; onServiceConnected corrects this afterwards from the player's real state.
     */
    private void updateNowPlaying() {
        if (audioService != null && !audioService.getPlaylist().isEmpty()) {
            playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            titleView.setText(audioService.getPlaylist().get(audioService.getCurrentIndex()).getTitle());
            artistView.setText(audioService.getPlaylist().get(audioService.getCurrentIndex()).getArtist());
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), audioService.getPlaylist().get(audioService.getCurrentIndex()).getAlbumId());
            String path = audioService.getPlaylist().get(audioService.getCurrentIndex()).getPath();
            // The cache key is the last-modified time of a File built from the song's path (0
            // when no such file exists), or "blank" when the path is null. Cached art is reused until
            // that key changes.
            Glide.with(this).load(uri)
                    .placeholder(R.drawable.ic_audiotrack_white_48dp).error(R.drawable.ic_audiotrack_white_48dp)
                    .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(path != null ? new File(path).lastModified() : "blank")))
                    .into(artView);
        }
    }

    /**
     * Looks up the now-playing bar and the FAB, sends their clicks to onClick, and colours the
     * FAB, the collapsing scrim and the bar from theme arrays picked by the saved theme index.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        artView = (ImageView) findViewById(R.id.imageView2);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setOnClickListener(this);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.include);
        layout.setOnClickListener(this);
        FloatingActionButton albumFab = (FloatingActionButton) findViewById(R.id.album_fab);
        // The same index is read from theme_accent, theme_array and theme_tool_color, so these
        // arrays must keep matching length and order. With nothing saved, index 0 is used.
        int colorIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        TypedArray typedArray = getResources().obtainTypedArray(R.array.theme_accent);
        // getResourceId falls back to 0 when the entry at that index is not a resource.
        int resourceId = typedArray.getResourceId(colorIndex, 0);
        albumFab.setBackgroundTintList(android.support.v4.content.ContextCompat.getColorStateList(this, resourceId));
        // Each TypedArray is recycled right after its single value is read.
        typedArray.recycle();
        albumFab.setOnClickListener(this);

        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.main_collapsing);

        TypedArray colorResource = getResources().obtainTypedArray(R.array.theme_array);
        toolbarLayout.setContentScrim(android.support.v4.content.ContextCompat.getDrawable(this, colorResource.getResourceId(colorIndex, 0)));
        colorResource.recycle();

        TypedArray tool_color = getResources().obtainTypedArray(R.array.theme_tool_color);
        findViewById(R.id.include).setBackgroundResource(tool_color.getResourceId(colorIndex, 0));
        tool_color.recycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_screen);
        // The saved theme index is also stored in MainActivity's static field before it is used
        // for the window background.
        MainActivity.themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        TypedArray colorResource = getResources().obtainTypedArray(R.array.theme_array);
        getWindow().getDecorView().setBackgroundResource(colorResource.getResourceId(MainActivity.themeIndex, 0));
        colorResource.recycle();

        // getExtras() must be non-null, so the launching intent has to carry ALBUM_NAME and
        // ALBUM_ID.
        String albumName = getIntent().getExtras().getString("ALBUM_NAME");
        final long albumId = getIntent().getExtras().getLong("ALBUM_ID");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        initViews();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(albumName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        ImageView backdrop = (ImageView) findViewById(R.id.main_backdrop);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.album_recycler_view);

        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        // The cache signature is the album's last-modified value from MediaUtils, so a change to
        // that value invalidates the cached backdrop.
        Glide.with(this)
                .load(uri)
                .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(MediaUtils.getAlbumLastModified(this, albumId))))
                .centerCrop()
                .into(backdrop);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        songs = MediaUtils.getAlbumSongs(this, albumId);
        // A result of -1 skips the favorite marking, and the adapter still receives -1 as the id.
        long favoriteId = MediaUtils.getOrCreatePlaylistId(this, "Favorites");
        if (favoriteId != -1) {
            // Mark the album songs that are already in the favorites playlist
            ArrayList<Song> songArrayList = MediaUtils.getPlaylistSongs(this, favoriteId);
            for (int i = 0; i < songArrayList.size(); i++) {
                Song song = songArrayList.get(i);
                // indexOf matches through Song.equals, which compares every field except id, the
                // favorite flag among them.
                int index = songs.indexOf(song);
                if (index != -1) {
                    songs.get(index).setFavorite(true);
                }
            }
        }
        adapter = new FavoriteSongAdapter(this, songs, favoriteId);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        // onPause always clears audioService, so in practice every resume binds again.
        if (audioService == null) {
            bindAudioService();
        }
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennerix.activity_update_broadcast");
        filter.addAction("com.zennerix.activity_update_play_button_broadcast");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(playStateReceiver, filter);
    }

    private void bindAudioService() {
        Intent intent = new Intent(this, AudioPlayService.class);
        // With BIND_AUTO_CREATE the service is created if needed. The connection arrives
        // asynchronously, so audioService stays null until onServiceConnected runs.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * The same object is passed to bindService and unbindService, which pairs the two calls.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = ((AudioPlayService.LocalBinder) service).getService();
            // updateNowPlaying may have set the pause icon; the check below then sets the icon
            // from whether the player is actually playing.
            updateNowPlaying();
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    @Override
    protected void onPause() {
        // Unbinding and nulling audioService before anything else makes later callbacks, until the
        // next onResume, skip service work.
        unbindService(serviceConnection);
        audioService = null;
        super.onPause();
        // Stops the receiver, pairing with its registration in onResume.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(playStateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            Intent share = MediaUtils.createShareAppIntent();
            startActivity(share);
            return true;
        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.sendSupportEmail(this);
            return true;
        } else if (item.getItemId() == R.id.action_equalizer) {
            Intent intent = new Intent(this, EqualizerActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            // The sleep timer dialog reads the service's timer state, so it only opens while
            // bound.
            if (audioService != null) {
                showSleepTimerDialog();
            }
            return true;
        } else if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSongClick(ArrayList<Song> songList, int position) {
        if (actionMode != null) {
            updateSelection(position);
            return;
        }
        // The interstitial appears from the second tap on, only while MainActivity.firstLaunch is
        // set and the ad has loaded. For example, the first tap makes the count 1 and shows
        // nothing, and the second makes it 2 and shows the ad if it is ready.
        MainActivity.songTapCount++;
        if (MainActivity.songTapCount > 1 && MainActivity.firstLaunch) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
        if (audioService != null){
            // Same list already queued: just jump to the tapped song
            if (audioService.getQueueAlbumId() == songList.get(0).getAlbumId() &&
                    audioService.getPlaylist().size() == songList.size()) {
                // The match compares only the first song's album id and the queue length, and
                // songList.get(0) needs a non-empty list. For example, with the mark at 7 and 12
                // queued songs, any 12-song list starting with an album-7 song counts as already
                // queued. reset() returns the player to its idle state before the new track is
                // prepared.
                audioService.getMediaPlayer().reset();
                audioService.playTrackAt(position);
            } else {
                // A different list replaces the whole queue before the marks are updated and
                // playback begins.
                audioService.setPlaylist(songList);
                // Stores the first song's album id as the service's album mark. The next
                // click compares against it, together with the queue size, to recognise this list.
                audioService.setQueueAlbumId(songList.get(0).getAlbumId());
                // A new list clears the library and artist marks before playback starts.
                audioService.setLibraryQueueMark(0);
                audioService.setQueueArtistId(0);
                audioService.getMediaPlayer().reset();
                audioService.playTrackAt(position);
                // Shuffling happens only after playback of the tapped position has been started.
                if (audioService.isShuffleEnabled()) {
                    audioService.shuffleQueue();
                }
            }
        }
    }

    @Override
    public void onSongLongClick(Song song, int position) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        updateSelection(position);
    }

    @Override
    public void onFavoriteToggle(Song song, int position) {
        if (audioService != null){
            // The lookup runs before the flag changes, so Song.equals, which also compares
            // favorite, still matches the queued copy carrying the old flag.
            int i = audioService.getPlaylist().indexOf(song);
            if (song.isFavorite()) {
                long playlistId = MediaUtils.getPlaylistIdByName(this, "Favorites");
                if (MediaUtils.removeSongFromPlaylist(this, playlistId, song, "Removed from favorite")) {
                    song.setFavorite(false);
                    if (i != -1) {
                        audioService.getPlaylist().get(i).setFavorite(false);
                    }
                    adapter.notifyItemChanged(position);
                }
            } else {
                long playlistId = MediaUtils.getPlaylistIdByName(this, "Favorites");
                if (MediaUtils.addSongToPlaylist(this, playlistId, song, "Added to favorite")) {
                    song.setFavorite(true);
                    if (i != -1) {
                        audioService.getPlaylist().get(i).setFavorite(true);
                    }
                    adapter.notifyItemChanged(position);
                }
            }
            // Result code 147 with FAV_CHANGE tells the caller that favorites may have changed. It
            // is set whenever the service is bound, whether or not the playlist call succeeded.
            Intent intent = new Intent();
            intent.putExtra("FAV_CHANGE", true);
            setResult(147, intent);
        }
    }

    /**
     * Toggles one row and either ends the selection mode when nothing is left selected or shows
     * the count, for example "3 item(s) selected" for three rows. actionMode must be non-null when
     * this runs.
     */
    private void updateSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();
        if (count == 0) {
            // finish() leads to onDestroyActionMode, which clears the adapter selection and sets
            // actionMode back to null.
            actionMode.finish();
            return;
        }
        actionMode.setTitle(String.valueOf(count) + " item(s) selected");
        // Invalidate refreshes the mode after the title change; onPrepareActionMode returns false,
        // so the menu itself stays as inflated.
        actionMode.invalidate();
    }

    @Override
    public void onClick(View view) {
        // Nothing happens while unbound. With an empty queue, every control but the FAB, which
        // fills the queue itself, only shows a toast.
        if (audioService != null) {
            if (audioService.getPlaylist().isEmpty() && view.getId() != R.id.album_fab) {
                Toast.makeText(this, "Queue is Empty", Toast.LENGTH_SHORT).show();
            } else {
                switch (view.getId()) {
                    // Tapping the now-playing bar opens the full player screen.
                    case R.id.include:
                        Intent intent1 = new Intent(this, PlayScreenActivity.class);
                        startActivity(intent1);
                        break;
                    case R.id.album_fab:
                        // The FAB replaces the queue with the whole album, then shuffles and plays
                        // only if the resulting queue has songs.
                        audioService.setPlaylist(songs);
                        if (!audioService.getPlaylist().isEmpty()) {
                            audioService.shuffleAndPlay();
                        }
                        break;
                    case R.id.imageButton_next:
                        audioService.playNext();
                        break;
                    case R.id.imageButton_play:
                        // The icon is set here directly, and the service is told about the pause
                        // or resume only after the player has changed state.
                        if (audioService.getMediaPlayer().isPlaying()) {
                            audioService.getMediaPlayer().pause();
                            ImageButton b = (ImageButton) view;
                            b.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                            audioService.onPlaybackPaused();
                        } else {
                            audioService.getMediaPlayer().start();
                            ImageButton b = (ImageButton) view;
                            b.setImageResource(R.drawable.ic_pause_white_36dp);
                            audioService.onPlaybackResumed();
                        }
                        break;
                    case R.id.imageButton_previous:
                        audioService.playPrevious();
                        break;
                }
            }
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The shared main menu is used, minus its settings item.
        menu.removeItem(R.id.action_setting);
        return true;
    }

    /**
     * Builds the dialog from the saved minutes and the service's timer state. A single status
     * button does the work, and its label, Enable or Disable, is the only record of which action a
     * press performs. Callers must have a bound audioService.
     */
    private void showSleepTimerDialog() {
        AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);
        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftTv = (TextView) dialog.findViewById(R.id.time_left);
        final TextView sleepAfter = (TextView) dialog.findViewById(R.id.time_title);
        final Button statusButton = (Button) dialog.findViewById(R.id.time_button_status);
        Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);
        // SLEEP_TIME is the last value chosen in this dialog, and 0 when none was saved.
        int sleepMinutes = PreferenceManager.getDefaultSharedPreferences(this).getInt("SLEEP_TIME", 0);

        timeLeftTv.setText("" + sleepMinutes);
        sleepAfter.setText("Sleep after " + sleepMinutes + " minutes");
        seekBar.setProgress(sleepMinutes);

        // The timer counts as running only when the service both has a timer object and reports it
        // active. In that case the seek bar is locked and the button offers Disable.
        if (audioService.getSleepTimer() != null && audioService.isSleepTimerActive()) {
            dialog.setTitle("Sleep timer is enable");
            seekBar.setEnabled(false);
            sleepAfter.setEnabled(false);
            statusButton.setText("Disable");
        } else {
            dialog.setTitle("Sleep timer is disable");
            sleepAfter.setEnabled(true);
            seekBar.setEnabled(true);
            statusButton.setText("Enable");
        }
        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen by a case-insensitive match of the button label against
                // "enable", so changing the label text changes the behaviour.
                if (statusButton.getText().toString().toLowerCase().equals("enable")) {
                    // The seek bar's progress, which the dialog shows as minutes, goes straight to
                    // the service; for example, progress 30 is passed as 30.
                    audioService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    sleepAfter.setEnabled(false);
                    dialog.setTitle("Sleep timer is enable");
                    statusButton.setText("Disable");

                } else {
                    // The service's timer is cancelled, dropped and marked inactive only when it
                    // reports itself active; the dialog controls are reset either way.
                    if (audioService.isSleepTimerActive()) {
                        audioService.getSleepTimer().cancel();
                        audioService.setSleepTimer(null);
                        audioService.setSleepTimerActive(false);
                    }
                    sleepAfter.setEnabled(true);
                    seekBar.setEnabled(true);
                    dialog.setTitle("Sleep timer is disable");
                    statusButton.setText("Enable");
                }
                // The current progress is saved on both branches, so the next dialog opens at that
                // value.
                int progress = seekBar.getProgress();
                PreferenceManager.getDefaultSharedPreferences(AlbumActivity.this).edit().putInt("SLEEP_TIME", progress).apply();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sleepAfter.setText("Sleep after " + progress + " minutes");
                timeLeftTv.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Cancelled results are ignored.
        if (resultCode == RESULT_OK) {
            // 92: the document tree picked to get write access for deleting songs
            if (requestCode == 92 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                android.net.Uri treeUri = resultData.getData();
                // The returned DocumentFile is not kept; only the tree URI is used afterwards.
                android.support.v4.provider.DocumentFile.fromTreeUri(this, treeUri);
                grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Persisting the grant keeps access after restarts. The delete action checks
                // getPersistedUriPermissions to decide whether to launch the picker again.
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Resumes the deletion that was waiting on the folder grant.
                deleteSelectedSongs();
            }
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Inflates the selection menu and runs each item against the songs returned by
     * getSelectedSongs.
     */
    private class ActionModeCallback implements android.support.v7.view.ActionMode.Callback {
        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Returning false means the menu is not changed when the mode is invalidated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.menu_mode_play_next:
                    if (audioService != null) {
                        audioService.addAllToPlayNext(getSelectedSongs());
                    }
                    return true;
                case R.id.menu_mode_add_to_playlist:
                    // The popup anchors to the toolbar's search item, and each popup item's id is
                    // its index in playlistNames.
                    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(AlbumActivity.this, R.style.PopupMenu);
                    PopupMenu popup = new PopupMenu(contextThemeWrapper
                            , findViewById(R.id.action_search));
                    final String[] playlistNames = MediaUtils.getPlaylistNames(AlbumActivity.this);
                    for (int i = 0; i < playlistNames.length; i++) {
                        popup.getMenu().add(0, i, 0, playlistNames[i]);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Index 0 opens the create-playlist dialog instead, so the first name
                            // from getPlaylistNames is taken as that entry and is never added to.
                            if (item.getItemId() == 0) {
                                MediaUtils.showCreatePlaylistDialog(AlbumActivity.this, getSelectedSongs());
                            } else {
                                MediaUtils.addSongsToPlaylist(AlbumActivity.this, MediaUtils.getPlaylistIdByName
                                        (AlbumActivity.this, playlistNames[item.getItemId()]), getSelectedSongs(), "Added selected songs to "
                                        + playlistNames[item.getItemId()]);
                            }
                            return true;
                        }
                    });
                    popup.show();
                    return true;
                case R.id.menu_mode_add_to_queue:
                    if (audioService != null) {
                        audioService.addAllToQueue(getSelectedSongs());
                    }
                    return true;
                case R.id.menu_mode_delete:

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(AlbumActivity.this);
                    builder.setTitle("\uD83D\uDDD1\u274C\uD83D\uDEAE\u2757\u2753 ⬇");
                    builder.setMessage("\uD83C\uDFA7\uD83C\uDFB5\uD83C\uDFB6");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // On Lollipop and later, when no URI grant has been persisted yet, the
                            // folder picker is started with request code 92 and deletion continues
                            // in onActivityResult. Otherwise the songs are deleted right away.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getContentResolver().getPersistedUriPermissions().isEmpty()) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 92);
                            } else {
                                deleteSelectedSongs();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    return true;
                case R.id.menu_mode_share_song:
                    MediaUtils.shareSongs(AlbumActivity.this, getSelectedSongs());
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Runs however the mode ends, so the selection is always cleared and actionMode reset.
            adapter.clearSelection();
            actionMode = null;
        }
    }

    /**
     * Deletes the selected songs through MediaUtils, removes the ones it reports as deleted from
     * the adapter's list, and ends selection mode. For example, with 5 selected and 3 deleted, the
     * apology toast shows and only those 3 rows disappear.
     */
    private void deleteSelectedSongs() {
        ArrayList<Song> deletedSongs = MediaUtils.deleteSongs(this, getSelectedSongs());
        // getSelectedSongs is read again here, before removeAll, so the selected positions still
        // point at the original rows.
        if (deletedSongs.size() != getSelectedSongs().size()) {
            Toast.makeText(this, "Sorry!! Some songs can't be deleted.", Toast.LENGTH_SHORT).show();
            adapter.getSongs().removeAll(deletedSongs);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, deletedSongs.size() + " songs deleted!" , Toast.LENGTH_SHORT).show();
            adapter.getSongs().removeAll(deletedSongs);
            adapter.notifyDataSetChanged();
        }
        if (actionMode != null) {
            // The mode can already be gone, so it is finished only when still present.
            actionMode.finish();
        }
    }

    /**
     * Turns the adapter's selected positions into songs, in the order the adapter returns them.
     * Each position must still be a valid index into adapter.getSongs().
     */
    public ArrayList<Song> getSelectedSongs() {
        List<Integer> selectedItemPositions = adapter.getSelectedItems();
        ArrayList<Song> selectedSongs = new ArrayList<>();
        for (Integer position : selectedItemPositions) {
            selectedSongs.add(adapter.getSongs().get(position));
        }
        return selectedSongs;
    }
    @Override
    protected void onDestroy() {
        // Cancels Glide's load into the now-playing art before the activity is destroyed.
        Glide.clear(artView);
        super.onDestroy();
    }
}
