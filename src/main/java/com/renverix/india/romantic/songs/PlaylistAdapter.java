/*
 * Binds each track of a shared Playlist to a row inflated from a caller-given layout, and reads
 * the playlist afresh on every bind. Row holders send click and context-menu events to the two
 * listeners given at construction, after mapping the adapter position through trackPosition. The
 * playlist's cursor and playerState decide each row's activated state and indicator, so the
 * adapter must be notified after either changes before rows show it.
 */
package com.renverix.india.romantic.songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row per track of the playlist, from the screen's row layout. The current row is marked, and
 * its icon follows the playlist's player state. A tap goes to onRowSelected, a long press opens the
 * context menu through onRowContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface OnRowSelectListener {
		void onRowSelected(int position);
	}

	public interface OnRowContextListener {
		void onRowContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnRowSelectListener selectListener;
	private final OnRowContextListener contextListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context c, OnRowSelectListener selectListener, OnRowContextListener contextListener, Playlist p,
			int rowLayoutRes) {
		inflater = LayoutInflater.from(c);
		this.selectListener = selectListener;
		this.contextListener = contextListener;
		playlist = p;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Replaces the whole list and rebinds every row. A null playlist shows no rows, because
	 * getItemCount and getItem both check for null.
	 */
	public void setPlaylist(Playlist p) {
		playlist = p;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist == null) ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		RowHolder row = (RowHolder) holder;
		AudioItem item = getItem(position);
		row.title.setText(item.title);
		row.description.setText(item.description);
		// An empty or null description is set to GONE, so the title takes its space instead of
		// leaving a blank line.
		row.description.setVisibility((item.description == null || item.description.length() == 0)
				? View.GONE : View.VISIBLE);
		boolean current = playlist.isCurrentIndex(position);
		row.itemView.setActivated(current);
		// Paused shows the pause icon, and any state other than Paused or Stopped shows play.
		// Stopped, or a row that is not current, makes the indicator INVISIBLE, which keeps its
		// space so rows stay aligned.
		if (current && playlist.playerState == AudioService.PlayerState.Paused) {
			row.indicator.setImageResource(R.drawable.ic_pause_black_24dp);
			row.indicator.setVisibility(View.VISIBLE);
		} else if (current && playlist.playerState != AudioService.PlayerState.Stopped) {
			row.indicator.setImageResource(R.drawable.ic_play_arrow_black_24dp);
			row.indicator.setVisibility(View.VISIBLE);
		} else {
			row.indicator.setVisibility(View.INVISIBLE);
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title, description;
		final ImageView indicator;

		RowHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			indicator = (ImageView) itemView.findViewById(R.id.row_indicator);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		/** A row without a track reports a negative position. */
		private int trackPosition() {
			// getAdapterPosition gives NO_POSITION during a pending layout change. getItem then
			// returns null through isValidIndex, so that case also maps to NO_POSITION.
			int position = getAdapterPosition();
			return (getItem(position) == null) ? RecyclerView.NO_POSITION : position;
		}

		@Override
		public void onClick(View v) {
			selectListener.onRowSelected(trackPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextListener.onRowContextMenu(menu, trackPosition());
		}
	}
}
