package com.lorlavik.roro;

/**
 * One cached audio item. AudioCacheMap keeps these by the URI of the item.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * @return a new item with no path, not cached and READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
