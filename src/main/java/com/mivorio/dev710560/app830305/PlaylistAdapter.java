/*
 * Binds the items of a Playlist to RecyclerView rows inflated from the given layout, filling a
 * title, a description and a play-state marker for each row. Rows pass clicks and context-menu
 * creation to the two listeners along with the row's adapter position. A null playlist counts as
 * empty, and setPlaylist swaps the data and redraws every row. The marker depends on the
 * playlist's current index and player state, so changes to those only show after a rebind.
 */
package com.mivorio.dev710560.app830305;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An adapter class that is responsible for loading data for playlist items
 * and displaying them inside the RecyclerView. Provides both click and context menu listeners.
 */
public final class PlaylistAdapter extends RecyclerView.Adapter {
    private Playlist playlist;
    private LayoutInflater inflater;
    private ItemClickListener clickListener = null;
    private ItemContextMenuListener contextMenuListener = null;
    private final int layoutId;
    private boolean showHtml = false;
    /**
     * Format string for untitled rows, loaded once from resources and applied with a one-based
     * track number.
     */
    private String trackLabel = null;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int layoutId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.layoutId = layoutId;

        Resources resources = context.getResources();
        this.trackLabel = resources.getString(R.string.track_n);

        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public Object getItem(int position) {
        Object item = null;

        if (this.playlist != null) {
            item = this.playlist.getItem(position);
        }

        return item;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;

        if (this.playlist != null) {
            itemCount = this.playlist.size();
        }

        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so an item's id changes when items shift.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch below sets text and visibility explicitly because RecyclerView reuses
        // holders, and a reused row would otherwise keep the previous item's state.
        TrackViewHolder trackViewHolder = (TrackViewHolder)holder;

        if ((this.playlist != null) && (trackViewHolder != null)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                if (trackViewHolder.titleView != null) {
                    String title = (item.title == null) ? (null) : (item.title);

                    if ((title != null) && (title.length() > 0)) {
                        trackViewHolder.titleView.setText(title);
                    }
                    else {
                        // Untitled items get a numbered label only when the list has several rows;
                        // e.g. position 2 of 5 is formatted with 3, while a lone untitled item
                        // gets the single-track title.
                        if (this.getItemCount() > 1) {
                            String out;

                            if (this.trackLabel != null) {
                                out = this.trackLabel;
                            }
                            else {
                                out = "Track %d";
                            }

                            trackViewHolder.titleView.setText(String.format(out, position + 1));
                        }
                        else {
                            trackViewHolder.titleView.setText(R.string.single_track_default_title);
                        }
                    }
                }

                if (trackViewHolder.descriptionView != null) {
                    // Html.fromHtml renders the markup to styled text, and toString() then drops
                    // the styling, leaving plain text.
                    if (this.showHtml) {
                        if ((item.description != null) && (item.description.length() > 0)) {
                            trackViewHolder.descriptionView.setText(Html.fromHtml(item.description).toString());
                            trackViewHolder.descriptionView.setVisibility(View.VISIBLE);
                        }
                        else {
                            trackViewHolder.descriptionView.setText("");
                            // GONE removes the empty description from layout so the row collapses
                            // around the title.
                            trackViewHolder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if ((item.description != null) && (item.description.length() > 0)) {
                            trackViewHolder.descriptionView.setText(item.description);
                            trackViewHolder.descriptionView.setVisibility(View.VISIBLE);
                        }
                        else {
                            trackViewHolder.descriptionView.setText("");
                            trackViewHolder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                if (trackViewHolder.playMarkerView != null) {
                    // Only the row at the playlist's current index shows a marker, with the icon
                    // chosen from playerState; any state other than Stopped or Paused gets the
                    // play icon.
                    if (this.playlist.isCurrentIndex(position)) {
                        // Use a stop marker if the playlist is stopped, use a pause marker if
                        // the playlist is paused. Otherwise use a "playing" marker.
                        if (this.playlist.playerState == AudioService.PlaybackState.Stopped) {
                            trackViewHolder.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                        }
                        else if (this.playlist.playerState == AudioService.PlaybackState.Paused) {
                            trackViewHolder.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        }
                        else {
                            trackViewHolder.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        }

                        trackViewHolder.playMarkerView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // INVISIBLE keeps the marker's space in the layout, unlike GONE.
                        trackViewHolder.playMarkerView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else {
                // A null item shows an error title containing the position and clears the
                // description; the description's visibility and the marker are left as they were.
                if (trackViewHolder.titleView != null) {
                    trackViewHolder.titleView.setText("Error: item " + position + " is null");
                }

                if (trackViewHolder.descriptionView != null) {
                    trackViewHolder.descriptionView.setText("");
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is still
        // passed so the layout's root parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        return new TrackViewHolder(view);
    }

    public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;

        /**
         * The listeners cover the whole row; each lookup returns null when the layout lacks that
         * id, which is why binding checks every view.
         */
        public TrackViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);

            this.titleView = (TextView)itemView.findViewById(R.id.title);
            this.descriptionView = (TextView)itemView.findViewById(R.id.description);
            this.playMarkerView = (ImageView)itemView.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects moves and inserts made since the
            // row was bound.
            int position = this.getAdapterPosition();

            PlaylistAdapter.this.clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Resolved when the menu is built, in the same way as the click position.
            int position = this.getAdapterPosition();

            PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }

    //region Listener interfaces
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
    //endregion
}
