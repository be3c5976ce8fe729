/*
 * Binds a list of album MediaItems to RecyclerView rows in one of three layouts, chosen once per
 * adapter instance. Every row reports clicks and long clicks to the hosting activity through
 * OnAlbumActionListener. Binding fills the title and a mode-specific subtitle, loads album art
 * from the media store through Glide, and shows the selection overlay from ListAdapterBase's
 * selection state.
 */
package com.zennerix.musiclight;

import android.content.ContentUris;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.zennerix.musiclight.adapters.ListAdapterBase;
import com.zennerix.musiclight.model.MediaItem;

import java.util.ArrayList;

public class AlbumAdapter extends ListAdapterBase {

	private final ArrayList<MediaItem> albums;
	private final FragmentActivity context;
	private OnAlbumActionListener listener;
	/**
	 * Fixed for the life of the adapter, so switching layout means building a new adapter.
	 */
	private final int viewType;

	/**
	 * These values are also what the fragment stores under ALBUM_VIEW_MODE.
	 */
	public static int VIEW_TYPE_LIST = 1;
	public static int VIEW_TYPE_GRID = 2;
	public static int VIEW_TYPE_CARD = 0;


	public ArrayList<MediaItem> getAlbums() {
		return albums;
	}

	public static class AlbumViewHolder extends RecyclerView.ViewHolder {

		View selectedOverlay;
		public TextView titleText;
		public TextView subtitleText;
		public ImageView thumbnail;

		public AlbumViewHolder(View view) {
			super(view);

			titleText = (TextView) view.findViewById(R.id.albumText);
			subtitleText = (TextView) view.findViewById(R.id.albumTextNum);
			thumbnail = (ImageView) view.findViewById(R.id.albumThumbnail);
			selectedOverlay = view.findViewById(R.id.selected_overlay);
		}
	}


	public AlbumAdapter(FragmentActivity context, ArrayList<MediaItem> albums, int type) {
		this.context = context;
		// The activity must implement OnAlbumActionListener, or this cast throws
		// ClassCastException.
		this.listener = (OnAlbumActionListener) context;
		this.albums = albums;
		this.viewType = type;
	}

	@Override
	public int getItemViewType(int position) {

		// All rows share one type, so onCreateViewHolder always receives this adapter's mode.
		return viewType;
	}

	public AlbumViewHolder createHolder(ViewGroup parent, int viewType) {

		View v = null;
		if (viewType == VIEW_TYPE_LIST) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_list, parent, false);
		} else if (viewType == VIEW_TYPE_GRID) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_grid, parent, false);
		} else if (viewType == VIEW_TYPE_CARD) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_album_card, parent, false);
		}
		final AlbumViewHolder holder = new AlbumViewHolder(v);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition gives -1 (NO_POSITION) while the holder is not bound to a
				// current position; such clicks are ignored.
				int position = holder.getAdapterPosition();
				if (position != -1) {
					listener.onItemClick(position, albums.get(position).getTitle(), albums.get(position).getAlbumId());
				}
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int position = holder.getAdapterPosition();
				if (position == -1) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
				listener.onItemLongClick(position);
				return true;
			}
		});
		return holder;
	}


	public void bindAlbumHolder(AlbumViewHolder holder, int position) {


		holder.titleText.setText(albums.get(position).getTitle());
		// List rows show the song count; card rows show the artist below; grid rows get no
		// subtitle.
		if (viewType == VIEW_TYPE_LIST) {
			holder.subtitleText.setText(MediaUtils.formatSongCount(albums.get(position).getSongCount()));
		}

		final Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albums.get(position).getAlbumId());
		// The signature is the album's last-modified value, so Glide's cache key changes and the
		// art reloads when the album changes; the album icon shows while loading and on error.
		Glide.with(context).loadFromMediaStore(uri).signature(new StringSignature(String.valueOf(MediaUtils.getAlbumLastModified(context, albums.get(position).getAlbumId())))).placeholder(R.drawable.ic_album_white_48dp).error(R.drawable.ic_album_white_48dp).into(holder.thumbnail);

		if (viewType == VIEW_TYPE_CARD) {
			holder.subtitleText.setText(albums.get(position).getArtist());
		}
		// The overlay is updated only in list and card modes.
		if (viewType != VIEW_TYPE_GRID) {
			holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
		bindAlbumHolder(albumViewHolder, position);
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public int getItemCount() {
		return albums.size();
	}

	public interface OnAlbumActionListener {
		void onItemClick(int position, String albumName, long albumId);

		void onItemLongClick(int position);

	}

}
