package com.zennerix.musiclight.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.model.Song;

import java.io.File;

/**
 * The now-playing screen: the current song with its album art, play/pause, previous and next, a
 * seek bar, shuffle and repeat, and the way to the queue.
 */
public class PlayScreenActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private SeekBar seekBar;
    private AudioPlayService audioService;
    private Handler seekBarHandler = new Handler();

    /**
     * Moves the seek bar to the player's position once a second, from onResume to onPause. It
     * leaves the bar alone while the user drags it.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && !audioService.getPlaylist().isEmpty() && !seekBar.isPressed()) {
                seekBar.setProgress(MediaUtils.getProgressPercent(audioService.getMediaPlayer().getCurrentPosition(),
                        audioService.getPlaylist().get(audioService.getCurrentIndex()).getDuration()));
            }
            seekBarHandler.postDelayed(this, 1000);
        }
    };

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zennerix.activity_update_broadcast".equals(intent.getAction())) {
                refreshNowPlaying();
            } else if ("com.zennerix.activity_update_play_button_broadcast".equals(intent.getAction())) {
                // A missing extra counts as not playing and shows the play icon.
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_48dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                }
            }
        }
    };

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioService = ((AudioPlayService.LocalBinder) serviceBinder).getService();

            refreshNowPlaying();
            refreshModeButtons();

            // Broadcasts are not received while paused, so the button is resynced with the player
            // on every connection.
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_48dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private void initViews() {
        titleView = (TextView) findViewById(R.id.play_screen_title);
        artistView = (TextView) findViewById(R.id.play_screen_artist);
        albumArtView = (ImageView) findViewById(R.id.play_screen_album_art);

        playButton = (ImageButton) findViewById(R.id.play_screen_play);
        playButton.setOnClickListener(this);
        findViewById(R.id.play_screen_next).setOnClickListener(this);
        findViewById(R.id.play_screen_previous).setOnClickListener(this);
        shuffleButton = (ImageButton) findViewById(R.id.play_screen_shuffle);
        shuffleButton.setOnClickListener(this);
        repeatButton = (ImageButton) findViewById(R.id.play_screen_repeat);
        repeatButton.setOnClickListener(this);
        findViewById(R.id.play_screen_queue).setOnClickListener(this);

        seekBar = (SeekBar) findViewById(R.id.play_screen_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar runs from 0 to 100 percent of the current song.
                if (audioService != null && !audioService.getPlaylist().isEmpty()) {
                    audioService.getMediaPlayer().seekTo(MediaUtils.percentToMillis(seekBar.getProgress(),
                            (int) audioService.getPlaylist().get(audioService.getCurrentIndex()).getDuration()));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.play_screen);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        MainActivity.themeIndex = sharedPreferences.getInt("theme_index", 0);

        TypedArray currentThemeColor = getResources().obtainTypedArray(R.array.theme_array);
        getWindow().getDecorView().setBackgroundResource(currentThemeColor.getResourceId(MainActivity.themeIndex, 0));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(currentThemeColor.getResourceId(MainActivity.themeIndex, 0));
        currentThemeColor.recycle();

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Now Playing");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();

        // The controls get the theme's toolbar color, as the mini player does on the other screens.
        TypedArray currentThemeToolColor = getResources().obtainTypedArray(R.array.theme_tool_color);
        findViewById(R.id.play_screen_controls).setBackgroundResource(
                currentThemeToolColor.getResourceId(MainActivity.themeIndex, 0));
        currentThemeToolColor.recycle();
    }

    @Override
    protected void onResume() {
        if (audioService == null) bindAudioService();

        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennerix.activity_update_broadcast");
        filter.addAction("com.zennerix.activity_update_play_button_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);

        seekBarHandler.post(seekBarUpdater);
    }

    @Override
    protected void onPause() {
        unbindService(serviceConnection);
        audioService = null;

        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        seekBarHandler.removeCallbacks(seekBarUpdater);
    }

    private void bindAudioService() {
        Intent startIntent = new Intent(this, AudioPlayService.class);
        bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until the service is bound, and with an empty queue only a toast is
        // shown.
        if (audioService != null) {
            if (audioService.getPlaylist().isEmpty())
                Toast.makeText(this, "Queue is Empty", Toast.LENGTH_SHORT).show();
            else {
                switch (v.getId()) {
                    case R.id.play_screen_play:
                        if (audioService.getMediaPlayer().isPlaying()) {
                            audioService.getMediaPlayer().pause();
                            playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                            audioService.onPlaybackPaused();
                        } else {
                            audioService.getMediaPlayer().start();
                            playButton.setImageResource(R.drawable.ic_pause_white_48dp);
                            audioService.onPlaybackResumed();
                        }
                        break;
                    case R.id.play_screen_next:
                        audioService.playNext();
                        break;
                    case R.id.play_screen_previous:
                        audioService.playPrevious();
                        break;
                    case R.id.play_screen_shuffle:
                        // Both keep the current song playing; only the order of the rest changes.
                        if (audioService.isShuffleEnabled()) {
                            audioService.restoreQueueOrder();
                        } else {
                            audioService.shuffleQueue();
                        }
                        refreshModeButtons();
                        break;
                    case R.id.play_screen_repeat:
                        // Steps through the three modes onTrackCompleted knows: REPEAT_NONE (stop
                        // at the end of the queue), REPEAT_ALL (go on from the first song) and 2
                        // (play the same song again).
                        audioService.setRepeatMode((audioService.getRepeatMode() + 1) % 3);
                        refreshModeButtons();
                        break;
                    case R.id.play_screen_queue:
                        startActivity(new Intent(this, QueueActivity.class));
                        break;
                }
            }
        }
    }

    private void refreshNowPlaying() {
        if (audioService != null && !audioService.getPlaylist().isEmpty()) {
            Song song = audioService.getPlaylist().get(audioService.getCurrentIndex());
            playButton.setImageResource(R.drawable.ic_pause_white_48dp);
            titleView.setText(song.getTitle());
            artistView.setText(song.getArtist());

            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), song.getAlbumId());
            // The song file's modification time is part of the cache key, as on the other screens.
            Glide.with(this)
                    .load(uri)
                    .signature(new StringSignature(song.getPath() != null
                            ? String.valueOf(new File(song.getPath()).lastModified()) : "blank"))
                    .placeholder(R.drawable.ic_album_white_48dp)
                    .error(R.drawable.ic_album_white_48dp).into(albumArtView);
        }
    }

    /**
     * Shows the bound service's shuffle state and repeat mode on their buttons.
     */
    private void refreshModeButtons() {
        shuffleButton.setImageResource(audioService.isShuffleEnabled()
                ? R.drawable.ic_shuffle_on : R.drawable.ic_shuffle_off);
        if (audioService.getRepeatMode() == audioService.REPEAT_NONE) {
            repeatButton.setImageResource(R.drawable.ic_repeat_off);
        } else if (audioService.getRepeatMode() == audioService.REPEAT_ALL) {
            repeatButton.setImageResource(R.drawable.ic_repeat_queue);
        } else {
            repeatButton.setImageResource(R.drawable.ic_repeat_track);
        }
    }
}
