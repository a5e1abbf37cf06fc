/*
 * Binds a Playlist to RecyclerView rows. The row count and titles come from the playlist, and its
 * current index picks the one highlighted row, whose icon follows playlist.playerState. Each row's
 * holder passes taps and long-press menu creation, with the row's adapter position, to the two
 * listeners given at construction. The adapter does not watch the playlist, so the screen calls
 * setPlaylist or a notify method after the content or player state changes.
 */
package com.zalmerex.walispesialramdhan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a section's playlist, from the section's row layout: the track title, and an icon
 * on the current track that tells playing from not playing. Taps and long presses go back to the
 * screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onPlaylistItemSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    /**
     * Inflated for every row. It must hold a TextView with id title and an ImageView with id
     * state_icon, since the holder looks both up and casts them.
     */
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final OnTrackClickListener clickListener,
                           final OnTrackContextMenuListener menuListener, final Playlist playlist, final int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Every row is redrawn. A null playlist leaves the list empty, because getItemCount then
     * returns 0.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null for a bad position or no playlist. */
    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false: the row takes the parent's layout params, and RecyclerView
        // attaches the row itself.
        return new TrackHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // Only the current row is activated and shows the icon. INVISIBLE, rather than GONE, keeps
        // the icon's space in every row.
        final boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.stateIcon.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Preparing counts as playing, so the play icon shows as soon as a track starts loading.
        // Any other state gets the pause icon. playlist cannot be null here, because current is
        // false when it is.
        final boolean playing = current && (playlist.playerState == AudioService.PlaybackState.Playing
                || playlist.playerState == AudioService.PlaybackState.Preparing);
        holder.stateIcon.setImageResource(playing ? R.drawable.ic_play_black_24dp : R.drawable.ic_pause_black_24dp);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView stateIcon;

        TrackHolder(final View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            stateIcon = (ImageView) row.findViewById(R.id.state_icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending,
            // and it is passed on unchanged.
            clickListener.onPlaylistItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info) {
            // Lets the screen fill the long-press menu, knowing which track it is for.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
