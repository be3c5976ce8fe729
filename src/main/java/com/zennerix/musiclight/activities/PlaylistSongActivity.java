/*
 * Shows the songs of one playlist, whose id and name come from the launching intent, above a
 * bottom now-playing bar that controls the bound AudioPlayService. onCreate colours the window,
 * toolbar and bar from the saved theme index and loads the playlist's songs into a
 * SongListAdapter. onResume binds the service and registers a local receiver that keeps the bar
 * current, and onPause undoes both. While the service is not yet connected, audioService is null,
 * and the click, refresh and song handlers check it before acting. Tapping a song replaces the
 * service queue and starts playback; a long press offers play next, queue, remove and share.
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
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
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
import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.FavoriteSongAdapter;
import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.SongListAdapter;
import com.zennerix.musiclight.model.Song;

import java.io.File;
import java.util.ArrayList;

public class PlaylistSongActivity extends AppCompatActivity implements View.OnClickListener,
        FavoriteSongAdapter.SongActionListener {

    //ad
    InterstitialAd interstitialAd = AdManager.getInterstitialAd();

    // UI elements
    private ImageView albumArtView;
    private TextView titleView, artistView;
    private ImageButton playButton;

    /**
     * Kept as a field so the long-press remove action can drop the row it came from.
     */
    private SongListAdapter songAdapter;
    /**
     * Set in onServiceConnected and cleared in onPause, so a non-null value means the binding is
     * live.
     */
    private AudioPlayService audioService;

    /**
     * Broadcast Receiver.
     */

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The general update action redraws title, artist and art. The play-button action only
            // swaps the icon; a missing isPlaying extra counts as false, so the play icon is
            // shown.
            if ("com.zennerix.activity_update_broadcast".equals(intent.getAction()))
                refreshNowPlaying();
            else if ("com.zennerix.activity_update_play_button_broadcast".equals(intent.getAction())) {
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };

    /**
     * Service Connection.
     */

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The cast holds only because the service returns its LocalBinder in this same
            // process.
            audioService =
                    ((AudioPlayService.LocalBinder) serviceBinder).getService();

            // Must run after the assignment above, because refreshNowPlaying does nothing while
            // audioService is null.
            refreshNowPlaying();

            // refreshNowPlaying sets the pause icon whenever the queue is non-empty, so this check
            // must come after it to restore the true state from the player.
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);

        }

        // Left empty, so audioService keeps its reference until onPause clears it.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Used both to load the songs and to remove a song from this playlist.
     */
    private long playlistId;

    /**
     * Shown as the toolbar title, and compared with "Favorites" to decide whether removal reports
     * a result to the caller.
     */
    String playlistName;

    /**
     * Init Views.
     */

    private void initViews() {
        // These ids belong to the shared activity_main layout, which this screen reuses.
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);

        // The whole bottom bar is a click target; onClick opens the play screen for it.
        RelativeLayout bottomControl = (RelativeLayout) findViewById(R.id.include);
        bottomControl.setOnClickListener(this);

        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);



        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setOnClickListener(this);

        /*
         * Get theme settings (for Toolbar theme color).
         */

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to index 0 when no theme has been chosen yet.
        int currentThemeIndex = sharedPreferences.getInt("theme_index", 0);

        // Define a TypedArray containing the theme colors array.
        TypedArray currentThemeToolColor =
                getResources().obtainTypedArray(R.array.theme_tool_color);

        // The same theme index selects from theme_tool_color, so the bar and the toolbar use
        // matching entries of two parallel arrays.
        findViewById(R.id.include).setBackgroundResource(
                currentThemeToolColor.getResourceId(currentThemeIndex, 0));

        // Recycle the TypedArray.
        currentThemeToolColor.recycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same layout as the main screen, which provides the toolbar, the recycler view and
        // the bottom bar.
        setContentView(R.layout.activity_main);

        /**
         * Get theme settings.
         */

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // Get the preset theme that user selected (by using theme index).
        // Initialize the field "themeIndex" in MainActivity.
        MainActivity.themeIndex = sharedPreferences.getInt("theme_index", 0);

        // Define a TypedArray containing the theme colors array.
        TypedArray currentThemeColor =
                getResources().obtainTypedArray(R.array.theme_array);

        // Apply the background color according to the theme (use resource ID).
        // Use the current theme index to get the resource ID of the current theme color
        getWindow().getDecorView().setBackgroundResource(currentThemeColor.
                getResourceId(MainActivity.themeIndex, 0));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        /**
         * Init Views
         */

        initViews();

        // Get the playlist name and id from previous activity.
        playlistName = getIntent().getExtras().getString("PLAYLIST_NAME");

        // getLong returns 0 if the extra is absent, and that id is then passed to MediaUtils
        // unchanged.
        playlistId = getIntent().getExtras().getLong("PLAYLIST_ID");

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        // Apply the background color according to the theme (use resource ID).
        // Use the current theme index to get the resource ID of the current theme color
        toolbar.setBackgroundResource(currentThemeColor.getResourceId(MainActivity.themeIndex, 0));

        // Recycle the TypedArray.
        currentThemeColor.recycle();

        /**
         * Set up the custom Toolbar.
         */

        setSupportActionBar(toolbar);
        // Valid only after setSupportActionBar, which installs the toolbar as the action bar.
        getSupportActionBar().setTitle(playlistName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /**
         * Set up RecyclerView.
         */

        recyclerView.setHasFixedSize(true);
        // A vertical list; setHasFixedSize above tells the RecyclerView that content changes do
        // not alter its own size.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        /**
         * Set up RecyclerView Adapter.
         */

        ArrayList<Song> songs = MediaUtils.getPlaylistSongs(this, playlistId);
        // The song list is read once here; removals later go through the adapter, not by
        // reloading.
        songAdapter = new SongListAdapter(this, songs);
        recyclerView.setAdapter(songAdapter);
    }

    /**
     * Binds only when unbound. Because onPause always nulls the field, each resume starts a fresh
     * bind that pairs with the unbind in onPause.
     */
    @Override
    protected void onResume() {

        /*
         * Bind to Service.
         */

        if (audioService == null) bindAudioService();

        // The receiver is registered after binding, but the binding completes asynchronously, so
        // broadcasts may arrive before audioService is set.
        super.onResume();

        /*
         * Register receiver. Receiver registered only while in foreground.
         */

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennerix.activity_update_broadcast");
        filter.addAction("com.zennerix.activity_update_play_button_broadcast");

        // LocalBroadcastManager delivers only broadcasts sent within this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    /**
     * Unbinds without checking, relying on onResume having started a bind each time.
     */
    @Override
    protected void onPause() {

        /*
         * Unbind from Service.
         */

        unbindService(serviceConnection);
        // Clearing the field makes the handlers ignore input until the next connection, and makes
        // onResume bind again.
        audioService = null;

        super.onPause();

        /*
         * Unregister Receiver.
         */

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        // The main screen's menu is reused, minus its settings entry.
        menu.removeItem(R.id.action_setting);

        return true;
    }

    /**
     * Home, share, feedback, equalizer and search report the item as handled. The sleep timer
     * entry and unknown items return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_share) {
            startActivity(MediaUtils.createShareAppIntent());
        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.sendSupportEmail(this);
        } else if (item.getItemId() == R.id.action_equalizer) {
            Intent i = new Intent(this, EqualizerActivity.class);
            startActivity(i);
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            // The dialog reads and changes timer state on the service, so it is shown only while
            // bound.
            if (audioService != null) showSleepTimerDialog();
            return super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.action_search) {
            Intent i = new Intent(this, SearchActivity.class);
            startActivity(i);
            return true;
        } else return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Bind audio player service.
     */

    private void bindAudioService() {
        Intent startIntent = new Intent(this, AudioPlayService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
        // through serviceConnection.
        bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing while unbound, and only shows a toast if the queue is empty, so the controls
     * act only on a non-empty queue.
     */
    @Override
    public void onClick(View v) {
        // Ensure that our service obj is initialized.
        if (audioService != null) {

            if (audioService.getPlaylist().isEmpty())
                Toast.makeText(this, "Queue is Empty", Toast.LENGTH_SHORT).show();
            else {
                switch (v.getId()) {
                    case R.id.include:
                        Intent i = new Intent(this, PlayScreenActivity.class);
                        startActivity(i);
                        break;
                    case R.id.imageButton_play:
                        // The player is paused or started directly, and the icon is changed at
                        // once, before the service is told through onPlaybackPaused or
                        // onPlaybackResumed.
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
                        // Next and previous only ask the service; the bar updates when the service
                        // broadcasts.
                        audioService.playNext();
                        break;
                    case R.id.imageButton_previous:
                        audioService.playPrevious();
                        break;
                }
            }
        }
    }

    /**
     * Refresh Now Playing song info.
     */

    private void refreshNowPlaying() {
        // Every lookup below uses getCurrentIndex on the service playlist, so that index must lie
        // inside the list whenever the list is non-empty.
        if (audioService != null) {
            // Ensure queue is not empty.
            if (!audioService.getPlaylist().isEmpty()) {
                // Change play button image for current queue status
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);

                // Show title and artist of the current song.
                titleView.setText(audioService.getPlaylist()
                        .get(audioService.getCurrentIndex()).getTitle());
                // Each field re-reads the playlist, so all three values come from the same current
                // song only if the index does not change meanwhile.
                artistView.setText(audioService.getPlaylist()
                        .get(audioService.getCurrentIndex()).getArtist());

                /*
                 * Load the album art; the file's modification time is used
                 * as cache signature.
                 */

                Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart")
                        , audioService.getPlaylist().get(audioService.getCurrentIndex()).getAlbumId());

                // Get the song's file path.
                String songPath = audioService.getPlaylist().get(audioService.getCurrentIndex()).getPath();

                // The album art URI is the MediaStore albumart path plus the album id. The cache
                // signature is the file's lastModified time, for example "1500000000000", so a
                // rewritten file loads fresh art. A missing file gives "0", and a null path always
                // gives "blank". The note icon covers loading and failure.
                Glide.with(this)
                        .load(uri)
                        .signature(new StringSignature(songPath != null
                                ? String.valueOf(new File(songPath).lastModified()) : "blank"))
                        .placeholder(R.drawable.ic_audiotrack_white_48dp)
                        .error(R.drawable.ic_audiotrack_white_48dp).into(albumArtView);
            }
        }
    }

    /**
     * Implement SongActionListener.
     */

    @Override
    public void onFavoriteToggle(Song song, final int position) {

    }

    /**
     * The tap counter and the ad check run only when bound, so taps made while unbound are not
     * counted.
     */
    @Override
    public void onSongClick(ArrayList<Song> songs, int position) {
        if (audioService != null) {
            MainActivity.songTapCount++;
            // The ad can show from the second counted tap on. The first tap makes the count 1 and
            // shows nothing; the second makes it 2 and shows the ad if firstLaunch is set and the
            // ad is loaded.
            if (MainActivity.songTapCount > 1 && MainActivity.firstLaunch && interstitialAd.isLoaded())
                interstitialAd.show();
            // The playlist list replaces the service queue, and the library, album and artist
            // marks are reset to 0.
            audioService.setPlaylist(songs);
            audioService.setLibraryQueueMark(0);
            audioService.setQueueAlbumId(0);
            audioService.setQueueArtistId(0);
            // The player is reset before playTrackAt so it can take the new track's source.
            audioService.getMediaPlayer().reset();
            audioService.playTrackAt(position);

            // Shuffling happens after the chosen track has started, so the tapped song plays
            // first.
            if (audioService.isShuffleEnabled()) audioService.shuffleQueue();
        }
    }

    /**
     * Item positions follow the order of the context_menu_playlist_song array: 0 play next, 1 add
     * to queue, 2 remove, 3 share.
     */
    @Override
    public void onSongLongClick(final Song song, final int position) {
        new AlertDialog.Builder(this)
                .setTitle(song.getTitle())
                .setItems(R.array.context_menu_playlist_song
                        , new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The queue actions need a bound service; remove and share work
                                // without one.
                                switch (which) {
                                    case 0:
                                        if (audioService != null) audioService.addToPlayNext(song);
                                        break;
                                    case 1:
                                        if (audioService != null) audioService.addToQueue(song);
                                        break;
                                    case 2:
                                        // The stored playlist entry is removed first, then the
                                        // adapter row. The row is found by the position captured
                                        // at long-press time.
                                        MediaUtils.removeSongFromPlaylist(PlaylistSongActivity.this
                                                , playlistId, song, "Removed from playlist");

                                        songAdapter.removeSong(position);

                                        // Tell the caller that the favorites changed.
                                        if ("Favorites".equals(playlistName)) {
                                            Intent intent = new Intent();
                                            intent.putExtra("FAV_CHANGE", true);
                                            // Result code 147 with FAV_CHANGE is set only when
                                            // this playlist is named "Favorites", so the calling
                                            // screen can refresh its favourites.
                                            setResult(147, intent);
                                        }
                                        break;
                                    case 3:
                                        startActivity(Intent.createChooser(MediaUtils
                                                .createShareSongIntent(song), "Share Sound File"));
                                        break;
                                }
                            }
                        }).show();
    }

    /**
     * Show SleepTimer Dialog.
     */

    private void showSleepTimerDialog() {
        // Opened only from onOptionsItemSelected after a bound check, since the setup below calls
        // audioService directly.
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);
        final SeekBar seek = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeft = (TextView) dialog.findViewById(R.id.time_left);
        final TextView title = (TextView) dialog.findViewById(R.id.time_title);
        final Button status = (Button) dialog.findViewById(R.id.time_button_status);
        Button cancel = (Button) dialog.findViewById(R.id.time_button_cancel);

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // The seek bar's progress is the number of minutes; the last value is stored under
        // SLEEP_TIME and defaults to 0.
        int sleepTime = preferences.getInt("SLEEP_TIME", 0);
        timeLeft.setText(sleepTime + "");
        title.setText("Sleep after " + sleepTime + " minutes");
        seek.setProgress(sleepTime);

        // The timer counts as running only when the timer object exists and the active flag is
        // set. While it runs, the minutes control is locked.
        if (audioService.getSleepTimer() != null && audioService.isSleepTimerActive()) {
            dialog.setTitle("Sleep timer is enable");
            seek.setEnabled(false);
            title.setEnabled(false);
            status.setText("Disable");
        } else {
            dialog.setTitle("Sleep timer is disable");
            title.setEnabled(true);
            seek.setEnabled(true);
            status.setText("Enable");
        }

        cancel.setTextColor(Color.BLACK);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button's own label holds the state: "Enable" starts a timer, and any other
                // label stops one.
                if (status.getText().toString().toLowerCase().equals("enable")) {
                    // The current seek progress is passed as the number of minutes.
                    audioService.startSleepTimer(seek.getProgress());
                    seek.setEnabled(false);
                    title.setEnabled(false);
                    dialog.setTitle("Sleep timer is enable");
                    status.setText("Disable");
                } else {
                    // The timer is cancelled and cleared only when flagged active; otherwise only
                    // the controls are unlocked.
                    if (audioService.isSleepTimerActive()) {
                        audioService.getSleepTimer().cancel();
                        audioService.setSleepTimer(null);
                        audioService.setSleepTimerActive(false);
                    }

                    title.setEnabled(true);
                    seek.setEnabled(true);
                    dialog.setTitle("Sleep timer is disable");
                    status.setText("Enable");
                }

                // The progress is saved after either branch, so the dialog reopens at the last
                // value chosen.
                PreferenceManager.getDefaultSharedPreferences(PlaylistSongActivity.this)
                        .edit().putInt("SLEEP_TIME", seek.getProgress()).apply();
            }
        });

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The label and count follow the slider live, whether the user or code moved it.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                title.setText("Sleep after " + progress + " minutes");
                timeLeft.setText(progress + "");
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Cancel any pending image requests for the album art view.
        Glide.clear(albumArtView);
        // Glide.clear cancels any album-art load still aimed at this view before the activity is
        // destroyed.
        super.onDestroy();
    }
}
