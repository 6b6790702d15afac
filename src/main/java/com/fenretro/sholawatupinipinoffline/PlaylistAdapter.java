/*
 * Binds a Playlist to a RecyclerView: getItemCount, getItem and onBindViewHolder all read the
 * playlist field, which setPlaylist swaps before asking for a full rebind. Each row's ViewHolder
 * passes taps and context-menu creation, with the row's adapter position, to the two listeners
 * given to the constructor, so the screen decides what they do. The play state shown comes from
 * the playlist's own playbackState and current index.
 */
package com.fenretro.sholawatupinipinoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of a screen: one row per playlist item, from the screen's row layout. The row of
 * the playlist's current track shows the play icon while it plays (or is being prepared) and the
 * pause icon while it is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * The layout must hold an ImageView row_state and TextViews row_title and row_description,
     * because ViewHolder casts those three views when it looks them up.
     */
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new playlist can differ from the old one in size and
        // in its current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView attaches
        // the row itself.
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);

        AudioService.PlaybackState state = playlist.playbackState;

        // For example, with current index 3 and state Paused, row 3 gets the pause icon and every
        // other row gets none; while Stopped, no row shows an icon.
        if (playlist.isCurrentIndex(position) && (state != AudioService.PlaybackState.Stopped)) {
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused ?
                                              R.drawable.ic_pause_black_24dp :
                                              R.drawable.ic_play_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Clearing the image matters because rows are recycled: a row that showed the current
            // track's icon would keep it otherwise. INVISIBLE rather than GONE keeps the icon's
            // space, so the text does not shift.
            holder.state.setImageDrawable(null);
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            state = (ImageView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row has left the
            // adapter before the next layout, and that value reaches the listener as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
