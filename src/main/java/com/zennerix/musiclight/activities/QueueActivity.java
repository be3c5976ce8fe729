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
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.QueueAdapter;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.touch.DragCallback;
import com.zennerix.musiclight.touch.StartDragListener;

import java.io.File;

/**
 * Shows the service's current queue with drag reordering and the same bottom now-playing bar; the
 * list is filled only once the service is bound.
 */
public class QueueActivity extends AppCompatActivity implements View.OnClickListener,
        StartDragListener, QueueAdapter.QueueListener {

    // UI elements
    private ImageView albumArtView;
    private TextView titleView, artistView;
    private ImageButton playButton;
    private QueueAdapter queueAdapter;


    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private AudioPlayService audioService;

    // TouchHelper for drag and move
    private ItemTouchHelper itemTouchHelper;

    /**
     * Broadcast Receiver.
     */

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zennerix.activity_update_broadcast".equals(intent.getAction()))
                QueueActivity.this.refreshNowPlaying();
            else if ("com.zennerix.activity_update_play_button_broadcast".equals(intent.getAction())) {
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }
    };

    /**
     * Service Connection.
     */

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioService =
                    ((AudioPlayService.LocalBinder) serviceBinder).getService();

            refreshNowPlaying();

            // This runs after refreshNowPlaying, which always shows the pause icon for a non-empty
            // queue, so the icon ends up matching the real player state.
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }

            // Set up the queue adapter and drag support only once.
            if (queueAdapter == null) {

                // onServiceConnected runs after every rebind in onResume. Building the adapter
                // only on the first connection avoids resetting the list and attaching a second
                // ItemTouchHelper to the same RecyclerView.
                queueAdapter = new QueueAdapter(audioService.getPlaylist()
                        , QueueActivity.this, audioService.getCurrentIndex(), QueueActivity.this);

                recyclerView.setAdapter(queueAdapter);

                layoutManager.scrollToPosition(audioService.getCurrentIndex());

                DragCallback dragCallback = new DragCallback(queueAdapter, true);

                itemTouchHelper = new ItemTouchHelper(dragCallback);

                // Start to listen for drags
                itemTouchHelper.attachToRecyclerView(recyclerView);

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Init Views.
     */

    private void initViews() {

        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);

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
        int currentThemeIndex = sharedPreferences.getInt("theme_index", 0);

        // Define a TypedArray containing the theme colors array.
        TypedArray currentThemeToolColor =
                getResources().obtainTypedArray(R.array.theme_tool_color);

        findViewById(R.id.include).setBackgroundResource(
                currentThemeToolColor.getResourceId(currentThemeIndex, 0));

        // Recycle the TypedArray.
        currentThemeToolColor.recycle();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        // Apply the background color according to the theme (use resource ID).
        toolbar.setBackgroundResource(currentThemeColor.getResourceId(MainActivity.themeIndex, 0));

        // Recycle the TypedArray.
        currentThemeColor.recycle();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /**
         * Init Views
         */

        initViews();

        /**
         * Set up RecyclerView.
         */

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Kept in a field because onServiceConnected uses it once the adapter is set.
        layoutManager = new LinearLayoutManager(this);

        // No adapter yet, because it needs the service's playlist; it is attached in
        // onServiceConnected.
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Binds again on every resume, because onPause always unbinds. The receiver is registered only
     * while in the foreground, so updates sent while paused are missed.
     */
    @Override
    protected void onResume() {
        /*
         * Bind to Service.
         */

        if (audioService == null) bindAudioService();

        super.onResume();

        /*
         * Register receiver. Receiver registered only while in foreground.
         */

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennerix.activity_update_broadcast");
        filter.addAction("com.zennerix.activity_update_play_button_broadcast");

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onPause() {
        /*
         * Unbind from Service.
         */

        // onServiceDisconnected leaves audioService as it is, so it is cleared here so that
        // the next onResume binds again.
        unbindService(serviceConnection);
        audioService = null;

        super.onPause();

        /*
         * Unregister Receiver.
         */

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    /**
     * Bind audio player service.
     */

    private void bindAudioService() {
        Intent startIntent = new Intent(this, AudioPlayService.class);
        bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the result of super is returned for every item.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Ensure that our service obj is initialized.
        if (audioService != null) {

            // Taps are ignored until the service is bound, and with an empty queue only a toast is
            // shown.
            if (audioService.getPlaylist().isEmpty())
                Toast.makeText(this, "Queue is Empty", Toast.LENGTH_SHORT).show();
            else {
                switch (v.getId()) {
                    case R.id.include:
                        Intent i = new Intent(this, PlayScreenActivity.class);
                        startActivity(i);
                        break;
                    case R.id.imageButton_play:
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
        if (audioService != null) {

            // Ensure queue is not empty.
            if (!audioService.getPlaylist().isEmpty()) {

                // Change play button image for current queue status
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);

                // Show title and artist of the current song.
                titleView.setText(audioService.getPlaylist().
                        get(audioService.getCurrentIndex()).getTitle());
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

                // The song file's modification time is part of the cache key, so changed art on
                // disk is loaded again. A song with no path uses "blank", and a missing file gives
                // 0.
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
     * Below are implemented methods from StartDragListener.
     */

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // itemTouchHelper is created together with the adapter on the first connection, so a drag
        // can only start once the adapter exists.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Below are implemented Methods from QueueListener.
     */
    @Override
    public boolean isServiceBound() {
        return audioService != null;
    }

    @Override
    public void playTrackAt(int position, boolean play) {
        // The index and the counters always change. The player is reset and restarted only when
        // play is true; otherwise the current playback continues.
        audioService.setCurrentIndex(position);
        audioService.resetQueueMarks();

        if (play) {
            // Reset and play the track at this position.
            audioService.getMediaPlayer().reset();
            audioService.playTrackAt(position);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Resetting first puts the MediaPlayer back to idle so that playTrackAt can load the new
        // track.
        if (audioService != null) {
            audioService.getMediaPlayer().reset();
            audioService.playTrackAt(position);
        }
    }

    /**
     * stopForeground(true) also removes the service notification. The player is paused, not reset,
     * so the last track stays loaded.
     */
    @Override
    public void onQueueEmptied() {
        // Empty queue, leave the foreground and pause current audio.
        audioService.resetQueueMarks();
        audioService.stopForeground(true);
        audioService.getMediaPlayer().pause();
    }
}
