/*
 * Shows a list of recently added songs and marks those already in the "Favorites" playlist.
 * onCreateView loads the songs, flags favorites, attaches the adapter and fast scroller, and
 * switches between the list and an empty-state message. The other public methods delegate to the
 * adapter that onCreateView creates, so they need that method to have run first; before then
 * adapter is null.
 */
package com.zennerix.musiclight.recent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennerix.musiclight.FavoriteSongAdapter;
import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.RecyclerViewFastScroller;
import com.zennerix.musiclight.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to show list of recently added songs.
 */
public class RecentSongsFragment extends Fragment {
    private RecyclerView recyclerView;
    private FavoriteSongAdapter adapter;

    public FavoriteSongAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycle_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
        TextView text_view = (TextView) rootView.findViewById(R.id.empty_text);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ArrayList<Song> songs = MediaUtils.getRecentlyAddedSongs(getActivity());
        // An id of -1 skips favorite marking, but -1 is still passed to the adapter below.
        long id = MediaUtils.getOrCreatePlaylistId(getActivity(), "Favorites");
        if (id != -1) {
            ArrayList<Song> favs = MediaUtils.getPlaylistSongs(getActivity(), id);

            // mark songs that are already in the favorites playlist
            for (int i = 0; i < favs.size(); i++) {
                // indexOf matches by Song.equals; a favorite that is not among the recent songs
                // gives -1 and is skipped.
                int index = songs.indexOf(favs.get(i));
                if (index != -1) songs.get(index).setFavorite(true);
            }
        }
        adapter = new FavoriteSongAdapter(getActivity(), songs, id);
        recyclerView.setAdapter(adapter);
        // With zero songs, the message replaces the RecyclerView, which is set to GONE so it takes
        // no space.
        if (adapter.getItemCount() == 0) {
            text_view.setVisibility(View.VISIBLE);
            text_view.setText("No Recently added songs.");
            recyclerView.setVisibility(View.GONE);
        } else {
            text_view.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // The adapter is attached before this call, so the scroller is wired to a populated view.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.inflateHandle(R.layout.fastscroller, R.id.fastscroller_handle);
        return rootView;
    }

    public void removeSong(int position) {
        adapter.removeItem(position);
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
     * Maps each selected position to its song in the adapter's current list, keeping the order
     * that getSelectedItems returns.
     */
    public ArrayList<Song> getSelectedSongs() {
        List<Integer> positions = adapter.getSelectedItems();
        ArrayList<Song> songs = new ArrayList<>();
        for (Integer i : positions) {
            songs.add(adapter.getSongs().get(i));
        }
        return songs;
    }

    public ArrayList<Song> getSongs() {
        return adapter.getSongs();
    }

    public void replaceSelected(Song s) {
        // Only the first selected position is replaced, so at least one item must be selected; on
        // an empty selection get(0) throws IndexOutOfBoundsException.
        int position = adapter.getSelectedItems().get(0);
        adapter.getSongs().set(position, s);
        adapter.notifyItemChanged(position);
    }
}
