package com.fenraRex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each from the given row layout: the title, the description,
 * on the current track a mark that is lit while it plays, and a mark on a track that is downloaded
 * into the cache (kept up to date from the cache service's broadcasts while the list is shown). A tap on a row goes to the
 * {@link TrackClickListener}, and a long press opens the row's context menu, which the
 * {@link TrackContextListener} fills; its choices reach the activity's onContextItemSelected.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    /** Told of a tap on a row. */
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    /** Fills the context menu of a row. */
    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    /** Listens for cache changes while the list is in a window. */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            IntentFilter filter = new IntentFilter("com.fenraRex.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.fenraRex.AudioCache.broadcast.DELETED");
            filter.addAction("com.fenraRex.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(cacheReceiver, filter);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(cacheReceiver);
        }
    };

    public TrackAdapter(Context context, TrackClickListener clickListener,
            TrackContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item of a row, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        if (recyclerView.isAttachedToWindow()) {
            windowListener.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        windowListener.onViewDetachedFromWindow(recyclerView);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        holder.description.setVisibility(description != null && description.length() > 0
                ? View.VISIBLE : View.GONE);
        // The current track is marked unless playback has stopped; the mark is lit while it plays.
        AudioService.PlaybackState state = playlist.playbackState;
        boolean current = playlist.isCurrentIndex(position) && state != null
                && state != AudioService.PlaybackState.Stopped;
        holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.state.setActivated(state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing);
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        holder.cached.setVisibility(item != null && cache != null && cache.isCached(item.uri)
                ? View.VISIBLE : View.GONE);
    }

    /** The views of one row. */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final View state;
        final View cached;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            state = itemView.findViewById(R.id.row_state);
            cached = itemView.findViewById(R.id.row_cached);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
