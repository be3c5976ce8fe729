/*
 * Shows the songs of the "Favorites" playlist in a list, with a mini player bar that drives a
 * bound AudioPlayService. onCreate applies the stored theme index to the backgrounds, loads the
 * playlist songs, marks each one as a favorite and hands the list to a SongListAdapter. onResume
 * binds the service and registers a local broadcast receiver, and onPause undoes both, so
 * playService is set only between connection and pause; every playback action checks it first.
 * onSongClick replaces the service queue and starts playback, while long presses offer queue,
 * removal and share actions, and a removal is reported back through setResult.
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
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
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
import com.zennerix.musiclight.SongListAdapter;
import com.zennerix.musiclight.model.Song;

import java.io.File;
import java.util.ArrayList;

public class FavoriteActivity extends AppCompatActivity implements View.OnClickListener, FavoriteSongAdapter.SongActionListener {

    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageButton playButton;
    /**
     * Playlist id of "Favorites", or -1 when none exists; song removal uses it.
     */
    private long favoritesId;
    /**
     * Set in onServiceConnected and cleared in onPause, so it is null whenever the activity is not
     * bound.
     */
    private AudioPlayService playService;
    private SongListAdapter favoritesAdapter;

    /**
     * Stays null when there is no Favorites playlist. It is the same list given to the adapter,
     * and the favorites button plays from it.
     */
    private ArrayList<Song> favoriteSongs;

    /**
     * Registered only between onResume and onPause. The play-button action reads an "isPlaying"
     * extra that defaults to false, so a broadcast without the extra shows the play icon.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FavoriteActivity", "onReceive: ");
            if ("com.zennerix.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying();
            } else if ("com.zennerix.activity_update_play_button_broadcast".equals(intent.getAction())) {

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
     * Fetched once when the activity is constructed and shown only from onSongClick.
     */
    InterstitialAd interstitialAd = AdManager.getInterstitialAd();

    /**
     * Wires the mini player and its buttons to this activity's onClick. It tints the favorites
     * button and the mini player bar with the entry at the stored theme index, so theme_index 2
     * picks the third entry of theme_accent and of theme_tool_color. Each TypedArray is recycled
     * once its resource id has been read.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);

        albumArtView = (ImageView) findViewById(R.id.imageView2);

        // R.id.include is the whole mini player bar; tapping it opens PlayScreenActivity through
        // onClick.
        RelativeLayout miniPlayer =  (RelativeLayout)findViewById(R.id.include);
        miniPlayer.setOnClickListener(this);

        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);

        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setOnClickListener(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int themeIndex = sharedPreferences.getInt("theme_index", 0);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fav_fab);
        TypedArray accentColors = getResources().obtainTypedArray(R.array.theme_accent);
        fab.setBackgroundTintList(ContextCompat.getColorStateList(this, accentColors.getResourceId(themeIndex, 0)));
        fab.setOnClickListener(this);
        accentColors.recycle();

        TypedArray toolColors = getResources().obtainTypedArray(R.array.theme_tool_color);
        View miniPlayerBar = findViewById(R.id.include);
        miniPlayerBar
                .setBackgroundResource(toolColors.getResourceId(themeIndex, 0));
        toolColors.recycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fav_screen);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int index = sharedPreferences.getInt("theme_index", 0);
        // Copies the stored index into MainActivity's static themeIndex so the two screens read
        // the same value.
        MainActivity.themeIndex = index;

        Resources resources = getResources();
        TypedArray themeTypedArray = resources.obtainTypedArray(R.array.theme_array);
        View decorView = getWindow().getDecorView();
        // The toolbar below uses the same theme_array entry, so the array is recycled only after
        // both backgrounds are set.
        decorView.setBackgroundResource(themeTypedArray.getResourceId(index, 0));

        initViews();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(themeTypedArray.getResourceId(index, 0));
        themeTypedArray.recycle();
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Favorites");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        RecyclerView favListRecyclerView = (RecyclerView) findViewById(R.id.fav_recycler_view);
        favListRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        favListRecyclerView.setLayoutManager(linearLayoutManager);

        // getPlaylistIdByName returns -1 when no "Favorites" playlist exists; then favoriteSongs and
        // favoritesAdapter stay null and the list is left without an adapter.
        favoritesId = MediaUtils.getPlaylistIdByName(this, "Favorites");
        if (favoritesId != -1) {
            // Every song read from this playlist is a favorite by definition, so the flag is set
            // on each one before the adapter sees them.
            favoriteSongs = MediaUtils.getPlaylistSongs(this, favoritesId);
            for (Song song : favoriteSongs) {
                song.setFavorite(true);
            }
            favoritesAdapter = new SongListAdapter(this, favoriteSongs);
            favListRecyclerView.setAdapter(favoritesAdapter);
        }

    }

    @Override
    protected void onResume() {
        Log.d("FavoriteActivity", "onResume: ");

        // onPause always clears playService, so each resume binds again. Broadcasts that arrive
        // before the connection completes hit updateNowPlaying's null check and do nothing.
        if (playService == null)
            bindAudioService();
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zennerix.activity_update_broadcast");
        intentFilter.addAction("com.zennerix.activity_update_play_button_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);


    }

    @Override
    protected void onPause() {
        Log.d("FavoriteActivity", "onPause: ");
        // Pairs with the bind made in onResume. Clearing playService stops later clicks from using
        // a service this activity no longer holds.
        unbindService(serviceConnection);
        playService = null;
        super.onPause();

        // Mirrors the registration in onResume, so the receiver never updates a paused screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The shared main menu has a settings item that this screen drops.
        menu.removeItem(R.id.action_setting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else if (item.getItemId() == R.id.action_share) {
            startActivity(MediaUtils.createShareAppIntent());
        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.sendSupportEmail(this);
        } else if (item.getItemId() == R.id.action_equalizer) {
            Intent intent = new Intent(this, EqualizerActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            // showSleepTimerDialog dereferences playService without a check, so it is opened only
            // while bound.
            if (playService != null)
                showSleepTimerDialog();
        } else if (item.getItemId() == R.id.action_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void bindAudioService() {
        Intent serviceIntent = new Intent(this, AudioPlayService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later and
        // asynchronously in serviceConnection.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View view) {

        // Every click needs a bound service. The mini player's controls also need a non-empty
        // queue, else the empty-queue toast shows; the favorites button fills the queue itself.
        if (playService != null) {
            if (playService.getPlaylist().isEmpty() && view.getId() != R.id.fav_fab) {
                Toast.makeText(FavoriteActivity.this, "Queue is Empty", Toast.LENGTH_SHORT).show();
            } else {
                switch (view.getId()) {
                    case R.id.imageButton_play:
                        // The MediaPlayer's own state decides the toggle. The icon is swapped
                        // here, and the service is told so it can update its state.
                        if (playService.getMediaPlayer().isPlaying()) {
                            playService.getMediaPlayer().pause();
                            ((ImageButton) view).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                            playService.onPlaybackPaused();
                        } else {
                            playService.getMediaPlayer().start();
                            ((ImageButton) view).setImageResource(R.drawable.ic_pause_white_36dp);
                            playService.onPlaybackResumed();
                        }
                        break;
                    case R.id.imageButton_next:
                        playService.playNext();
                        break;
                    case R.id.imageButton_previous:
                        playService.playPrevious();
                        break;
                    case R.id.include:
                        Intent intent = new Intent(this, PlayScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        break;
                    case R.id.fav_fab:
                        // With no Favorites playlist the button does nothing. An empty playlist
                        // shows a toast; otherwise the whole list replaces the queue, starting at
                        // index 0.
                        if (favoriteSongs != null) {
                            if (favoriteSongs.isEmpty()) {
                                Toast.makeText(FavoriteActivity.this, "No songs in favorite",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    onSongClick(favoriteSongs, 0);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    private void updateNowPlaying() {
        // An unbound service or an empty queue leaves the mini player unchanged. The current index
        // is assumed to lie within the queue. The pause icon is set without checking the player;
        // onServiceConnected corrects it right after this call.
        if (playService != null && !playService.getPlaylist().isEmpty()) {
            playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            titleView.setText(playService.getPlaylist().get(playService.getCurrentIndex()).getTitle());
            artistView.setText(playService.getPlaylist().get(playService.getCurrentIndex()).getArtist());
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, playService.getPlaylist().get(playService.getCurrentIndex()).getAlbumId());

            String path = playService.getPlaylist().get(playService.getCurrentIndex()).getPath();
            Object data = null;
            // The file's last-modified time becomes the Glide cache signature, so changed artwork
            // for the same album id is fetched again. For example, a time of 1500 gives the key
            // "1500". A song without a path always uses the fixed key "blank".
            if (path != null) {
                File fileToFetch = new File(path);
                data = fileToFetch.lastModified();
            } else {
                data = "blank";
            }

            Glide.with(this).load(albumArtUri).signature(new StringSignature(String.valueOf(data)))
                    .placeholder(R.drawable.ic_audiotrack_white_48dp)
                    .error(R.drawable.ic_audiotrack_white_48dp)
                    .into(albumArtView);
        }

    }


    /**
     * The cast needs the service to hand out its LocalBinder, which happens only when it runs in
     * this process. Once connected, the mini player is refreshed from the live queue.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) iBinder;
            playService = binder.getService();


            Log.d("FavoriteActivity", "onServiceConnected: ");

            updateNowPlaying();

            // Overrides the pause icon that updateNowPlaying set, using the player's real state.
            if (playService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("FavoriteActivity", "onServiceDisconnected: ");
        }
    };

    @Override
    public void onSongClick(ArrayList<Song> songList, int position) {

        if (playService != null) {

            // A static counter shared with MainActivity. The first tap makes it 1 and shows no ad;
            // from the second tap on, the ad is shown if firstLaunch is set and the ad is loaded.
            MainActivity.songTapCount++;

            if(MainActivity.songTapCount > 1 && MainActivity.firstLaunch && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }

            // Order matters: the new list is installed, the queue marks are reset, and the player
            // is reset to idle before playTrackAt starts the chosen position.
            playService.setPlaylist(songList);
            playService.resetQueueMarks();
            playService.getMediaPlayer().reset();

            playService.playTrackAt(position);
        }
    }

    @Override
    public void onSongLongClick(final Song song, final int position) {

        // Dialog items come from context_menu_fav, and the "which" index selects the action: 0
        // play next, 1 add to queue, 2 remove from favorites, 3 share.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(song.getTitle());
        builder.setItems(R.array.context_menu_fav, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        if (playService != null)
                            playService.addToPlayNext(song);
                        break;
                    case 1:
                        if (playService != null)
                            playService.addToQueue(song);
                        break;
                    case 2:
                        // indexOf uses Song equality to find the same song in the live queue, so
                        // the queued copy loses its favorite flag too. When unbound the index is
                        // -1 and only the playlist is changed.
                        int queueIndex = playService == null ? -1 : playService.getPlaylist().indexOf(song);
                        if (queueIndex != -1) {
                            // song is on the current queue update the favorite status immediately
                            playService.getPlaylist().get(queueIndex).setFavorite(false);
                        }
                        // The song is removed from the stored playlist and then from the adapter
                        // at the long-pressed position. Result code 147 with FAV_CHANGE tells the
                        // calling screen that favorites changed.
                        MediaUtils.removeSongFromPlaylist(FavoriteActivity.this, favoritesId, song, "Removed from favorites");
                        favoritesAdapter.removeSong(position);
                        Intent intent = new Intent();
                        intent.putExtra("FAV_CHANGE", true);
                        FavoriteActivity.this.setResult(147, intent);
                        break;
                    case 3:
                        // The share intent is wrapped in a chooser so the user picks the target
                        // app.
                        Intent shareIntent = Intent.createChooser(MediaUtils.createShareSongIntent(song),
                                "Share Sound File");
                        startActivity(shareIntent);
                        break;
                }
            }
        });
        builder.show();
    }

    @Override
    public void onFavoriteToggle(Song song, int position) {
        // nothing to do here
    }

    /**
     * Builds the sleep timer dialog and needs playService to be non-null; the menu handler checks
     * this. Seek bar progress is a number of minutes, saved under SLEEP_TIME and defaulting to 0.
     */
    private void showSleepTimerDialog() {
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);

        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeft = (TextView) dialog.findViewById(R.id.time_left);
        final TextView timeTitle = (TextView) dialog.findViewById(R.id.time_title);
        final Button statusButton = (Button) dialog.findViewById(R.id.time_button_status);
        Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);

        int sleepTimeMinutes = PreferenceManager.getDefaultSharedPreferences(this).getInt("SLEEP_TIME", 0);
        timeLeft.setText("" + sleepTimeMinutes);
        timeTitle.setText("Sleep after " + sleepTimeMinutes + " minutes");
        seekBar.setProgress(sleepTimeMinutes);


        // While a timer runs, the minutes are locked and the button offers to disable it.
        if (playService.getSleepTimer() != null && playService.isSleepTimerActive()) {
            dialog.setTitle("Sleep timer is enable");
            seekBar.setEnabled(false);
            timeTitle.setEnabled(false);
            statusButton.setText("Disable");

        } else {
            dialog.setTitle("Sleep timer is disable");
            timeTitle.setEnabled(true);
            seekBar.setEnabled(true);
            statusButton.setText("Enable");
        }


        cancelButton.setTextColor(Color.BLACK);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's current label decides the action. "Enable" starts a timer for the
                // seek bar's minutes and locks the controls. Any other label cancels a running
                // timer, clears it in the service and unlocks the controls.
                if (statusButton.getText().toString().toLowerCase().equals("enable")) {
                    playService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    timeTitle.setEnabled(false);
                    dialog.setTitle("Sleep timer is enable");
                    statusButton.setText("Disable");
                } else {
                    if (playService.isSleepTimerActive()) {
                        playService.getSleepTimer().cancel();
                        playService.setSleepTimer(null);
                        playService.setSleepTimerActive(false);
                    }
                    timeTitle.setEnabled(true);
                    seekBar.setEnabled(true);
                    dialog.setTitle("Sleep timer is disable");
                    statusButton.setText("Enable");
                }

                // The chosen minutes are saved after either action, so the next dialog opens at
                // the last value.
                PreferenceManager.getDefaultSharedPreferences(FavoriteActivity.this)
                        .edit().putInt("SLEEP_TIME", seekBar.getProgress()).apply();
            }
        });


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps both labels in step with the bar while it is dragged.
                timeTitle.setText("Sleep after " + progress + " minutes");
                timeLeft.setText("" + progress);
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
    protected void onDestroy() {
        // Cancels any pending Glide load into the album art view before the activity is torn down.
        Glide.clear(albumArtView);
        super.onDestroy();
    }
}
