/*
 * Binds a Playlist to a RecyclerView: the row count and each row's text come from the playlist the
 * adapter holds, which setPlaylist can swap at any time and which may be null, in which case the
 * list shows empty. Rows are inflated from the layout resource given to the constructor, and each
 * ViewHolder looks up its title view and its optional description view once. A tap or long press
 * on a row is turned into that row's current adapter position and handed to the click listener or
 * the context-menu listener; either listener may be null, and then that gesture does nothing.
 */
package com.mivorio.dev661033.app997082;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the items of a playlist in the screen's row layout: the title, and the description where
 * the row has a view for it. A tap goes to the ItemClickListener, a long press opens a context menu
 * filled by the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	private final LayoutInflater inflater;
	private final ContextMenuListener contextMenuListener;
	private final ItemClickListener itemClickListener;
	private final int rowLayoutResId;
	/**
	 * Not final because setPlaylist replaces it; a null value is read by getItem and getItemCount
	 * as an empty playlist.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.contextMenuListener = contextMenuListener;
		this.itemClickListener = itemClickListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, because no change between the old and the new playlist is worked out
		// item by item.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
		// is still passed so that the row's layout params are made for it.
		return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText((item != null) ? item.title : null);
		// A row layout without a description view leaves description null, so that part is
		// skipped; a null or empty description hides the view with GONE rather than leaving a
		// blank line.
		if (holder.description != null) {
			String description = (item != null) ? item.description : null;
			holder.description.setText(description);
			holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.audio_list_row_title);
			description = (TextView) row.findViewById(R.id.audio_list_row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read when the row is tapped, not when it was bound, so it follows
			// later inserts and removals; NO_POSITION, which a row being removed or not yet laid
			// out reports, is ignored.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
				itemClickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
				contextMenuListener.onCreateItemContextMenu(menu, position);
			}
		}
	}
}
