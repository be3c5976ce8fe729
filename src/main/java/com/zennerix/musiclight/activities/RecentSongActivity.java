/*
 * Shows the recently added songs in a list with a mini player bar and a shuffle button, and drives
 * playback through a bound AudioPlayService. onCreate loads the songs, marks those also found in
 * the Favorites playlist, and hands them to the adapter. onResume binds the service and registers
 * a local receiver, and onPause unbinds and unregisters, so audioService is non-null only between
 * a connection callback and the next pause. A tap on a song plays it, or toggles its selection
 * while the contextual action mode is open; that mode's menu acts on the selected songs through
 * MediaUtils.
 */
package com.zennerix.musiclight.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import com.bumptech.glide.signature.StringSignature;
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
 * Acts as its own click listener for the mini player controls, the bar and the FAB, and as the
 * adapter's SongActionListener for taps, long presses and favorite toggles.
 */
public class RecentSongActivity extends AppCompatActivity implements View.OnClickListener, FavoriteSongAdapter.SongActionListener {
    private static final String TAG = RecentSongActivity.class.getSimpleName();
    /**
     * Obtained from AdManager once per activity instance; this class only checks isLoaded and
     * calls show on it.
     */
    InterstitialAd adInterstitial = AdManager.getInterstitialAd();
    FavoriteSongAdapter adapter;
    ImageView backdropImage;
    private AudioPlayService audioService;
    /**
     * Non-null only while the multi-select contextual bar is open; onSongClick reads it to choose
     * between toggling a selection and playing, and onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageButton playButton;
    /**
     * The recently added list built in onCreate; the same list object is given to the adapter and
     * is what the shuffle FAB sets as the service playlist.
     */
    private ArrayList<Song> songs;
    /**
     * Broadcast receiver for updating the audio controls state
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions arrive through LocalBroadcastManager once onResume has registered this
            // receiver; the first refreshes title, artist and art, the second only swaps the
            // play/pause icon.
            if ("com.zennerix.activity_update_broadcast".equals(intent.getAction()))
                updateNowPlaying();
            else if ("com.zennerix.activity_update_play_button_broadcast".equals(intent.getAction())) {
                // A missing isPlaying extra counts as paused, so the play icon is shown.
                if (intent.getBooleanExtra("isPlaying", false))
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                else
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }
    };
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on the service running in this process and returning its
            // LocalBinder; any other binder type would make the cast throw ClassCastException.
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            audioService = binder.getService();
            // Broadcasts sent while the receiver was unregistered were not seen, so on connection
            // the bar is filled from the service's current track and the icon is set from the
            // player's actual isPlaying state.
            updateNowPlaying();
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    private void updateNowPlaying() {
        // Does nothing without a service or with an empty queue, so the bar keeps whatever it last
        // showed.
        if (audioService != null && !audioService.getPlaylist().isEmpty()) {
            // Sets the pause icon without asking the player; onServiceConnected sets the icon
            // again from isPlaying right after calling this, and the play-button broadcast can
            // change it later.
            playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            titleView.setText(audioService.getPlaylist().get(audioService.getCurrentIndex()).getTitle());
            artistView.setText(audioService.getPlaylist().get(audioService.getCurrentIndex()).getArtist());
            long id = audioService.getPlaylist().get(audioService.getCurrentIndex()).getAlbumId();
            Uri albumArtUrl = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), id);
            String path = audioService.getPlaylist().get(audioService.getCurrentIndex()).getPath();
            // The signature keys Glide's cache to the file's last-modified time, so a rewritten
            // file loads fresh art instead of a cached image; with no path the fixed string is
            // used. The placeholder and error drawables cover loading and albums without art.
            Glide.with(this)
                    .load(albumArtUrl)
                    .placeholder(R.drawable.ic_audiotrack_white_48dp)
                    .error(R.drawable.ic_audiotrack_white_48dp)
                    .signature(new StringSignature(String.valueOf(path != null ? new File(path).lastModified() : "blank")))
                    .into(albumArtView);
        }
    }

    /**
     * Looks up the mini player views and routes every control, including the bar itself and the
     * FAB, to onClick, then colors the FAB, the collapsing toolbar scrim and the bar from the
     * saved theme index.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.imageButton_previous);
        prevButton.setOnClickListener(this);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.include);
        root.setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.album_fab);
        // Set accent color for FAB, header and tool
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // theme_index picks the same position in three parallel resource arrays (accent, theme and
        // tool color); it is 0 when never saved.
        int index = sharedPreferences.getInt("theme_index", 0);
        TypedArray colorArray;
        colorArray = getResources().obtainTypedArray(R.array.theme_accent);
        // Each array entry holds a resource reference; getResourceId returns the 0 fallback if the
        // entry at index is not one.
        int accentColor = colorArray.getResourceId(index, 0);
        fab.setBackgroundTintList(ContextCompat.getColorStateList(this, accentColor));
        // recycle releases the TypedArray, so each array is obtained, read once and recycled
        // before the variable is reassigned to the next one.
        colorArray.recycle();
        fab.setOnClickListener(this);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.main_collapsing);
        colorArray = getResources().obtainTypedArray(R.array.theme_array);
        collapsingToolbarLayout.setContentScrim(ContextCompat.getDrawable(this, colorArray.getResourceId(index, 0)));
        colorArray.recycle();
        colorArray = getResources().obtainTypedArray(R.array.theme_tool_color);
        findViewById(R.id.include).setBackgroundResource(colorArray.getResourceId(index, 0));
        colorArray.recycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_song_screen);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int index = sharedPreferences.getInt("theme_index", 0);
        // Shares the current theme index through MainActivity's static field.
        MainActivity.themeIndex = index;
            TypedArray colorArray;
            colorArray = getResources().obtainTypedArray(R.array.theme_array);
            // Paints the window background with the theme_array entry at the same index initViews
            // uses later.
            getWindow().getDecorView().setBackgroundResource(colorArray.getResourceId(index, 0));
            colorArray.recycle();
        android.support.v7.widget.Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // initViews must run after setContentView, since every lookup it makes is in this layout.
        initViews();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Recently Added");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        backdropImage = (ImageView) findViewById(R.id.main_backdrop);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.album_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The recent list comes from MediaUtils; its size is written to the debug log.
        songs = MediaUtils.getRecentlyAddedSongs(this);
        Log.d(TAG, "onCreate: song size " + songs.size());
        // Looks up or creates the Favorites playlist; -1 means no id was obtained, in which case
        // no song is marked and the adapter receives -1.
        long favoritesPlaylistId = MediaUtils.getOrCreatePlaylistId(this, "Favorites");
        if (favoritesPlaylistId != -1) {
            ArrayList<Song> playlistSongs =
                    MediaUtils.getPlaylistSongs(this, favoritesPlaylistId);
            for (int i = 0; i < playlistSongs.size(); i++) {
                Song song = playlistSongs.get(i);
                // indexOf relies on Song.equals to find the playlist entry in the recent list;
                // favorites that are not among the recent songs are skipped.
                int songIndex = songs.indexOf(song);
                if (songIndex != -1) {
                    songs.get(songIndex).setFavorite(true);
                }
            }
        }
        adapter = new FavoriteSongAdapter(this, songs, favoritesPlaylistId);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Calls when the resumes and start receiving intents
     */
    @Override
    protected void onResume() {
        // Binds only when no service is held; since onPause sets the field to null, in practice
        // this binds on every resume.
        if (audioService == null) {
            bindPlayService();
        }
        super.onResume();

        // Registered here and unregistered in onPause, so now-playing updates reach this screen
        // only while it is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennerix.activity_update_broadcast");
        filter.addAction("com.zennerix.activity_update_play_button_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                updateReceiver, filter);
    }

    /**
     * Bind the audio play service with the activity
     */
    private void bindPlayService() {
        Intent mainService = new Intent(this, AudioPlayService.class);
        bindService(mainService, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Calls when the activity stops or entered in background
     * unregisters the broadcast receiver and unbind the service
     */
    @Override
    protected void onPause() {
        // Unbinds whether or not the connection has delivered a service yet. Setting audioService
        // to null makes the next onResume bind again.
        unbindService(serviceConnection);
        audioService = null;
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this screen; the other items open screens or MediaUtils helpers, and the
        // sleep timer needs the bound service because its dialog calls the service directly.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            startActivity(MediaUtils.createShareAppIntent());
            return true;
        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.sendSupportEmail(this);
            return true;
        } else if (item.getItemId() == R.id.action_equalizer) {
            startActivity(new Intent(this, EqualizerActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            // Ignored until the service is connected.
            if (audioService != null)
                showSleepTimerDialog();
            return true;
        } else if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSongClick(final ArrayList<Song> songs, int position) {
        if (actionMode != null) {
            updateActionModeTitle(position);
        } else {
            // Every play tap is counted. From the second tap on, and only when firstLaunch is set,
            // show() is called on the interstitial if isLoaded() returns true.
            MainActivity.songTapCount++;
            if (MainActivity.songTapCount > 1) {
                if (MainActivity.firstLaunch) {
                    if (adInterstitial.isLoaded()) {
                        adInterstitial.show();
                    }
                }
            }
            if (audioService != null) {
                // When the service queue already came from the same album id and has the same
                // length, only the position changes; otherwise this list replaces the queue. E.g.
                // with those 20 songs already queued, tapping the third one just plays index 2.
                // songs.get(0) needs a non-empty list.
                if (audioService.getQueueAlbumId() == songs.get(0).getAlbumId() &&
                        audioService.getPlaylist().size() == songs.size()) {
                    // reset returns the MediaPlayer to its idle state before playTrackAt loads the
                    // chosen track.
                    audioService.getMediaPlayer().reset();
                    audioService.playTrackAt(position);
                } else {
                    audioService.setPlaylist(songs);
                    audioService.setQueueAlbumId(songs.get(0).getAlbumId());
                    // Clears the library mark and artist id, leaving the first song's album id as
                    // the marker for the next same-queue check.
                    audioService.setLibraryQueueMark(0);
                    audioService.setQueueArtistId(0L);
                    audioService.getMediaPlayer().reset();
                    audioService.playTrackAt(position);
                    // shuffleQueue runs only after playTrackAt has started the tapped track.
                    if (audioService.isShuffleEnabled()) {
                        audioService.shuffleQueue();
                    }
                }
            }
        }
    }

    @Override
    public void onSongLongClick(Song song, int position) {
        // The first long press opens the action mode; every long press, and every tap while it is
        // open, toggles one row through updateActionModeTitle.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        updateActionModeTitle(position);
    }

    @Override
    public void onFavoriteToggle(Song song, int position) {
        // While no service is bound nothing is changed, not even the Favorites playlist.
        if (audioService != null) {
            // Finds the same song in the service queue by equals so the queued copy's flag is kept
            // in step; -1 means it is not queued.
            int index = audioService.getPlaylist().indexOf(song);
            if (song.isFavorite()) {
                //Unmarked song from favorites playlist.
                long playlistId = MediaUtils.getPlaylistIdByName(this, "Favorites");
                boolean isRemoved = MediaUtils.removeSongFromPlaylist(this, playlistId, song,
                        "Removed from favorite");
                // The flag and the row change only when MediaUtils reports success, so a failed
                // removal leaves the UI as it was.
                if (isRemoved) {
                    song.setFavorite(false);
                    if (index != -1)
                        audioService.getPlaylist().get(index).setFavorite(false);
                    adapter.notifyItemChanged(position);
                }
            } else {
                long playlistId = MediaUtils.getPlaylistIdByName(this, "Favorites");
                boolean isAdded = MediaUtils.addSongToPlaylist(this, playlistId, song,
                        "Added to favorite");
                // Same rule as removal: only a reported success marks the song and redraws its
                // row.
                if (isAdded) {
                    song.setFavorite(true);
                    if (index != -1)
                        audioService.getPlaylist().get(index).setFavorite(true);
                    adapter.notifyItemChanged(position);
                }
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("FAV_CHANGE", true);
            // Result code 147 with FAV_CHANGE set is returned to the caller after every toggle
            // while bound, whether or not the change succeeded.
            setResult(147, returnIntent);
        }
    }

    /**
     * Toggles one item, then updates the mode. A count of 0 leads to finish(). Otherwise the title
     * shows the count, for example "3 item(s) selected".
     */
    private void updateActionModeTitle(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(count + " item(s) selected");
            actionMode.invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        // The empty-queue check comes before the switch, so every control but the shuffle FAB,
        // which fills the queue itself, only shows the toast while the queue is empty.
        if (audioService != null) {
            if (audioService.getPlaylist().isEmpty() && v.getId() != R.id.album_fab) {
                Toast.makeText(this, "Queue is Empty", Toast.LENGTH_SHORT).show();
            } else
                switch (v.getId()) {
                    case R.id.include:
                        Intent intent = new Intent(this, PlayScreenActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.album_fab:
                        // The FAB replaces the queue with this screen's list before shuffling;
                        // with an empty list nothing plays.
                        audioService.setPlaylist(songs);
                        if(!audioService.getPlaylist().isEmpty())
                            audioService.shuffleAndPlay();
                        break;

                    case R.id.imageButton_previous:
                        audioService.playPrevious();
                        break;

                    case R.id.imageButton_play:
                        // Pauses or starts the MediaPlayer directly, swaps the icon on the pressed
                        // button, then reports the change to the service.
                        if (audioService.getMediaPlayer().isPlaying()) {
                            audioService.getMediaPlayer().pause();
                            ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                            audioService.onPlaybackPaused();
                        } else {
                            audioService.getMediaPlayer().start();
                            ((ImageButton) v).setImageResource(R.drawable.ic_pause_white_36dp);
                            audioService.onPlaybackResumed();
                        }
                        break;
                    case R.id.imageButton_next:
                        audioService.playNext();
                        break;
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Reuses the main menu but drops the settings entry.
        menu.removeItem(R.id.action_setting);
        return true;
    }

    /**
     * Builds the sleep-timer dialog from the SLEEP_TIME preference, which defaults to 0. The
     * status button's label doubles as the dialog's state: while it reads Enable the seek bar is
     * editable and a press starts the timer; while it reads Disable the bar is locked and a press
     * cancels it.
     */
    private void showSleepTimerDialog() {
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);
        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftText = (TextView) dialog.findViewById(R.id.time_left);
        final TextView timeTitleText = (TextView) dialog.findViewById(R.id.time_title);
        final Button timeStatusButton = (Button) dialog.findViewById(R.id.time_button_status);
        Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);
        int timePreset = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("SLEEP_TIME", 0);
        timeLeftText.setText(timePreset + "");
        timeTitleText.setText("Sleep after " + timePreset + " minutes");
        seekBar.setProgress(timePreset);
        // The dialog opens locked only when the service both holds a timer object and reports it
        // active.
        if (audioService.getSleepTimer() != null && audioService.isSleepTimerActive()) {
            dialog.setTitle("Sleep timer is enable");
            seekBar.setEnabled(false);
            timeTitleText.setEnabled(false);
            timeStatusButton.setText("Disable");
        } else {
            dialog.setTitle("Sleep timer is disable");
            timeTitleText.setEnabled(true);
            seekBar.setEnabled(true);
            timeStatusButton.setText("Enable");
        }
        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        timeStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on the button's own label rather than on the service's state.
                if (timeStatusButton.getText().toString().toLowerCase().equals("enable")) {
                    // The seek bar value, shown to the user as minutes, is passed to
                    // startSleepTimer.
                    audioService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    timeTitleText.setEnabled(false);
                    dialog.setTitle("Sleep timer is enable");
                    timeStatusButton.setText("Disable");
                } else {
                    // The timer is cancelled and dropped only if the service reports it active;
                    // the dialog unlocks either way.
                    if (audioService.isSleepTimerActive()) {
                        audioService.getSleepTimer().cancel();
                        audioService.setSleepTimer(null);
                        audioService.setSleepTimerActive(false);
                    }
                    timeTitleText.setEnabled(true);
                    seekBar.setEnabled(true);
                    dialog.setTitle("Sleep timer is disable");
                    timeStatusButton.setText("Enable");
                }
                // The chosen value is saved on every Enable or Disable press, so the next dialog
                // opens at it.
                PreferenceManager.getDefaultSharedPreferences(RecentSongActivity.this)
                        .edit().putInt("SLEEP_TIME", seekBar.getProgress()).apply();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both labels follow the seek bar while dragging; nothing is started until the
                // status button is pressed.
                timeTitleText.setText("Sleep after " + progress + " minutes");
                timeLeftText.setText(progress + "");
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
        if (resultCode == Activity.RESULT_OK) {
            // 92 is the request code used for the folder picker opened from the delete
            // confirmation; takePersistableUriPermission needs API 19, hence the KITKAT check.
            if (requestCode == 92 &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri treeUri = resultData.getData();
                android.support.v4.provider.DocumentFile.fromTreeUri(this, treeUri);
                grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Persisting the grant keeps it across restarts, so later deletes find a non-empty
                // getPersistedUriPermissions list and skip the picker.
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The delete that was waiting for the folder grant runs now, on the selection
                // still held by the open action mode.
                deleteSelectedSongs();
            }
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Asks MediaUtils to delete the selected songs and removes the returned songs from the adapter
     * in both branches; only the toast text differs.
     */
    private void deleteSelectedSongs() {
        ArrayList<Song> songs = MediaUtils.deleteSongs(this, getSelectedSongs());
        // E.g. 5 selected and 3 returned shows the partial-failure toast and removes those 3 rows;
        // 5 of 5 shows "5 songs deleted!".
        if (songs.size() != getSelectedSongs().size()) {
            Toast.makeText(this, "Sorry!! Some songs can't be deleted.", Toast.LENGTH_SHORT).show();
            adapter.getSongs().removeAll(songs);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, songs.size() + " songs deleted!", Toast.LENGTH_SHORT).show();
            adapter.getSongs().removeAll(songs);
            adapter.notifyDataSetChanged();
        }
        // Finishing the action mode clears the selection through onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Maps the adapter's selected positions to songs in its current list, so it must be called
     * before the selection is cleared.
     */
    public ArrayList<Song> getSelectedSongs() {
        List<Integer> positions = adapter.getSelectedItems();
        ArrayList<Song> songs = new ArrayList<>();
        for (Integer position : positions) {
            songs.add(adapter.getSongs().get(position));
        }
        return songs;
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending album-art load into the view before the activity is destroyed.
        Glide.clear(albumArtView);
        super.onDestroy();
    }


    /**
     * Callback for the contextual bar opened by a long press; its actions all work on
     * getSelectedSongs, and closing the bar clears both the selection and the actionMode field.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework this call did not change the menu.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_mode_add_to_playlist:
                    ContextThemeWrapper menuContext =
                            new ContextThemeWrapper(RecentSongActivity.this, R.style.PopupMenu);
                    // The popup is anchored to the toolbar's search item view.
                    final PopupMenu popupMenu = new PopupMenu(menuContext, findViewById(R.id.action_search));
                    final String[] playlists = MediaUtils.getPlaylistNames(RecentSongActivity.this);
                    for (int i = 0; i < playlists.length; i++) {
                        // Each playlist name gets an item id equal to its array index, so the
                        // click handler can map ids straight back into the array.
                        popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, playlists[i]);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Id 0 opens the create-playlist dialog instead of adding songs, so
                            // the first name from getPlaylistNames is handled as that choice.
                            if (item.getItemId() == 0) {
                                MediaUtils.showCreatePlaylistDialog(RecentSongActivity.this, getSelectedSongs());
                            } else {
                                long playlistId = MediaUtils.getPlaylistIdByName(RecentSongActivity.this, playlists[item.getItemId()]);
                                MediaUtils.addSongsToPlaylist(RecentSongActivity.this, playlistId, getSelectedSongs(),
                                        "Added selected songs to " + playlists[item.getItemId()]);
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                    return true;
                case R.id.menu_mode_share_song:
                    MediaUtils.shareSongs(RecentSongActivity.this, getSelectedSongs());
                    return true;
                case R.id.menu_mode_delete:
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RecentSongActivity.this);
                    dialogBuilder.setTitle("\uD83D\uDDD1\u274C\uD83D\uDEAE\u2757\u2753 ⬇");
                    dialogBuilder.setMessage("\uD83C\uDFA7\uD83C\uDFB5\uD83C\uDFB6");
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // On Lollipop and later, without any persisted URI grant the user
                            // first picks a folder tree and deletion resumes in onActivityResult;
                            // otherwise deletion runs right away.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                List<UriPermission> permissionList =
                                        getContentResolver().getPersistedUriPermissions();
                                if (permissionList.isEmpty()) {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    startActivityForResult(intent, 92);
                                } else deleteSelectedSongs();
                            } else deleteSelectedSongs();
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.show();
                    return true;
                case R.id.menu_mode_add_to_queue:
                    // Queue actions do nothing while the service is unbound.
                    if (audioService != null)
                        audioService.addAllToQueue(getSelectedSongs());
                    return true;
                case R.id.menu_mode_play_next:
                    if (audioService != null)
                        audioService.addAllToPlayNext(getSelectedSongs());
                    return true;
                default:
                    // Unknown items return false so the click is not consumed.
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode closes; clearing actionMode makes the next tap play a song
            // again.
            adapter.clearSelection();
            actionMode = null;
        }
    }
}
