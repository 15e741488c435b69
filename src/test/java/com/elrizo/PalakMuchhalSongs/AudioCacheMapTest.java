/*
 * Robolectric tests of AudioCacheMap. A map written to bytes and read into a new map keeps its
 * access order and cached flags, and merge replaces the entry of a shared URI while keeping the
 * rest.
 */
package com.elrizo.PalakMuchhalSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map's rules that the loader, saver, updater and the service's merge rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void aWrittenCacheFileReadsBackTheSameItemsInOrder() throws Exception {
        final List<String> evicted = new ArrayList<String>();
        // A limit of 3 holds a, b and c with no eviction.
        AudioCacheMap cacheMap = new AudioCacheMap(3, null);
        cacheMap.setPath("a", "/music/a.mp3");
        cacheMap.setCached("a", true);
        cacheMap.setPath("b", "/music/b.mp3");
        cacheMap.setPath("c", "/music/c.mp3");
        // This get touches a, so the access order turns from a, b, c into b, c, a, and write saves
        // that order.
        cacheMap.getItem("a");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cacheMap.write(out);

        AudioCacheMap read = new AudioCacheMap(3, new AudioCacheMap.CacheDeleteListener() {
            @Override
            public void onDeleted(String uri, String filePath, boolean deleted) {
                evicted.add(uri);
            }
        });
        read.read(new ByteArrayInputStream(out.toByteArray()));
        // "b" is the least recently used, as it was before the write
        read.setPath("d", "/music/d.mp3");
        assertEquals("[b]", evicted.toString());
        assertTrue(read.isCached("a"));
        assertFalse(read.isCached("c"));
        assertEquals("/music/c.mp3", read.getPath("c"));
    }

    @Test
    public void mergeTakesTheOtherMapsEntryForTheSameUri() {
        AudioCacheMap cacheMap = new AudioCacheMap(10, null);
        cacheMap.setPath("a", "/old/a.mp3");
        cacheMap.setPath("b", "/old/b.mp3");
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setPath("a", "/new/a.mp3");
        newer.setCached("a", true);
        // Newer's a replaces the whole CacheItem, path and cached flag together, while b, absent
        // from newer, stays.
        cacheMap.merge(newer);
        assertEquals("/new/a.mp3", cacheMap.getPath("a"));
        assertTrue(cacheMap.isCached("a"));
        assertEquals("/old/b.mp3", cacheMap.getPath("b"));
    }
}
