/*
 * Binds each track of the current Playlist to a two-line system row, highlights the row at the
 * playlist's current index, and passes taps and context-menu requests to the listeners along with
 * the row's adapter position. The highlight is decided when a row is bound, so after the current
 * index changes, callers must notify the adapter for the rows to repaint.
 */
package com.altarex.allbirdsoundsready;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the playlist: title and description, with the current track marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	public interface TrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface TrackMenuListener
	{
		void onCreateTrackMenu(ContextMenu contextMenu, int position);
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row for the new list.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// With no playlist there are no rows, so onBindViewHolder is never reached with a null
		// playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		return new TrackViewHolder(view);
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = position == playlist.getCurrentIndex();
		holder.itemView.setActivated(current);
		// Rows are recycled, so non-current rows are also reset to transparent 0; otherwise a
		// reused row would keep an old highlight.
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : 0);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(android.R.id.text1);
			description = itemView.findViewById(android.R.id.text2);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row is being removed
			// or rebound, and the listener receives that value as is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
