package com.lorlavik.roro;

/**
 * Told of every status set on an item of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
