/*
 * Adapts a list of Playlist objects, one per artist, into RecyclerView rows that show the artist
 * name, a fixed artist icon and a selection overlay. The hosting activity doubles as the
 * ArtistListener. Each row's click and long-click handlers look up the holder's current adapter
 * position and pass it to that listener. onCreateViewHolder and onBindViewHolder only delegate to
 * createArtistHolder and bindArtistHolder, so row setup lives in those two methods.
 */
package com.zennerix.musiclight;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennerix.musiclight.adapters.ListAdapterBase;
import com.zennerix.musiclight.model.Playlist;

import java.util.ArrayList;

public class ArtistAdapter extends ListAdapterBase {
    private final ArrayList<Playlist> artists;
    private FragmentActivity host;
    private ArtistListener listener;

    ArtistAdapter(FragmentActivity host, ArrayList<Playlist> artists)
    {
        this.host = host;
        // The host must implement ArtistListener, or this cast throws ClassCastException while the
        // adapter is being built.
        this.listener = (ArtistListener) this.host;
        this.artists = artists;
    }

    class ArtistViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView;
        public ImageView thumbnailView;
        /**
         * Shown for rows that the inherited selection state marks as selected, and hidden
         * otherwise.
         */
        View selectedOverlay;

        public ArtistViewHolder(View view)
        {
            super(view);

            titleView = (TextView) view.findViewById(R.id.artistText);
            thumbnailView = (ImageView) view.findViewById(R.id.artistThumbnail);
            selectedOverlay = view.findViewById(R.id.selected_overlay);
        }
    }

    public ArtistViewHolder createArtistHolder(ViewGroup viewGroup, int viewType)
    {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_list_artist, viewGroup, false);
        final ArtistViewHolder holder = new ArtistViewHolder(v);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is RecyclerView.NO_POSITION, returned when the holder no longer maps to an
                // item, for example during a pending removal. The guard drops such clicks.
                int index = holder.getAdapterPosition();
                if (index != -1) {
                    // The name and id are read from the list at click time, so they follow any
                    // later changes to the list.
                    listener.onArtistClick(index, artists.get(index).getName(), artists.get(index).getId());
                }
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int index = holder.getAdapterPosition();
                if (index != -1) {
                    listener.onArtistLongClick(index);
                    // Returning true consumes the long press. When there is no position, false
                    // lets the event fall through.
                    return true;
                }
                return false;
            }
        });

        return holder;
    }

    public void bindArtistHolder(ArtistViewHolder holder, int position)
    {
        holder.titleView.setText(artists.get(position).getName());
        holder.thumbnailView.setImageResource(R.drawable.artist_icon);
        // INVISIBLE keeps the overlay's space in the layout, so the row does not change size as
        // selection toggles.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() { return artists.size(); }

    /**
     * Returns the adapter's own list rather than a copy, so a caller that changes it must also
     * notify the adapter.
     */
    public ArrayList<Playlist> getArtists() { return artists; }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindArtistHolder((ArtistViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createArtistHolder(parent, viewType);
    }

    public interface ArtistListener {
        void onArtistClick(int position, String artist, long artistID);
        void onArtistLongClick(int position);
    }
}
