/*
 * Shows songs in rows and keeps its own copy of the list in step with a new target list through
 * single remove, insert and move notifications, so RecyclerView can animate each change instead of
 * redrawing everything. updateSongs runs three passes in a fixed order: drop songs missing from
 * the target, insert songs the copy lacks, then move each song to its target index. Clicks and
 * long clicks go to the hosting Context, which must implement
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

public class ReorderableSongAdapter extends RecyclerView.Adapter {

    private ArrayList<Song> songs;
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

    public ReorderableSongAdapter(Context context, ArrayList<Song> songs) {
        this.context = context;
        // Copies the given list, so later edits to the caller's list reach the rows only through
        // updateSongs or the edit methods below.
        this.songs = new ArrayList<>(songs);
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

                int i = vh.getAdapterPosition();
                if( i == -1) return;
                // The listener gets the adapter's own copy, which reflects the order after any
                // moves.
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

    public Song removeSongAt(int position)
    {
        final Song song = songs.remove(position);
        notifyItemRemoved(position);

        return song;
    }

    public void insertSong(int toPosition, Song song)
    {
        songs.add(toPosition, song);
        notifyItemInserted(toPosition);
    }

    /**
     * Remove then add gives the final order: moving 0 to 2 in [A,B,C,D] yields [B,C,A,D], which
     * matches notifyItemMoved(0, 2).
     */
    public void moveSong(int fromPosition, int toPosition)
    {
        final Song song = songs.remove(fromPosition);
        songs.add(toPosition, song);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void updateSongs(ArrayList<Song> songs)
    {
        // After removal the copy holds only target songs and after adding it holds every target
        // song, so reorderTo only has to move items.
        removeMissing(songs);
        addMissing(songs);
        reorderTo(songs);
    }

    private void removeMissing(ArrayList<Song> songs)
    {
        // Walks backwards so removing index i does not shift the songs still to be checked, which
        // all sit below i; membership is decided by Song.equals.
        for(int i=this.songs.size() -1 ; i>=0; i--)
        {
            if(!songs.contains(this.songs.get(i)))
            {
                removeSongAt(i);
            }
        }
    }

    private void addMissing(ArrayList<Song> songs)
    {
        int size = songs.size();
        for(int i=0; i< size; i++)
        {
            Song s = songs.get(i);
            if(!this.songs.contains(s))
            {
                // Inserting at the target index i works because, for distinct songs, every target
                // song before i is already in the copy, so it has at least i items.
                insertSong(i, s);
            }
        }
    }

    private void reorderTo(ArrayList<Song> songs)
    {
        // Placing from the last index down leaves the already placed tail untouched by later
        // moves. Example: copy [C,A,B], target [A,B,C]: i=2 moves C from 0 to 2, giving [A,B,C],
        // and i=1 and i=0 find B and A already in place.
        for(int i=songs.size()-1; i >= 0; i--)
        {
            Song s = songs.get(i);
            int currentPos = this.songs.indexOf(s);
            // A target song not found in the copy is skipped, so moveSong is never called with -1.
            if(currentPos < 0)
            {
                continue;
            }
            if( currentPos != i)
            {
                moveSong(currentPos, i);
            }
        }
    }
}
