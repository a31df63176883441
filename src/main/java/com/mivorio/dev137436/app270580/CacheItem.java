package com.mivorio.dev137436.app270580;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cache state of a track, its last playback position, whether
 * its downloaded file is kept, and that file's name in the cache directory.
 */
public class CacheItem {
    /**
     * Download states (set by AudioCacheService) and playback states (set by the players). The
     * constant names travel as text in the STATUS extra.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheState state = CacheState.NONE;
    /** Last playback position in ms, -1 when none. */
    public int progress = -1;
    /** The downloaded file is kept (the downloaded flag). */
    public boolean keep;
    /** The downloaded file's name in the cache directory, null before a download is queued. */
    public String path;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
