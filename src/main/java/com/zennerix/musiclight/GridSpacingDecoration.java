package com.zennerix.musiclight;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge)
    {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column

        if(includeEdge) {
            // With spanCount 3 and spacing 50, integer division gives left/right of 50/16, 34/33
            // and 17/50. Neighbouring gaps add up to 50, and both outer edges are 50.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * (1f / spanCount) * spacing
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
            if(position < spanCount) // top edge
                outRect.top = spacing;
            outRect.bottom = spacing; // item bottom
        }
        else {
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
            // Without edges, only rows after the first get a top gap and no row gets a bottom gap.
            if (position >= spanCount)
                outRect.top = spacing; // item top
        }
    }

}
