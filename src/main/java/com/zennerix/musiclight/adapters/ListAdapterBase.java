/*
 * Adds multi-select state to a RecyclerView adapter. Selected positions are kept in a
 * SparseBooleanArray that holds only true entries, so its size is the selection count. Subclasses
 * check isSelected when binding and change the selection through toggleSelection or
 * clearSelection.
 */
package com.zennerix.musiclight.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection is stored by adapter position. Each toggled or cleared position is passed to notifyItemChanged().
 */
public abstract class ListAdapterBase<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	private static final String TAG = ListAdapterBase.class.getSimpleName();
	private SparseBooleanArray selectedPositions = new SparseBooleanArray();

	public boolean isSelected(int position) {
		// Builds the full key list on each call, so the cost grows with the number of selected
		// rows.
		return getSelectedItems().contains(position);
	}

	public void toggleSelection(int position) {
		if (selectedPositions.get(position, false)) {
			selectedPositions.delete(position);
		}
		else {
			selectedPositions.put(position, true);
		}
		notifyItemChanged(position);
	}

	public void clearSelection() {
		// The positions are copied before clearing so that each previously selected row can still
		// be redrawn.
		List<Integer> selection = getSelectedItems();
		selectedPositions.clear();
		for (Integer i : selection) {
			notifyItemChanged(i);
		}
	}

	public int getSelectedItemCount() {
		return selectedPositions.size();
	}

	/**
	 * SparseBooleanArray keeps keys sorted, so positions come back in ascending order.
	 */
	public List<Integer> getSelectedItems() {
		List<Integer> items = new ArrayList<>(selectedPositions.size());
		for (int i = 0; i < selectedPositions.size(); ++i) {
			items.add(selectedPositions.keyAt(i));
		}
		return items;
	}
}
