/*
 * Reads titles and the current index from the Playlist it holds; setPlaylist swaps the playlist
 * and redraws every row. Listeners are attached once per view holder and ask for the holder's
 * position at tap time, so a recycled row reports the track it shows now.
 */
package com.lormelin.rayvannynewsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title, the current track in bold. A tap
 * plays the track; a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int index);
    }

    public interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackViewHolder(View row) {
            super(row);
            // The row layout must contain a TextView with id android.R.id.text1; otherwise title
            // is null and binding throws.
            title = (TextView) row.findViewById(android.R.id.text1);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null: the list then has no rows and getItem returns null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A change of the playlist's current index shows only after rows rebind, which this call
        // forces for every row.
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a data change is
                // waiting for layout, and that value reaches the listener unchanged.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // playlist is non-null here, because a null playlist gives a count of 0 and no row binds.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean current = position == playlist.getIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The activated state lets the row's background mark the current track, alongside the bold
        // title.
        holder.itemView.setActivated(current);
    }
}
