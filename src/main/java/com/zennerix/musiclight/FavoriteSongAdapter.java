/*
 * Shows songs as rows with title, artist, duration, album art and a favourite heart, and turns
 * taps into calls on a listener. The hosting Context is cast to SongActionListener, so the object
 * that supplies the context also receives clicks, long clicks and heart toggles. The song list is
 * held by reference and handed out by getSongs, so removeItem also changes the caller's list, and
 * every handler reads positions against that one list.
 */
package com.zennerix.musiclight;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.zennerix.musiclight.adapters.ListAdapterBase;
import com.zennerix.musiclight.model.Song;

import java.io.File;
import java.util.ArrayList;

public class FavoriteSongAdapter extends ListAdapterBase<RecyclerView.ViewHolder> {

    /**
     * Returns the adapter's own list object, not a copy, so edits made through it reach the rows
     * only after a matching notify call.
     */
    public ArrayList<Song> getSongs() {
        return songs;
    }
    private final ArrayList<Song> songs;
    private Context context;
    private SongActionListener listener;
    private long playlistId;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FavSongViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,  viewType);
    }

    public interface SongActionListener
    {
        public void onSongLongClick(Song song, int pos);
        public void onSongClick(ArrayList<Song> songs, int pos);
        public void onFavoriteToggle(Song song, int pos);
    }

    /**
     * The context must implement SongActionListener, or the cast throws ClassCastException here at
     * construction.
     */
    public FavoriteSongAdapter(Context context, ArrayList<Song> songs, long playlistId) {
        this.context = context;
        this.playlistId = playlistId;
        this.listener = (SongActionListener)context;
        this.songs = songs;
    }

    // create new views
    public FavSongViewHolder createHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_list_song_with_fav, parent, false);
        final FavSongViewHolder vh = new FavSongViewHolder(v);

        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) when the holder is
                // being removed or the data changed before the next layout, so the tap is dropped
                // rather than indexing the list with -1.
                int i = vh.getAdapterPosition();
                if( i == -1) return;
                // Passes the whole list plus the index rather than one song, so the listener
                // receives the same list object the rows are bound from.
                listener.onSongClick(songs, i);
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                int i = vh.getAdapterPosition();
                if( i == -1) return false;
                listener.onSongLongClick(songs.get(i), i);
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            }
        });


        // The button reports the song and its index. Its icon is set only in bindHolder.
        vh.favoriteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                int i = vh.getAdapterPosition();
                if( i == -1) return;
                listener.onFavoriteToggle(songs.get(i), i);

            }
        });
        return vh;
    }

    // replace the contents of a view (invoked by the layout manager)
    public void bindHolder(FavSongViewHolder holder, int position) {

        holder.titleText.setText(songs.get(position).getTitle());
        holder.artistText.setText(songs.get(position).getArtist());
        holder.durationText.setText(MediaUtils.formatDuration(songs.get(position).getDuration()));
        // The heart mirrors isFavorite at bind time, filled when true and outlined when false;
        // both branches set an image because a recycled holder would otherwise keep the previous
        // row's icon.
        if(songs.get(position).isFavorite())
        {
            holder.favoriteButton.setImageResource(R.drawable.ic_favorite_white_24dp);
        }
        else
        {
            holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);
        }
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                songs.get(position).getAlbumId());
        // A null getPath gives the key "blank"; otherwise the key is the file's last-modified
        // time as text, "0" for a missing file.
        String file = songs.get(position).getPath();
        Glide.with(context)
                .load(albumArtUri)
                .signature(new StringSignature(file == null ? "blank" : new File(file).lastModified() + ""))
                .placeholder(R.drawable.ic_audiotrack_white_48dp)
                .error(R.drawable.ic_audiotrack_white_48dp)
                .into(holder.thumbnail);

        // Visibility is set on every bind, so a recycled row never keeps the selection overlay of
        // the position it showed before.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

    }

    // return the size of your data (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Removes from the list shared with the caller and reports just this index, so RecyclerView
     * animates a single removal; an index outside 0..size-1 throws IndexOutOfBoundsException from
     * ArrayList.remove.
     */
    public void removeItem(int pos) {
        songs.remove(pos);
        notifyItemRemoved(pos);
    }

    public static class FavSongViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleText;
        public TextView artistText;
        public TextView durationText;
        public ImageView thumbnail;
        public ImageButton favoriteButton;
        View selectedOverlay;


        public FavSongViewHolder(View v)
        {
            super(v);
            titleText = (TextView) v.findViewById(R.id.songTitleText);
            artistText = (TextView) v.findViewById(R.id.songArtistText);
            durationText = (TextView) v.findViewById(R.id.textView7);
            thumbnail = (ImageView) v.findViewById(R.id.songThumbnail);
            favoriteButton = (ImageButton) v.findViewById(R.id.imageButton_favorite);
            selectedOverlay = v.findViewById(R.id.selected_overlay);

        }
    }

}
