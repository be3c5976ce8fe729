package com.zennerix.musiclight.touch;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * ItemTouchHelper callback that forwards moves and swipes to an ItemTouchHelperAdapter. Swiping
 * depends on swipeEnabled.
 */
public class DragCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter listener;
    private final boolean swipeEnabled;

    public DragCallback(ItemTouchHelperAdapter listener, boolean swipeEnabled) {
        this.listener = listener;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public boolean b() {
        return swipeEnabled;
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 15: up, down, left and right; 3: up and down; 48: start and end
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            int dragFlags = 15;
            int swipeFlags = 0;
            return b(dragFlags, swipeFlags);
        } else {
            int dragFlags = 3;
            int swipeFlags = 48;
            return b(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // A move between rows whose h() values differ is refused, and the listener is not called.
        if (source.h() != target.h()) {
            return false;
        }
        listener.onItemMove(source.e(), target.e());
        return true;
    }

    @Override
    public void a(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemDismiss(viewHolder.e());
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void b(RecyclerView.ViewHolder viewHolder, int actionState) {
        // A state of 0 is idle, so onItemSelected runs only when a drag or swipe begins.
        if (actionState != 0) {
            if (viewHolder instanceof ItemTouchViewHolder) {
                ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.b(viewHolder, actionState);
    }

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.d(recyclerView, viewHolder);
        // Restores full opacity when the interaction ends, before onItemClear runs.
        viewHolder.a.setAlpha(1.0f);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
