/*
 * Binds a Playlist to a RecyclerView. RowHolder finds the title and description views once, and
 * each bind refills them. Click and context-menu listeners are attached once per holder when it is
 * created. They read the holder's adapter position only when the event happens, so they follow a
 * reused holder to whatever row it now shows. A null playlist shows no rows.
 */
package com.mivorio.dev702818.app762183;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the page's row layout, with the current track's row
 * activated. Taps and context menus go to the page with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemListener {
        void onItemClick(int position);
    }

    public interface MenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the row's two text views so binding does not search the layout again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemListener itemListener;
    private final MenuListener menuListener;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist and may be null, which getItemCount turns into an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemListener itemListener, MenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size, content and current
        // track.
        notifyDataSetChanged();
    }

    /** Null for a position outside the playlist. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RecyclerView gives NO_POSITION (-1) for a row that is being removed, and that
                // value is passed on unchanged.
                itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not null here: a null playlist gives a count of 0, so no row is ever bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, including false, so a reused row does not keep the mark of the track
        // it showed before.
        holder.itemView.setActivated(playlist.isCurrentTrack(position));
    }
}
