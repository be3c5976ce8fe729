/*
 * Callbacks through which DragCallback reports a row moved between two positions or dismissed by a
 * swipe.
 */
package com.zennerix.musiclight.touch;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
