package com.mivorio.dev137436.app270580;

/**
 * Told by an AudioCacheMap whenever an item's state changes.
 */
public interface StatusListener {
    void onStatusChanged(String item, CacheItem.CacheState status);
}
