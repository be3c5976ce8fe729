/*
 * Shows the device's albums in a RecyclerView whose layout (list, or a 2- or 4-column grid) and
 * sort order come from shared preferences. Each change of sort or view mode rebuilds the layout
 * manager and a fresh AlbumAdapter, then saves the new value, so the next onCreateView restores
 * it. Selection calls are forwarded to the current adapter and turned into albums or their songs
 * by position, so they need onCreateView to have run and refer only to the latest adapter.
 */
package com.zennerix.musiclight;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennerix.musiclight.model.MediaItem;
import com.zennerix.musiclight.model.Song;

import java.util.ArrayList;
import java.util.List;

public class AlbumListFragment extends Fragment {
	/**
	 * The index stored under SORT_ALBUM_ID selects one of these six clauses, so stored values must
	 * stay within 0 to 5.
	 */
	private static final String[] SORT_ORDERS = new String[]{
			MediaStore.Audio.Albums.ALBUM + " ASC",
			MediaStore.Audio.Albums.ALBUM + " DESC",
			MediaStore.Audio.Albums.ARTIST + " ASC",
			MediaStore.Audio.Albums.ARTIST + " DESC",
			MediaStore.Audio.Albums.LAST_YEAR + " ASC",
			MediaStore.Audio.Albums.LAST_YEAR + " DESC"
	};


	private RecyclerView recyclerView;

	private SharedPreferences preferences;
	private AlbumAdapter adapter;

	public AlbumAdapter getAdapter() {
			 return adapter;
		 }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recycle_list, container, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) view.findViewById(R.id.fastscroller);
		TextView emptyText = (TextView) view.findViewById(R.id.empty_text);

		// With no saved mode the default is 1, the list layout.
		int viewType = preferences.getInt("ALBUM_VIEW_MODE", 1);

		//create correct layout manager from viewMode
		if (viewType == AlbumAdapter.VIEW_TYPE_LIST) {
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		} else if (viewType == AlbumAdapter.VIEW_TYPE_CARD || viewType == AlbumAdapter.VIEW_TYPE_GRID) {
			// Card and grid modes use 4 columns on tablets and 2 elsewhere.
			if (getResources().getBoolean(R.bool.isTablet)) {
				recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
			} else {
				recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
			}
		}
		//set adapter and handle empty case
		ArrayList<MediaItem> albums = MediaUtils.queryAlbums(getActivity(), SORT_ORDERS[preferences.getInt("SORT_ALBUM_ID", 0)]);
		adapter = new AlbumAdapter(getActivity(), albums, viewType);
		recyclerView.setAdapter(adapter);
		// With no albums the list is hidden and a message shown instead.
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

	/**
	 * Rebuilding the adapter drops any current selection; the new sort index is saved only after
	 * the list is shown.
	 */
	public void setSortOrder(int value) {
		int viewType = preferences.getInt("ALBUM_VIEW_MODE", 1);

		//create correct layout manager from viewMode
		if (viewType == AlbumAdapter.VIEW_TYPE_LIST) {
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		} else if (viewType == AlbumAdapter.VIEW_TYPE_CARD || viewType == AlbumAdapter.VIEW_TYPE_GRID) {
			if (getResources().getBoolean(R.bool.isTablet)) {
				recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
			} else {
				recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
			}
		}

		ArrayList<MediaItem> albums = MediaUtils.queryAlbums(getActivity(), SORT_ORDERS[value]);
		adapter = new AlbumAdapter(getActivity(), albums, viewType);
		recyclerView.setAdapter(adapter);
		preferences.edit().putInt("SORT_ALBUM_ID", value).apply();
	}

	/**
	 * Recreates the layout manager and adapter for the new mode, keeping the saved sort order,
	 * then stores the mode for later launches.
	 */
	public void setViewMode(int value) {
		//create correct layout manager from viewMode
		if (value == AlbumAdapter.VIEW_TYPE_LIST) {
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		} else if (value == AlbumAdapter.VIEW_TYPE_CARD || value == AlbumAdapter.VIEW_TYPE_GRID) {
			if (getResources().getBoolean(R.bool.isTablet)) {
				recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
			} else {
				recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
			}
		}
		//set adapter

		int sortOrder = preferences.getInt("SORT_ALBUM_ID", 0);
		ArrayList<MediaItem> albums = MediaUtils.queryAlbums(getActivity(), SORT_ORDERS[sortOrder]);
		adapter = new AlbumAdapter(getActivity(), albums, value);
		recyclerView.setAdapter(adapter);

		preferences.edit().putInt("ALBUM_VIEW_MODE", value).apply();
	}



	public void toggleSelection(int position){
		adapter.toggleSelection(position);
	}

	public int getSelectedCount(){
		return adapter.getSelectedItemCount();
	}

	public void clearSelection(){
		adapter.clearSelection();
	}

	/**
	 * Collects the songs of each selected album, in the order getSelectedItems returns positions,
	 * into one list.
	 */
	public ArrayList<Song> getSelectedSongs(){

		List<Integer> selectedItems = adapter.getSelectedItems();
		ArrayList<Song> selectedSongs = new ArrayList<Song>();
		for (int i : selectedItems) {
			selectedSongs.addAll(MediaUtils.getAlbumSongs(getActivity(), adapter.getAlbums().get(i).getAlbumId()));
		}
		return selectedSongs;
	}

	/**
	 * At least one album must be selected, or get(0) throws IndexOutOfBoundsException.
	 */
	public MediaItem getFirstSelectedAlbum() {

		MediaItem firstSelectedAlbum;
		List<Integer> selectedItems = adapter.getSelectedItems();

		firstSelectedAlbum = adapter.getAlbums().get(selectedItems.get(0));

		return firstSelectedAlbum;
	}

	public ArrayList<MediaItem> getSelectedAlbums() {

		List<Integer> selectedItems = adapter.getSelectedItems();
		ArrayList<MediaItem> selectedAlbums = new ArrayList<MediaItem>();
		for (int i : selectedItems) {
			selectedAlbums.add(adapter.getAlbums().get(i));
		}
		return selectedAlbums;
	}

	/**
	 * Replaces the album at the first selected position and redraws only that row.
	 */
	public void updateSelectedAlbum(MediaItem updatedAlbum) {

		List<Integer> selectedItems = adapter.getSelectedItems();

		int position = selectedItems.get(0);
		adapter.getAlbums().set(position, updatedAlbum);
		adapter.notifyItemChanged(position);
	}
}
