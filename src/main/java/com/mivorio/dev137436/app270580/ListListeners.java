/*
 * Rows come from the Playlist passed in or later given to setPlaylist; a null playlist shows an
 * empty list. Each bind reads the playlist's current index and player state, so the marker changes
 * only when rows are bound again. The row holder passes taps and context-menu requests to the
 * listeners with the row's adapter position.
 */
package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The station list: one row per playlist item with its title, its description and a marker on the
 * current item while it plays or is paused. A tap and a long press (the context menu) are passed
 * on with the row's position.
 */
public class ListListeners extends RecyclerView.Adapter<ListListeners.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private Playlist playlist;

	public ListListeners(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	/**
	 * Swaps the source and rebinds every row, since no per-row difference is computed.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem at position, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(R.layout.radio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// No null check is needed: getItemCount is 0 for a null playlist, so no row is bound then.
		AudioItem audioItem = playlist.getItem(position);
		holder.title.setText(audioItem.title);
		String description = audioItem.description;
		holder.description.setText(description);
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		// Only the row at the current index gets the player state; with current index 2 and
		// Paused, row 2 shows the pause icon and every other row hides its marker.
		AudioService.PlayerState state = playlist.getCurrentIndex() == position ? playlist.playerState : null;
		// Preparing shows the play icon too, so the marker appears as soon as playback is
		// requested.
		if(state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
			holder.marker.setImageResource(android.R.drawable.ic_media_play);
			holder.marker.setVisibility(View.VISIBLE);
		} else if(state == AudioService.PlayerState.Paused) {
			holder.marker.setImageResource(android.R.drawable.ic_media_pause);
			holder.marker.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the marker's space, so the row layout does not shift when a marker
			// appears.
			holder.marker.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The holder registers itself once as its row's click and context-menu listener, so recycled
	 * rows keep reporting to this adapter's listeners.
	 */
	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView marker;

		RowHolder(View row) {
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			marker = (ImageView)row.findViewById(R.id.row_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives the row's present position, not the one it was bound at; it
			// is -1 (NO_POSITION) while the row is being removed.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
