package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

/**
 * The podcast's episode list: one row per playlist item with its title, its date and a marker. The
 * current item shows whether it plays or is paused; any other item shows its download state from
 * the cache data, which is null until the cache service is bound.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistItemHolder> {

    /**
     * A tap on a row, with its position.
     */
    public interface ItemSelectionListener extends PlaylistItemHolder.ItemClickListener {
    }

    /**
     * The screen that owns the list's data. The adapter asks nothing of it.
     */
    public interface AdapterDataListener {
    }

    private final LayoutInflater inflater;
    private final ItemSelectionListener selectionListener;
    private final PlaylistItemHolder.ContextMenuListener menuListener;
    private Playlist playlist;
    private AudioCacheData cacheData;

    public PlaylistAdapter(Context context, ItemSelectionListener selectionListener,
            PlaylistItemHolder.ContextMenuListener menuListener, Playlist playlist, AudioCacheData cacheData) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheData = cacheData;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheData(AudioCacheData cacheData) {
        this.cacheData = cacheData;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public PlaylistItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaylistItemHolder(inflater.inflate(R.layout.podcast_playlist_item, parent, false),
                selectionListener, menuListener);
    }

    @Override
    public void onBindViewHolder(PlaylistItemHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        Date date = DateParser.parse(item.dateText);
        holder.dateView.setText(date != null ? DateUtils.formatDateTime(holder.itemView.getContext(),
                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
        CacheItem.CacheState state = getState(item, position);
        holder.stateView.setText(state != CacheItem.CacheState.NONE
                ? state.getLabel(holder.itemView.getContext()) : "");
        holder.stateView.setVisibility(state != CacheItem.CacheState.NONE ? View.VISIBLE : View.GONE);
    }

    /**
     * PLAYING or PAUSED for the current item while the player is on it; otherwise DOWNLOADED,
     * DOWNLOADING or QUEUED from the cache data; otherwise NONE.
     */
    private CacheItem.CacheState getState(AudioItem item, int position) {
        if (playlist.getCurrentIndex() == position) {
            AudioService.PlayerState playerState = playlist.playerState;
            if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                return CacheItem.CacheState.PLAYING;
            } else if (playerState == AudioService.PlayerState.Paused) {
                return CacheItem.CacheState.PAUSED;
            }
        }
        CacheItem.CacheState state = cacheData != null ? cacheData.getState(item.uri) : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.DOWNLOADING
                || state == CacheItem.CacheState.QUEUED) {
            return state;
        }
        return CacheItem.CacheState.NONE;
    }
}
