/*
 * Declares the calls a bound client makes on the audio cache, each keyed by a song's URI: starting
 * a download or one only when absent, deleting a cached file, reading an item and where its file
 * lies, and setting its saved flag, status and progress. CacheStatusListener receives a URI with
 * its new status.
 */
package com.elrizo.PalakMuchhalSongs;

import android.app.PendingIntent;

/**
 * What a bound client asks of the audio cache. AudioCacheService hands itself back as one through
 * its ServiceBinder.
 */
public interface AudioCacheController {
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
    }

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadIfAbsent(String uri);

    boolean deleteCached(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getCacheDirectory();

    String getCachePath(String uri);

    String getFileName(String uri);

    void setSaved(String uri, boolean newState);

    void setStatus(String uri, CacheItem.CacheItemStatus status);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheItemStatus status);
}
