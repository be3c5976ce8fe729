/*
 * Lists every song from MediaUtils.querySongs sorted by title_key and filters it live as the
 * search text changes, matching title, artist or path. A bound AudioPlayService, held only from
 * connection until onPause, plays a tapped list of results, and a long press opens a menu to
 * queue, add to a playlist or share one song. Favorite toggles are accepted but change nothing.
 */
package com.zennerix.musiclight.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.FavoriteSongAdapter;
import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.ReorderableSongAdapter;
import com.zennerix.musiclight.model.Song;

import java.util.ArrayList;

/**
 * Listens both to the search view's text and to the adapter's song actions.
 */
public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, FavoriteSongAdapter.SongActionListener {
    /**
     * The full list loaded once in onCreate; each query filters this list, never the shown
     * results, so deleting characters widens the results again.
     */
    private ArrayList<Song> allSongs;
    private ReorderableSongAdapter searchAdapter;
    private AudioPlayService audioService;
    private RecyclerView recyclerView;
    /**
     * Only stores the service; this screen has no player bar to refresh.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            audioService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_screen);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int index = sharedPreferences.getInt("theme_index", 0);
        MainActivity.themeIndex = index;
        TypedArray colorArray;
        colorArray = getResources().obtainTypedArray(R.array.theme_array);
        getWindow().getDecorView().setBackgroundResource(colorArray.getResourceId(index, 0));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_search);
        // The toolbar uses the same theme_array entry as the window, read before the array is
        // recycled.
        toolbar.setBackgroundResource(colorArray.getResourceId(index, 0));

        colorArray.recycle();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The string names the sort key passed to querySongs.
        allSongs = MediaUtils.querySongs(this, "title_key");
        searchAdapter = new ReorderableSongAdapter(this, allSongs);
        recyclerView.setAdapter(searchAdapter);
    }

    @Override
    protected void onResume() {
        // onPause clears audioService, so each resume binds again.
        if (audioService == null) {
            bindPlayService();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        unbindService(serviceConnection);
        audioService = null;
        super.onPause();
    }

    private void bindPlayService() {
        Intent serviceIntent = new Intent(this, AudioPlayService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search_menu);
        SearchView searchView = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchItem);
        // Expanded at once so the field is ready for typing.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters from allSongs each time and scrolls back to the top of the new results.
        ArrayList<Song> songList = filterSongs(allSongs, newText);
        searchAdapter.updateSongs(songList);
        recyclerView.scrollToPosition(0);
        return true;
    }

    private ArrayList<Song> filterSongs(ArrayList<Song> songs, String query) {
        // Case-insensitive substring match, e.g. "bea" finds the title "Beat It"; an empty query
        // matches every song.
        query = query.toLowerCase();
        ArrayList<Song> filteredSongs = new ArrayList<>();
        for (Song song : songs) {
            final String title = song.getTitle().toLowerCase();
            // A null artist or path leaves a single space, which matches only an empty query or
            // one of a single space.
            String artist = " ";
            try {
                artist = song.getArtist().toLowerCase();
            } catch (NullPointerException e) {
            }
            String path = " ";
            try {
                path = song.getPath().toLowerCase();
            } catch (NullPointerException e) {
            }

            if (title.contains(query) || artist.contains(query) || path.contains(query)) {
                filteredSongs.add(song);
            }
        }
        return filteredSongs;
    }

    @Override
    public void onSongClick(final ArrayList<Song> songs, int position) {
        if (audioService != null) {
            // The filtered list becomes the queue with the album id, artist id and library mark
            // all cleared, and the tapped position starts playing after a reset.
            audioService.setPlaylist(songs);
            audioService.setLibraryQueueMark(0);
            audioService.setQueueAlbumId(0L);
            audioService.setQueueArtistId(0L);
            audioService.getMediaPlayer().reset();
            audioService.playTrackAt(position);
            if (audioService.isShuffleEnabled()) {
                audioService.shuffleQueue();
            }
        }
    }

    @Override
    public void onSongLongClick(final Song song, int position) {
        new AlertDialog.Builder(this)
                .setTitle(song.getTitle())
                .setItems(R.array.context_menu, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // which is the row index in the context_menu array: 0 plays next, 1 adds
                        // to the queue, 2 adds to a playlist, 3 shares the file.
                        switch (which) {
                            case 0:
                                if (audioService != null) {
                                    audioService.addToPlayNext(song);
                                }
                                break;
                            case 1:
                                if (audioService != null) {
                                    audioService.addToQueue(song);
                                }
                                break;
                            case 2:
                                MediaUtils.showAddToPlaylistDialog(SearchActivity.this, song);
                                break;
                            case 3:
                                startActivity(Intent.createChooser(MediaUtils.createShareSongIntent(song), "Share Sound File"));
                                break;
                            default:
                                break;
                        }
                    }
                }).show();

    }

    @Override
    public void onFavoriteToggle(Song song, int position) {

    }

}
