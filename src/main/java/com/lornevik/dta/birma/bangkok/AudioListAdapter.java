/*
 * Binds each playlist position to a row inflated from the layout id given at construction. The
 * bold title and the indicator come from the playlist's current position and its playerState, so a
 * change in either shows only after setPlaylist or another notify call rebinds the rows. Taps and
 * long presses are passed back to the screen as positions.
 */
package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of an Audio screen: a row per track with its title and description; the current
 * track's title is bold and its indicator shows whether it is playing. A tap selects the track; a
 * long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title, description;
		final ImageView indicator;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			indicator = (ImageView) row.findViewById(R.id.row_indicator);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * May be null: getItem and getItemCount then report no rows, so onBindViewHolder is never
	 * reached without a playlist.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * notifyDataSetChanged rebinds every row, which refreshes the current-track styling.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, final int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrent(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// INVISIBLE rather than GONE keeps the indicator's space in the row.
		holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		// The play arrow shows only while the player is Playing; Preparing, Paused and Stopped all
		// show the pause icon.
		holder.indicator.setImageResource(playlist.playerState == AudioService.PlayerState.Playing
				? R.drawable.ic_play_arrow_black_24dp : R.drawable.ic_pause_black_24dp);
		// Listeners are set again on each bind because holders are reused. The position captured
		// here is the one at bind time, and both listeners must be non-null.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				itemClickListener.onItemClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				contextMenuListener.onCreateContextMenu(menu, position);
			}
		});
	}
}
