package com.zennerix.musiclight;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennerix.musiclight.activities.FavoriteActivity;
import com.zennerix.musiclight.activities.FileActivity;
import com.zennerix.musiclight.activities.MainActivity;
import com.zennerix.musiclight.activities.PlaylistActivity;
import com.zennerix.musiclight.activities.TabActivity;

/**
 * Grid where adapter position 0 is a header built from the supplied view. Every other position is
 * a tile whose title, icon and subtitle come from the arrays at that same position.
 */
public class MainGridAdapter extends RecyclerView.Adapter {
    private String[] titles;
    private String[] subtitles;
    private int[] icons;
    private final View headerView;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((MainGridViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    /**
     * The arrays are stored, not copied, and are indexed by adapter position including the header
     * slot. So icons and subtitles must be at least as long as titles, and getItemCount() counts the header.
     */
    public MainGridAdapter(Context context, View headerView, String[] title, int[] drawable, String[] subtitle) {
        this.context = context;
        this.headerView = headerView;
        this.titles = title;
        this.icons = drawable;
        this.subtitles = subtitle;
    }

    public boolean isHeader(int position)
    {
        return position == 0;
    }

    // create new views
    public MainGridViewHolder createHolder(ViewGroup parent, int viewType) {
        // Every header holder wraps the same headerView instance, and no click listener is
        // attached to it.
        if(viewType == 0)
        {
            return new MainGridViewHolder(headerView);
        }
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_grid, parent, false);
        final MainGridViewHolder vh = new MainGridViewHolder(v);
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int i = vh.getAdapterPosition();
                // A reported -1 is ignored, so no screen is opened for it.
                if( i == -1) return;
                // Positions 3, 4 and 5 open their own screens. Position 6 opens the tab screen on
                // tab 3, and any other position is passed on as the tab number. Every branch casts
                // context to MainActivity, so the adapter must be built with one.
                if(i == 3)
                {
                    ((MainActivity)context).startActivityForResult(new Intent(context, FavoriteActivity.class), 147);
                }
                else if (i == 4)
                {
                    ((MainActivity)context).startActivityForResult(new Intent(context, PlaylistActivity.class), 147);
                }
                else if( i==5)
                {
                    ((MainActivity)context).startActivityForResult(new Intent(context, FileActivity.class), 147);
                }
                else
                {
                    Intent intent = new Intent(context, TabActivity.class);
                    if(i==6)
                    {
                        intent.putExtra("SELECT_TAB", 3);
                    }
                    else
                    {
                        intent.putExtra("SELECT_TAB", i);
                    }

                    ((MainActivity)context).startActivityForResult(intent, 147);
                }
            }
        });
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position)? 0 : 1;
    }

    // replace the contents of a view (invoked by the layout manager)
    public void bindHolder(MainGridViewHolder holder, int position) {

        // The header holder's fields may be null from findViewById, so position 0 is never bound.
        if(!isHeader(position))
        {
            holder.titleText.setText(titles[position]);
            holder.iconView.setImageResource(icons[position]);
            holder.subtitleText.setText(subtitles[position]);
        }

    }

    // return the size of your data (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return titles.length;
    }

    public void updateFavoriteCount()
    {
        // Row 3 holds the Favorites count. Its subtitle, e.g. "12 Songs", is written into the
        // array shared with the caller.
        long playlistId = MediaUtils.getOrCreatePlaylistId(context, "Favorites");
        subtitles[3] = MediaUtils.getPlaylistSize(playlistId, context) + " Songs";
        notifyItemChanged(3);
    }

    // provide a reference to the views for each data item
    // complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class MainGridViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleText;
        public ImageView iconView;
        public TextView subtitleText;

        public MainGridViewHolder(View v)
        {
            super(v);
            titleText = (TextView) v.findViewById(R.id.textView);
            iconView = (ImageView) v.findViewById(R.id.imageView);
            subtitleText = (TextView) v.findViewById(R.id.textView2);
        }
    }



}
