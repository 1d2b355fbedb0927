/*
 * Binds a Playlist to RecyclerView rows. Each row shows a track's title and description and is
 * marked activated when it sits at the playlist's current index. Taps and context-menu creation
 * reach the listeners together with the holder's adapter position. A null playlist shows as an
 * empty list.
 */
package com.brabetra.moeslimapps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks as rows: a tap selects a track, a long press opens its context menu. */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

    /** Receives row taps. */
    public interface TrackClickListener {
        void onTrackSelected(int adapterPosition);
    }

    /** Fills a row's context menu. */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int adapterPosition);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Not final, because setPlaylist replaces it, possibly with null.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this full refresh, the list would keep showing rows of the old playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // A missing playlist or an out-of-range position yields null instead of throwing, and
        // onBindViewHolder relies on that to blank a row.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Every bind sets the flag again, so a recycled view doesn't keep the highlight of the row
        // it showed before.
        holder.itemView.setActivated(playlist != null && position == playlist.getCurrentIndex());
    }

    /** One track row; its context menu items reach the activity's onContextItemSelected. */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            description = itemView.findViewById(R.id.track_row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be NO_POSITION (-1) while the data is changing, and the
                // listener receives that value as it is.
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // With no listener, the menu gets no items.
                menuListener.onCreateTrackMenu(menu, getAdapterPosition());
            }
        }
    }
}
