/*
 * Feeds a RecyclerView from a Playlist, reading it only through itemAt, size and currentIndex.
 * Each row shows the item title and is marked selected when it is the playlist's current track.
 * Clicks and context-menu requests on a row are passed on with the row's adapter position to the
 * listeners given in the constructor. A null playlist gives an empty list. After a new playlist is
 * set, every row is rebound.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track selected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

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

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Returns whatever itemAt yields for the position, or null while no playlist is set.
     */
    public final Object getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is needed because the count, the titles and the selected row may all
        // differ in the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.audio_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A missing playlist or item binds an empty title rather than failing.
        AudioItem item = playlist != null ? playlist.itemAt(position) : null;
        if (holder.titleView != null) {
            holder.titleView.setText(item != null ? item.title : "");
        }
        // Selection is set to false as well as true because holders are recycled, so a reused row
        // would otherwise keep an earlier selected state.
        holder.itemView.setSelected(playlist != null && position == playlist.currentIndex());
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            // Stays null if the layout has no item_title view, which is why binding checks it.
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at event time rather than stored at bind time, so it follows
            // later inserts and removals.
            int position = getAdapterPosition();
            // NO_POSITION occurs when the row is being removed or the data has changed since the
            // last layout; such clicks are dropped rather than reported as -1.
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Same guard as for clicks: no menu entries are added for a row without a valid
            // adapter position.
            if (menuListener != null && position != RecyclerView.NO_POSITION) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
