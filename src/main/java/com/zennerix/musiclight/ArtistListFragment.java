/*
 * Lists artists, held as Playlist objects, in a linear RecyclerView with a fast scroller and an
 * empty-state message. Selection calls are forwarded to the adapter created in onCreateView, so
 * they must come after it, and map selected positions to artists or to each artist's songs.
 */
package com.zennerix.musiclight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennerix.musiclight.model.Playlist;
import com.zennerix.musiclight.model.Song;

import java.util.ArrayList;
import java.util.List;

public class ArtistListFragment extends Fragment {

	private ArtistAdapter adapter;

	public ArtistAdapter getAdapter() {

		return adapter;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recycle_list, container, false);

		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) view.findViewById(R.id.fastscroller);

		TextView emptyText = (TextView) view.findViewById(R.id.empty_text);

		// Artists are always shown as a single-column list.
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		//set adapter and handle empty case
		ArrayList<Playlist> artists = MediaUtils.getArtists(getActivity());
		adapter = new ArtistAdapter(getActivity(), artists);
		recyclerView.setAdapter(adapter);

		// With no artists the list is hidden and the message shown instead.
		if (adapter.getItemCount() == 0) {
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText("No Songs");
			recyclerView.setVisibility(View.GONE);
		} else {

			emptyText.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
		//set recycler view for fast scroll
		fastScroller.setRecyclerView(recyclerView);
		fastScroller.inflateHandle(R.layout.fastscroller, R.id.fastscroller_handle);

		return view;
	}

	public void toggleSelection(int position) {
		adapter.toggleSelection(position);
	}

	public int getSelectedCount(){
		return adapter.getSelectedItemCount();
	}

	public void clearSelection(){
		adapter.clearSelection();
	}

	/**
	 * Gathers every selected artist's songs by artist id, in selection order.
	 */
	public ArrayList<Song> getSelectedSongs(){

		List<Integer> selectedItems = adapter.getSelectedItems();
		ArrayList<Song> selectedSongs = new ArrayList<Song>();
		for (int i : selectedItems) {
			selectedSongs.addAll(MediaUtils.getArtistSongs(getActivity(), adapter.getArtists().get(i).getId()));
		}
		return selectedSongs;
	}


	public ArrayList<Playlist> getSelectedArtists() {

		List<Integer> selectedItems = adapter.getSelectedItems();
		ArrayList<Playlist> selectedArtists = new ArrayList<Playlist>();
		for (int i : selectedItems) {
			selectedArtists.add(adapter.getArtists().get(i));
		}
		return selectedArtists;
	}
}
