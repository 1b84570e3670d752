/*
 * Shows a Playlist's tracks in a RecyclerView, one row per track inflated from rowLayoutRes. Each
 * row is built from the playlist every time it is bound, including the playerState that
 * AudioService writes into it, so a new track or state shows only after the owner asks the adapter
 * to rebind. Clicks and context-menu requests go back to the two listeners by adapter position.
 */
package com.alvera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** The playlist's rows: each track's title, and a play or pause mark on the current track. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.Holder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Swapping the list rebinds every row through notifyDataSetChanged, since nothing tells which
     * rows differ.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.title.setText(getItem(position).title);
        AudioService.State state = playlist.playerState;
        // The mark shows only on the current index, and only while the player is Playing or
        // Paused. Preparing or Stopped leaves the current row activated but unmarked. Example:
        // current index 2 and state Paused give row 2 a visible pause image and every other row an
        // invisible one.
        boolean marked = playlist.isCurrentIndex(position)
                && (state == AudioService.State.Playing || state == AudioService.State.Paused);
        holder.status.setVisibility(marked ? View.VISIBLE : View.INVISIBLE);
        // The image is set even when the mark is hidden, so a recycled row never keeps an image
        // from its previous binding.
        holder.status.setImageResource(state == AudioService.State.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class Holder extends RecyclerView.ViewHolder {

        final TextView title;
        final ImageView status;

        Holder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so it gives the row's position now
                    // rather than the one it was bound with.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                    contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
