/*
 * Callback through which code can ask for a drag to begin on a given row's holder.
 */
package com.zennerix.musiclight.touch;

import android.support.v7.widget.RecyclerView;

public interface StartDragListener {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
