/*
 * Shows file-browser entries (SearchQuery) as rows, with a folder icon when isExact is true and an
 * album icon otherwise. The context must also implement BrowseListener. A click on a folder entry
 * only reports its position through onFolderClick. A click on any other entry asks MediaUtils for
 * songs, using the static FileBrowserFragment.currentPath, and passes them on with the entry's
 * full path. The adapter and FileBrowserFragment therefore share currentPath, which must hold the
 * folder being shown when a row is clicked.
 */
package com.zennerix.musiclight;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennerix.musiclight.model.SearchQuery;
import com.zennerix.musiclight.model.Song;

import java.util.ArrayList;

public class BrowseAdapter extends RecyclerView.Adapter {
    /**
     * The same list instance the fragment built, exposed directly. Changes to it need a matching
     * notify call.
     */
    public final ArrayList<SearchQuery> items;
    private final Context context;
    private BrowseListener listener;

    BrowseAdapter(Context context, ArrayList<SearchQuery> items)
    {
        this.context = context;
        this.items = items;
        // The context passed in must implement BrowseListener, or construction fails with
        // ClassCastException.
        this.listener = (BrowseListener) this.context;
    }

    public class BrowseViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView;
        public ImageView iconView;

        public BrowseViewHolder(View view)
        {
            super(view);

            // Reuses the artist row layout and its view ids.
            titleView = (TextView) view.findViewById(R.id.artistText);
            iconView = (ImageView) view.findViewById(R.id.artistThumbnail);
        }
    }

    public BrowseViewHolder createBrowseHolder(ViewGroup viewGroup, int viewType)
    {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_list_artist, viewGroup, false);
        final BrowseViewHolder holder = new BrowseViewHolder(v);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (index != -1) {
                    if (items.get(index).isExact())
                    {
                        listener.onFolderClick(index);
                    }
                    else
                    {
                        // isExact is false in this branch, so getSongsInFolder always receives
                        // false here. Example path: currentPath "/storage/emulated/0/Music" and
                        // pattern "a.mp3" give "/storage/emulated/0/Music/a.mp3".
                        listener.onSongClick(MediaUtils.getSongsInFolder(context, FileBrowserFragment.currentPath, items.get(index).isExact()), FileBrowserFragment.currentPath + "/" + items.get(index).getPattern());
                    }
                }
            }
        });

        return holder;
    }

    public void bindBrowseHolder(BrowseViewHolder holder, int position)
    {
        holder.titleView.setText(items.get(position).getPattern());
        // The same isExact flag that drives the click handler picks the icon, so folder rows and
        // folder clicks stay in step.
        if (items.get(position).isExact())
        {
            holder.iconView.setImageResource(R.drawable.ic_folder_white_36dp);
        }
        else
        {
            holder.iconView.setImageResource(R.drawable.ic_album_white_48dp);
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBrowseHolder((BrowseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBrowseHolder(parent, viewType);
    }

    public interface BrowseListener {
        void onFolderClick(int position);
        void onSongClick(ArrayList<Song> tracks, String path);
    }
}
