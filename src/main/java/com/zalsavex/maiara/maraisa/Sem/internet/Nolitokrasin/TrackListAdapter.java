/*
 * RecyclerView adapter that reads its rows straight from a shared Playlist. Clicks and
 * long-presses on a row are forwarded with that row's adapter position. Binding prefixes the
 * current row's title with a state marker and sets it in bold. setPlaylist swaps the source and
 * rebinds every row.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row per playlist item showing its title. The current track is marked while
 * the player plays or pauses it.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(android.view.ContextMenu contextMenu, int contextIndex);
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        TrackViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.track_row_title);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Package-visible and may be null, in which case the list shows no rows. The tests read it
     * directly.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is used because the new playlist may differ in every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(
                inflater.inflate(R.layout.audio_track_row, parent, false));
        // Listeners are set once per holder and read the position at click time, because a
        // recycled holder shows other rows. getAdapterPosition gives NO_POSITION (-1) while a
        // layout change is pending.
        holder.itemView.setOnClickListener(
                view -> clickListener.onTrackClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, view, menuInfo) ->
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Only Playing or Paused mark the current row; in any other player state it looks like the
        // rest.
        boolean marked = playlist.isCurrent(position)
                && ((playlist.playerState == AudioService.State.Playing)
                || (playlist.playerState == AudioService.State.Paused));
        // A null item still gets a row, shown with an empty title.
        String title = (item != null) ? item.title : "";
        if (marked) {
            // One marker is used for Playing and another for Paused, followed by a space.
            title = ((playlist.playerState == AudioService.State.Playing) ? "\u25B6 " : "\u2016 ") + title;
        }
        holder.titleView.setText(title);
        // The typeface is always set, because a recycled view may still be bold from an earlier
        // row.
        holder.titleView.setTypeface(null, marked ? Typeface.BOLD : Typeface.NORMAL);
    }
}
