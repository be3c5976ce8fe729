/*
 * Lists playlists as rows showing the name, a track count and a fixed queue icon, reusing the
 * album row holder. A tap opens PlaylistSongActivity for that playlist, and a long press hands the
 * playlist's name, id and position to the listener given to the constructor. The list is kept by
 * reference, so removePlaylist changes the caller's list too.
 */
package com.zennerix.musiclight;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennerix.musiclight.model.Playlist;
import com.zennerix.musiclight.activities.PlaylistSongActivity;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter {

    private final ArrayList<Playlist> playlists;
    private final android.support.v4.app.FragmentActivity activity;
    private PlaylistLongClickListener longClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AlbumAdapter.AlbumViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface PlaylistLongClickListener
    {
        public void onPlaylistLongClick(String playlistName, long playlistId, int pos);
    }

    public PlaylistAdapter(android.support.v4.app.FragmentActivity activity, ArrayList<Playlist> playlists, PlaylistLongClickListener listener)
    {
        this.activity = activity;
        this.playlists = playlists;
        this.longClickListener = listener;
    }
    // create new views
    public AlbumAdapter.AlbumViewHolder createHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_list, parent, false);
        final AlbumAdapter.AlbumViewHolder vh = new AlbumAdapter.AlbumViewHolder(v);
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                int i = vh.getAdapterPosition();
                // -1 means the holder has no adapter position at the moment, such as during a
                // pending update or removal, so the tap is ignored.
                if( i == -1) return;
                Intent intent = new Intent(activity, PlaylistSongActivity.class);
                intent.putExtra("PLAYLIST_NAME", playlists.get(i).getName());
                intent.putExtra("PLAYLIST_ID", playlists.get(i).getId());
                // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's reply target on to the new
                // activity, so a result set there goes to whoever started the hosting activity;
                // Android rejects this flag together with a result request, so plain startActivity
                // is used.
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                activity.startActivity(intent);

            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                int i = vh.getAdapterPosition();
                if( i == -1) return false;
                longClickListener.onPlaylistLongClick(playlists.get(i).getName(),
                        playlists.get(i).getId(),
                        i);
                // True consumes the long press, so the click handler above does not also open the
                // playlist.
                return true;
            }
        });

        return vh;
    }

    // replace the contents of a view (invoked by the layout manager)
    public void bindHolder(AlbumAdapter.AlbumViewHolder holder, int position) {
        holder.titleText.setText(playlists.get(position).getName());
        // The count is shown as a number plus " Tracks", e.g. a song count of 12 reads "12
        // Tracks".
        holder.subtitleText.setText(playlists.get(position).getSongCount() + " Tracks");
        holder.thumbnail.setImageResource(R.drawable.ic_queue_music_white_48dp);

    }

    // return the size of your data (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**
     * Removes from the shared list and notifies only that index, so pos must still match the
     * current list; ArrayList.remove throws for an index outside 0..size-1.
     */
    public void removePlaylist(int pos) {
        playlists.remove(pos);
        notifyItemRemoved(pos);
    }

}
