/*
 * Shows songs as rows of title, artist, duration and album art, using the FavSongViewHolder with
 * the plain row layout. The list is held by reference, so removeSong also changes the caller's
 * list. Taps and long presses go to the hosting Context, cast to
 * FavoriteSongAdapter.SongActionListener.
 */
package com.zennerix.musiclight;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.zennerix.musiclight.model.Song;

import java.io.File;
import java.util.ArrayList;

public class SongListAdapter extends RecyclerView.Adapter {

    private final ArrayList<Song> songs;
    private Context context;
    private FavoriteSongAdapter.SongActionListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FavoriteSongAdapter.FavSongViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,  viewType);
    }

    public SongListAdapter(Context context, ArrayList<Song> songs) {
        this.context = context;
        this.songs = songs;
        // The cast throws ClassCastException at construction if the context does not implement the
        // listener.
        this.listener = (FavoriteSongAdapter.SongActionListener)context;
    }
    // create new views
    public FavoriteSongAdapter.FavSongViewHolder createHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_list_song, parent, false);
        final FavoriteSongAdapter.FavSongViewHolder vh = new FavoriteSongAdapter.FavSongViewHolder(v);


        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // -1 means the row has no adapter position at the moment, so the tap is dropped
                // rather than indexing the list.
                int i = vh.getAdapterPosition();
                if( i == -1) return;
                // Passes the entire list, the same object the caller supplied, together with the
                // tapped index.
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
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });


        return vh;
    }

    // replace the contents of a view (invoked by the layout manager)
    public void bindHolder(FavoriteSongAdapter.FavSongViewHolder holder, int position) {

        holder.titleText.setText(songs.get(position).getTitle());
        holder.artistText.setText(songs.get(position).getArtist());
        holder.durationText.setText(MediaUtils.formatDuration(songs.get(position).getDuration()));

        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                songs.get(position).getAlbumId());
        // getPath is the file path. Null yields the key "blank"; otherwise the key is
        // the file's last-modified time as text, which is "0" for a missing file.
        String file = songs.get(position).getPath();
        Glide.with(context)
                .load(albumArtUri)
                .signature(new StringSignature(file == null ? "blank" :  new File(file).lastModified() + ""))
                .placeholder(R.drawable.ic_audiotrack_white_48dp)
                .error(R.drawable.ic_audiotrack_white_48dp)
                .into(holder.thumbnail);

    }

    // return the size of your data (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Removes from the shared list and notifies that single index for an animated removal; an
     * index outside 0..size-1 throws from ArrayList.remove.
     */
    public void removeSong(int pos) {

        songs.remove(pos);
        notifyItemRemoved(pos);
    }
}
