/*
 * Feeds a RecyclerView one row per playlist entry and passes row taps and long-press context
 * menus, by adapter position, to the two listeners given at construction. Rows are rebound by
 * position from the playlist field, and only the row the playlist reports as current shows its
 * player state name. setPlaylist redraws every row, but assigning the public field directly does
 * not notify the list.
 */
package com.torbevio.dangduthouseremik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: title, description and, on the current row, the playlist's player state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}
	
	public interface OnTrackContextListener {
		void onTrackContextMenu(ContextMenu menu, int position);
	}
	
	public Playlist playlist;
	
	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	
	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
	}
	
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemCount() {
		// A null playlist means zero rows, so binding never has to read it.
		return (playlist != null) ? playlist.size() : 0;
	}
	
	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}
	
	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = playlist.isCurrentIndex(position);
		// Non-current rows clear and hide the state view, because a recycled holder may still
		// carry the text of a row that was current.
		holder.state.setText(current ? playlist.playerState.name() : "");
		holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
	}
	
	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title, description, state;
		
		TrackViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			description = view.findViewById(R.id.row_description);
			state = view.findViewById(R.id.row_state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}
		
		@Override
		public void onClick(View view) {
			// The position is read at click time, so it follows rows that moved since binding; it
			// is NO_POSITION (-1) while a data change is still pending.
			clickListener.onTrackClick(getAdapterPosition());
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
