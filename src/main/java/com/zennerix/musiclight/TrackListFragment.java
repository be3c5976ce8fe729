/*
 * Lists every song returned by MediaUtils.querySongs in a RecyclerView with a fast scroller. The
 * sort order is one of eight MediaStore orderings, saved in the activity's preferences under
 * "TRACK_SORT_ID". Songs that are also in the "Favorites" playlist are flagged before
 * FavoriteSongAdapter is built. setSortOrder repeats that load with a new order, replaces the
 * adapter and saves the choice. The selection methods delegate to the current adapter, so they
 * need onCreateView to have run first.
 */
package com.zennerix.musiclight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennerix.musiclight.model.Song;

import java.util.ArrayList;
import java.util.List;

public class TrackListFragment extends Fragment {
    /**
     * Pairs per column, with even indexes ascending and odd descending, for indexes 0 to 7. Any
     * other stored index throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] SORT_OPTIONS =
            {
                    Media.TITLE + " ASC", Media.TITLE + " DESC",
                    Media.ALBUM + " ASC", Media.ALBUM + " DESC",
                    Media.ARTIST + " ASC", Media.ARTIST + " DESC",
                    Media.YEAR + " ASC", Media.YEAR + " DESC",
            };

    private RecyclerView recyclerView;
    private FavoriteSongAdapter adapter;
    private SharedPreferences preferences;

    public FavoriteSongAdapter getAdapter() { return adapter; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycle_list, container, false);

        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
        TextView emptyText = (TextView) rootView.findViewById(R.id.empty_text);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no saved choice, index 0 gives title ascending.
        ArrayList<Song> songs = MediaUtils.querySongs(getActivity(), SORT_OPTIONS[preferences.getInt("TRACK_SORT_ID", 0)]);
        // -1 means no playlist id was obtained. The favorite flags are then skipped, but the id is
        // still passed to the adapter.
        long id = MediaUtils.getOrCreatePlaylistId(getActivity(), "Favorites");
        // Mark every song that is also in the favorites playlist
        if (id != -1)
        {
            ArrayList<Song> favorites = MediaUtils.getPlaylistSongs(getActivity(), id);
            for (int i=0; i<favorites.size(); i++)
            {
                // indexOf depends on Song.equals. A favorite missing from the queried list is
                // ignored.
                int index = songs.indexOf(favorites.get(i));
                if (index != -1)
                {
                    songs.get(index).setFavorite(true);
                }
            }
        }
        adapter = new FavoriteSongAdapter(getActivity(), songs, id);
        recyclerView.setAdapter(adapter);
        // An empty list swaps the RecyclerView for the "No Songs" text.
        if (adapter.getItemCount() == 0)
        {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText("No Songs");
            recyclerView.setVisibility(View.GONE);
        }
        else
        {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // The scroller is attached to the RecyclerView after its adapter is set.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.inflateHandle(R.layout.fastscroller, R.id.fastscroller_handle);

        return rootView;
    }

    public void setSortOrder(int order) {
        ArrayList<Song> songs = MediaUtils.querySongs(getActivity(), SORT_OPTIONS[order]);
        long id = MediaUtils.getOrCreatePlaylistId(getActivity(), "Favorites");
        if (id != -1)
        {
            ArrayList<Song> favorites = MediaUtils.getPlaylistSongs(getActivity(), id);
            for (int i=0; i<favorites.size(); i++)
            {
                int index = songs.indexOf(favorites.get(i));
                if (index != -1)
                {
                    songs.get(index).setFavorite(true);
                }
            }
        }
        // A new adapter with freshly flagged songs, so any selection in the old adapter is lost.
        adapter = new FavoriteSongAdapter(getActivity(), songs, id);
        recyclerView.setAdapter(adapter);
        // apply() saves in the background. onCreateView reads the same key the next time the view
        // is built.
        preferences.edit().putInt("TRACK_SORT_ID", order).apply();
    }

    public void toggleSelection(int position) {
        adapter.toggleSelection(position);
    }

    public int getSelectedCount() {
        return adapter.getSelectedItemCount();
    }

    public void clearSelection() {
        adapter.clearSelection();
    }

    /**
     * Songs come back in the order getSelectedItems lists their indexes.
     */
    public ArrayList<Song> getSelectedTracks() {
        List<Integer> selected = adapter.getSelectedItems();
        ArrayList<Song> tracks = new ArrayList<>();
        for (Integer i : selected) {
            tracks.add(adapter.getSongs().get(i));
        }
        return tracks;
    }

    public ArrayList<Song> getTracks() {
        return adapter.getSongs();
    }

    public void replaceTrack(Song song) {
        // Needs at least one selected row. Only the first selected index is replaced, and only
        // that row is redrawn.
        int index = adapter.getSelectedItems().get(0);
        adapter.getSongs().set(index, song);
        adapter.notifyItemChanged(index);
    }
}
