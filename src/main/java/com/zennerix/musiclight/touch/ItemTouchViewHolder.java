/*
 * Hooks that DragCallback calls on a row's holder when a drag or swipe starts and when the row is
 * released.
 */
package com.zennerix.musiclight.touch;

public interface ItemTouchViewHolder {
    void onItemSelected();
    void onItemClear();
}
