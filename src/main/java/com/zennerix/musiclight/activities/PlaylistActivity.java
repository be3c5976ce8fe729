/*
 * Shows the device's playlists in a list, with a mini player bar for the current track of
 * AudioPlayService. The playlist rows come from MediaUtils.getPlaylists and are shown through
 * PlaylistAdapter. Creating or renaming a playlist rebuilds the adapter from a fresh query, while
 * deleting removes a single row. The service is bound in onResume and unbound in onPause, and
 * playService stays null while unbound, so every handler that uses it checks for null first. Local
 * broadcasts from the service refresh the mini player: one updates the track details, the other
 * updates the play button.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.PlaylistAdapter;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.model.Playlist;
import com.zennerix.musiclight.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the click listener for all mini player controls and the create button, and as the
 * long-click listener passed to PlaylistAdapter, which drives the play/rename/delete menu.
 */
public class PlaylistActivity extends AppCompatActivity implements View.OnClickListener, PlaylistAdapter.PlaylistLongClickListener {


    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageButton playButton;

    /**
     * Set in onServiceConnected and cleared in onPause. Null means unbound, and the click, menu
     * and long-click handlers check for that before using it.
     */
    private AudioPlayService playService;
    private RecyclerView recyclerView;
    private PlaylistAdapter playlistAdapter;

    /**
     * Registered with LocalBroadcastManager in onResume and unregistered in onPause, so updates
     * arrive only while the activity is in the foreground.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        //receive broadcast
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TabActivity", "onReceive: ");
            if ("com.zennerix.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying();
            } else if ("com.zennerix.activity_update_play_button_broadcast"
                    .equals(intent.getAction())) {
                // The extra defaults to false when absent, so a broadcast without it shows the
                // play icon.
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };

    /**
     * Fills the mini player from the queue entry at getCurrentIndex(). It does nothing while
     * unbound or when the queue is empty, which also prevents get() on an empty list. It always
     * sets the pause icon; onServiceConnected corrects it from the real player state right after
     * calling this.
     */
    private void updateNowPlaying() {
        if (playService == null|| playService.getPlaylist().isEmpty()) {
            return;
        }
        playButton.setImageResource(R.drawable.ic_pause_white_36dp);
        titleView.setText(playService.getPlaylist()
                .get(playService.getCurrentIndex()).getTitle());
        artistView.setText(playService.getPlaylist()
                .get(playService.getCurrentIndex()).getArtist());
        Uri artworkUri = Uri
                .parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(artworkUri,
                playService.getPlaylist()
                        .get(playService.getCurrentIndex()).getAlbumId());
        String signatureKey = null;
        String path = playService.getPlaylist()
                .get(playService.getCurrentIndex()).getPath();
        // the file's modification time invalidates cached artwork when the file changes
        if (path != null) {
            // File.lastModified returns 0 when the file cannot be read, so every such track shares
            // the key "0".
            signatureKey = String.valueOf(new File(path).lastModified());
        } else signatureKey = "blank";
        StringSignature signature = new StringSignature(signatureKey);
        // Placeholder and error both use the generic track icon, so a missing album art entry
        // falls back to it instead of an empty view.
        Glide.with(this)
                .load(albumArtUri)
                .signature(signature)
                .placeholder(R.drawable.ic_audiotrack_white_48dp)
                .error(R.drawable.ic_audiotrack_white_48dp)
                .into(albumArtView);
    }
    /**
     * Must run after setContentView, because every lookup here needs the inflated layout. Each
     * control gets the activity as its click listener, and onClick tells them apart by view id.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);

        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.imageButton_next);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.imageButton_previous);
        imageButton.setOnClickListener(this);

        // The whole mini player bar is clickable and opens PlayScreenActivity through onClick.
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.include);
        relativeLayout.setOnClickListener(this);

        Button btnPlaylist = (Button)findViewById(R.id.create_playlist_button);
        btnPlaylist.setOnClickListener(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the same theme_index preference as onCreate. The index selects an entry in
        // theme_tool_color; if the entry is missing, getResourceId returns 0.
        int index = preferences.getInt("theme_index", 0);
        Resources resources = getResources();
        TypedArray ta = resources.obtainTypedArray(R.array.theme_tool_color);
        findViewById(R.id.include).setBackgroundResource(ta.getResourceId(index, 0));
        // A TypedArray must be recycled after use and is unusable afterwards, so this comes after
        // the last read.
        ta.recycle();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_screen);

        //set theme
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Also writes the shared static MainActivity.themeIndex, so other screens see the theme
        // loaded here.
        MainActivity.themeIndex  = preferences.getInt("theme_index", 0);
        int index = MainActivity.themeIndex;
        Resources resources = getResources();
        TypedArray ta = resources.obtainTypedArray(R.array.theme_array);
        getWindow().getDecorView().setBackgroundResource(ta.getResourceId(index, 0));

        Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);

        // The toolbar and the window background use the same theme_array entry, so both reads
        // happen before ta is recycled.
        toolbar.setBackgroundResource(ta.getResourceId(index,0));
        ta.recycle();

        bindViews();

        // The action bar exists only after setSupportActionBar, so the title and up button are set
        // afterwards.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("PlayLists");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Loaded once here. Later changes replace the adapter or remove rows instead of reloading
        // this list.
        ArrayList<Playlist> playlist = MediaUtils.getPlaylists(this);
        playlistAdapter = new PlaylistAdapter(this,playlist,this);
        recyclerView.setAdapter(playlistAdapter);
    }
    @Override
    protected void onResume() {
        Log.d("TabActivity", "onResume: ");
        // onPause always nulls playService, so this binds again on every resume. The null check
        // only skips a rebind when the activity resumes without a pause.
        if (playService == null) {
            bindPlayService();
        }
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zennerix.activity_update_broadcast");
        intentFilter.addAction("com.zennerix.activity_update_play_button_broadcast");
        // Registered after binding, so a broadcast can arrive before playService is set.
        // updateNowPlaying returns early in that case.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                intentFilter);
    }

    private void bindPlayService() {
        Intent intent = new Intent(this, AudioPlayService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        Log.d("TabActivity", "onPause: ");
        // playService is cleared right after unbinding, so handlers that run while paused see the
        // unbound state.
        unbindService(serviceConnection);
        playService = null;
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder serviceBinder) {
            // The cast to LocalBinder only works for an in-process binder returned by
            // AudioPlayService.
            playService = ((AudioPlayService.LocalBinder) serviceBinder)
                    .getService();
            Log.d("TabActivity", "onServiceConnected: ");
            // updateNowPlaying forces the pause icon, so the button is set from the actual player
            // state afterwards.
            updateNowPlaying();
            if (playService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("TabActivity", "onServiceDisconnected: ");
        }
    };
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        int id = menuItem.getItemId();
        // The up arrow behaves like the back button and does not start a parent activity.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if(id == R.id.action_share) {
            startActivity(MediaUtils.createShareAppIntent());
        } else if (id == R.id.action_feedback) {
            MediaUtils.sendSupportEmail(this);
        } else if (id == R.id.action_equalizer){
            startActivity(new Intent(this,EqualizerActivity.class));
        } else if (id == R.id.action_sleep_timer){
            // While unbound the sleep timer item does nothing, because showSleepTimerDialog needs
            // playService.
            if (playService != null) {
                showSleepTimerDialog();
            }
        }else if (id == R.id.action_search){
            startActivity(new Intent(this,SearchActivity.class));
        } else {
            // Unknown ids go to the superclass, and its return value is passed back to the caller.
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // The mini player's controls are dropped while unbound and only show a toast with an
        // empty queue. The create-playlist button needs neither the service nor the queue.
        if (playService != null || v.getId() == R.id.create_playlist_button) {
            if (v.getId() != R.id.create_playlist_button && playService.getPlaylist().isEmpty()) {
                Toast.makeText(this, "Queue is Empty", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // Only reached when bound with a non-empty queue, or for the create button, which
                // uses neither.
                switch (v.getId()) {
                    case R.id.include:
                        startActivity(new Intent(this,PlayScreenActivity.class));
                        break;
                    case R.id.imageButton_play:
                        // The icon is changed by casting v, which is the play button here. The
                        // service is told of the pause or resume after the player changes state.
                        if (playService.getMediaPlayer().isPlaying()) {
                            playService.getMediaPlayer().pause();
                            ((ImageButton) v)
                                    .setImageResource(R.drawable.ic_play_arrow_white_36dp);
                            playService.onPlaybackPaused();
                        } else {
                            playService.getMediaPlayer().start();
                            ((ImageButton) v)
                                    .setImageResource(R.drawable.ic_pause_white_36dp);
                            playService.onPlaybackResumed();
                        }
                        break;
                    case R.id.imageButton_previous:
                        playService.playPrevious();
                        break;
                    case R.id.imageButton_next:
                        playService.playNext();
                        break;
                    case R.id.create_playlist_button:
                        // Builds the create-playlist dialog. The text field is prefilled with "New
                        // Playlist", so confirming without typing creates a playlist with that
                        // name.
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this,R.style.SleepTimerDialogTheme);
                        builder.setTitle("Create playlist");
                        builder.setMessage("Enter playlist name:");
                        builder.setCancelable(true);

                        View view = getLayoutInflater().inflate(R.layout.playlist_dialog,null);
                        builder.setView(view);
                        EditText editText1 = (EditText)view.findViewById(R.id.editText);
                        editText1.setText("New Playlist");
                        editText1.setHint("Enter playlist name");
                        editText1.requestFocus();
                        final EditText editText = editText1;
                        final InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the soft keyboard open. Both dialog buttons hide it again through
                        // hideSoftInputFromWindow with the field's window token.
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String playlistName = editText.getText().toString();
                                // The name is passed through exactly as entered, and it may be
                                // empty.
                                MediaUtils.createPlaylist(PlaylistActivity.this,playlistName);
                                inputManager.hideSoftInputFromWindow(editText.getWindowToken(),0);
                                // Rebuilds the adapter from a fresh query so the new playlist
                                // appears in the list.
                                playlistAdapter = new PlaylistAdapter(PlaylistActivity.this,MediaUtils.getPlaylists(PlaylistActivity.this),PlaylistActivity.this);
                                recyclerView.setAdapter(playlistAdapter);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        break;
                    // No other view is registered with this listener, so this branch only guards
                    // against unexpected ids.
                    default:
                        return;
                }
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main,menu);
        // The main menu is shared with other screens; this screen removes the settings item from
        // it.
        menu.removeItem(R.id.action_setting);
        return true;
    }


    /**
     * Requires playService to be non-null, which onOptionsItemSelected checks before calling. The
     * SLEEP_TIME preference, default 0, fills both labels and the seek bar position when the
     * dialog opens.
     */
    private void showSleepTimerDialog() {
        final AppCompatDialog sleepDialog = new AppCompatDialog(PlaylistActivity.this,R.style.SleepTimerDialogTheme);
        sleepDialog.setContentView(R.layout.sleep_time_dialog);
        final SeekBar seekBar = (SeekBar) sleepDialog.findViewById(R.id.time_seekBar);
        final TextView sleepTime = (TextView) sleepDialog.findViewById(R.id.time_left);
        final TextView sleepTitle = (TextView)sleepDialog.findViewById(R.id.time_title);
        final Button button1 = (Button) sleepDialog.findViewById(R.id.time_button_status);
        final Button button2 = (Button) sleepDialog.findViewById(R.id.time_button_cancel);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        sleepTime.setText(""+preferences.getInt("SLEEP_TIME",0));
        sleepTitle.setText("Sleep after " + preferences.getInt("SLEEP_TIME", 0) + " minutes");
        seekBar.setProgress(preferences.getInt("SLEEP_TIME",0));
        // The timer counts as off when no timer object exists or the active flag is false. While
        // it is off, the seek bar can be moved.
        if (playService.getSleepTimer() == null || !playService.isSleepTimerActive()) {
            sleepDialog.setTitle("Sleep timer is disable");
            sleepTitle.setEnabled(true);
            seekBar.setEnabled(true);
            button1.setText("Enable");
        } else {
            sleepDialog.setTitle("Sleep timer is enable");
            seekBar.setEnabled(false);
            sleepTitle.setEnabled(false);
            button1.setText("Disable");
        }
        button2.setTextColor(Color.BLACK);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepDialog.dismiss();
            }
        });
        // The dialog's state is kept in button1's label: "Enable" starts a timer, and anything
        // else cancels one. The seek bar is locked while a timer runs, so the timer length cannot
        // change under it.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (button1.getText().toString().toLowerCase().equals("enable")) {
                    // The timer length is the current seek bar position, the same number the label
                    // shows as minutes.
                    playService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    sleepTitle.setEnabled(false);
                    sleepDialog.setTitle("Sleep timer is enable");
                    button1.setText("Disable");
                } else {
                    // Cancels the timer, clears it and resets the flag only if the service reports
                    // one as active. Otherwise only the dialog controls are reset.
                    if (playService.isSleepTimerActive()) {
                        playService.getSleepTimer().cancel();
                        playService.setSleepTimer(null);
                        playService.setSleepTimerActive(false);
                    }
                    sleepTitle.setEnabled(true);
                    seekBar.setEnabled(true);
                    sleepDialog.setTitle("Sleep timer is disable");
                    button1.setText("Enable");
                }

                // Runs after both enable and disable, so the next dialog opens at the last chosen
                // value.
                PreferenceManager.getDefaultSharedPreferences(PlaylistActivity.this).edit().
                        putInt("SLEEP_TIME",seekBar.getProgress()).apply();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps both labels in step with the bar: progress 30 shows "Sleep after 30
                // minutes" and "30".
                sleepTitle.setText("Sleep after " + progress + " minutes");
                sleepTime.setText(""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The cancel button only dismisses the dialog; a running timer keeps going.
        sleepDialog.show();
    }

    @Override
    public void onPlaylistLongClick(final String title, final long id, final int position) {
        new android.support.v7.app.AlertDialog.Builder(this).setTitle(title).setItems(R.array.context_menu_playlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        ArrayList<Song> songs = MediaUtils.getPlaylistSongs(PlaylistActivity.this,id);
                        // An empty playlist only shows a toast, and the queue is kept. While
                        // unbound, the selection does nothing.
                        if (songs.isEmpty()){
                            Toast.makeText(PlaylistActivity.this,"No Songs in Playlist",Toast.LENGTH_SHORT).show();
                        }else if (playService != null) {
                            // Replaces the queue, clears the service's queue marks and resets the
                            // player before starting the first track, index 0.
                            playService.setPlaylist(songs);
                            playService.resetQueueMarks();
                            playService.getMediaPlayer().reset();
                            playService.playTrackAt(0);
                        }
                        break;
                    case 1:
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(PlaylistActivity.this,R.style.SleepTimerDialogTheme);
                        builder.setTitle("Rename playlist");
                        builder.setMessage(" ");
                        builder.setCancelable(true);
                        // The rename field is prefilled with the current title, so saving without
                        // edits keeps the same name.
                        final EditText text = new EditText(PlaylistActivity.this);
                        text.setTextColor(Color.BLACK);
                        text.setText(title);
                        builder.setView(text);

                        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = text.getText().toString();
                                MediaUtils.renamePlaylist(PlaylistActivity.this,name,id);
                                // As after creating a playlist, the list is reloaded so the new
                                // name appears.
                                playlistAdapter = new PlaylistAdapter(PlaylistActivity.this,MediaUtils.getPlaylists(PlaylistActivity.this),PlaylistActivity.this);
                                recyclerView.setAdapter(playlistAdapter);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();break;
                    case 2:
                        // Deletes by id in the store, then removes just the row at position
                        // instead of requerying.
                        MediaUtils.deletePlaylist(PlaylistActivity.this,id);
                        playlistAdapter.removePlaylist(position);break;
                }
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending album art load into albumArtView before the activity is torn down.
        Glide.clear(albumArtView);
        super.onDestroy();
    }
}
