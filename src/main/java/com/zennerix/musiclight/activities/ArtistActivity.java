/*
 * Shows one artist's albums in a horizontal list and songs in a vertical list, and controls the
 * shared playback service from this screen. onCreate loads albums and songs by the artist id in
 * the launch extras, marks songs found in the "Favorites" playlist, and gives both lists to
 * adapters. onResume binds the service and registers a local broadcast receiver, and onPause
 * undoes both, so audioService is non-null only from connection until the next pause. Song taps,
 * the floating button and the bottom bar all act through audioService, and the now-playing bar is
 * refreshed on connection and on each update broadcast. A long press starts an action mode; its
 * selection, kept in the song adapter, feeds the queue, playlist, share and delete actions.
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
import android.view.Menu;
import android.view.MenuInflater;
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
import com.zennerix.musiclight.AlbumAdapter;
import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.FavoriteSongAdapter;
import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.model.MediaItem;
import com.zennerix.musiclight.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to show details of Artist with Albums (As Horizontal RecyclerView) and Songs
 * (Vertical RecyclerViews)
 * Self Managed FAB,as artist is like playlist (FAB play list songs on shuffle mode)
 */
public class ArtistActivity extends AppCompatActivity
        implements View.OnClickListener, AlbumAdapter.OnAlbumActionListener,
        FavoriteSongAdapter.SongActionListener {

    //UI Components
    private TextView titleText, subtitleText;
    private ImageView albumArtView;
    private ImageButton playButton;

    /**
     * The artist's songs loaded in onCreate; the same list is passed to the song adapter and is
     * queued whole by the floating button.
     */
    private ArrayList<Song> songs;

    //Adapters
    private FavoriteSongAdapter songAdapter;

    /**
     * Taken once when the activity instance is built; onSongClick shows it only if it has finished
     * loading.
     */
    InterstitialAd interstitialAd = AdManager.getInterstitialAd();

    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Non-null only while selection mode is on; onSongClick checks it to make taps toggle
     * selection instead of playing, and onDestroyActionMode resets it to null.
     */
    private ActionMode actionMode;

    /**
     * Set in onServiceConnected and cleared in onPause; each user action checks it for null before
     * touching playback.
     */
    private AudioPlayService audioService; //Ref to AudiPlayService

    /*Register Broadcast Receiver to get Update or State change of Audio Playback*/
    //Broadcast Receiver
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the same two actions that onResume registers: the first reloads the current
            // track's details, the second only swaps the play/pause icon.
            if ("com.zennerix.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying(); //update Now Playing on Receiving broadcast
            } else if ("com.zennerix.activity_update_play_button_broadcast".equals(intent.getAction())) {
                // A missing "isPlaying" extra counts as false, so the play icon is shown.
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }

        }
    };

    //Service Connection
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName arg0,
                IBinder binder) {
            // The cast holds only because the service is bound in-process and returns its
            // LocalBinder.
            audioService = ((AudioPlayService.LocalBinder) binder).getService();
            updateNowPlaying();
            // This runs after updateNowPlaying, which always sets the pause icon, so the icon ends
            // up matching the player's real state at connection time.
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };


    /**
     * Method to update Now_Playing Song Detail's or Broadcast from Service
     */
    private void updateNowPlaying() {
        // Returns early while unbound or when the queue is empty, so the bar keeps its layout
        // defaults; otherwise every field is read from the track at the service's current index.
        if (audioService == null || audioService.getPlaylist().isEmpty()) return;
        playButton.setImageResource(R.drawable.ic_pause_white_36dp);
        titleText.setText(audioService.getPlaylist().get(audioService.getCurrentIndex()).getTitle());
        subtitleText.setText(audioService.getPlaylist().get(audioService.getCurrentIndex()).getArtist());
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart")
                , audioService.getPlaylist().get(audioService.getCurrentIndex()).getAlbumId());
        String path = audioService.getPlaylist().get(audioService.getCurrentIndex()).getPath();
        // The signature puts the audio file's last-modified time into Glide's cache key, so a
        // changed file gets fresh art; with no path, the fixed "blank" key is used.
        Glide.with(this)
                .load(uri)
                .signature(new StringSignature(String.valueOf((path != null) ? new File(path).lastModified() : "blank")))
                .placeholder(R.drawable.ic_audiotrack_white_48dp)
                .error(R.drawable.ic_audiotrack_white_48dp)
                .into(albumArtView);
    }

    /**
     * Looks up the now-playing bar and floating button, routes their clicks to onClick, and tints
     * them from the saved theme. It needs setContentView to have run first.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.textView4);
        subtitleText = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ImageButton imageButtonNext = (ImageButton) findViewById(R.id.imageButton_next);
        imageButtonNext.setOnClickListener(this);
        ImageButton imageButtonPrevious = (ImageButton) findViewById(R.id.imageButton_previous);
        imageButtonPrevious.setOnClickListener(this);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.include);
        relativeLayout.setOnClickListener(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The one saved index picks matching entries from three arrays (accent, theme and toolbar
        // color). getResourceId returns 0 when the index has no resource.
        int colorPos = sharedPreferences.getInt("theme_index", 0);
        TypedArray colorList = getResources().obtainTypedArray(R.array.theme_accent);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.artist_fab);
        fab.setBackgroundTintList(ContextCompat.getColorStateList(this, colorList.getResourceId(colorPos, 0)));
        // Each TypedArray is recycled as soon as its single resource id has been read.
        colorList.recycle();
        fab.setOnClickListener(this);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.artist_main_collapsing);
        TypedArray themeColors = getResources().obtainTypedArray(R.array.theme_array);
        collapsingToolbarLayout.setContentScrim(ContextCompat.getDrawable(this, themeColors.getResourceId(colorPos, 0)));
        themeColors.recycle();

        TypedArray toolColors = getResources().obtainTypedArray(R.array.theme_tool_color);
        findViewById(R.id.include).setBackgroundResource(toolColors.getResourceId(colorPos,0));
        toolColors.recycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artist_screen);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved index is also stored in MainActivity's static themeIndex, and the window
        // background is painted from the theme array.
        int colorPos = MainActivity.themeIndex = sharedPreferences.getInt("theme_index", 0);
        TypedArray colorList = getResources().obtainTypedArray(R.array.theme_array);
        getWindow().getDecorView().setBackgroundResource(colorList.getResourceId(colorPos, 0));
        colorList.recycle();

        // Assumes the launching intent carries extras with ARTIST_NAME and ARTIST_ID.
        String artistName = this.getIntent().getExtras().getString("ARTIST_NAME");
        long artistId = this.getIntent().getExtras().getLong("ARTIST_ID");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        initViews(); //init views
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(artistName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RecyclerView albumRecyclerView = (RecyclerView) findViewById(R.id.album_recycler_view);
        RecyclerView albumRecyclerHorizontal = (RecyclerView) findViewById(R.id.toolbar_recycler_view);
        albumRecyclerHorizontal.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Albums are listed horizontally in the toolbar area, while the songs go into the vertical
        // list below.
        ArrayList<MediaItem> albumList = MediaUtils.getArtistAlbums(this, artistId);
        AlbumAdapter albumAdapter = new AlbumAdapter(this, albumList, AlbumAdapter.VIEW_TYPE_GRID);
        albumRecyclerHorizontal.setAdapter(albumAdapter);
        albumRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        songs = MediaUtils.getArtistSongs(this, artistId);
        //retrieve Favorite playlist and update songs
        long playlistId = MediaUtils.getOrCreatePlaylistId(this, "Favorites");
        // An id of -1 skips the favorite marking, but it is still handed to the song adapter.
        if (playlistId != -1) {
            ArrayList<Song> playlistSongs = MediaUtils.getPlaylistSongs(this, playlistId);
            for (int x = 0; x < playlistSongs.size(); x++) {
                Song song = playlistSongs.get(x);
                // Matching relies on Song equality between playlist entries and the library
                // entries loaded above; songs not in this artist's list are ignored.
                int index = this.songs.indexOf(song);
                if (index != -1) //Song is present in Library
                    this.songs.get(index).setFavorite(true); //Update isFavorite field
            }
        }
        songAdapter = new FavoriteSongAdapter(this, songs, playlistId);
        albumRecyclerView.setAdapter(songAdapter);
    }

    @Override
    protected void onResume() {
        // onPause always nulls audioService, so in practice each resume binds again.
        if (audioService == null) {
            bindAudioService();
        }
        super.onResume();
     /*Register Broadcasts*/
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennerix.activity_update_broadcast");
        filter.addAction("com.zennerix.activity_update_play_button_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    private void bindAudioService() {
        Intent intent = new Intent(this, AudioPlayService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // Paired with the bind in onResume; the field is cleared here because the connection
        // callback does not clear it.
        unbindService(serviceConnection);
        audioService = null;
        super.onPause();
      /*UnRegister Update Broadcast*/
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The shared main menu is reused without its settings entry.
        menu.removeItem(R.id.action_setting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_share) {
            startActivity(MediaUtils.createShareAppIntent());
        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.sendSupportEmail(this);
        } else if (item.getItemId() == R.id.action_equalizer) {
            startActivity(new Intent(this, EqualizerActivity.class));
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            // The sleep timer dialog reads and changes timer state on the service, so it opens
            // only while bound.
            if (this.audioService != null) showSleepTimerDialog();
        } else if (item.getItemId() == R.id.action_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSongClick(ArrayList<Song> songs, int pos) {
        // In selection mode a tap only toggles that row, and playback is untouched.
        if (actionMode != null) {
            refreshSelection(pos);
            return;
        }

        if (this.audioService == null) return;

        // The counter is a static in MainActivity, so taps on other screens count too. While
        // firstLaunch is true, the ad is tried from the second tap on: tap one makes the count 1
        // with no ad, and tap two makes it 2 and shows the ad if it has loaded.
        MainActivity.songTapCount++; //Determine, if InterstitialAd can be shown
        if (MainActivity.songTapCount > 1 && MainActivity.firstLaunch) {
            if (interstitialAd.isLoaded())
                interstitialAd.show();
        }

      /*Play selected song from selected list*/
        if (this.audioService.getQueueArtistId() == songs.get(0).getArtistId()
                && audioService.getPlaylist().size() == songs.size()) {
            // An artist mark equal to the first song's artist id, plus an equal queue length, is
            // taken to mean the service already holds this list, so only the position changes.
            this.audioService.getMediaPlayer().reset();
            // The player is reset before the jump so the track that was playing is stopped first.
            this.audioService.playTrackAt(pos);
        } else {
            this.audioService.setPlaylist(songs);
            // The first song's artist id is stored as the mark for the check above; the library and
            // album marks are cleared only when a new list is loaded.
            this.audioService.setQueueArtistId(songs.get(0).getArtistId());
            this.audioService.setLibraryQueueMark(0);
            this.audioService.setQueueAlbumId(0L);
            this.audioService.getMediaPlayer().reset();
            this.audioService.playTrackAt(pos);
            // Shuffling happens after the tapped track has started, so the chosen song plays
            // first.
            if (this.audioService.isShuffleEnabled()) audioService.shuffleQueue();
        }
    }

    @Override
    public void onSongLongClick(Song song, int pos) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        // Starts selection mode on the first long press, then toggles the pressed row;
        // refreshSelection ends the mode again if this leaves nothing selected.
        refreshSelection(pos);
    }

    @Override
    public void onFavoriteToggle(Song song, int pos) {
        if (this.audioService == null) return;

        // The queue may hold its own Song objects, so the matching queue entry is found and
        // updated alongside the library entry.
        int songPos = this.audioService.getPlaylist().indexOf(song);

        // The current flag decides the direction; the flag and the row change only if the playlist
        // call reports success.
        if (song.isFavorite()) { //Remove song from favorite playlist
            boolean isRemoved = MediaUtils.removeSongFromPlaylist(this,
                    MediaUtils.getPlaylistIdByName(this, "Favorites"), song, "Removed from favorite");
            if (isRemoved) {
                song.setFavorite(false); //Songs from Library set to not favorite
                if (songPos != -1)
                    this.audioService.getPlaylist().get(songPos).setFavorite(false); //Playlist update
                songAdapter.notifyItemChanged(pos); //Refresh item
            }

        } else { //Add song in Favorite Playlist
            boolean isAdded = MediaUtils.addSongToPlaylist(this,
                    MediaUtils.getPlaylistIdByName(this, "Favorites"), song, "Added to favorite");
            if (isAdded) {
                song.setFavorite(true); //Songs from Library set to favorite
                if (songPos != -1)
                    this.audioService.getPlaylist().get(songPos).setFavorite(true); //Playlist update
                songAdapter.notifyItemChanged(pos); //Refresh item
            }
        }

        Intent favIntent = new Intent();
        favIntent.putExtra("FAV_CHANGE", true);
        // Result code 147 with FAV_CHANGE tells the calling screen that favorites may have
        // changed; it is set even when the add or remove failed.
        setResult(147, favIntent);
    }

    /**
     * Toggles one row and retitles the mode with the new count, for example "3 item(s) selected".
     * At zero the mode is finished, which in turn clears the selection and nulls actionMode
     * through onDestroyActionMode.
     */
    private void refreshSelection(int pos) {
        songAdapter.toggleSelection(pos);
        int count = songAdapter.getSelectedItemCount();
        if (count == 0) actionMode.finish();
        else {
            actionMode.setTitle(String.valueOf(count) + " item(s) selected");
            actionMode.invalidate();
        }

    }

    @Override
    public void onClick(View view) {

        // These checks run before the switch, so every control does nothing while unbound, and the
        // bottom bar's controls only show a toast while the queue is empty; the FAB fills it.
        if (this.audioService == null) return;

        if (this.audioService.getPlaylist().isEmpty() && view.getId() != R.id.artist_fab) {
            Toast.makeText(this, "Queue is Empty", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (view.getId()) {
            // The icon is changed on the tapped button directly, and the service is told about the
            // pause or resume after the player call.
            case R.id.imageButton_play: { //Play/Pause Button
                if (this.audioService.getMediaPlayer().isPlaying()) {
                    this.audioService.getMediaPlayer().pause();
                    ((ImageButton) view).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    this.audioService.onPlaybackPaused();
                } else {
                    this.audioService.getMediaPlayer().start();
                    ((ImageButton) view).setImageResource(R.drawable.ic_pause_white_36dp);
                    this.audioService.onPlaybackResumed();
                }
                break;
            }
            case R.id.imageButton_next: { //Next Song Image Button
                this.audioService.playNext();
                break;
            }
            case R.id.imageButton_previous: { //Play PreviousMusic
                this.audioService.playPrevious();
                break;
            }
            // The whole bottom bar is clickable and opens the full player screen.
            case R.id.include: { //Start PlayScreenActivity, on Bottom Toolbar Click
                Intent intent = new Intent(this, PlayScreenActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.artist_fab: { //Queue all songs of the artist on Click of Artist Fab
                // Replaces the queue with all of this artist's songs; shuffleAndPlay runs only if
                // the new queue is not empty, so an artist with no songs just leaves an empty
                // queue.
                this.audioService.setPlaylist(this.songs);
                if (!this.audioService.getPlaylist().isEmpty())
                    this.audioService.shuffleAndPlay();
                break;
            }
        }
    }

    /**
     * Method to display SleepTimer Dialog
     * SleepTimerDialog is a customized AppCompatDialog
     */
    private void showSleepTimerDialog() {
        // Builds the dialog by hand from a layout. The buttons work as a toggle whose label
        // records whether the timer is running.
        final Button cancelButton, statusButton;
        final TextView timeLeftText, timeTitleText;
        final SeekBar seekBar;
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);
        seekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        timeLeftText = (TextView) dialog.findViewById(R.id.time_left);
        timeTitleText = (TextView) dialog.findViewById(R.id.time_title);
        statusButton = (Button) dialog.findViewById(R.id.time_button_status);
        cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The last saved minutes, or 0 when none was saved, set both labels and the starting
        // position of the seek bar.
        int currentTime = preferences.getInt("SLEEP_TIME", 0); //Default time is set to 0
        timeLeftText.setText("" + currentTime);
        timeTitleText.setText("Sleep after " + currentTime + " minutes");
        seekBar.setProgress(currentTime);

        // The dialog opens locked when the service has a running timer, so its length can't be
        // changed until it is disabled.
        if (audioService.getSleepTimer() != null && audioService.isSleepTimerActive()) {
            dialog.setTitle("Sleep timer is enable");
            seekBar.setEnabled(false);
            timeTitleText.setEnabled(false);
            statusButton.setText("Disable");
        } else {
            dialog.setTitle("Sleep timer is disable");
            timeTitleText.setEnabled(true);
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
                // The button's own label decides the action: "Enable" starts a timer with the seek
                // bar's minutes, and any other label cancels the running one.
                if (statusButton.getText().toString().toLowerCase().equals("enable")) {
                    audioService.startSleepTimer(seekBar.getProgress()); //Start sleep timer with current progress
                    //UI Updates
                    seekBar.setEnabled(false);
                    timeTitleText.setEnabled(false);
                    dialog.setTitle("Sleep timer is enable");
                    statusButton.setText("Disable");
                } else {
                    // Cancelling clears the timer object and the active flag together, so a later
                    // check sees no running timer.
                    if (audioService.isSleepTimerActive()) {
                        audioService.getSleepTimer().cancel();
                        audioService.setSleepTimer(null);
                        audioService.setSleepTimerActive(false);
                    }
                    //UI Updates
                    timeTitleText.setEnabled(true);
                    seekBar.setEnabled(true);
                    dialog.setTitle("Sleep timer is disable");
                    statusButton.setText("Enable");
                }
                // The seek bar value is saved in both branches, so the next dialog opens at the
                // last chosen minutes.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ArtistActivity.this);
                preferences.edit().putInt("SLEEP_TIME", seekBar.getProgress()).apply();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both labels follow the seek bar live, before anything is applied.
                timeTitleText.setText("Sleep after " + progress + " minutes");
                timeLeftText.setText("" + progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialog.show();
    }

    @Override
    public void onItemClick(int position, String albumName, long albumId) {
        Intent albumIntent = new Intent(this, AlbumActivity.class);
        albumIntent.putExtra("ALBUM_NAME", albumName);
        albumIntent.putExtra("ALBUM_ID", albumId);
        // With FLAG_ACTIVITY_FORWARD_RESULT, a result set by AlbumActivity goes to the screen that
        // started this one rather than to this activity.
        albumIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(albumIntent); //Start AlbumActivity on Click of an Album
    }

    @Override
    public void onItemLongClick(int position) {

    }

    /**
     * Supplies the selection mode's menu, runs its actions on the songs chosen through
     * getSelectedSongs, and clears the adapter's selection when the mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String tag = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.selected_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false tells the framework the menu was not changed on invalidate.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.menu_mode_play_next: {
                    // When unbound, the queue actions do nothing but are still reported as
                    // handled.
                    if (audioService != null) audioService.addAllToPlayNext(getSelectedSongs());
                    handled = true;
                    break;
                }
                case R.id.menu_mode_add_to_queue: {
                    if (audioService != null) audioService.addAllToQueue(getSelectedSongs());
                    handled = true;
                    break;
                }
                case R.id.menu_mode_add_to_playlist: {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(ArtistActivity.this, R.style.PopupMenu);
                    // The popup is anchored to the toolbar's search item view and lists every
                    // playlist name.
                    PopupMenu popupMenu = new PopupMenu(wrapper, findViewById(R.id.action_search));
                    final String[] names = MediaUtils.getPlaylistNames(ArtistActivity.this);
                    for (int x = 0; x < names.length; x++) {
                        // Each item's id is its index in names, so names[id] gives back the chosen
                        // playlist. Id 0 is treated as the "create playlist" entry and opens the
                        // create dialog instead.
                        popupMenu.getMenu().add(0, x, 0, names[x]);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem popupItem) {
                            if (popupItem.getItemId() == 0) {
                                MediaUtils.showCreatePlaylistDialog(ArtistActivity.this, getSelectedSongs());
                            } else {
                                MediaUtils.addSongsToPlaylist(ArtistActivity.this,
                                        MediaUtils.getPlaylistIdByName(ArtistActivity.this, names[popupItem.getItemId()]),
                                        getSelectedSongs(), "Added selected songs to " + names[popupItem.getItemId()]);
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                    handled = true;
                    break;
                }
                case R.id.menu_mode_delete: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ArtistActivity.this);
                    builder.setTitle("\ud83d\uddd1\u274c\ud83d\udeae\u2757\u2753 \u2b07");
                    builder.setMessage("\ud83c\udfa7\ud83c\udfb5\ud83c\udfb6");
                    builder.setCancelable(true);
                    // Add the buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // On Lollipop and later, if the app holds no persisted folder
                            // permission, the user is asked to pick a document tree (request 92)
                            // and deletion continues in onActivityResult; otherwise deletion runs
                            // at once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                    getContentResolver().getPersistedUriPermissions().isEmpty()) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 92);
                            } else deleteSelectedSongs();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    handled = true;
                    break;
                }
                case R.id.menu_mode_share_song: {
                    MediaUtils.shareSongs(ArtistActivity.this, getSelectedSongs());
                    handled = true;
                    break;
                }
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection and the field here lets taps play songs again, however the
            // mode ended.
            songAdapter.clearSelection();
            actionMode = null;
        }
    }

    ; //End of Class ActionModeCallback

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only successful results are handled. For request 92, read and write access to the chosen
        // tree is made persistent, and then the pending deletion runs.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 92) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Uri uri = resultData.getData();
                    android.support.v4.provider.DocumentFile.fromTreeUri(this, uri);
                    // Persist access permissions.
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    grantUriPermission(getPackageName(), uri, takeFlags);
                    // Once persisted, the permission list checked before deleting is no longer
                    // empty, so later deletes skip the picker.
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    deleteSelectedSongs();
                }
            }
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Method to delete selected songs
     */
    private void deleteSelectedSongs() {
        //Delete selected songs
        ArrayList<Song> deletedSongs = MediaUtils.deleteSongs(this, getSelectedSongs());
        // deleteSongs returns only the songs it actually removed. If 5 are selected and 3 are
        // deleted, the apology toast is shown and those 3 rows are removed; either way only
        // deleted songs leave the list.
        if (deletedSongs.size() != getSelectedSongs().size()) {
            Toast.makeText(this, "Sorry!! Some songs can't be deleted.", Toast.LENGTH_SHORT).show();
            songAdapter.getSongs().removeAll(deletedSongs);
            songAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, "" + deletedSongs.size() + " songs deleted!", Toast.LENGTH_SHORT).show();
            songAdapter.getSongs().removeAll(deletedSongs);
            songAdapter.notifyDataSetChanged();
        }
        // Finishing the mode clears the remaining selection through onDestroyActionMode.
        if (actionMode != null) actionMode.finish();
    }

    /**
     * Maps each selected position from the adapter to the song at that position in the adapter's
     * list, keeping the order the adapter gives.
     */
    public ArrayList<Song> getSelectedSongs() {
        List<Integer> selectedItemPositions;
        ArrayList<Song> selectedSongs = new ArrayList<>();
        selectedItemPositions = songAdapter.getSelectedItems();
        for (Integer position : selectedItemPositions) {
            selectedSongs.add(this.songAdapter.getSongs().get(position));
        }
        return selectedSongs;
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's request for the album art view before the activity is torn down.
        Glide.clear(albumArtView);
        super.onDestroy();
    }
}
/*
end of class
* */
