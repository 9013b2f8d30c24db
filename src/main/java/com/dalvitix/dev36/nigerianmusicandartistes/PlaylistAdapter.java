/*
 * Feeds a RecyclerView from a Playlist reference that can be replaced. The row count and the items
 * come from the playlist, and each bind reads the playlist's current index and playerState to
 * style the row. Row views are inflated from the layout resource given to the constructor. Each
 * RowHolder forwards taps and context-menu creation to the adapter's listeners, passing its
 * adapter position. Replacing the playlist through setPlaylist redraws the whole list.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current track marked with a
 * background colour for the playlist's playback state. A tap and the long-press context menu go
 * to the two listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist replaces it; while it is null, getItemCount reports 0 rows
     * and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new playlist may differ in size, items and current index;
        // without this call the view would keep showing the old rows.
        notifyDataSetChanged();
    }

    /** The item at this position, or null. */
    public AudioItem getItem(int position) {
        // The position is not range-checked here; that is left to Playlist.getItem.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still lets the layout params from the row layout resolve.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : null);
        holder.description.setText((item != null) ? item.description : null);
        // playlist is used without a null check; binding happens only when getItemCount is above
        // 0, and that needs a non-null playlist.
        boolean current = playlist.isCurrentIndex(position);
        // Holders are recycled, so every field is set in both branches; a row that was current
        // must lose its bold title and colour when it is rebound to another position.
        holder.itemView.setSelected(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // For example, the current row while playerState is Paused gets playlist_row_paused, and
        // every other row is transparent.
        holder.itemView.setBackgroundColor(current ? stateColor(playlist.playerState) : Color.TRANSPARENT);
    }

    private int stateColor(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return ContextCompat.getColor(context, R.color.playlist_row_preparing);
            case Playing:
                return ContextCompat.getColor(context, R.color.playlist_row_playing);
            case Paused:
                return ContextCompat.getColor(context, R.color.playlist_row_paused);
            // Any state not listed above gets the stopped colour.
            default:
                return ContextCompat.getColor(context, R.color.playlist_row_stopped);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            // Listeners are registered once, when the holder is created, not on each bind; the
            // position is read when the event happens instead.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an adapter change is
            // pending; it is passed on unchecked, so the listener must accept -1.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The position follows the same rule as in onClick; the listener adds the menu items
            // itself.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
