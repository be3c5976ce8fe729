/*
 * Shows the play queue of Songs as rows that can be reordered by dragging a handle and removed by
 * swiping, while tracking which track is selected. The selection is held twice, as an index
 * (position) and as the Song itself (selectedTrack), so it can be found again after the list
 * changes. Row clicks report the new selection to QueueListener. The ItemTouchHelperAdapter
 * callbacks change the list only while listener.isServiceBound() is true. After each change they
 * locate the selected song again and report its index through playTrackAt.
 */
package com.zennerix.musiclight;

import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zennerix.musiclight.model.Song;
import com.zennerix.musiclight.touch.ItemTouchHelperAdapter;
import com.zennerix.musiclight.touch.ItemTouchViewHolder;
import com.zennerix.musiclight.touch.StartDragListener;

import java.util.ArrayList;
import java.util.Collections;

public class QueueAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {
    private ArrayList<Song> items;
    private final StartDragListener dragListener;
    private QueueListener listener;
    /**
     * Index of the selected track in items. It is kept in step with selectedTrack after every
     * edit.
     */
    private int position;
    private Song selectedTrack;

    public QueueAdapter(ArrayList<Song> items, StartDragListener dragListener, int position, QueueListener listener)
    {
        this.items = items;
        this.dragListener = dragListener;
        this.position = position;
        this.listener = listener;
        // position must be a valid index into a non-empty list, or items.get throws
        // IndexOutOfBoundsException.
        selectedTrack = items.get(position);
    }

    public static class QueueViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public TextView titleView;
        public ImageButton handleButton;

        public QueueViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.queue_title);
            this.handleButton = (ImageButton) itemView.findViewById(R.id.handle);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public QueueViewHolder createQueueHolder(ViewGroup viewGroup, int viewType)
    {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.queue_row, viewGroup, false);
        final QueueViewHolder holder = new QueueViewHolder(v);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (index != -1) {
                    listener.onTrackSelected(index);
                    // The listener is told first, then both selection fields are updated to the
                    // clicked row.
                    QueueAdapter.this.position = index;
                    QueueAdapter.this.selectedTrack = items.get(index);
                }
            }
        });

        // Touching the handle starts dragging the row
        holder.handleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragListener.startDrag(holder);
                }
                // Returning false lets the button keep handling the touch after the drag has
                // started.
                return false;
            }
        });

        return holder;
    }

    public void bindQueueHolder(QueueViewHolder holder, int position)
    {
        holder.titleView.setText(items.get(position).getTitle());
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindQueueHolder((QueueViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createQueueHolder(parent, viewType);
    }

    @Override
    public void onItemDismiss(int position) {
        if (listener.isServiceBound()) {
            // The view is notified of the removal before the list itself shrinks.
            notifyItemRemoved(position);
            items.remove(position);
            if (!items.isEmpty()) {
                // The removed song was the selected one, so the same index now holds the next
                // song. Example: with 3 songs and index 2 removed, 2 is past the new last index 1,
                // so playback wraps to 0. Both paths start playing.
                if (position == this.position) {
                    if (this.position <= items.size()-1) {
                        listener.playTrackAt(this.position, true);
                    } else {
                        listener.playTrackAt(0, true);
                        this.position = 0;
                    }
                    selectedTrack = items.get(this.position);
                } else {
                    // Another song was removed, so the selected song's new index is found by
                    // indexOf. Example: selected at 3, row 1 removed, new index 2. Play is false
                    // here, so the listener gets only the new index.
                    this.position = items.indexOf(selectedTrack);
                    listener.playTrackAt(this.position, false);
                }
            } else {
                // The last song was removed, so there is no track left to select.
                listener.onQueueEmptied();
            }
        } else {
            // Without a bound service, the list is left unchanged and the swiped row is rebound so
            // it returns to view.
            notifyItemChanged(position);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (listener.isServiceBound()) {
            // Exchanges the two rows. A long drag arrives as a series of such swaps.
            Collections.swap(items, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            // The selected song may have moved, so its index is recomputed and reported without
            // starting playback.
            this.position = items.indexOf(selectedTrack);
            listener.playTrackAt(this.position, false);
        }
        // Reports true whether or not the service was bound.
        return true;
    }

    public interface QueueListener {
        void onTrackSelected(int position);
        void playTrackAt(int position, boolean play);
        boolean isServiceBound();
        void onQueueEmptied();
    }
}
