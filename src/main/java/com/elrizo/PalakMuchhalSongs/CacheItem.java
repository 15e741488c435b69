package com.elrizo.PalakMuchhalSongs;

/**
 * One entry of an AudioCacheMap: where the song's file is, whether it is cached there, and the
 * state and progress of its download.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;

    // the item of a URI that the cache does not hold
    public static CacheItem empty() {
        // A new instance every call, so writing to it changes no map.
        return new CacheItem();
    }
}
