/*
 * Shows a file browser fragment above a now-playing bar that talks to the bound AudioPlayService.
 * onResume binds the service and registers a local broadcast receiver, and onPause unbinds, clears
 * playService and unregisters, so playService is non-null only between connection and pause, and
 * each use of it checks for null first. Song taps reported by the browser hand that folder's song
 * list to the service, while the bar's buttons pause, resume, skip or open the play screen. The
 * options menu opens other screens and a sleep-timer dialog, and colours come from the
 * "theme_index" preference used as an index into typed-array resources.
 */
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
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
import com.bumptech.glide.signature.StringSignature;
import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.BrowseAdapter;
import com.zennerix.musiclight.FileBrowserFragment;
import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Receives clicks from the now-playing bar through onClick, and folder and song taps from the
 * browse adapter through the BrowseListener callbacks.
 */
public class FileActivity extends AppCompatActivity
        implements View.OnClickListener, BrowseAdapter.BrowseListener {

    private TextView titleView, artistView;
    private ImageView albumArtView;
    private ImageButton playButton;
    /**
     * Set when the service connects and set back to null in onPause; every method that uses it
     * returns early or does nothing while it is null.
     */
    private AudioPlayService playService;

    /**
     * Created in onCreate; up and back navigation also read the fragment's static currentPath.
     */
    FileBrowserFragment fileBrowser;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) serviceBinder;
            playService = binder.getService();
            updateNowPlaying();

            // updateNowPlaying shows the pause icon whenever the playlist is non-empty, so this
            // check runs after it and replaces the icon with one that matches the player's real
            // state.
            if (playService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * The first action refreshes title, artist and art. The second carries an "isPlaying" extra
     * that defaults to false, so a broadcast without the extra shows the play icon.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Must run after setContentView, since it looks up views from the layout. It wires the overlay
     * and the three bar buttons to this activity's onClick.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);

        RelativeLayout nowPlayingOverlay = (RelativeLayout) findViewById(R.id.include);
        nowPlayingOverlay.setOnClickListener(this);

        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);

        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setOnClickListener(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved theme index picks an entry from theme_tool_color; with index 2 the third entry
        // is used. An entry that is not a resource gives 0, and setBackgroundResource(0) removes
        // the background.
        int index = preferences.getInt("theme_index", 0);
        TypedArray ta = getResources().obtainTypedArray(R.array.theme_tool_color);
        nowPlayingOverlay.setBackgroundResource(ta.getResourceId(index, 0));
        // The typed array is released here and must not be read afterwards.
        ta.recycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_screen);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int index = preferences.getInt("theme_index", 0);

        // The same preference value is also written to MainActivity's static themeIndex field.
        MainActivity.themeIndex = index;
        TypedArray ta = getResources().obtainTypedArray(R.array.theme_array);
        getWindow().getDecorView().setBackgroundResource(ta.getResourceId(index, 0));

        initViews();

        Toolbar toolbar = (Toolbar) findViewById(R.id.file_main_toolbar);

        // The array opened for the window background is reused for the toolbar, which is why it is
        // recycled only after this line.
        toolbar.setBackgroundResource(ta.getResourceId(index, 0));
        ta.recycle();

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("File browser");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fileBrowser = new FileBrowserFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.file_frame, fileBrowser).commit();
    }

    @Override
    protected void onResume() {
        // onPause always nulls playService, so in practice every resume binds again.
        if (playService == null) {
            bindPlayService();
        }

        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zennerix.activity_update_broadcast");
        intentFilter.addAction("com.zennerix.activity_update_play_button_broadcast");

        // Registered on each resume and removed on each pause, so broadcasts sent while the
        // activity is paused are not seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        // Pairs with the bind made in onResume.
        unbindService(serviceConnection);
        // Cleared so that clicks and menu actions after the pause skip service work and the next
        // onResume binds again.
        playService = null;

        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folder_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for items not listed below, which then go to the superclass handler.
        boolean result = false;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else if (item.getItemId() == R.id.action_share) {
            startActivity(MediaUtils.createShareAppIntent());
            result = true;
        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.sendSupportEmail(this);
            result = true;
        } else if (item.getItemId() == R.id.action_equalizer) {
            startActivity(new Intent(this, EqualizerActivity.class));
            result = true;
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            // The dialog reads and changes the service's timer, so without a service nothing
            // opens, but the tap still counts as handled.
            if (playService != null) {
                showSleepTimerDialog();
            }
            result = true;
        } else if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            result = true;
        } else if (item.getItemId() == R.id.action_up) {
            // At the filesystem root there is no parent to move to.
            if (!FileBrowserFragment.currentPath.equals("/")) {
                fileBrowser.navigateUp();
            }
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    private void bindPlayService() {
        Intent playIntent = new Intent(this, AudioPlayService.class);
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onFolderClick(int position) {
        // The fragment resolves the position to its own entry.
        fileBrowser.openEntry(position);
    }

    @Override
    public void onSongClick(ArrayList<Song> songList, String songPath) {

        if (playService != null) {
            // Linear search for the tapped path in the folder's song list, so the service starts
            // at that song's index within the list.
            for (int i = 0; i < songList.size(); i++) {
                Song song = songList.get(i);
                // Playback starts at the first song whose path equals songPath. If none matches,
                // the service keeps its old playlist and nothing plays.
                if (song.getPath().equals(songPath)) {
                    playService.setPlaylist(songList);
                    // Returns the player to its idle state before the track at index i is started.
                    playService.getMediaPlayer().reset();
                    playService.playTrackAt(i);

                    // Shuffling happens after playback has already started at the tapped song.
                    if (playService.isShuffleEnabled()) {
                        playService.shuffleQueue();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves up one directory unless the browser sits at the external storage root or at
        // "/", where it closes the activity. For example, if external storage is
        // /storage/emulated/0, back from /storage/emulated/0/Music goes up, and back from
        // /storage/emulated/0 leaves.
        if (!FileBrowserFragment.currentPath.equals(Environment.getExternalStorageDirectory().toString()) && !FileBrowserFragment.currentPath.equals("/")) {
            fileBrowser.navigateUp();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // With no bound service, taps are ignored silently. With an empty playlist, any of the
        // four views shows the same toast instead.
        if (playService != null) {
            if (!playService.getPlaylist().isEmpty()) {
                switch (v.getId()) {
                    case R.id.include:
                        // The overlay itself opens the full play screen.
                        startActivity(new Intent(this, PlayScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                        break;
                    case R.id.imageButton_play:
                        // Toggles on the player's current state, sets the icon directly on the
                        // tapped button and then tells the service the state changed.
                        if (playService.getMediaPlayer().isPlaying()) {
                            playService.getMediaPlayer().pause();
                            ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                            playService.onPlaybackPaused();
                        } else {
                            playService.getMediaPlayer().start();
                            ((ImageButton) v).setImageResource(R.drawable.ic_pause_white_36dp);
                            playService.onPlaybackResumed();
                        }
                        break;
                    case R.id.imageButton_next:
                        playService.playNext();
                        break;
                    case R.id.imageButton_previous:
                        playService.playPrevious();
                        break;
                }
            } else {
                Toast.makeText(this, "Queue is Empty", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateNowPlaying() {
        // The playlist entry at getCurrentIndex is looked up once for each field shown. The pause
        // icon is set unconditionally here; callers that know the real state correct it
        // afterwards.
        if (playService != null) {
            if (!playService.getPlaylist().isEmpty()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);

                titleView.setText(playService.getPlaylist().get(playService.getCurrentIndex()).getTitle());
                artistView.setText(playService.getPlaylist().get(playService.getCurrentIndex()).getArtist());

                Uri artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playService.getPlaylist().get(playService.getCurrentIndex()).getAlbumId());
                // A song with no path gets the fixed signature "blank" instead of a file time, so
                // all such songs share one cache key for that URI.
                String songPath = playService.getPlaylist().get(playService.getCurrentIndex()).getPath();

                // The file's modification time keys the cached art, so a changed file reloads it
                Glide.with(this)
                        .load(artUri)
                        .signature(new StringSignature(songPath != null ? String.valueOf(new File(songPath).lastModified()) : "blank"))
                        .placeholder(R.drawable.ic_audiotrack_white_48dp)
                        .error(R.drawable.ic_audiotrack_white_48dp)
                        .into(albumArtView);
            }
        }
    }

    /**
     * Builds a dialog with a seek bar of minutes, seeded from the "SLEEP_TIME" preference, which
     * defaults to 0. The status button switches the service's sleep timer on or off.
     */
    private void showSleepTimerDialog() {
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);

        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftText = (TextView) dialog.findViewById(R.id.time_left);
        final TextView titleText = (TextView) dialog.findViewById(R.id.time_title);
        final Button statusButton = (Button) dialog.findViewById(R.id.time_button_status);
        Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int minutes = preferences.getInt("SLEEP_TIME", 0);

        timeLeftText.setText("" + minutes);
        titleText.setText("Sleep after " + minutes + " minutes");
        seekBar.setProgress(minutes);

        // The dialog opens in the state the service reports. An active timer locks the seek bar
        // and offers "Disable"; otherwise the minutes stay editable.
        if (playService.getSleepTimer() != null && playService.isSleepTimerActive()) {
            dialog.setTitle("Sleep timer is enable");
            seekBar.setEnabled(false);
            titleText.setEnabled(false);
            statusButton.setText("Disable");
        } else {
            dialog.setTitle("Sleep timer is disable");
            titleText.setEnabled(true);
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

                // The button's own label holds the dialog's state. It is compared in lower case,
                // so "Enable" selects this branch.
                if (statusButton.getText().toString().toLowerCase().equals("enable")) {
                    // Starts the service timer with the minutes currently on the seek bar, then
                    // locks the controls so they show the running value.
                    playService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    titleText.setEnabled(false);
                    dialog.setTitle("Sleep timer is enable");
                    statusButton.setText("Disable");
                } else {
                    // The timer is cancelled, dropped and flagged off only if the service still
                    // reports it active; otherwise only the dialog's controls are reset.
                    if (playService.isSleepTimerActive()) {
                        playService.getSleepTimer().cancel();
                        playService.setSleepTimer(null);
                        playService.setSleepTimerActive(false);
                    }
                    titleText.setEnabled(true);
                    seekBar.setEnabled(true);
                    dialog.setTitle("Sleep timer is disable");
                    statusButton.setText("Enable");
                }

                // Runs on both branches, so the next dialog opens with the last chosen minutes.
                PreferenceManager.getDefaultSharedPreferences(FileActivity.this).edit().
                        putInt("SLEEP_TIME", seekBar.getProgress()).
                        apply();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both labels follow the seek bar live, whether the change came from the user or
                // from code.
                titleText.setText("Sleep after " + progress + " minutes");
                timeLeftText.setText("" + progress);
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
        // Cancels any Glide load still bound to the art view before the activity goes away.
        Glide.clear(albumArtView);
        super.onDestroy();
    }
}
