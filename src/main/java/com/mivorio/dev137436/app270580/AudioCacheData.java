package com.mivorio.dev137436.app270580;

/**
 * The per-track cache state the list rows read: last playback position and cache state.
 */
public interface AudioCacheData {
    /** Last playback position in ms, negative when none. */
    int getProgress(String item);

    CacheItem.CacheState getState(String item);
}
